/*
 * Sends the first message of a conversation to the server on whichever thread runs call(), then
 * reports the outcome. call() enters the synchronized runTask, which runs uploadMessage through
 * doInBackground and always hands the integer result to onPostExecute, so a registered
 * Handler.Callback receives 1 on success and -1 on any failure. uploadMessage fills in missing or
 * "temp" user aliases from KonotorPrefs, opens the picture, thumbnail and file streams, posts the
 * message with ApiClient and records it in MessageStore. When the user is not yet created, or when
 * sending throws, the conversation is serialized into a BacklogStore entry.
 */
package com.tordemex.konotor.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.FeedbackRequest;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Builder.build() fills these fields; the class is a raw Callable, so it can be handed to an
 * executor and its result read as an Integer boxed in an Object.
 */
public class MessageSendTask implements Callable
{
    
    public static final String TAG = MessageSendTask.class.getName();
    /**
     * Marked transient, so Java serialization skips the context and the callback.
     */
    private transient Context context;
    private Conversation conversation;
    private String filePath;
    
    
    
    private transient Handler.Callback callback;
    
    private Activity activity;    
    private String alias;
    private String userAlias;

    /**
     * Picture and thumbnail streams for the first message; when they are null, uploadMessage may
     * reopen them from the message's URLs.
     */
    InputStream attachmentStream = null;
    InputStream secondaryStream = null;


    /**
     * 
     * @return - -1 if failure (including when the user does not exist yet), 1 if successful
     */
    private int uploadMessage()
    {
        // Without a created user the message is backlogged and -1 is returned before any stream is
        // opened or any request is made.
        boolean userExists = KonotorPrefs.isUserCreated(context);
        if(!userExists)
        {
            Log.w(TAG, "Cannot proceed because the user was not created. Backlog created for message");
            saveToBacklog();
            return -1;
        }
        try
        {

            // conversationToSend is the same object as conversation, so alias changes made here
            // are seen by the rest of the method.
            Conversation conversationToSend = conversation;
            
            //The conversation host user alias may not exist in the client for the first message
            //In this case, it is set as "temp", so look this up
            try
            {
                // Only the first message is examined; a null alias throws here and is swallowed,
                // leaving the null case to the alias check further down.
                String messageUserAlias = conversationToSend.getMessages().get(0).getMessageUserAlias();
                if(messageUserAlias.equals("temp"))
                {
                    String actualUserAlias = KonotorPrefs.getUserId(context);
                    // The swap happens only when prefs hold a real id; if that is still null or
                    // "temp", the message keeps "temp".
                    if(actualUserAlias != null && !actualUserAlias.equals("temp"))
                    {
                        conversationToSend.setConversationHostUserAlias(actualUserAlias);
                        conversationToSend.getMessages().get(0).setMessageUserAlias(actualUserAlias);
                    }

                }
            }
            catch(Exception e)
            {
                e.printStackTrace();

            }
            // An empty message list throws here and lands in the outer catch, which backlogs the
            // conversation.
            Message message = conversation.getMessages().get(0);
            message.setRead(false);
            // A replay from the backlog carries no streams: the picture and its thumbnail are
            // opened again from the message's URLs.
            if(attachmentStream == null && message.getPicUrl() != null)
            {
                attachmentStream = CommonUtils.openUrlStream(message.getPicUrl());
                if(message.getPicThumbUrl() != null) secondaryStream = CommonUtils.openUrlStream(message.getPicThumbUrl());
            }
        
           BufferedInputStream bis = null;
            // A non-null filePath is opened as a buffered stream for the file part; a missing file
            // throws FileNotFoundException, which also leads to the backlog.
            if(filePath != null)
            {
                final File file = new File(filePath);
                bis = new BufferedInputStream(new FileInputStream(file));
            }
            
            
            String messageUserAlias = message.getMessageUserAlias();
            // userAlias and userId read the same pref; this local userAlias hides the field of the
            // same name.
            String userAlias = KonotorPrefs.getUserId(this.context);
            String userId = KonotorPrefs.getUserId(context);
            String alias = conversation.getAlias();
            boolean isNewUser = false;
            
            //If the message and conversation alias are null, asset that this is the first time the user
            //is messaging, set the alias
            if(conversation.getConversationHostUserAlias() == null || messageUserAlias == null)
            {
                // Either alias being null marks a first message: both aliases take the pref user
                // id, a missing message alias becomes id plus current millis (id "u7" at millis
                // 1000 gives "u7_1000"), and isNewUser keeps the message out of the local store
                // after sending.
                conversation.setConversationHostUserAlias(userAlias);
                message.setMessageUserAlias(userAlias);
                String messageAlias = message.getAlias();
                if (messageAlias == null) message.setAlias(userAlias + "_" + System.currentTimeMillis());
                isNewUser = true;

            }
            // Re-read after the block, so this is either the conversation's own host alias or the
            // pref id just assigned.
            userAlias = conversation.getConversationHostUserAlias();
            if(alias == null)
            {
                // Built as userId, host alias and millis joined by underscores, e.g. "u7_u7_1000".
                alias = userId + "_" + userAlias + "_" + System.currentTimeMillis();
            }
            // The message alias is the key for every MessageStore call after the send.
            String messageAlias = message.getAlias();
            
            MessageStore messageStore = new MessageStore(context);
            
            // The request carries the pref user id, the app id, the message and all three streams,
            // any of which may be null; the returned Message supplies the created time stored
            // below.
            Message msgResponse = ApiClient.sendFeedbackByUserId(new FeedbackRequest.Builder().setUserAlias(userId)
                                                                                   .setAppId(KonotorPrefs.getAppId(context))
                                                                                   .setMessage(message)
                                                                                   .setFileStream(bis)
                                                                                   .setThumbStream(secondaryStream)
                                                                                   .setPicStream(attachmentStream)
                                                                                   .build());

            // These updates are made by alias before hasMessage is checked; a message not yet in
            // the store is then saved only when isNewUser is false.
            messageStore.markMessageSent(messageAlias);
            messageStore.setCreatedMillis(messageAlias, msgResponse.getCreatedMillis());
            boolean saved;
            saved = messageStore.hasMessage(messageAlias);

            if(!saved)
            {
                if(!isNewUser)
                {
                    messageStore.saveMessage(message);
                }
            }
            
            // Sent only after a successful send, telling receivers of this action to reload and
            // force focus.
            Intent intent = new Intent();
            intent.setAction("com.tordemex.konotor.message.received");
            intent.putExtra("reload", true);
            intent.putExtra("force_focus", true);
            context.sendBroadcast(intent);
        
            return 1;
        }
        catch(final Exception e)
        {
            // Any failure after the user check, whether opening streams, sending or updating the
            // store, is backlogged and -1 is returned.
            CommonUtils.logException(e);
            saveToBacklog();

            if(activity != null)
            {
               // The alert must run on the UI thread, so it is posted through runOnUiThread; with
               // no activity set, the failure is only logged.
               activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run()
                    {
                        CommonUtils.showAlert("Could not send message. Will try again later.",
                                activity);

                    }
                });
            }
            return -1;
        }
    }
    
    /**
     * Stores the conversation as JSON together with the file path in one backlog entry whose id is
     * the message alias; any error, including an empty message list, is only logged.
     */
    private void saveToBacklog()
    {
        try
        {
            final Message message = conversation.getMessages().get(0);
            final BacklogStore backLogStore = new BacklogStore(context);
            
            final ConversationSerializer cs = new ConversationSerializer();
            String jsonString = cs.toJson(conversation);
            Map<String, String> data = new HashMap<String, String>();
            data.put("kon_feedback_message_create_conv", jsonString);
            // filePath may be null, in which case the entry records a null path.
            data.put("kon_feedback_message_create_filepath", filePath);
            backLogStore.addBacklog(new BacklogEntry.TaskRequestBuilder()
                                              .setId(message.getAlias())
                                              .setData(data)
                                              .setType(2)
                                              .setFlags(2048)
                                              .build());
            
        }
        catch(Exception e)
        {
            CommonUtils.logException(e);
        }
        return;

        
    }



    /**
     * @return the callback
     */
    private Handler.Callback getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    private void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    /**
     * Wraps uploadMessage so that even an exception it does not catch yields -1 instead of
     * propagating.
     */
    private Integer doInBackground()
    {

        int result = -1;
        try {
            result = uploadMessage();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
        return result;
    }

    /**
     * Runs on the same thread as call(), not the UI thread; the result goes under "kon_r" in a
     * fresh android.os.Message that is passed straight to the callback without a Handler.
     */
    private void onPostExecute(Integer result)
    {
        if(callback != null)
        {
            android.os.Message msg = new android.os.Message();
            Bundle data = new Bundle();
            data.putInt("kon_r", result);
            msg.setData(data);
          
            callback.handleMessage(msg);

        }
    }

    
    
    /**
     * Performs the same "temp" alias swap as the start of uploadMessage on the given conversation;
     * a null alias or an empty list is caught and printed.
     */
    private void replaceTempUserAlias(Conversation conversation)
    {
        try
        {
            Message message = conversation.getMessages().get(0);
            String messageUserAlias = message.getMessageUserAlias();
            if(messageUserAlias.equals("temp"))
            {
                String actualUserAlias = KonotorPrefs.getUserId(context);
                if(actualUserAlias != null && !actualUserAlias.equals("temp"))
                {
                    conversation.setConversationHostUserAlias(actualUserAlias);
                    conversation.getMessages().get(0).setMessageUserAlias(actualUserAlias);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

        }

    }

    /**
     * synchronized on the task object, so one task never runs two uploads at once; the finally
     * block reports the result even if doInBackground throws.
     */
    private synchronized Integer runTask()
    {
        Integer i = -1;
        try
        {
            i = doInBackground();
        }

        catch(Exception e)
        {
            CommonUtils.logException(e);
        }

        finally
        {
          onPostExecute(i);
        }
        return i;
    }
    
    /**
     * Returns the Integer 1 or -1 produced by runTask.
     */
    @Override
     public Object call()
    {
        return runTask();
    }
     
    
    /**
     * Collects the task's inputs through chained setters, each of which returns the same builder.
     */
    public final static class Builder 
    {

        private Conversation conversation;
        private String filePath;
        private Context context;
        private Handler.Callback callback;
        private Activity activity;
        private String alias;
        private String userAlias;
        private InputStream attachmentStream;
        private InputStream secondaryStream;

        public Builder setConversation(final Conversation conversation)
        {
            this.conversation = conversation;
            return this;
        }
        
        public Builder setFilePath(String filePath)
        {
            
            this.filePath = filePath;
            return this;
        }
        
        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
            
        }
        
        public Builder setCallback(Handler.Callback callback)
        {
            this.callback = callback;
            return this;
        }
        
        public Builder  setActivity(Activity activity)
        {
            this.activity = activity;
            return this;
              
        }
        

        /**
         * Each value is copied as given and none is validated here.
         */
        public MessageSendTask build()
        {
            MessageSendTask task = new MessageSendTask();
            task.conversation = this.conversation;
          
            task.filePath = this.filePath;

            task.context = this.context;
            task.callback = this.callback;
            task.activity = this.activity;
            task.attachmentStream = this.attachmentStream;
            task.secondaryStream = this.secondaryStream;
            return task;
            
        }

        public Builder setAlias(String alias)
        {
            this.alias = alias;
            return this;
        }

        public Builder setUserAlias(String userAlias)
        {
            this.userAlias = userAlias;
            return this;            
            
        }

        /**
         * Passed to the request as the picture part; a null value lets uploadMessage try the
         * message's picture URL instead.
         */
        public Builder setAttachmentStream(InputStream attachmentStream)
        {
            this.attachmentStream = attachmentStream;
            return this;
            
        }
        
        public Builder setSecondaryStream(InputStream secondaryStream)
        {
            this.secondaryStream = secondaryStream;
            return this;
        }
        
 
        
    }
    
    
}
