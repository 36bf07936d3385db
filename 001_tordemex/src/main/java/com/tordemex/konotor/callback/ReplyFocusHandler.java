/*
 * Handler callback that refreshes the conversation view when a message's data bundle carries a
 * specific action string with a result of 1. The refresh runs on the activity's UI thread, reloads
 * the adapter and keeps focus on the reply field if it had it, else moves focus to the
 * conversation list. It returns true for every message, so each one counts as handled.
 */
package com.tordemex.konotor.callback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.config.CommonUtils;

public class ReplyFocusHandler implements Handler.Callback{
	
	private ConversationAdapter adapter;
	public static final String TAG = ReplyFocusHandler.class.getName();
	private Activity activity;

	public ReplyFocusHandler(ConversationAdapter adapter, Activity activity){
		this.adapter = adapter;
		this.activity = activity;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		
		// A message with no data bundle is consumed without any refresh.
		if(bundle == null)
		{
			return true;
		}
		
		String action = bundle.getString("kon_a");
		int result = bundle.getInt("kon_r");
		if(action != null && action.equals("kon_m_p"))
		{
			if(result == 1)
			{
				// View lookups and adapter notifications go through runOnUiThread because the
				// Handler's looper need not be the UI thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							View editText = activity.findViewById(R.id.m_message_reply_text_bt);
							boolean hasFocus = editText.hasFocus();
							adapter.reloadMessages();
							
							if(hasFocus){
								editText.requestFocus();
							}
							adapter.notifyDataSetChanged();
							
							View listView = activity.findViewById(R.id.conversation_haed_list);
							
							if(!hasFocus){
								listView.requestFocus();
							}
								
							hasFocus = editText.hasFocus();
						}catch(Exception e){
							CommonUtils.logException(e);
						}
					}
				});
			}
		}
		
		return true;
	}
}
