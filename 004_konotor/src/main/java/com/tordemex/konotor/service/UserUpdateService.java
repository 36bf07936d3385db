/*
 * Replays a deferred user update. It deserializes a CreateUserRequest stored under "update", runs
 * an UpdateUserTask on a one-thread executor and waits for its Integer result. Any positive result
 * removes the backlog entry, while zero, negative results and exceptions keep it for the next run.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UserUpdateService implements BacklogTask {
	private Context context;
	private BacklogEntry pendingData;
	@Override
	public final void execute() {
		try {
			String appKey = KonotorPrefs.getAppKey(context);
			// The token must be set before the update task contacts the server.
			ApiClient.setAccessToken(appKey);
			
			Map data = pendingData.getData();
			String updatePl =(String)data.get("update");
			ConversationSerializer serializer = new ConversationSerializer();
			
			CreateUserRequest req = serializer.fromJson(updatePl, CreateUserRequest.class);
			
			UpdateUserTask updateUserTask = new UpdateUserTask.Builder()
							.context(context)
							.request(req)
							.build();
			// Each run creates its own one-thread pool. Shutting it down after submit lets the
			// task finish and then releases the thread, while get below waits for the result.
			ExecutorService excs = Executors.newFixedThreadPool(1);
			Future<Integer> fu = excs.submit(updateUserTask);
			excs.shutdown();
			Integer rc = fu.get();
			// For example, a result of 1 or 5 deletes the entry and a result of 0 or -1 keeps it.
			// A null result throws when unboxed, is caught, and also keeps the entry.
			if(rc > 0) {
				BacklogStore bstore = new BacklogStore(context);
				String id = pendingData.getId();
				bstore.remove(id);
			}
		} catch(Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	public static final class UserUpdateServiceBuilder {
		private Context context;
		private BacklogEntry pendingData;
		
		public final UserUpdateServiceBuilder setContext(Context context) {
			this.context = context;
			return this;
		}
		
		public final UserUpdateServiceBuilder setPendingData(BacklogEntry pdata) {
			this.pendingData = pdata;
			return this;
		}
		
		public final UserUpdateService build() {
			UserUpdateService service = new UserUpdateService();
			service.context = this.context;
			service.pendingData = this.pendingData;
			return service;
		}
	}
	
	private Context getContext() {
		return context;
	}
	private void setContext(Context context) {
		this.context = context;
	}
	private BacklogEntry getPendingData() {
		return pendingData;
	}
	private void setPendingData(BacklogEntry pendingData) {
		this.pendingData = pendingData;
	}
}
