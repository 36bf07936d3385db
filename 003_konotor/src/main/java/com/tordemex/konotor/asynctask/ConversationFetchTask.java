package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fetches the user's feedback conversation ({appId}_{userId}_feedback) from the server and saves
 * its messages in the local message store, as UpdateFeedbackScreenTask does, without touching a
 * screen. Result: 1 when messages were saved, 0 when no user exists yet or the server sent no
 * conversation or messages, -1 on any failure.
 */
public class ConversationFetchTask implements Callable<Integer> {
	private Context context;
	// Whether the caller asked for an immediate fetch. The request is the same either way: like
	// UpdateFeedbackScreenTask it asks for every message (messageAfter -1).
	private boolean now;
	private static String TAG = ConversationFetchTask.class.getName();

	@Override
	public Integer call() {
		try {
			if (!KonotorPrefs.isUserCreated(context)) return 0;

			String appId = KonotorPrefs.getAppId(context);
			String userId = KonotorPrefs.getUserId(context);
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

	public static final class Builder {
		private Context context;
		private boolean now;

		public final Builder context(Context context) {
			this.context = context;
			return this;
		}

		public final Builder now(boolean now) {
			this.now = now;
			return this;
		}

		public final ConversationFetchTask build() {
			ConversationFetchTask conversationFetchTask = new ConversationFetchTask();
			conversationFetchTask.context = this.context;
			conversationFetchTask.now = this.now;
			return conversationFetchTask;
		}
	}
}
