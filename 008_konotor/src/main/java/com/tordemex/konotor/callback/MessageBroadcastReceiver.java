package com.tordemex.konotor.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.config.CommonUtils;

/**
 * Refreshes the open feedback conversation when a message broadcast arrives
 * and moves the focus to the conversation list unless the user is replying.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver{
	private static final String TAG = MessageBroadcastReceiver.class.getName();
	public MessageBroadcastReceiver(){

	}
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			CommonUtils.logIntent(intent);
			// Only a feedback activity holds the reply and conversation views looked up below, so
			// broadcasts reaching any other context are ignored.
			if(!(context instanceof KonotorFeedbackActivity)){
				return;
			}
			//Refresh the conversations.
			//If the reply view is showing, leave the focus there,
			//else set focus to the conversation.
			KonotorFeedbackActivity feedback = (KonotorFeedbackActivity)context;
			if(feedback == null){
				return;
			}
			View root = feedback.findViewById(android.R.id.content);
			final View voiceReplyButton = root.findViewById(R.id.m_message_reply_voice_bt);
			final View pictureReplyView = root.findViewById(R.id.konotor_m_message_reply_pic);
			// Text reply mode is assumed when neither the voice button nor the picture view is
			// visible.
			boolean textFocused =  ((voiceReplyButton.getVisibility() != View.VISIBLE) && (pictureReplyView.getVisibility() != View.VISIBLE));

			ConversationAdapter adapter = feedback.getAdapter();
			adapter.reloadMessages();
			adapter.notifyDataSetChanged();

			//If force focus is set to true, then we will ignore the current focus item.
			//Lets only change focus, if the text is empty
			final EditText replyText = root.findViewById(R.id.m_message_reply_text_bt);

			String typedText = replyText.getText().toString();

			boolean force = (intent != null && intent.getBooleanExtra("force_focus", false));

			// Focus moves only when forced or when not in text mode, and even then never while the
			// reply box holds typed text.
			if(textFocused && ! force){
				return;
			}
			else if (typedText != null && typedText.length() > 0 ){
				return;
			}
			View conversationList = feedback.findViewById(R.id.conversation_haed_list);
			conversationList.requestFocus();
		}catch (Exception e) {
			// Any failure, such as a view missing from the layout, is logged here and not thrown
			// out of onReceive.
			CommonUtils.logException(e);
		}
	}
}
