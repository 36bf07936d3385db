/*
 * Creates the user once. It returns 0 when prefs already mark the user as created or a type 1
 * creation entry is already queued. Otherwise it builds a User with a fresh random UUID alias plus
 * the stored name, email, identifier and meta, saves it to prefs and sends it through
 * ApiClient.createUser. On success the server's alias becomes the user id and the created flag is
 * set. On failure the serialized user is queued in BacklogStore and the local alias is stored as
 * the user id instead.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CreateUserTask implements Callable {
    private static String TAG = CreateUserTask.class.getName();

    private Context context;

    private Integer createUser() {
        // Any non-null value counts as already created; a successful run below stores "yes".
        String userAlias = KonotorPrefs.getUserCreated(context);
        if(userAlias != null) {
            return 0;
        }

        try {
            BacklogStore eventQueue = new BacklogStore(context);

            // A pending user creation event is already queued
            if (eventQueue.hasBacklog(1)) {
                return 0;
            }
            String userName =  KonotorPrefs.getUserName(context);
            // A new alias is generated on every attempt. It becomes the user id only when the
            // server call fails.
            userAlias = UUID.randomUUID().toString();
            String userEmail = KonotorPrefs.getUserEmail(context);
            String appId = KonotorPrefs.getAppId(context);
            String userIdentifier = KonotorPrefs.getUserIdentifier(context);

            CreateUserRequest request = new CreateUserRequest();
            User user = new User.Builder()
                    .email(userEmail)
                    .name(userName)
                    .alias(userAlias)
                    .identifier(userIdentifier)
                    .meta(KonotorPrefs.userMeta)
                    .build();
            // The user is saved to prefs before the request, so the local details persist even if
            // the server call fails.
            KonotorPrefs.setUser(context, user);
            request.setUser(user);

            try {
                User createdUser = ApiClient.createUser(request, appId);

                // The server's alias, not the local UUID, is stored as the user id.
                String serverAlias = createdUser.getAlias();
                KonotorPrefs.setUserId(context, serverAlias);
                KonotorPrefs.setUserCreated(context, "yes");
                // Runs after the id and the created flag are written, so both are already set when
                // it is called.
                KonotorPrefs.onUserCreated(context);
                return 1;
            } catch (Exception e){
                Log.w(TAG, "An excepion occurred creating te user " + e.getMessage());
                Map<String, String> data = new HashMap<String, String>();
                ConversationSerializer serializer = new ConversationSerializer();
                data.put("kon_user_create", serializer.toJson(user));
                BacklogEntry event = new BacklogEntry.TaskRequestBuilder()
                        .setId(user.getAlias())
                        .setData(data)
                        .setFlags(1024)
                        .setType(1)
                        .build();
                // Keyed by the generated alias and queued as type 1, matching the
                // hasBacklog(1) check above. Execution then falls through to return 1.
                eventQueue.addBacklog(event);
                // The created flag stays unset, so the next run finds no created user but stops at
                // the queued type 1 entry and returns 0.
                KonotorPrefs.setUserId(context, userAlias);
                CommonUtils.logException(e);
            }

        } catch(Exception ex) {
            // Reached only for failures outside the server call, such as opening the store or
            // reading prefs. These return -1 and queue nothing.
            CommonUtils.logException(ex);
            return -1;
        }
        return 1;
    }


    @Override
    public Object call() {
        return createUser();
    }

    public  static final class Builder {
        private Context context;

        public final Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Each call returns a new task holding the builder's current context.
         */
        public final CreateUserTask build(){
            CreateUserTask createUser = new CreateUserTask();
            createUser.context = this.context;
            return  createUser;
        }
    }
}
