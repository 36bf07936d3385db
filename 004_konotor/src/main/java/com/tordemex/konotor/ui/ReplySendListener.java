/*
 * Sends the text typed in the reply box when a touch is lifted. It reads the EditText by id from
 * the host activity, saves a type-1 message locally and notifies the caller's callback. It then
 * submits a SendMessageTask with no file and clears the box. Other touch actions are consumed
 * without doing anything.
 */
package com.tordemex.konotor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import java.util.ArrayList;
import java.util.List;

public class ReplySendListener implements View.OnTouchListener {
	private Context context;
	private String conversationAlias;
	private Activity hostActivity;
	private Handler.Callback responseHandler;
	private boolean isSending = false;

	public ReplySendListener(Context context, String convAlias, Activity hostActivity, Handler.Callback onMessageCreateCallback) {
		this.context = context;
		this.conversationAlias = convAlias;
		this.hostActivity = hostActivity;
		this.responseHandler = onMessageCreateCallback;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only ACTION_UP sends. Returning true for the other actions keeps the view delivering the
		// rest of the gesture, which is how ACTION_UP reaches this listener.
		switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                // sendReply's result becomes onTouch's result, so blank text or a failed send
                // returns false.
                return sendReply();
            default:
                break;
        }

		return true;
	}

	private boolean sendReply() {
		try {
			EditText replyText = (EditText)hostActivity.findViewById(R.id.m_message_reply_text_bt);
			String replyTextVal = replyText.getText().toString();
			// Blank or whitespace-only text is neither saved nor sent, and the box is left
			// unchanged.
			if(replyTextVal == null || replyTextVal.trim().isEmpty()) {
				return false;
			}
			
			Message reply = new Message();					
			String userAlias = KonotorPrefs.getUserId(context);

			long nowTimestamp = System.currentTimeMillis();
			// For example, user "u1" at 1700000000000 ms gives "u1_1700000000000", so two replies
			// in the same millisecond share an alias. The created time uses getCorrectedTime
			// instead of this clock.
			String msgAlias = userAlias +"_"+nowTimestamp;

			reply.setHostConversationAlias(conversationAlias);
			reply.setAlias(msgAlias);
			reply.setMessageUserAlias(userAlias);
			reply.setMessageType(1);
			reply.setText(replyTextVal);
			reply.setRead(true);
			reply.setCreatedMillis(CommonUtils.getCorrectedTime());
			
			MessageStore mStore = new MessageStore(context);
			mStore.saveMessage(reply);
			
			android.os.Message message = new android.os.Message();
			Bundle resultBundle = BundleFactory.create("kon_m_p", 1);
			message.setData(resultBundle);
			
			// The callback hears "kon_m_p" = 1 after the local save and before the send is
			// submitted.
			this.responseHandler.handleMessage(message);
			
			List<Message> msgList =new ArrayList<Message>();
			msgList.add(reply);
			String appId = KonotorPrefs.getAppId(context);

			Conversation conversation = new Conversation.Builder()
					.alias(conversationAlias)
					.conversationHostUserAlias(userAlias)
					.messages(msgList)
					.appAlias(appId)
					.build();

			SendMessageTask sendMsgTask = new SendMessageTask.Builder()
			        .setFilePath(null)
			        .setContext(context)
			        .setConversation(conversation)
			        .setActivity(hostActivity)
			        .build();

			CommonUtils.submitTask(sendMsgTask);
			// The box is cleared only after submitTask returns. An exception before this point
			// leaves the typed text in place.
			replyText.setText("");

			return true;

		} catch(Exception e) {
			CommonUtils.logException(e);
			return false;
		}
	}

	private boolean isSending() {
		return this.isSending;
	}

	private void setSending(boolean isSending) {
		this.isSending = isSending;
	}

	private static String LOG_TAG = ReplySendListener.class.getName();

}
