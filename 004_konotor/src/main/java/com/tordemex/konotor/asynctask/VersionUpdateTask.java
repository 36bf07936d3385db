/*
 * Registers this client with the server through ApiClient.registerClient, using the app and user
 * ids held in KonotorPrefs. It runs as a Callable made by the Builder, which only sets the
 * Context. call returns 0 without any request when no user has been created, 1 once registration
 * returns, and -1 when anything throws, after logging it.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

import java.util.concurrent.Callable;

public class VersionUpdateTask implements Callable{
	private static String TAG = VersionUpdateTask.class.getName();
	private Context context;
	
	public VersionUpdateTask(){
		
	}
		
	private Integer checkClientVersion(){
		try{
			boolean userCreated = KonotorPrefs.isUserCreated(context);
			if(userCreated==false){
				return 0;
			}
			String userId = KonotorPrefs.getUserId(context);
			String appId = KonotorPrefs.getAppId(context);
			ApiClient.registerClient(appId, userId);
			return 1;
		}catch(Exception e){
			CommonUtils.logException(e);
			return -1;
		}
	}
	
	@Override
	public Object call() {
		return checkClientVersion();
	}

	public static final class Builder {
		private Context context;

		public Builder setContext(Context ctx){
			context = ctx;
			return this;
		}

		public VersionUpdateTask build(){
			VersionUpdateTask t= new VersionUpdateTask();
			t.context = context;
			return t;
		}

	}
}
