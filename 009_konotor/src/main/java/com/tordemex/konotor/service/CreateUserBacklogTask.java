/*
 * Replays a queued user creation. The user JSON is read from the entry data and posted to the API
 * with the stored app id and key. The returned alias is then stored as the local user id and the
 * user is marked created, and only after that is the entry deleted. Any failure is logged and
 * leaves the entry for the next pass.
 */
package com.tordemex.konotor.service;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.User;

import java.util.Map;

public class CreateUserBacklogTask implements BacklogTask {

    private static String TAG = CreateUserBacklogTask.class.getName();

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            Map<String, String> data = entry.getData();
            final String entryId = entry.getId();
            String userStr = data.get("kon_user_create");
            User inputUser = new ConversationSerializer().fromJson(userStr, User.class);
            String appId = KonotorPrefs.getAppId(context);
            // ApiClient holds the token statically, so it has to be set before createUser is
            // called; the request itself carries only the user and the app id.
            ApiClient.setAccessToken(KonotorPrefs.getAppKey(context));
            CreateUserRequest request = new CreateUserRequest();
            request.setUser(inputUser);
            User user = ApiClient.createUser(request, appId);
            // Local state is written before the entry is removed. If any later step throws, the
            // entry stays and the creation is sent again on a later pass.
            KonotorPrefs.setUserId(context, user.getAlias());
            KonotorPrefs.setUserCreated(context, "yes");
            KonotorPrefs.onUserCreated(context);
            BacklogStore backlogStore = new BacklogStore(context);
            backlogStore.remove(entryId);
        } catch (Exception e) {
            Log.w(TAG, "Create user failed for backlog " + entry);
            CommonUtils.logException(e);
        }
    }


    public static final class Builder {
        private BacklogEntry entry;
        private Context context;

        public final Builder withEntry(BacklogEntry entry) {
            this.entry = entry;
            return this;
        }

        public final Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public final CreateUserBacklogTask build() {
            CreateUserBacklogTask task = new CreateUserBacklogTask();
            task.entry = entry;
            task.context = context;
            return task;
        }
    }
}
