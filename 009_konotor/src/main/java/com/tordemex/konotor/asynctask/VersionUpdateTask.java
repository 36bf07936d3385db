/*
 * Registers the client with ApiClient under the stored app id and user id, and returns 1 after the
 * call, 0 when no user has been created yet, or -1 if anything throws. The Builder sets only the
 * context.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.util.concurrent.Callable;

public class VersionUpdateTask implements Callable
{

    private static String TAG = VersionUpdateTask.class.getName();
    private Context context;

    //1 = the version update request was made, 0 = the user was not created yet, -1 = error
    private Integer updateClientVersion()
    {
        // The user check comes first, so registration is never attempted before KonotorPrefs
        // reports a created user.
        try
        {
            boolean isUserCreated = KonotorPrefs.isUserCreated(context);
            if(!isUserCreated)
            {
                return 0;
            }
            String userAlias = KonotorPrefs.getUserId(context);
            String appId = KonotorPrefs.getAppId(context);
            
            ApiClient.registerClient(appId, userAlias);
        }
        catch(Exception e)
        {
            CommonUtils.logException(e);
            return -1;
        }
        
        return 1;
    }
    
    /**
     * Returns the Integer code boxed as an Object, as the raw Callable requires.
     */
    @Override
    public Object call()
    {
        return updateClientVersion();
    }


    public final static class Builder 
    {

        private Context context;

          
        public Builder  setContext(Context context)
        {
            this.context = context;
            return this;
              
        }
        
 
        /**
         * Copies only the context into a new task.
         */
        public VersionUpdateTask build()
        {
            VersionUpdateTask task = new VersionUpdateTask();
 
            task.context = this.context;

            return task;
            
        }

    
    }
}
