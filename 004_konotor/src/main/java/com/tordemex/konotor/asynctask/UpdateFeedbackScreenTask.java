/*
 * Refreshes the feedback conversation screen. onPreExecute shows "Loading..." in the heading on
 * the UI thread, and doInBackground then fetches the user's feedback conversation and saves its
 * messages in MessageStore. onPostExecute restores the title and calls reloadData on the hosting
 * KonotorFeedbackActivity. It then moves focus to the message list unless the reply text button
 * holds it. Every UI step is skipped when no view was supplied.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.db.MessageStore;

import java.util.List;

public class UpdateFeedbackScreenTask extends AsyncTask<String, Integer, Integer> {
	private Context context;
	private long conversationId;
	private View view;
	private static String TAG = UpdateFeedbackScreenTask.class.getName();

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			if (view == null) return;
			TextView feedbackHeading = (TextView) view.findViewById(R.id.conv_heading);
			feedbackHeading.setText("Loading...");
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	/**
	 * Returns 0 when there is no user, no conversation or no message list, 1 once messages are
	 * saved, and -1 on any exception.
	 */
	private Integer updateFeedbackScreen() {
		try {
			boolean isUserCreated = KonotorPrefs.isUserCreated(context);
			if (!isUserCreated) return 0;
			
			String appId = KonotorPrefs.getAppId(context);
			String userId = KonotorPrefs.getUserId(context);
			// For appId "a1" and userId "u9" this builds "a1_u9_feedback".
			String conversationId = appId + "_" + userId + "_feedback";
			Conversation conversation = ApiClient.getConversation(appId, userId, conversationId, -1L);
			if (conversation == null) return 0;
			List messages = conversation.getMessages();
			if (messages == null) return 0;
			MessageStore messageStore = new MessageStore(context);
			messageStore.saveMessages(messages);
			return 1;
		} catch (Exception e) {
			CommonUtils.logException(e);
			return -1;
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return updateFeedbackScreen();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		try {
			super.onPostExecute(result);
			if (view == null) return;
			// Pick focus up
			View voiceBt = view.findViewById(R.id.m_message_reply_voice_bt);
			View pickImageBt = view.findViewById(R.id.konotor_m_message_reply_pic);
			View replyTextBt = view.findViewById(R.id.m_message_reply_text_bt);
			// Focus moves to the list when the reply text button is absent or unfocused. This is
			// read before the title change and the reload run.
			boolean focusOnList = replyTextBt == null || !replyTextBt.hasFocus();
			
			TextView feedbackTitle = (TextView) view.findViewById(R.id.conv_heading);
			
			String title = KonotorPrefs.getFeedbackTitle(context);
			// A missing title clears the heading, so "Loading..." from onPreExecute never stays on
			// screen.
			if (title != null)
				feedbackTitle.setText(title);
			else
				feedbackTitle.setText("");
			
			// If the view's context is not a KonotorFeedbackActivity, the cast throws and is
			// logged. The reload and the focus change are then skipped.
			KonotorFeedbackActivity activity = (KonotorFeedbackActivity) view.getContext();
			activity.reloadData();
			
			if (!focusOnList) return;
			
			ListView messageList = (ListView) view.findViewById(R.id.conversation_haed_list);
			messageList.requestFocus();
			
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Only the context and the view are publicly settable, so build normally copies a conversation
	 * id of 0.
	 */
	public static final class Builder {
		private Context context;
		private long conversationId;
		private View view;
		
		private Builder setConversationId(long conversationId) {
			this.conversationId = conversationId;
			return this;
		}

		
		public final Builder context(Context context) {
			this.context = context;
			return this;
		}

		
		public final Builder view(View view) {
			this.view = view;
			return this;
		}

		
		public final UpdateFeedbackScreenTask build() {
			UpdateFeedbackScreenTask updateFeedbackScreenTask = new UpdateFeedbackScreenTask();
			updateFeedbackScreenTask.conversationId = this.conversationId;
			updateFeedbackScreenTask.context = this.context;
			updateFeedbackScreenTask.view = this.view;
			return updateFeedbackScreenTask;
		}
	}
}
