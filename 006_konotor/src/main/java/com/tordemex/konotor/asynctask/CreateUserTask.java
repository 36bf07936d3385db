package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.util.Log;

import com.tordemex.konotor.util.AppState;
import com.tordemex.konotor.util.ErrorReporter;
import com.tordemex.konotor.util.Serializer;
import com.tordemex.konotor.storage.Event;
import com.tordemex.konotor.storage.EventQueue;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Creates the user once. Returns 0 when a user is already stored or a creation event is pending,
 * and 1 when it was created or queued for retry. Returns -1 only on an unexpected error.
 */
public class CreateUserTask implements Callable {
    private static String TAG = CreateUserTask.class.getName();

    private Context context;

    private Integer createUser() {
        String userAlias = AppState.getUserCreated(context);
        if(userAlias != null) {
            return 0;
        }

        try {
            EventQueue eventQueue = new EventQueue(context);

            // A pending user creation event is already queued
            if (eventQueue.hasEvent(1)) {
                return 0;
            }
            String userName =  AppState.getUserName(context);
            // This locally generated alias is kept until the server returns its own.
            userAlias = UUID.randomUUID().toString();
            String userEmail = AppState.getUserEmail(context);
            String appId = AppState.getAppId(context);
            String userIdentifier = AppState.getUserIdentifier(context);

            CreateUserRequest request = new CreateUserRequest();
            User user = new User.Builder()
                    .email(userEmail)
                    .name(userName)
                    .alias(userAlias)
                    .identifier(userIdentifier)
                    .meta(AppState.userMeta)
                    .build();
            // The user is saved before the request, so the generated alias is stored locally even
            // if the call below fails.
            AppState.saveUser(context, user);
            request.setUser(user);

            try {
                User createdUser = ApiClient.createUser(request, appId);

                String serverAlias = createdUser.getAlias();
                // On success the server's alias replaces the generated one.
                AppState.setUserAlias(context, serverAlias);
                AppState.setUserCreated(context, "yes");
                AppState.onUserCreated(context);
                return 1;
            } catch (Exception e){
                Log.w(TAG, "An excepion occurred creating te user " + e.getMessage());
                Map<String, String> data = new HashMap<String, String>();
                Serializer serializer = new Serializer();
                data.put("kon_user_create", serializer.serialize(user));
                Event.EventBuilder eventBuilder = new Event.EventBuilder();
                Event event = eventBuilder
                        .setKey(user.getAlias())
                        .setData(data)
                        .setFlags(1024)
                        .setType(1)
                        .build();
                // Keyed by the generated alias and queued unique for type 1, matching the
                // hasEvent(1) check above. Execution then falls through to return 1.
                eventQueue.enqueueUnique(event, 1);
                // The generated alias stays in use until the queued event is replayed.
                AppState.setUserAlias(context, userAlias);
                ErrorReporter.report(e);
            }

        } catch(Exception ex) {
            ErrorReporter.report(ex);
            return -1;
        }
        return 1;
    }


    @Override
    public Object call() {
        return createUser();
    }

    public  static final class CreateUserTaskBuilder {
        private Context context;

        public final CreateUserTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public final CreateUserTask build(){
            CreateUserTask createUser = new CreateUserTask();
            createUser.context = this.context;
            return  createUser;
        }
    }
}
