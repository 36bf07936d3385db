/*
 * Sends the text typed into the activity's reply box when the touched view is released.
 * sendTextReply reads the EditText and drops blank input. It then saves a text Message locally,
 * notifies the handler with "kon_m_p" set to 1, submits a SendMessageTask with no file path, and
 * empties the box.
 */
package com.tordemex.konotor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

import java.util.ArrayList;
import java.util.List;

public class TextReplyTouchListener implements View.OnTouchListener
{
	private String conversationAlias;
	private static String TAG = TextReplyTouchListener.class.getName();
	private Context context;
	private Activity activity;
	private boolean isBusy()	{		return busy;	}
	private void setBusy(boolean busy)	{		this.busy = busy;	}	
	private boolean busy = false;
	private Handler.Callback handler;
	public TextReplyTouchListener(Context context,String conversationAlias, Activity activity, Handler.Callback handler)
	{
		this.context = context;
		this.conversationAlias = conversationAlias;
		this.activity = activity;
		this.handler = handler;
	}
	public boolean onTouch(View v, MotionEvent m) 
	{
		int action = m.getAction();
		switch(action)
		{
			// Only a release sends, and its result becomes onTouch's return value, so a blank or
			// failed send returns false while every other action returns true.
			case MotionEvent.ACTION_UP:
			{	return sendTextReply();
			}
			

		}
		return true;
	}
	private boolean sendTextReply()
	{
		try
		{
			EditText et_message_text_reply = activity.findViewById(R.id.m_message_reply_text_bt);
			et_message_text_reply.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			String messageText = et_message_text_reply.getText().toString();
			// Whitespace-only text is rejected, but accepted text is sent as typed, surrounding
			// spaces included.
			if(messageText ==null || messageText.trim().isEmpty())
				return false;
			
			Message m = new Message();
			String messageUserAlias = KonotorPrefs.getUserId(context);
			// The alias is the user id, an underscore and the current millis; user u1 at 12345 ms
			// gives u1_12345.
			String messageAlias = messageUserAlias + "_"+System.currentTimeMillis();
			m.setHostConversationAlias(this.conversationAlias);
			m.setAlias(messageAlias);
			m.setMessageUserAlias(messageUserAlias);
			m.setMessageType(Message.MESSAGE_TYPE_TEXT);
			m.setText(messageText);
			m.setRead(true);
			m.setCreatedMillis(CommonUtils.getCorrectedTime());
			MessageStore messageStore = new MessageStore(this.context);
			messageStore.saveMessage(m);
			android.os.Message message = new android.os.Message();
			message.setData(BundleFactory.create("kon_m_p", 1));
			handler.handleMessage(message);
			
			List<Message> l = new ArrayList<Message>();
			l.add(m);
			String appAlias = KonotorPrefs.getAppId(context);
			Conversation con = new Conversation.Builder().alias(this.conversationAlias)
					.conversationHostUserAlias(messageUserAlias).messages(l).appAlias(appAlias).build();
			// A null file path is passed because a text message has no attachment.
			SendMessageTask task = new SendMessageTask.Builder().setFilePath(null).setContext(context).setConversation(con).setActivity(activity).build();
			CommonUtils.submitTask(task);
			// The box is cleared only after submission; if any step above throws, the text stays
			// in the box and false is returned.
			et_message_text_reply.setText("");
			et_message_text_reply.clearFocus();	
			return true;
		}
		catch (Exception e )
		{
			CommonUtils.logException(e);
			return false;
		}
	}

}
