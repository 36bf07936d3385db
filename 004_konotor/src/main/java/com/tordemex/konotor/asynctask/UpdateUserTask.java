/*
 * Sends caller-supplied user data as an update to the server. When the update cannot be sent, the
 * whole request is queued as a backlog entry. updateUser fills the request's user alias with the
 * stored user id, calls ApiClient.updateUser and returns 1. Any failure, including a user that
 * does not exist yet, is stored as a type 5 entry and returns -1. The Builder supplies the Context
 * and the request.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A task dedicated for users updating the SDK with
 * user data.
 */
public class UpdateUserTask implements Callable{
	private Context context;
	private CreateUserRequest request;

	private static String TAG = UpdateUserTask.class.getName();
	/**
	 * Updates the user on the Konotor server. If the update fails,
	 * the request is stored as a backlog.
	 */
	private Integer updateUser() {
		// Locking on the class object lets only one update run at a time across all instances in
		// the process.
		synchronized (UpdateUserTask.class) {
			try {
				String appId = KonotorPrefs.getAppId(context);
				boolean userCreated = KonotorPrefs.isUserCreated(context);
				// A missing user is thrown rather than returned, so the request still lands in the
				// backlog for a later attempt.
				if (!userCreated) {
					throw new RuntimeException(
							"Cannot update user since the user does not exist");
				}
				String userId = KonotorPrefs.getUserId(context);
				User beingUpdated = request.getUser();
				// This changes the caller's request object in place, and the alias set here is
				// also what gets serialized if the call fails.
				beingUpdated.setAlias(userId);

				ApiClient.updateUser(request, appId);
			} catch (Exception e) {
				CommonUtils.logException(e);
				ConversationSerializer serializer = new ConversationSerializer();
				Log.w(TAG, "Update user failed for meta values " + request.getUser().getMeta());
				String content = serializer.toJson(request);
				BacklogStore store = new BacklogStore(context);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("update", content);
				// Every failed update uses the fixed id "update", with type 5 and flags 8192, and
				// its JSON is stored under the key "update".
				BacklogEntry backlog = new BacklogEntry.TaskRequestBuilder().setId("update").setData(map).setFlags(8192).setType(5).build();
				store.addBacklog(backlog);
				return -1;
			}
			return 1;
		}
	}
	
	@Override
	public Object call() { 
		return updateUser();
	}
	
	public static final class Builder {
		private Context context;
		private CreateUserRequest request;

		
		public final Builder context(Context context) {
			this.context = context;
			return this;
		}

		
		public final Builder request(CreateUserRequest request) {
			this.request = request;
			return this;
		}
		
		public final UpdateUserTask build() {
			UpdateUserTask updateUserTask = new UpdateUserTask();
			updateUserTask.context = this.context;
			updateUserTask.request = this.request;
			return updateUserTask;
		}
	}	
}
