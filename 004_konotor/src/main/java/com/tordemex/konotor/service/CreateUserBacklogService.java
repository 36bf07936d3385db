/*
 * Replays a deferred user creation. It deserializes the User stored under "kon_user_create", posts
 * it through ApiClient.createUser with the stored app id and key, and then stores the returned
 * alias as the user id. It then marks the user as created and syncs the user. The backlog entry is
 * removed only after all of these steps succeed. Any exception is logged and leaves the entry
 * queued for a retry.
 */
package com.tordemex.konotor.service;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.User;

import java.util.Map;

public class CreateUserBacklogService implements BacklogTask {
	@Override
	public final void execute() {
		try {
			Map backlogPayLoad = pendingData.getData();
			String backlogId = pendingData.getId();
			String userSerialized = (String)backlogPayLoad.get("kon_user_create");
            ConversationSerializer convSerializer = new ConversationSerializer();
			
			User user = convSerializer.fromJson(userSerialized, User.class);

			String appId = KonotorPrefs.getAppId(context);
			String appKey = KonotorPrefs.getAppKey(context);
			// The token must be set before createUser contacts the server.
			ApiClient.setAccessToken(appKey);
			
			CreateUserRequest request = new CreateUserRequest();
			request.setUser(user);
			
			// If createUser returns null, getAlias throws, the exception is caught and the entry
			// stays queued.
			User userRc = ApiClient.createUser(request, appId);
			
			String userAlias = userRc.getAlias();
			
			KonotorPrefs.setUserId(context, userAlias);
			// The preferences are written before the entry is removed, so a failure in syncUser or
			// remove leaves the user marked created while the entry is still queued.
			KonotorPrefs.setUserCreated(context, "yes");
			KonotorPrefs.syncUser(context);
			
			BacklogStore store = new BacklogStore(context);
			store.remove(backlogId);
			
		} catch(Exception e) {
			Log.w(LOG_TAG, "Create user failed for backlog " + pendingData);
			CommonUtils.logException(e);
		}
	}
	
	public static final class CreateUserBacklogServiceBuilder {
		private BacklogEntry pendingData;
		private Context context;
		
		public final CreateUserBacklogServiceBuilder setPendingData(BacklogEntry pendingData) {
			this.pendingData = pendingData;
			return this;
		}
		
		public final CreateUserBacklogServiceBuilder setContext(Context context) {
			this.context = context;
			return this;
		}
		
		public final CreateUserBacklogService build() {
			CreateUserBacklogService service = new CreateUserBacklogService();
			service.pendingData = this.pendingData;
			service.context = this.context;
			return service;
		}
	}
	private static String LOG_TAG = CreateUserBacklogService.class.getName();
	private BacklogEntry pendingData;
	private Context context;
}
