/*
 * Sends the text typed in the reply field when the touched view receives ACTION_UP. sendReply
 * builds a text Message whose alias joins the user id and the current time. It saves the message
 * to MessageStore, notifies the callback with a "kon_m_p" bundle, submits a MessageSendTask
 * without a file path, and then clears the field. All other touch actions are consumed without
 * sending anything.
 */
package com.tordemex.konotor.input;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.MessageSendTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes a touch listener which allows the user to reply to a message using text. This is invoked when he
 * clicks on the "reply" button.
 * 
 */
public class TextReplyTouchListener implements View.OnTouchListener {

  private String conversationAlias;
  private Context context;
  private Activity activity;
  private static String TAG = TextReplyTouchListener.class.getName();
  private Handler.Callback callback;
  private boolean sending = false;

  public TextReplyTouchListener(Context context, String conversationAlias, Activity activity,
      Handler.Callback callback) {
    this.context = context;
    this.conversationAlias = conversationAlias;
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Returning true for ACTION_DOWN and moves consumes the gesture, so Android keeps delivering
    // events and the ACTION_UP arrives here.
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return true;
    }
    // Returns false when the field is blank or any step throws.
    return sendReply();
  }

  private boolean sendReply() {
    try {
      // The field is looked up in the activity on every touch, not in the touched view, so the
      // activity's layout must contain it.
      EditText replyText = (EditText) activity.findViewById(R.id.m_message_reply_text_bt);
      String text = replyText.getText().toString();
      // Blank or whitespace-only input sends nothing and leaves the field as it is.
      if (text == null || text.trim().isEmpty()) {
        return false;
      }
      Message message = new Message();
      String userAlias = KonotorPrefs.getUserId(context);
      // For example, user "u1" at 1234 ms gives "u1_1234". Two replies in the same millisecond get
      // the same alias.
      String msgAlias = userAlias + "_" + System.currentTimeMillis();
      message.setHostConversationAlias(conversationAlias);
      message.setAlias(msgAlias);
      message.setMessageUserAlias(userAlias);
      message.setMessageType(Message.MESSAGE_TYPE_TEXT);
      message.setText(text);
      message.setRead(true);
      message.setCreatedMillis(CommonUtils.getCorrectedTime());
      MessageStore store = new MessageStore(context);
      store.saveMessage(message);
      android.os.Message finishMessage = new android.os.Message();
      Bundle bundle = BundleFactory.create("kon_m_p", 1);
      finishMessage.setData(bundle);
      // The callback is notified after the local save and before the send task is submitted.
      callback.handleMessage(finishMessage);
      List<Message> messages = new ArrayList<Message>();
      messages.add(message);
      String appAlias = KonotorPrefs.getAppId(context);
      Conversation conversation = new Conversation.Builder().alias(conversationAlias)
          .conversationHostUserAlias(userAlias).messages(messages).appAlias(appAlias).build();
      // A null file path goes with a text-only message, unlike the voice path, which passes the
      // recorded file.
      MessageSendTask messageTask = new MessageSendTask.Builder().setFilePath(null).setContext(context)
          .setConversation(conversation).setActivity(activity).build();
      CommonUtils.submitTask(messageTask);
      // The field is cleared only after submission succeeds, so if any earlier step throws, the
      // typed text is kept.
      replyText.setText("");
      replyText.clearFocus();
      new StringBuilder("Clicked message text reply on ").append(conversationAlias);
    } catch (Exception e) {
      CommonUtils.logException(e);
      return false;
    }
    return true;
  }

  private boolean getSending() {
    return sending;
  }

  private void setSending(boolean sending) {
    this.sending = sending;
  }
}
