/*
 * Sends the first message of a conversation, with an optional file and picture streams, to the
 * feedback API, then marks it sent in the message store and broadcasts a reload. call goes through
 * runTask, which is synchronized, then runUpload and uploadMessage, and always reports 1 or -1 to
 * the optional callback. A missing user, a picture URL that can't be opened, or any exception puts
 * the serialized conversation into the backlog for a later retry. Instances come from the Builder,
 * whose picture streams take priority over the message URLs.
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
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class SendMessageTask implements Callable {
	
	private transient Handler.Callback callback;
	private String filePath;
	private Conversation conversation;
	private Activity activity;
	private transient Context context;
	
	InputStream picStream = null;
	InputStream thumbStream = null;
	public static final String TAG = SendMessageTask.class.getName();
	private String userAlias;
	private String userName;
	
	/**
	 * Returns 1 only after the request succeeds and the store is updated. Every other path returns
	 * -1, and each one first tries to backlog the message.
	 */
	private int uploadMessage(){
		boolean userCreated = KonotorPrefs.isUserCreated(context);
		if(userCreated==false){
			Log.w(TAG, "Cannot proceed because the user was not created. Backlog created for message");
			createBacklog();
			return -1;
		}
		
		try{
			// Must run before the aliases are read below, so that a "temp" sender alias is already
			// swapped for the stored user id where one exists.
			ensureUserAlias(conversation);
			// Only the first message is sent. An empty list throws here; the catch then calls
			// createBacklog, which fails the same way and only logs.
			Message firstMessage = conversation.getMessages().get(0);
		    firstMessage.setRead(false);
			BufferedInputStream bs=null;
			if(filePath !=null){
				bs = new BufferedInputStream(new FileInputStream(new File(filePath)) );
			}
			// Streams are opened from the message URLs only when the Builder supplied no picture
			// stream. A message without a thumb URL is sent without a thumbnail. If a stream that
			// has a URL stays null (openUrlStream returns null on failure), the message is put in
			// the backlog to be retried.
			if(picStream==null && firstMessage.getPicUrl()!=null){
				picStream = CommonUtils.openUrlStream(firstMessage.getPicUrl()); 
				if(thumbStream==null && firstMessage.getPicThumbUrl()!=null)thumbStream = CommonUtils.openUrlStream(firstMessage.getPicThumbUrl());
				if(picStream==null || (thumbStream==null && firstMessage.getPicThumbUrl()!=null)){
					createBacklog();
					return -1;
				}
			}
			Message currentMessage = firstMessage;
			
			String messageAlias   = currentMessage.getMessageUserAlias();
			String userId		  = KonotorPrefs.getUserId(context);
			String convAlias      = conversation.getAlias();
			String appId 	      = KonotorPrefs.getAppId(context);
			
			String userAlias=conversation.getConversationHostUserAlias();
			boolean setUserAlias = false;
			// If either alias is missing, the user id becomes the host and sender alias, and the
			// message gets a new alias "<userId>_<millis>", e.g. "u1_1234". setUserAlias then
			// keeps the message from being saved again below under the new alias.
			String oldMessageAlias = currentMessage.getAlias();
			if(userAlias == null || messageAlias == null){
				userAlias = userId;
				conversation.setConversationHostUserAlias(userId);
				currentMessage.setMessageUserAlias(userId);
				currentMessage.setAlias(userId+ "_" + System.currentTimeMillis());
				setUserAlias = true;
			}
			// A missing conversation alias is built as appId_userAlias_millis, using the alias
			// chosen above. For example, app "a1", alias "u1" and millis 1234 give "a1_u1_1234".
			if(convAlias == null){
				convAlias = appId +"_" + userAlias + "_" + System.currentTimeMillis();
			}
			
			// The store is updated under the alias the message was saved with, before any re-alias.
			String messageKey = oldMessageAlias;
			MessageStore messageStore = new MessageStore(context);
			FeedbackRequest request = 
					new FeedbackRequest.Builder()
						.setAppId(appId)
						.setMessage(currentMessage)
						.setFileStream(bs)
						.setUserAlias(userAlias)
						.setThumbStream(thumbStream)
						.setPicStream(picStream)
						.build();
			
			// A thrown error skips every store update and the broadcast below. The returned
			// message supplies the server's created time.
			Message createdMessage = ApiClient.sendFeedbackByUserId(request);
							
			messageStore.markMessageSent(messageKey);
			messageStore.setCreatedMillis(messageKey, createdMessage.getCreatedMillis());
			if (!messageStore.hasMessage(messageKey)) {
				if (!setUserAlias) {
					messageStore.saveMessage(currentMessage);
				}
			}
			// This is the same action literal that CommonUtils.createMessageFilter matches. It is
			// sent with Context.sendBroadcast rather than the local broadcast manager, and reload
			// and force_focus are always true.
			Intent msgIntent = new Intent();
			msgIntent.setAction("com.tordemex.konotor.message.received");
			msgIntent.putExtra("reload", true);
			msgIntent.putExtra("force_focus",true);
			context.sendBroadcast(msgIntent);					
			return 1;
		}catch(Exception e){
			CommonUtils.logException(e);
			createBacklog();
			if(activity != null){
				activity.runOnUiThread(new Runnable(){
					public void run() {
						CommonUtils
						.showToast("Could not send message. Will try again later.", activity);
					}
				});
			}
			return -1;
		}
	}
	

	/**
	 * Stores the conversation as JSON plus the attachment path, which may be null, in one backlog
	 * entry keyed by the first message's alias. If uploadMessage already re-aliased the message,
	 * the new alias is the key. Exceptions are logged and swallowed, so the caller returns -1
	 * either way.
	 */
	private void createBacklog() {
		try{
			Message firstMessage = conversation.getMessages().get(0);
			BacklogStore store = new BacklogStore(context);
			ConversationSerializer serializer   = new ConversationSerializer();
			String serializedConversation = serializer.toJson(conversation);
			Map<String, String> backlogData = new HashMap<String, String>();
			backlogData.put("kon_feedback_message_create_conv", 		serializedConversation);
			backlogData.put("kon_feedback_message_create_filepath",       filePath);
			store.addBacklog(
					new BacklogEntry.TaskRequestBuilder()
						.setId(firstMessage.getAlias())
						.setData(backlogData)
						.setType(2)
						.setFlags(2048)
						.build()
				);
		}catch(Exception e){
			CommonUtils.logException(e);
		}
		
	}


	/**
	 * build() copies every field.
	 */
	public static final class Builder {
		private Conversation conversation;
		private String filePath;
		private Context context;
		private Handler.Callback callback;
		private Activity activity;
		private InputStream picStream;
		private InputStream thumbStream;	
		private String userAlias;
		private String userName;
		
		public Builder setConversation(Conversation conv){
			conversation = conv;
			return this;
		}
		
		public Builder setFilePath(String fpath){
			filePath = fpath;
			return this;
		}
		
		public Builder setContext(Context ctx){
			context = ctx;
			return this;
		}
		
		public Builder setCallback(Handler.Callback cb){
			callback = cb;
			return this;
		}
		
		public Builder setActivity(Activity act){
			activity = act;
			return this;
		}
		
		public SendMessageTask build(){
			SendMessageTask t= new SendMessageTask();
			t.conversation = conversation;
			t.filePath = filePath;
			t.context  = context;
			t.callback = callback;
			t.activity = activity;
			t.picStream = picStream;
			t.thumbStream = thumbStream;
			t.userAlias = userAlias;
			t.userName = userName;
			return t;
		}

		public Builder setUserAlias(String userAlias) {
			this.userAlias = userAlias;
			return this;
		}

		public Builder setUserName(String userName) {
			this.userName = userName;
			return this;
		}

		public Builder setPicStream(InputStream inputStream) {
			this.picStream = inputStream;
			return this;
		}

		public Builder setThumbStream(InputStream thumbStream) {
			this.thumbStream = thumbStream;
			return this;
		}

		
	}


	private Handler.Callback getCallback() {
		return callback;
	}


	private void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}
	
	private Integer runUpload(){
		Integer result = -1;
		try{
			result = uploadMessage();		
		}catch(Exception e){
			CommonUtils.logException(e);
		}
		return result;
	}
	
	@Override
	public Object call() {
		return runTask();
	}

	/**
	 * Puts the result under "kon_r" and calls handleMessage directly rather than posting through a
	 * Handler. The callback therefore runs on whichever thread ran call().
	 */
	private void notifyCallback(Integer result) {
		if(callback != null){
			android.os.Message m = new android.os.Message();
			Bundle b = new Bundle();
			b.putInt("kon_r", result);
			m.setData(b);
			callback.handleMessage(m);
		}
	}
	
	/**
	 * Replaces the placeholder "temp" with the stored user id on the conversation host and the
	 * first message, but only when that id exists and isn't "temp" itself. A null sender alias
	 * makes equals throw; the catch only prints it, and uploadMessage's null check then assigns
	 * the user id.
	 */
	private void ensureUserAlias(Conversation conv){
			try{
				Message firstMessage = conv.getMessages().get(0);
				String messageAlias = firstMessage.getMessageUserAlias();
				if(messageAlias.equals("temp")){
					String userId = KonotorPrefs.getUserId(context);
					if(userId != null && !userId.equals("temp")){
						conv.setConversationHostUserAlias(userId);
						Message sameFirstMessage = conv.getMessages().get(0);
						sameFirstMessage.setMessageUserAlias(userId);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * synchronized stops two call() invocations on one instance from uploading at once. The
	 * finally block reports to the callback exactly once per run, with -1 unless runUpload
	 * returned.
	 */
	private synchronized Integer runTask() {
		Integer result = -1;
		try{
			result = runUpload();
		}catch (Exception e) {
			CommonUtils.logException(e);
		}finally{
			notifyCallback(result);
		}
		return result;
	}


}
