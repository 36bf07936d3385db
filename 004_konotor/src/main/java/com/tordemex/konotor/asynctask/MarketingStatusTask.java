/*
 * Reports a marketing message's seen, delivered and clicked status to the server, falling back to
 * a backlog entry. updateStatus sends the status through ApiClient only once the user exists.
 * Otherwise it always queues the status via backlogStatus. After a failed send it queues it only
 * when backlogOnFailure is set. The Builder supplies the status, the Context and that flag.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class MarketingStatusTask implements Callable {
	private MarketingMessageStatus status;
	private Context context;
	private static String TAG = MarketingStatusTask.class.getName();
	private boolean backlogOnFailure;
	
	/**
	 * Returns 1 on a successful send and -1 otherwise. A missing user is queued whatever the flag
	 * says, because no send could succeed yet.
	 */
	private Integer updateStatus() {
		if (!KonotorPrefs.isUserCreated(context)) {
			backlogStatus();
			return -1;
		} else {
			try {
				String appId = KonotorPrefs.getAppId(context);
				String userId = KonotorPrefs.getUserId(context);
				long marketingId = status.getMarketingId();
				int delivered = status.getDelivered();
				int clicked = status.getClicked();
				ApiClient.updateMarketingStatus(appId, marketingId, userId, status.getSeen(), delivered, clicked);
				return 1;
			} catch (Exception e) {
				CommonUtils.logException(e);
				// With the Builder's default of false, a failed send is only logged and then
				// dropped.
				if (backlogOnFailure) backlogStatus();
				return -1;
			}
		}
	}
	
	/**
	 * Stores the status as JSON under kon_marketing_metrics with the marketing id as entry id,
	 * type 6 and flags 16384. Errors are logged and never propagate to updateStatus.
	 */
	private void backlogStatus() {
		try {
			BacklogStore backlog = new BacklogStore(context);
			ConversationSerializer serializer = new ConversationSerializer();
			String serialized = serializer.toJson(status);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("kon_marketing_metrics", serialized);
			BacklogEntry backlogItem = new BacklogEntry.TaskRequestBuilder().setId(String.valueOf(status.getMarketingId())).setData(map).setType(6).setFlags(16384).build();
			backlog.addBacklog(backlogItem);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	@Override
	public Object call() {
		return updateStatus();
	}
	
	public static final class Builder {
		private MarketingMessageStatus status;
		private Context context;
		private boolean backlogOnFailure;
		
		public final Builder setStatus(MarketingMessageStatus status) {
			this.status = status;
			return this;
		}

		
		public final Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		/**
		 * Left unset, this stays false, so network failures are not queued.
		 */
		public final Builder setBacklogOnFailure(boolean backlogOnFailure) {
			this.backlogOnFailure = backlogOnFailure;
			return this;
		}
		
		public final MarketingStatusTask build() {
			MarketingStatusTask marketingStatusTask = new MarketingStatusTask();
			marketingStatusTask.status = this.status;
			marketingStatusTask.context = this.context;
			marketingStatusTask.backlogOnFailure = this.backlogOnFailure;
			return marketingStatusTask;
		}
	}

	
}
