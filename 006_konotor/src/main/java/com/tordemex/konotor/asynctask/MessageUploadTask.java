/*
 * Uploads the first message of a conversation, with an optional attached file, through
 * ApiClient.sendFeedbackByUserId, then updates the local MessageStore and broadcasts a reload
 * intent. call runs execute, which wraps uploadMessage and passes the 1 or -1 result to the
 * Handler.Callback when one is set. Before sending, user and conversation aliases are filled in
 * from prefs when they are the placeholder "temp" or missing. Failures queue the conversation and
 * file path as a type 2 backlog entry and, when an activity was given, show an alert on its UI
 * thread.
 */
package com.tordemex.konotor.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.FeedbackRequest;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class MessageUploadTask implements Callable {
    public static final String TAG = MessageUploadTask.class.getName();

    /**
     * Only the first message is uploaded. The whole conversation is serialized into the backlog
     * payload on failure.
     */
    private Conversation conversation;

    private transient Context context;

    /**
     * Optional. When null, no file stream is attached to the request.
     */
    private String filePath;

    /**
     * Optional. When null, postResult does nothing.
     */
    private transient Handler.Callback callback;

    /**
     * Optional, and used only to show the failure alert.
     */
    private Activity activity;

    /**
     * Queues the whole conversation plus the file path, keyed by the first message's alias. It
     * replaces an earlier entry with the same alias. An empty message list throws here and is only
     * reported.
     */
    private void recordFailure() {
        try {
            Message feedbackMessage = conversation.getMessages().get(0);
            BacklogStore eventQueue = new BacklogStore(context);
            ConversationSerializer serializer = new ConversationSerializer();
            String data = serializer.toJson(conversation);

            Map<String, String> payload = new HashMap<String, String>();
            payload.put("kon_feedback_message_create_conv", data);
            // The path is stored as is and may be null when no file was attached.
            payload.put("kon_feedback_message_create_filepath", filePath);

            BacklogEntry event = new BacklogEntry.TaskRequestBuilder()
                    .setId(feedbackMessage.getAlias())
                    .setData(payload)
                    .setType(2)
                    .setFlags(2048)
                    .build();
            eventQueue.addBacklog(event);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }
    /**
     * Uploads the message to the server
     *
     * @return 1 on success and -1 on failure
     */
    private int uploadMessage(){
        BufferedInputStream inputStream = null;

        // Without a created user there is no id to upload under, so the message is queued and no
        // request is made.
        boolean userCreated = KonotorPrefs.isUserCreated(context);

        if (!userCreated) {
            Log.w(TAG, "Cannot proceed because the user was not created. Backlog created for message");
            recordFailure();
            return -1;
        }

        try {
            // Replaces the placeholder user alias "temp" with the cached user id when a real one
            // exists. Errors here, such as an empty list or a null alias, are only printed and the
            // upload continues.
            try {
                Conversation conversation = this.conversation;
                Message firstMessage = conversation.getMessages().get(0);
                String userIdFromMessage = firstMessage.getMessageUserAlias();
                if (userIdFromMessage.equals("temp")) {
                    String userIdFromCache = KonotorPrefs.getUserId(context);
                    if (userIdFromCache != null && !userIdFromCache.equals("temp")) {
                        conversation.setConversationHostUserAlias(userIdFromCache);
                        conversation.getMessages().get(0).setMessageUserAlias(userIdFromCache);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An empty message list throws here and takes the failure path.
            Message message = conversation.getMessages().get(0);
            message.setRead(false); // Mark message as unread

            if(filePath != null) {
                // A missing file makes FileInputStream throw FileNotFoundException, which takes
                // the failure path before any request is sent.
                inputStream =  new BufferedInputStream(
                        new FileInputStream(new File(filePath)));
            }

            String userIdFromMessage = message.getMessageUserAlias();
            String userIdFromCache = KonotorPrefs.getUserId(context);
            String conversationAlias = conversation.getAlias();
            String appId = KonotorPrefs.getAppId(context);

            String hostUserAlias = conversation.getConversationHostUserAlias();
            boolean newUserAliasAssigned = false;
            // Read before the possible reassignment below, so the store updates find the row the
            // message was saved under.
            String localMessageAlias = message.getAlias();
            // When either alias is missing, both are taken from the cached user id. The message
            // also gets a new alias of the form userId_millis, for example u42 becomes u42_1234.
            if((hostUserAlias == null) || (userIdFromMessage == null)) {
                hostUserAlias = userIdFromCache;
                conversation.setConversationHostUserAlias(hostUserAlias);
                message.setMessageUserAlias(hostUserAlias);

                message.setAlias(hostUserAlias + "_" + System.currentTimeMillis());

                // Aliases were just assigned here, so the message is not saved again below
                newUserAliasAssigned = true;
            }

            // A missing conversation alias is derived as appId_hostUserAlias_millis, for example
            // app1_u42_1234.
            if(conversationAlias == null) {
                conversationAlias = appId + "_" + hostUserAlias + "_" +
                        System.currentTimeMillis();
            }

            MessageStore store = new MessageStore(context);
            FeedbackRequest messageRequest = new FeedbackRequest.Builder()
                    .setAppId(appId)
                    .setMessage(message)
                    .setFileStream(inputStream)
                    .setUserAlias(hostUserAlias)
                    .build();

            // A server error throws here, before the store is touched, so no local row is marked
            // sent for a failed upload.
            Message createdMessage = ApiClient.sendFeedbackByUserId( messageRequest);

            // The created time comes from the server's copy of the message, not the local one.
            store.markMessageSent(localMessageAlias);
            store.setCreatedMillis(localMessageAlias, createdMessage.getCreatedMillis());

            boolean stored = store.hasMessage(localMessageAlias);


            // If the store holds no row for the message, it is saved, unless aliases were just
            // assigned above.
            if(!stored) {
                if(!newUserAliasAssigned) {
                    store.saveMessage(message);
                }
            }

            // Sent only after a successful upload, so listeners reload and focus the conversation.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tordemex.konotor.message.received");
            broadcastIntent.putExtra("reload", true);
            broadcastIntent.putExtra("force_focus", true);
            context.sendBroadcast(broadcastIntent);

            return 1;
        } catch (Exception e) {
            CommonUtils.logException(e);
            recordFailure();
            if(activity != null) {
                // The alert is posted to the activity's UI thread, because this method runs on
                // whatever thread invokes call.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showAlert("Could not send message. Will try again later.",
                                activity);
                    }
                });
            }
        }
        return -1;
    }

    private Handler.Callback getCallback() {
        return callback;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    /**
     * Uploads the message to the server
     *
     * @return 1 on success and -1 on failure
     */
    private Integer uploadMessageSafely() {
        // Also covers exceptions thrown outside uploadMessage's own try, such as from the
        // isUserCreated check, and maps them to -1.
        try {
            return uploadMessage();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        return -1;
    }

    /**
     * The callback is invoked directly on the current thread with the result stored as an int
     * under key kon_r, not posted through a Handler.
     */
    private void postResult(Integer result) {
        if(this.callback  != null) {
            android.os.Message message = new android.os.Message();
            Bundle messageData  = new Bundle();
            messageData.putInt("kon_r", result);
            message.setData(messageData);
            this.callback.handleMessage(message);
        }
    }

    /**
     * Sets the host alias and the first message's user alias to the cached user id when the
     * message carries "temp" and the cache holds a real id. Any error is printed and ignored.
     */
    private void fixTempAlias(Conversation conversation) {
        try {
            Message firstMessage = conversation.getMessages().get(0);
            String userIdFromMessage = firstMessage.getMessageUserAlias();
            if (userIdFromMessage.equals("temp")) {
                String userIdFromCache = KonotorPrefs.getUserId(context);
                if (userIdFromCache != null && !userIdFromCache.equals("temp")) {
                    conversation.setConversationHostUserAlias(userIdFromCache);
                    conversation.getMessages().get(0).setMessageUserAlias(userIdFromCache);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the task, so concurrent calls to one instance run in turn. result starts at
     * -1, so the finally block reports -1 if uploadMessageSafely throws.
     */
    private synchronized Integer execute() {
        Integer result = -1;
        try {
            result = uploadMessageSafely();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        finally {
            postResult(result);
        }
        return result;
    }

    @Override
    public Object call() {
        return execute();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class MessageUploadTaskBuilder {
        private Context context;
        private Activity activity;
        private Conversation conversation;
        private String filePath;
        private Handler.Callback callback;

        public final MessageUploadTaskBuilder setConversation(Conversation conversation) {
            this.conversation = conversation;
            return this;
        }

        public final MessageUploadTaskBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public final MessageUploadTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public final MessageUploadTaskBuilder setCallback(Handler.Callback callback) {
            this.callback = callback;
            return this;
        }

        public final MessageUploadTaskBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * Each call returns a new task copying the builder's five fields. Conversation must be set
         * for an upload to get past the first message lookup.
         */
        public final MessageUploadTask build() {
            MessageUploadTask instance = new MessageUploadTask();
            instance.conversation = this.conversation;
            instance.filePath = this.filePath;
            instance.context = this.context;
            instance.callback = this.callback;
            instance.activity = this.activity;
            return  instance;
        }
    }
}
