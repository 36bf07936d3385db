/*
 * Replays a queued message send from a backlog entry. It reads the serialized conversation and an
 * optional file path from the entry's data map, rebuilds the Conversation and hands a
 * SendMessageTask to CommonUtils.submitTask. The entry is removed only inside the task's callback,
 * and only when the result bundle reports "kon_r" equal to 1, so any other outcome keeps it for a
 * later run. Instances come from the nested builder, which supplies the context and entry that
 * execute reads.
 */
package com.tordemex.konotor.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.Conversation;

import java.util.Map;

public class BacklogMessageUploadService implements BacklogTask {
	public static final String LOG_TAG = BacklogMessageUploadService.class.getName();


	@SuppressWarnings("rawtypes")
	@Override
	public final void execute() {
		try {
			String appKey = KonotorPrefs.getAppKey(context);
			// The token is set from the stored app key before the task is built, so the send uses
			// the current key.
			ApiClient.setAccessToken(appKey);
			// Held in a local so the callback can still remove the entry by id when it runs.
			String backlogId = pendingData.getId();



			Map backlogPayLoad = pendingData.getData();
			// Both payload values are cast without checks, so a value that is not a String throws
			// ClassCastException, which is caught below and leaves the entry in place.
			String serializedConversation =  (String)backlogPayLoad.get("kon_feedback_message_create_conv");
            ConversationSerializer convSerializer = new ConversationSerializer();
			Conversation conversation = convSerializer.fromJson(serializedConversation, Conversation.class);
			String filePath = (String)backlogPayLoad.get("kon_feedback_message_create_filepath");

			SendMessageTask sendMessage = new SendMessageTask.Builder()
					.setContext(context)
					.setConversation(conversation)
					.setFilePath(filePath)
					.setCallback(new Handler.Callback() {
						@Override
						public final boolean handleMessage(android.os.Message msg) {
							try {
								if(msg != null) {
									Bundle mdata = msg.getData();

									// A missing "kon_r" yields Integer.MIN_VALUE, so its absence
									// counts as failure. Only a value of exactly 1 deletes the
									// entry.
									boolean wentThrough = mdata.getInt("kon_r", Integer.MIN_VALUE) == 1;
									
									if(wentThrough) {
										BacklogStore pStore = new BacklogStore(context);
										pStore.remove(backlogId);
									}
									
								}

								// Also returns true for a null msg, in which case nothing is
								// removed.
								return true;
							} catch(Exception e) {
								CommonUtils.logException(e);
								return false;
							}
						}
					}).build();
			// execute ends once the task is submitted. Removal of the entry depends only on the
			// callback, not on this method's catch block.
			CommonUtils.submitTask(sendMessage);
		} catch(Exception e) {
			Log.w(LOG_TAG, "Create message failed for backlog " + pendingData);
			CommonUtils.logException(e);
		}
	}

	public static final class BacklogMessageUploadServiceBuilder {
		private BacklogEntry pendingData;
		private Context context;

		public final BacklogMessageUploadServiceBuilder setPendingData(BacklogEntry pendingData) {
			this.pendingData = pendingData;
			return this;
		}

		public final BacklogMessageUploadServiceBuilder setContext(Context context) {
			this.context = context;
			return this;
		}

		/**
		 * Neither field is checked, so a missing context or entry shows up as an exception inside
		 * execute, where it is logged.
		 */
		public final BacklogMessageUploadService build() {
			BacklogMessageUploadService service = new BacklogMessageUploadService();
			service.pendingData = this.pendingData;
			service.context = this.context;
			return service;
		}
	}


	private BacklogEntry getPendingData() {
		return pendingData;
	}

	private void setPendingData(BacklogEntry pendingData) {
		this.pendingData = pendingData;
	}

	private Context getContext() {
		return context;
	}

	private void setContext(Context context) {
		this.context = context;
	}
	private BacklogEntry pendingData;
	private Context context;
}
