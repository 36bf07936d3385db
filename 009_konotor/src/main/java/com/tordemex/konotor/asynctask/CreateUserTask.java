/*
 * Creates the app user on the server once and records the outcome in KonotorPrefs. Nothing happens
 * when prefs already mark the user as created, or when a type-1 backlog entry is already queued.
 * Otherwise a User with a fresh random alias is built from the stored name, email, identifier and
 * meta, and saved to prefs before it is sent. If the request fails, the serialized user is queued
 * as a type-1 backlog entry so the creation can run again later. A Builder supplies the Context
 * that every step reads.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Creates the user on the server. When the request fails, a backlog
 * entry is queued so that the creation can be retried later.
 */
public class CreateUserTask implements Callable {

    private static String TAG = CreateUserTask.class.getName();

    /**
     * Set only through Builder and used for every prefs and backlog-store call, so building
     * without setContext leaves each step working on null.
     */
    private Context context;

    private Integer createUser() {
        // Any non-null value counts as created, so the task returns 0 without any network call.
        String userCreated = KonotorPrefs.getUserCreated(this.context);
        //return right away if user already exists.
        if (userCreated != null) {
            return 0;
        }
        try {
            boolean pendingBacklog;
            BacklogStore db = new BacklogStore(this.context);
            // Type 1 is the type this task queues on failure, so a queued creation blocks a second
            // direct attempt here.
            pendingBacklog = db.hasBacklog(1);
            if (pendingBacklog) {
                return 0;
            }
            String usrName = KonotorPrefs.getUserName(this.context);
            // The alias is new on every run that gets this far, so two failed runs would produce
            // different aliases.
            String appUserAlias = UUID.randomUUID().toString();
            String usrEmail = KonotorPrefs.getUserEmail(this.context);
            String appKey = KonotorPrefs.getAppId(this.context);
            String usrIdentifier = KonotorPrefs.getUserIdentifier(this.context);
            CreateUserRequest createUserRequest = new CreateUserRequest();
            User usr = new User.Builder()
                    .email(usrEmail)
                    .name(usrName)
                    .alias(appUserAlias)
                    .identifier(usrIdentifier)
                    .meta(KonotorPrefs.userMeta)
                    .build();
            // Stored before the request, so the built user is kept in prefs even when the call
            // throws.
            KonotorPrefs.setUser(this.context, usr);
            createUserRequest.setUser(usr);
            try {
                User user = ApiClient.createUser(createUserRequest, appKey);
                // The stored user id comes from the server's reply, not from the local alias.
                String createdId = user.getAlias();
                KonotorPrefs.setUserId(this.context, createdId);
                KonotorPrefs.setUserCreated(this.context, "yes");
                KonotorPrefs.onUserCreated(this.context);

                return 1;
            } catch (Exception e) {
                Log.w(TAG, "An excepion occurred creating te user " + e.getMessage());
                Map backlogData = new HashMap();
                backlogData.put("kon_user_create", new ConversationSerializer().toJson(usr));
                BacklogEntry backlogEntry = new BacklogEntry
                        .TaskRequestBuilder()
                        .setId(usr.getAlias())
                        .setData(backlogData)
                        .setFlags(1024)
                        .setType(1)
                        .build();
                // Queue the creation for a retry unless one is already pending
                if (!db.hasBacklog(1)) {
                    db.addBacklog(backlogEntry);
                }
                // The local alias becomes the user id, so the id is set after both success and
                // failure.
                KonotorPrefs.setUserId(this.context, appUserAlias);
                CommonUtils.logException(e);
            }
            // Returns 1 after a failed request too, since the creation has been queued; callers
            // cannot tell the two outcomes apart from this value.
            return 1;
        } catch (Exception e) {
            CommonUtils.logException(e);
            // Reached only when something outside the request throws, such as opening the store or
            // building the entry.
            return -1;
        }
    }

    @Override
    public Object call() {
        return createUser();
    }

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
