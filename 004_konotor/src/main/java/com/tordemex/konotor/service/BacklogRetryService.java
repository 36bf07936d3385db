package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Future;

/**
 * Retries the session sync from a backlog item. The item is deleted only after success, so a failed
 * run leaves it for the next attempt.
 */
public final class BacklogRetryService implements BacklogTask {
	private Context ctx;
	private BacklogEntry pendingData;
	
	@Override
	public final void execute() {
		try {
			String appKey = KonotorPrefs.getAppKey(ctx);
			// The token must be set before startSession contacts the server.
			ApiClient.setAccessToken(appKey);


			Future<Integer> result = KonotorPrefs.startSession(this.ctx, false);
			if(result == null) {
				return;
			}
			Integer userStatus =result.get();
			
			// A null or negative status keeps the item. Exceptions from get() are caught and
			// logged, and they also keep the item.
			if(userStatus == null || userStatus < 0) {
				return;
			}
			BacklogStore backlogStore = new BacklogStore(this.ctx);
			
			backlogStore.remove(this.pendingData.getId());
			
		} catch(Throwable e) {
			CommonUtils.logException(e);
		}
	}
	
	public static final class BacklogRetryServiceBuilder {
		private Context ctx;
		
		private BacklogEntry data;
		
		public final BacklogRetryServiceBuilder setContext(Context ctx) {
			this.ctx = ctx;
			return this;
		}
		
		public final BacklogRetryServiceBuilder setPendingData(BacklogEntry pdata) {
			this.data = pdata;
			return this;
		}
		
		public final BacklogRetryService build() {
			BacklogRetryService service = new BacklogRetryService();
			service.ctx = ctx;
			service.pendingData = data;
			return service;
		}
	}
}
