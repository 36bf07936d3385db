/*
 * Turns an incoming push intent into a stored message and a status-bar notification, then
 * broadcasts a reload. handleNotification runs buildAndShowNotification first and then sends the
 * "message.received" broadcast. The builder reads the push extras and stops early for a marketing
 * message that is already stored. Otherwise it saves the message unless the push says not to,
 * picks the intent the notification will open, and posts the notification under an ID hashed from
 * the conversation. Finally it reports marketing delivery to the server.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;

public class NotificationHelper {

	private static String TAG = NotificationHelper.class.getName();
	private static int notifyTypeOne = 1;
	private static int notifyTypeTwo = 2;
	private static int notifyTypeThree = 3;

	/**
	 * The builder runs first. An exception it throws, such as one from a missing or non-numeric
	 * number extra, leaves this method before the broadcast is sent. Failures while sending the
	 * broadcast are only logged. A duplicate marketing push returns from the builder normally, so
	 * the broadcast is still sent.
	 */
	public static void handleNotification(Intent notifIntent, NotificationManager nm, Context context) {
		NotificationHelper.buildAndShowNotification(context, notifIntent, nm);

		// Broadcasting the message
		try {
			Intent messageIntent = new Intent();
			messageIntent
					.setAction("com.tordemex.konotor.message.received");

			// The broadcast names no conversation (an empty id) and carries reload set to true.
			messageIntent.putExtra("conversationid", "");
			messageIntent.putExtra("reload", true);

			context.sendBroadcast(messageIntent);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * 
	 * Given the intent extracted out of a gcm message, this method will process
	 * the notification and show it out.
	 * 
	 */
	private static void buildAndShowNotification(Context c,
			final Intent pushIntent, NotificationManager nm) {

		String convId = pushIntent.getStringExtra("kon_c");

		final Intent targetIntent = new Intent(c, KonotorFeedbackActivity.class);
		// A fresh action on each call, from nanoTime, makes this intent differ under
		// Intent.filterEquals from earlier ones. So PendingIntent.getActivity with request code 0
		// creates a new pending intent instead of matching an old one that carries stale extras.
		targetIntent.setAction(String.valueOf(System.nanoTime()));

		String headline = pushIntent.getStringExtra("kon_m_he");
		CharSequence body = pushIntent
				.getStringExtra("kon_m_bo");
		String userAlias = pushIntent.getStringExtra("kon_message_userid");
		String msgType = pushIntent.getStringExtra("kon_message_type");
		// A missing type becomes "-1", so Integer.valueOf never receives null. A non-numeric value
		// still throws NumberFormatException.
		if (msgType == null) {
			msgType = "-1";
		}

		Integer messageType = Integer.valueOf(msgType);

		String messageText = pushIntent.getStringExtra("kon_m_text");

		String messageId = pushIntent.getStringExtra("kon_m");

		// Boolean.valueOf returns true only for "true", ignoring case. A missing or any other
		// value means the message is saved and the notification opens the feedback screen.
		boolean kono_message_no_save = Boolean.valueOf(pushIntent
				.getStringExtra("konotor_no_save"));
		String createdTimeMillisStr = pushIntent.getStringExtra("kon_created_mill");
		// Long.valueOf throws NumberFormatException when "kon_created_mill" is absent or not a
		// number, so every push handled here must carry it.
		Long createdMill = Long.valueOf(createdTimeMillisStr);

		String marketingIdStr = pushIntent.getStringExtra("kon_message_marketingid");
		// -1 marks a non-marketing message. Every later marketing branch tests marketingId > 0, so
		// a received value of 0 or below is handled the same way as a missing one.
		long marketingId = -1L;
		if (marketingIdStr != null) {
			marketingId = Long.valueOf(marketingIdStr);
		}

		if (marketingId > 0) {
			// If this marketing ID is already present on this device, then
			// ignore.
			MessageStore ms = new MessageStore(c);
			Message msg = ms.findByMarketingId(marketingId);
			// A stored message with this marketing ID means the push was already handled. The
			// method returns before saving, notifying or reporting delivery a second time.
			if (msg != null) {
				return;
			}

			// Only the feedback-screen intent gets these marketing extras. If the app's launch
			// intent is chosen below, they are not carried over.
			targetIntent.putExtra("kon_clicked", "true");
			targetIntent.putExtra("konotor_marketing_id", marketingId);
		}

		String convSubJect = "";

		// The message is stored as already uploaded, with the push's alias, conversation, type,
		// sender alias, creation time, text and marketing ID (-1 when absent).
		if (!kono_message_no_save) {
			Message messageParsed = new Message.Builder().alias(messageId)
					.hostConversationAlias(convId).messageType(messageType)
					.messageUserAlias(userAlias).createdMillis(createdMill)
					.text(messageText).uploadState(Message.UPLOAD_STATE_UPLOADED)
					.marketingId(marketingId).build();

			new MessageStore(c).saveMessage(messageParsed);
		}

		Intent launchingIntent = targetIntent;
		// An unsaved push opens the host app's launcher activity instead of the feedback screen.
		// If the package has no launch intent, it falls back to the feedback-screen intent.
		if (kono_message_no_save) {
			String packageToOpen = c.getPackageName();
			PackageManager packageManager = c.getPackageManager();

			Intent launchIntent = packageManager
					.getLaunchIntentForPackage(packageToOpen);

			if (launchIntent != null) {
				// Launch app
				ComponentName componentName = launchIntent.getComponent();
				String className = componentName.getClassName();

				// and try to open it again
				launchingIntent = launchIntent;
			}
		}

		int icon = R.drawable.chat;
		// When this preference is false, the host application's icon is used. If that lookup
		// throws, the library's chat drawable is kept.
		if (!KonotorPrefs.getAppIconForNotif(c)) {
			try {
				icon = c.getPackageManager()
						.getApplicationInfo(c.getPackageName(), 0).icon;
			} catch (Exception e) {
				// keep the default chat icon
			}
		}

		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, null, when);
		// setFlags replaces every flag already on the intent, including any set on the launcher
		// intent, with FLAG_ACTIVITY_CLEAR_TOP alone.
		launchingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Conversation extras are added only for saved messages. The subject and the "kon_r_n"
		// value are always empty strings here.
		if (!kono_message_no_save) {
			// Add all possible information to open the chat activity
			launchingIntent.putExtra("kon_c", convId);
			launchingIntent.putExtra("kon_c_s", convSubJect);
			launchingIntent.putExtra("kon_r_n", "");
		}
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent contentIntent = PendingIntent.getActivity(c,
				0, launchingIntent,
				PendingIntent.FLAG_ONE_SHOT);

		if (body != null
				&& messageType.intValue() == Message.MESSAGE_TYPE_HTML) {
			Spanned imgHtml = Html.fromHtml(body.toString());
			// Drops the last character of the rendered HTML. For example, a rendered length of 5
			// keeps characters 0 to 3. An empty result stays empty, because Math.max turns the end
			// index -1 into 0.
			body = imgHtml.subSequence(0, Math.max(0, imgHtml.length() - 1));
		}

		notification.setLatestEventInfo(c, headline, body, contentIntent);
		// Plain assignment replaces any other flags, leaving only auto-cancel, so a tap dismisses
		// the notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		boolean isSoundMuted = KonotorPrefs.getNotificationSoundPref(c);
		// The default notification ringtone is attached only when the preference returns false. A
		// true value leaves the notification silent.
		if (!isSoundMuted) {
			Uri ringerUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound = ringerUri;
		}

		/**
		 * For a marketing message, the notification ID is derived from the
		 * conversation ID and the marketing ID. For a normal message it is
		 * derived from the conversation ID only.
		 */
		int newNotifId = 0;
		// For example, conversation "c1" with marketing ID 42 hashes "c1_42". Plain messages in
		// "c1" all hash "c1", so each new one replaces that conversation's earlier notification.
		// Each marketing push for the conversation gets its own entry.
		if (marketingId > 0) {
			newNotifId = CommonUtils.hashString(convId + "_" + marketingId);
		} else {
			newNotifId = CommonUtils.hashString(convId);
		}

		nm.notify(newNotifId, notification);

		// Sent only after the notification is posted.
		CommonUtils.broadcastUnreadChanged(c);

		if (marketingId > 0) {
			// Delivery is reported only after the notification has been posted. It is never
			// reported for a duplicate, since those returned earlier.
			markMarketingDelivered(c, marketingId);
		}

	}

	/**
	 * Marks a marketing message as delivered.
	 * 
	 * @param c
	 * @param marketingId
	 */
	private static void markMarketingDelivered(Context c, long marketingId) {
		// Builds a status with delivered set to 1 for this marketing ID. Any exception while
		// building or sending it is logged and swallowed, so the notification already shown is
		// unaffected.
		try {
			MarketingMessageStatus status = new MarketingMessageStatus.Builder()
					.delivered(1)
					.marketingId(marketingId).build();

			KonotorPrefs.sendMarketingStatus(c, status);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	private static String getEmptyString() {
		return "";
	}

	@SuppressWarnings("unused")
	private static void showNotification(Intent pushIntent, NotificationManager nm,
			Context c) {
		String convId = pushIntent.getStringExtra("kon_c");

		final Intent targetIntent = new Intent(c, KonotorFeedbackActivity.class);
		targetIntent.setAction(String.valueOf(System.nanoTime()));

		String headline = pushIntent.getStringExtra("kon_m_he");
		CharSequence body = pushIntent
				.getStringExtra("kon_m_bo");
		String userAlias = pushIntent.getStringExtra("kon_message_userid");
		String msgType = pushIntent.getStringExtra("kon_message_type");
		if (msgType == null) {
			msgType = "-1";
		}

		Integer messageType = Integer.valueOf(msgType);

		String messageText = pushIntent.getStringExtra("kon_m_text");

		String messageId = pushIntent.getStringExtra("kon_m");

		boolean kono_message_no_save = Boolean.valueOf(pushIntent
				.getStringExtra("konotor_no_save"));
		String createdTimeMillisStr = pushIntent.getStringExtra("kon_created_mill");
		Long createdMill = Long.valueOf(createdTimeMillisStr);

		String marketingIdStr = pushIntent.getStringExtra("kon_message_marketingid");
		long marketingId = -1L;
		if (marketingIdStr != null) {
			marketingId = Long.valueOf(marketingIdStr);
		}

		build: {
			if (marketingId > 0) {
				// If this marketing ID is already present on this device, then
				// skip the notification but still send the broadcast.
				MessageStore ms = new MessageStore(c);
				Message msg = ms.findByMarketingId(marketingId);
				if (msg != null) {
					break build;
				}

				targetIntent.putExtra("kon_clicked", "true");
				targetIntent.putExtra("konotor_marketing_id", marketingId);
			}

			String convSubJect = "";

			if (!kono_message_no_save) {
				Message messageParsed = new Message.Builder().alias(messageId)
						.hostConversationAlias(convId).messageType(messageType)
						.messageUserAlias(userAlias).createdMillis(createdMill)
						.text(messageText).uploadState(Message.UPLOAD_STATE_UPLOADED)
						.marketingId(marketingId).build();

				new MessageStore(c).saveMessage(messageParsed);
			}

			Intent launchingIntent = targetIntent;
			if (kono_message_no_save) {
				String packageToOpen = c.getPackageName();
				PackageManager packageManager = c.getPackageManager();

				Intent launchIntent = packageManager
						.getLaunchIntentForPackage(packageToOpen);

				if (launchIntent != null) {
					// Launch app
					ComponentName componentName = launchIntent.getComponent();
					String className = componentName.getClassName();

					// and try to open it again
					launchingIntent = launchIntent;
				}
			}

			int icon = R.drawable.chat;
			if (!KonotorPrefs.getAppIconForNotif(c)) {
				try {
					icon = c.getPackageManager()
							.getApplicationInfo(c.getPackageName(), 0).icon;
				} catch (Exception e) {
					// keep the default chat icon
				}
			}

			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, null, when);
			launchingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (!kono_message_no_save) {
				// Add all possible information to open the chat activity
				launchingIntent.putExtra("kon_c", convId);
				launchingIntent.putExtra("kon_c_s", convSubJect);
				launchingIntent.putExtra("kon_r_n", "");
			}
			PendingIntent contentIntent = PendingIntent.getActivity(c,
					0, launchingIntent,
					PendingIntent.FLAG_ONE_SHOT);

			if (body != null
					&& messageType.intValue() == Message.MESSAGE_TYPE_HTML) {
				Spanned imgHtml = Html.fromHtml(body.toString());
				body = imgHtml.subSequence(0, Math.max(0, imgHtml.length() - 1));
			}

			notification.setLatestEventInfo(c, headline, body, contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			boolean isSoundMuted = KonotorPrefs.getNotificationSoundPref(c);
			if (!isSoundMuted) {
				Uri ringerUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notification.sound = ringerUri;
			}

			/**
			 * For a marketing message, the notification ID is derived from the
			 * conversation ID and the marketing ID. For a normal message it is
			 * derived from the conversation ID only.
			 */
			int newNotifId = 0;
			if (marketingId > 0) {
				newNotifId = CommonUtils.hashString(convId + "_" + marketingId);
			} else {
				newNotifId = CommonUtils.hashString(convId);
			}

			nm.notify(newNotifId, notification);

			CommonUtils.broadcastUnreadChanged(c);

			if (marketingId > 0) {
				markMarketingDelivered(c, marketingId);
			}
		}

		// Broadcasting the message
		try {
			Intent messageIntent = new Intent();
			messageIntent
					.setAction("com.tordemex.konotor.message.received");

			messageIntent.putExtra("conversationid", getEmptyString());
			messageIntent.putExtra("reload", true);

			c.sendBroadcast(messageIntent);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

}
