/*
 * Replays a queued message send. The conversation JSON and an optional file path are read from the
 * entry data and passed to a MessageSendTask, which is submitted through CommonUtils and then
 * awaited. Removal is decided by the task's Handler callback, not by this method. The callback
 * deletes the entry only when its bundle carries kon_r equal to 1. Failures are logged together
 * with the entry and leave it stored for the next pass.
 */
package com.tordemex.konotor.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tordemex.konotor.asynctask.MessageSendTask;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.Conversation;

import java.util.Map;

public class MessageUploadBacklogTask implements BacklogTask {

    public static final String TAG = MessageUploadBacklogTask.class.getName();

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            ApiClient.setAccessToken(KonotorPrefs.getAppKey(context));
            // Kept final so the callback can remove the entry.
            final String entryId = entry.getId();
            Map<String,String> data = entry.getData();
            String conversationStr = data.get("kon_feedback_message_create_conv");
            Conversation conversation = new ConversationSerializer().fromJson(conversationStr, Conversation.class);
            // When the path key is absent, null goes to the builder as it is.
            String imagePath = data.get("kon_feedback_message_create_filepath");
            MessageSendTask task = new MessageSendTask.Builder()
                    .setContext(context)
                    .setConversation(conversation)
                    .setFilePath(imagePath)
                    .setCallback(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                // A null message removes nothing. A bundle without kon_r reads as
                                // Integer.MIN_VALUE, which never equals 1, so that removes nothing
                                // either.
                                if(msg!=null) {
                                    Bundle data = msg.getData();
                                    // For example, kon_r of 0 or -1 leaves the entry in place, and
                                    // the message is sent again on a later pass.
                                    if (data.getInt("kon_r", Integer.MIN_VALUE) == 1) {
                                        BacklogStore backlogStore = new BacklogStore(context);
                                        backlogStore.remove(entryId);
                                    }
                                }
                                // True marks the message handled. False is returned only when the
                                // removal itself threw, after the exception is logged.
                                return true;
                            }catch (Exception e){
                                CommonUtils.logException(e);
                                return false;
                            }
                        }
                    })
                    .build();
            // The entry is removed only in the callback above and never here, so the task's result
            // decides it. The pass waits for it, so a later pass does not send the entry again.
            CommonUtils.submitTask(task).get();
        }catch (Exception e){
            // Catches deserialization and submission failures as well as anything the wait throws;
            // in each case the entry stays stored.
            Log.w(TAG,"Create message failed for backlog "+entry);
            CommonUtils.logException(e);
        }
    }

    private BacklogEntry getEntry() {
        return entry;
    }

    private void setEntry(BacklogEntry entry) {
        this.entry = entry;
    }

    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public static final class Builder{
        private BacklogEntry entry;
        private Context context;

        public final Builder withEntry(BacklogEntry entry){
            this.entry = entry;
            return this;
        }

        public final Builder withContext(Context context){
            this.context = context;
            return this;
        }

        public final MessageUploadBacklogTask build(){
            MessageUploadBacklogTask task = new MessageUploadBacklogTask();
            task.entry = entry;
            task.context = context;
            return task;
        }
    }
}
