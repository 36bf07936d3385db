/*
 * When a broadcast arrives and the receiving context is a KonotorFeedbackActivity, reloads that
 * activity's conversation adapter and redraws the list, then restores focus. The reply field keeps
 * focus if it had it before the refresh; otherwise the conversation list takes it. Any exception
 * is logged, not rethrown.
 */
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

public class MessageBroadcastReceiver extends BroadcastReceiver {
	
	private final static String TAG = MessageBroadcastReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		EditText editText;
		View rootView;
		boolean isFocusEditText;
		try 
		{
			CommonUtils.logIntent(intent);
			// Only a receiver registered with the feedback activity as its context does anything;
			// any other context returns at once.
			if (!(context instanceof KonotorFeedbackActivity)) 
			{
				return;
			}
			KonotorFeedbackActivity activity = (KonotorFeedbackActivity) context;
			if (activity == null) { //If the activity is not created or is null, there is not view to update anyway
				return;
			}
			rootView = activity.findViewById(android.R.id.content);
			editText = (EditText) rootView
					.findViewById(R.id.m_message_reply_text_bt);
			// Focus is read before the adapter reload so the earlier state can be put back after
			// the refresh.
			isFocusEditText = editText.hasFocus();
			ConversationAdapter adapter = activity.getAdapter();
			adapter.reloadMessages();
			adapter.notifyDataSetChanged();
			
			if(isFocusEditText)
				editText.requestFocus();
			
			editText.getText().toString();
			View listView = activity.findViewById(R.id.conversation_haed_list);
			
			if(!isFocusEditText)
				listView.requestFocus();
		} catch (Exception e) 
		{
			CommonUtils.logException(e);
		}
	}

}
