/*
 * Turns a pushed message Intent into a stored Message, a status-bar notification and broadcasts.
 * handleKonotorNotification is the public entry point, and the two private methods repeat its
 * sequence. That sequence reads the extras, skips marketing messages whose id is already in
 * MessageStore, and saves the message unless konotor_no_save is true. It then chooses the activity
 * a tap opens, posts the notification keyed by the conversation alias, announces the unread change
 * and reports marketing delivery.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;

/**
 * Contains the logic for handling Konotor notifications received by the
 * SDK.
 */
public class KonotorNotificationHelper {
	
	private static String TAG=KonotorNotificationHelper.class.getName();
	private static int MODE_ONE=1, MODE_TWO=2, MODE_THREE=3;
	
	/**
	 * Stores the pushed message unless konotor_no_save is "true", posts a notification for it and
	 * broadcasts com.tordemex.konotor.message.received. Unparseable numeric extras throw before any
	 * of this happens.
	 */
	public static void handleKonotorNotification(Intent gcmIntent,NotificationManager mNotificationManager,Context context) {
		
		Context mContext=context;
		Intent notificationIntent;
		
		
		// Get the current host conversation alias. It is also used to derive
		// the notification ID, so notifications of one conversation replace each other
		String hostConversationAlias=gcmIntent.getStringExtra("kon_c");
		
		// The feedback screen is the default target. In the no-save case it is replaced by the
		// app's launch intent when one exists.
		notificationIntent = new Intent(mContext, KonotorFeedbackActivity.class);
		// A unique action per call keeps this Intent from matching an earlier one under
		// Intent.filterEquals. As a result, PendingIntent.getActivity with the fixed request code
		// 0 builds a fresh PendingIntent instead of reusing one with older extras.
		notificationIntent.setAction(String.valueOf(System.nanoTime()));
		
		String heading =gcmIntent.getStringExtra("kon_m_he");
		String body=gcmIntent.getStringExtra("kon_m_bo");
		
		/**
		 * sender information
		 */
		String messageUserAlias=gcmIntent.getStringExtra("kon_message_userid"); 
		String messageTypeReceived=gcmIntent.getStringExtra("kon_message_type");
		// A missing type becomes -1. A present but non-numeric value throws NumberFormatException.
		Integer messageType=(messageTypeReceived==null)?-1:Integer.valueOf(messageTypeReceived);
		String messageText=gcmIntent.getStringExtra("kon_m_text");
		String alias=gcmIntent.getStringExtra("kon_m");
		// Boolean.valueOf gives true only for the text "true", ignoring case. A missing or other
		// value gives false, so messages are saved unless told otherwise.
		boolean noSave=Boolean.valueOf(gcmIntent.getStringExtra("konotor_no_save")); 
		// This extra is required: if it is absent, Long.valueOf(null) throws, so nothing after
		// this line runs.
		Long messageCreatedMillis=Long.valueOf(gcmIntent.getStringExtra("kon_created_mill"));
		
		
		// Check for marketing message metadata
		String marketingIdReceived=gcmIntent.getStringExtra("kon_message_marketingid");
		// -1 marks an ordinary message and is also the marketing id stored on the Message in that
		// case.
		long marketingIdParsed=-1;
		if (marketingIdReceived!=null) {
			marketingIdParsed=Long.valueOf(marketingIdReceived);
		}
		
		// Labeled block: break jumps past its closing brace. That skips the save, the notification
		// and the delivery report, while the message.received broadcast after the block still
		// runs.
		showNotification: {
		
		// Check if marketing message is duplicate
		if(marketingIdParsed > 0 ){
			MessageStore mStore=new MessageStore(context);
			Message msg=mStore.findByMarketingId(marketingIdParsed);
			
			if (msg!=null) {
				
				// Duplicate marketing message: skip the notification
				break showNotification;
			
			}
			
			// These extras mark the tap as coming from a marketing notification. When noSave finds
			// a launch intent, notificationIntent is replaced and these extras do not reach the
			// opened activity.
			notificationIntent.putExtra("kon_clicked", "true");
			notificationIntent.putExtra("konotor_marketing_id",
					marketingIdParsed);
			
			
			
		}
		Message message=null;
		
		// When noSave is true, message stays null and MessageStore is not written. The duplicate
		// check above therefore cannot later see this marketing id.
		if (!noSave) {
			message = new Message.Builder().alias(alias)
					.hostConversationAlias(hostConversationAlias)
					.messageType(messageType).messageUserAlias(messageUserAlias)
					.createdMillis(messageCreatedMillis).text(messageText)
					.uploadState(Message.UPLOAD_STATE_UPLOADED)
					.marketingId(marketingIdParsed)
					.build();
		
		MessageStore mStore=new MessageStore(context);
		mStore.saveMessage(message);
		
		}
		
		
		if (noSave) {
			// Open the app's launcher activity instead of the feedback screen
			
			
			String packageName=context.getPackageName();
			Intent launchIntent=null;
			// getLaunchIntentForPackage returns null when the package has no launcher activity. In
			// that case the feedback intent stays the target, without conversation extras.
			launchIntent=context.getPackageManager().getLaunchIntentForPackage(packageName);
			
			
			if (launchIntent!=null) {
				String lastActionClass=launchIntent.getComponent().getClassName();
				notificationIntent=launchIntent;
			}
		}
		
		int iconId = R.drawable.chat;
		long when = System.currentTimeMillis();
		
		Notification notification = new  Notification(iconId,null,when);
		// setFlags replaces any flags the launch intent carried. FLAG_ACTIVITY_CLEAR_TOP brings an
		// existing instance of the target activity forward and closes the activities above it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Conversation extras are added only for saved messages, and then the target is always the
		// feedback screen.
		if (!noSave) {
			
			// Save all relevant parameters in intent extra
			notificationIntent.putExtra("kon_c", hostConversationAlias);
			notificationIntent.putExtra("kon_c_s", "");
			notificationIntent.putExtra("kon_r_n", "");
		}
		
		
		// FLAG_ONE_SHOT lets this PendingIntent fire once, and FLAG_AUTO_CANCEL below removes the
		// notification when it is tapped.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(mContext, heading,body, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The preference is read as "muted": true leaves notification.sound unset, so the
		// notification is silent.
		boolean isMuted=KonotorPrefs.getNotificationSoundPref(context);
		if (!isMuted) {
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound=alarmSound;
		}
		int notificationId=CommonUtils.hashString(hostConversationAlias);
		mNotificationManager.notify(notificationId, notification);
	
		// Sent once a notification has been posted, for saved and no-save messages alike, but not
		// for skipped duplicates.
		CommonUtils.broadcastUnreadChanged(context);
		
		// Report marketing messages as delivered
		
		if (marketingIdParsed > 0) {
			
			
			// This runs after the notification is posted. Any failure is logged inside
			// markMarketingMessageDelivered and does not reach the caller.
			markMarketingMessageDelivered(mContext, marketingIdParsed);
			
		}
		
		}
		
		// Tell listeners that a new message arrived
		
		
		try {
			
				// This broadcast sits outside the labeled block, so listeners hear it even when a
				// duplicate marketing message was skipped. Any exception while sending is only
				// logged.
				Intent messageBroadcastIntent = new Intent();
				messageBroadcastIntent
						.setAction("com.tordemex.konotor.message.received");
				messageBroadcastIntent
						.putExtra("conversationid",
								"");
				messageBroadcastIntent.putExtra("reload", true);
				mContext.sendBroadcast(messageBroadcastIntent);
		} catch (Exception e) {
		
			CommonUtils.logException(e);
		}
		
		
	}
	
	/**
	 * Runs the same steps as handleKonotorNotification: parse, duplicate check, save, choose
	 * target, notify, unread broadcast, delivery report, then the message.received broadcast.
	 */
	private static void showKonotorNotification(Intent gcmIntent,
			NotificationManager mNotificationManager, Context context) {

		Context mContext = context;
		Intent notificationIntent;

		// Get the current host conversation alias. It is also used to derive
		// the notification ID, so notifications of one conversation replace
		// each other
		String hostConversationAlias = gcmIntent.getStringExtra("kon_c");

		notificationIntent = new Intent(mContext, KonotorFeedbackActivity.class);
		notificationIntent.setAction(String.valueOf(System.nanoTime()));

		String heading = gcmIntent.getStringExtra("kon_m_he");
		String body = gcmIntent.getStringExtra("kon_m_bo");

		/**
		 * sender information
		 */
		String messageUserAlias = gcmIntent.getStringExtra("kon_message_userid");
		String messageTypeReceived = gcmIntent.getStringExtra("kon_message_type");
		Integer messageType = (messageTypeReceived == null) ? -1 : Integer
				.valueOf(messageTypeReceived);
		String messageText = gcmIntent.getStringExtra("kon_m_text");
		String alias = gcmIntent.getStringExtra("kon_m");
		// When true, the launcher activity is opened and nothing is stored.
		boolean noSave = Boolean.valueOf(gcmIntent
				.getStringExtra("konotor_no_save"));
		Long messageCreatedMillis = Long.valueOf(gcmIntent
				.getStringExtra("kon_created_mill"));
		

		// Check for marketing message metadata
		String marketingIdReceived = gcmIntent
				.getStringExtra("kon_message_marketingid");
		// Ids of 0 or below, or a missing extra, leave the message on the ordinary path.
		long marketingIdParsed = -1;
		if (marketingIdReceived != null) {
			marketingIdParsed = Long.valueOf(marketingIdReceived);
		}

		// A break here skips to the message.received broadcast below, which still fires for
		// duplicates.
		showNotification: {

		// Check if marketing message is duplicate
		if (marketingIdParsed > 0) {
			MessageStore mStore = new MessageStore(context);
			Message msg = mStore.findByMarketingId(marketingIdParsed);

			if (msg != null) {

				// Duplicate marketing message: skip the notification
				break showNotification;

			}

			notificationIntent.putExtra("kon_clicked", "true");
			notificationIntent.putExtra("konotor_marketing_id",
					marketingIdParsed);

		}
		Message message = null;

		if (!noSave) {
			message = new Message.Builder().alias(alias)
					.hostConversationAlias(hostConversationAlias)
					.messageType(messageType)
					.messageUserAlias(messageUserAlias)
					.createdMillis(messageCreatedMillis).text(messageText)
					.uploadState(Message.UPLOAD_STATE_UPLOADED)
					.marketingId(marketingIdParsed).build();

			// Saved only after the duplicate lookup above, so the lookup never sees this message.
			MessageStore mStore = new MessageStore(context);
			mStore.saveMessage(message);

		}

		if (noSave) {
			// Open the app's launcher activity instead of the feedback screen

			String packageName = context.getPackageName();
			Intent launchIntent = null;
			launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);

			if (launchIntent != null) {
				// lastActionClass is read from the launch intent's component but not used
				// afterward.
				String lastActionClass = launchIntent.getComponent()
						.getClassName();
				notificationIntent = launchIntent;
			}
		}

		int iconId = R.drawable.chat;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(iconId, null, when);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!noSave) {

			// Save all relevant parameters in intent extra
			notificationIntent.putExtra("kon_c", hostConversationAlias);
			notificationIntent.putExtra("kon_c_s", "");
			notificationIntent.putExtra("kon_r_n", "");
		}

		// Request code 0 is shared by every call. Distinct PendingIntents come from the unique
		// action set on the feedback intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		notification
				.setLatestEventInfo(mContext, heading, body, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		boolean isMuted = KonotorPrefs.getNotificationSoundPref(context);
		if (!isMuted) {
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound = alarmSound;
		}
		// Messages in the same conversation reuse one id, so each notify replaces the earlier
		// notification.
		int notificationId = CommonUtils.hashString(hostConversationAlias);
		mNotificationManager.notify(notificationId, notification);

		CommonUtils.broadcastUnreadChanged(context);

		// Report marketing messages as delivered

		if (marketingIdParsed > 0) {

			markMarketingMessageDelivered(mContext, marketingIdParsed);
		}

		}

		// Tell listeners that a new message arrived

		try {

			// The broadcast has an empty conversationid and reload true. Any exception is logged
			// instead of propagated.
			Intent messageBroadcastIntent = new Intent();
			messageBroadcastIntent
					.setAction("com.tordemex.konotor.message.received");
			messageBroadcastIntent.putExtra(
					"conversationid", "");
			messageBroadcastIntent.putExtra("reload", true);
			mContext.sendBroadcast(messageBroadcastIntent);
		} catch (Exception e) {

			CommonUtils.logException(e);
		}
	}

	
	/**
	 * Same steps as handleKonotorNotification, with two differences. A duplicate marketing message
	 * returns immediately, and no message.received broadcast is sent at all. Context comes first
	 * in its parameter list.
	 */
	private static void postKonotorNotification(Context context, Intent gcmIntent, NotificationManager notificationManager) {
		String hostConversationAlias = gcmIntent.getStringExtra("kon_c");

		Intent notificationIntent = new Intent(context,
				KonotorFeedbackActivity.class);
		notificationIntent.setAction(String.valueOf(System.nanoTime()));

		String heading = gcmIntent.getStringExtra("kon_m_he");
		String body = gcmIntent.getStringExtra("kon_m_bo");

		/**
		 * sender information
		 */
		String messageUserAlias = gcmIntent.getStringExtra("kon_message_userid");
		String messageTypeReceived = gcmIntent.getStringExtra("kon_message_type");
		Integer messageType = (messageTypeReceived == null) ? -1 : Integer
				.valueOf(messageTypeReceived);
		String messageText = gcmIntent.getStringExtra("kon_m_text");
		String alias = gcmIntent.getStringExtra("kon_m");
		boolean noSave = Boolean.valueOf(gcmIntent
				.getStringExtra("konotor_no_save"));
		Long messageCreatedMillis = Long.valueOf(gcmIntent
				.getStringExtra("kon_created_mill"));

		// Check for marketing message metadata
		String marketingIdReceived = gcmIntent
				.getStringExtra("kon_message_marketingid");
		// -1 is the "not marketing" default and is stored as the message's marketing id.
		long marketingIdParsed = -1;
		if (marketingIdReceived != null) {
			marketingIdParsed = Long.valueOf(marketingIdReceived);
		}

		// Check if marketing message is duplicate
		if (marketingIdParsed > 0) {
			MessageStore mStore = new MessageStore(context);
			Message msg = mStore.findByMarketingId(marketingIdParsed);

			// Returning here skips the save, the notification, the unread broadcast and the
			// delivery report.
			if (msg != null) {

				// Duplicate marketing message: skip the notification
				return;

			}

			notificationIntent.putExtra("kon_clicked", "true");
			notificationIntent.putExtra("konotor_marketing_id",
					marketingIdParsed);

		}
		Message message = null;

		if (!noSave) {
			message = new Message.Builder().alias(alias)
					.hostConversationAlias(hostConversationAlias)
					.messageType(messageType)
					.messageUserAlias(messageUserAlias)
					.createdMillis(messageCreatedMillis).text(messageText)
					.uploadState(Message.UPLOAD_STATE_UPLOADED)
					.marketingId(marketingIdParsed).build();

			MessageStore mStore = new MessageStore(context);
			mStore.saveMessage(message);

		}

		if (noSave) {
			// Open the app's launcher activity instead of the feedback screen

			String packageName = context.getPackageName();
			Intent launchIntent = null;
			launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);

			// Without a launch intent, the feedback screen remains the target.
			if (launchIntent != null) {
				String lastActionClass = launchIntent.getComponent()
						.getClassName();
				notificationIntent = launchIntent;
			}
		}

		int iconId = R.drawable.chat;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(iconId, null, when);
		// This replaces any flags on the launch intent with FLAG_ACTIVITY_CLEAR_TOP only.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!noSave) {

			// Save all relevant parameters in intent extra
			notificationIntent.putExtra("kon_c", hostConversationAlias);
			notificationIntent.putExtra("kon_c_s", "");
			notificationIntent.putExtra("kon_r_n", "");
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		notification
				.setLatestEventInfo(context, heading, body, pendingIntent);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		boolean isMuted = KonotorPrefs.getNotificationSoundPref(context);
		if (!isMuted) {
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound = alarmSound;
		}
		// Keyed by conversation, so a newer message replaces the earlier notification for the same
		// alias.
		int notificationId = CommonUtils.hashString(hostConversationAlias);
		notificationManager.notify(notificationId, notification);

		// Lets listeners refresh unread counts after the new notification.
		CommonUtils.broadcastUnreadChanged(context);

		// Report marketing messages as delivered

		if (marketingIdParsed > 0) {
			markMarketingMessageDelivered(context, marketingIdParsed);
		}
		
	}
	
	/**
	 * Always returns the empty string.
	 */
	private static String emptyString() {
		return "";
	}

	/*
	 * Reports a marketing message as delivered to the user
	 */
	private static void markMarketingMessageDelivered(Context context,
			long marketingId) {
		try {

			// delivered(1) marks the status as delivered for this marketing id. Any exception
			// while building or sending is caught and logged, so a failed report never interrupts
			// the notification flow that called this.
			KonotorPrefs.sendMarketingStatus(
					context,
					new MarketingMessageStatus.Builder().delivered(
							1)
							.marketingId(marketingId).build());
		} catch (Exception e) {

			CommonUtils.logException(e);
		}

	}

	

}
