/*
 * Checks the user's activity with the server once the user exists, and on failure can queue a type
 * 3 sync entry for later. doSync returns 0 when no user exists yet, 1 on success and -1 on
 * failure.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Callable;

/**
 * This task syncs the user with the server if the user has been
 * created. On failure, a sync backlog is stored when enabled.
 */
public class SyncUserTask implements Callable{
	private Context context;
	/**
	 * The initializer only affects tasks built without the Builder. build always copies the
	 * Builder's flag, which defaults to false.
	 */
	private boolean backlogOnFailure = true;
	private static String TAG = SyncUserTask.class.getName();
	
	private Integer doSync() {
		try {
			boolean userCreated = KonotorPrefs.isUserCreated(context);
			if (!userCreated) {
				return 0;
			}

			String userId = KonotorPrefs.getUserId(context);
			String appId = KonotorPrefs.getAppId(context);
			// A false reply is turned into an exception, so it goes through the same backlog path
			// as a thrown error.
			if (!ApiClient.hasActivity(appId, userId)) throw new RuntimeException("Activity sync failed");
			return 1;
		} catch (Exception e) {
			try {
				if (backlogOnFailure) {
					// The current time in milliseconds is used as the id, so repeated failures
					// create separate entries. The entry carries no data and no flags.
					BacklogEntry backlogItem = new BacklogEntry.TaskRequestBuilder().setId(String.valueOf(System.currentTimeMillis())).setType(3).build();
					BacklogStore backlogStore = new BacklogStore(context);
					
					backlogStore.addBacklog(backlogItem);
				}
			} catch (Exception f) {
				// A backlog failure is only logged and the method still returns -1.
				CommonUtils.logException(f);
			}
			return -1;
		}
	}
	
	private Context getContext() {
		return context;
	}
	
	private void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public Object call() {
		return runSync();
	}
	
	private Integer runSync() {
		return doSync();
	}

	public static final class Builder {
		private Context context;
		private boolean backlogOnFailure;
		
		public final Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		
		public final Builder setBacklogOnFailure(boolean backlogOnFailure) {
			this.backlogOnFailure = backlogOnFailure;
			return this;
		}


		public final SyncUserTask build() {
			SyncUserTask syncUserTask = new SyncUserTask();
			syncUserTask.context = this.context;
			syncUserTask.backlogOnFailure = this.backlogOnFailure;
			return syncUserTask;
		}
	}
}
