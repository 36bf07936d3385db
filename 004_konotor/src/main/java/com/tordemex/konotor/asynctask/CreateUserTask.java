/*
 * Creates the SDK user once on the server, or queues the creation as a backlog entry when the
 * server call fails. createUser reads stored profile values from KonotorPrefs, builds a User with
 * a fresh random alias and sends it through ApiClient. On success the server's alias and a created
 * flag are saved and a user sync is triggered. On failure the serialized user is stored in
 * BacklogStore as a type 1 entry and the local alias is kept instead. Instances come from the
 * Builder, which only supplies the Context.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CreateUserTask implements Callable {
	private Context context;
	private static String TAG = CreateUserTask.class.getName();

	/**
	 * Returns 0 when no work is needed, 1 after either success or a queued retry, and -1 only when
	 * an exception escapes the inner catch, such as a BacklogStore failure.
	 */
	private Integer createUser() {
		// If the user is already created, there is no need to
		// create user again
		String userCreated = KonotorPrefs.getUserCreated(context);
		if (userCreated != null) {
			return 0;
		}
		
		try {
			// If we already have a backlog, there is no need to create
			// a user
			BacklogStore backlogStore = new BacklogStore(context);
			// A pending type 1 entry means a creation is already queued, so a second request would
			// duplicate it.
			if (backlogStore.hasBacklog(1)) {
				return 0;
			}
			
			String name = KonotorPrefs.getUserName(context);
			// The random alias is sent in the request and also kept as the user id if the server
			// call fails.
			String userId = UUID.randomUUID().toString();
			String email = KonotorPrefs.getUserEmail(context);

			String appId = KonotorPrefs.getAppId(context);
			String identifier = KonotorPrefs.getUserIdentifier(context);
			CreateUserRequest request = new CreateUserRequest();
			User user = new User.Builder().email(email).name(name).alias(userId)
					.identifier(identifier).meta(KonotorPrefs.userMeta)
					.build();
			// Runs after build, so it works on the finished User rather than on the builder.
			KonotorPrefs.populateUserMeta(context, user);
			request.setUser(user);
			try {
				User createUserResult = ApiClient.createUser(request, appId);
				String userAlias = createUserResult.getAlias();
				// The alias returned by the server replaces the locally generated one.
				KonotorPrefs.setUserId(context, userAlias);
				KonotorPrefs.setUserCreated(context, "yes");
				KonotorPrefs.syncUser(context);
				return 1;
			} catch (Exception e) {
				Log.w(TAG, "An excepion occurred creating te user " + e.getMessage());
				ConversationSerializer serializer = new ConversationSerializer();
				Map<String, String> payload = new HashMap<String, String>();
				payload.put("kon_user_create",
						serializer.toJson(user));
				BacklogEntry backlogItem = new BacklogEntry.TaskRequestBuilder()
						.setId(user.getAlias()).setData(payload)
						.setFlags(1024)
						.setType(1).build();
				
				// Checked again because the first check ran before the network call, so this path
				// adds no second type 1 entry if one appeared in the meantime.
				if (!backlogStore.hasBacklog(1)) {
					backlogStore.addBacklog(backlogItem);
				}
				// Fall back to the locally generated alias
				KonotorPrefs.setUserId(context, userId);
				CommonUtils.logException(e);
				// A queued creation returns 1 just like success, so callers cannot tell the two
				// apart from the result.
				return Integer.valueOf(1);
			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
		return -1;
	}
	
	@Override
	public Object call() {
		return createUser();
	}
	
	/**
	 * Builder whose only input is the Context; build copies it into a new task.
	 */
	public static final class Builder {
		private Context context;
		
		public final Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		
		public final CreateUserTask build() {
			CreateUserTask createUserTask = new CreateUserTask();
			createUserTask.context = this.context;
			return createUserTask;
		}
	}
}
