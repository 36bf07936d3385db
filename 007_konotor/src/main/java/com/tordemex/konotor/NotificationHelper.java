/*
 * Turns a received push intent into a posted notification for a conversation message and then
 * tells the rest of the app to reload. handleNotification is the entry point: it runs
 * showMessageNotification and then sends the reload broadcast. showMessageNotification reads every
 * message field from the intent's string extras. It drops a repeated marketing message, stores the
 * message unless the no-save extra is true, builds and posts the notification, and reports
 * marketing delivery. handleMessageReceivedAndBroadcast runs the same steps in one body and uses a
 * labeled block so that a repeat still reaches its broadcast.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.asynctask.image.ImageLoader;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

import java.util.UUID;

public class NotificationHelper {

	private static String TAG = NotificationHelper.class.getName();

	private static int STATE_ONE = 1;
	private static int STATE_TWO = 2;
	private static int STATE_THREE = 3;

	/**
	 * The reload broadcast is still sent when showMessageNotification returns early for a repeated
	 * marketing message. An exception thrown inside it, such as a missing kon_created_mill,
	 * escapes before the broadcast.
	 */
	public static void handleNotification(Intent intent,
			NotificationManager nm, Context c) {
		showMessageNotification(c, intent, nm);

		try {
			// The broadcast carries an empty conversation id and a reload flag; any failure while
			// sending is logged and not rethrown.
			Intent i = new Intent();
			i.setAction("com.tordemex.konotor.message.received");
			i.putExtra("conversationid", "");
			i.putExtra("reload", true);
			c.sendBroadcast(i);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Same steps as handleNotification, in one method.
	 */
	private static void handleMessageReceivedAndBroadcast(Intent intent,
			NotificationManager nm, Context c) {
		String conversation_id = intent.getStringExtra("kon_c");
		Intent notificationIntent = new Intent(c, KonotorFeedbackActivity.class);
		// A fresh nanoTime action makes each intent unequal, under Intent.filterEquals, to those
		// of earlier notifications, so Android does not reuse an earlier PendingIntent for it.
		notificationIntent.setAction(String.valueOf(System.nanoTime()));

		String title = intent.getStringExtra("kon_m_he");
		CharSequence content = intent.getStringExtra("kon_m_bo");

		String userid = intent.getStringExtra("kon_message_userid");
		String bin_url = intent.getStringExtra("kon_m_bin_url");
		String duration_string = intent.getStringExtra("kon_m_duration");
		int duration_secs = 0;
		// Duration is parsed outside the try below, so a non-numeric kon_m_duration throws
		// NumberFormatException out of the method. A missing one leaves 0.
		if (duration_string != null)
			duration_secs = Integer.valueOf(duration_string);

		String pic_url = intent.getStringExtra("kon_m_p_url");
		String pic_height = intent.getStringExtra("kon_m_p_height");
		String pic_width = intent.getStringExtra("kon_m_p_width");
		String pic_thumb_url = intent.getStringExtra("kon_m_pt_url");
		String pic_thumb_height = intent.getStringExtra("kon_m_pt_height");
		String pic_thumb_width = intent.getStringExtra("kon_m_pt_width");

		int pic_height_int = 0;
		int pic_width_int = 0;
		int pic_thumb_height_int = 0;
		int pic_thumb_width_int = 0;

		// A size is read only when its URL is present. Parsing stops at the first bad number,
		// which is logged. For example, height "480" with width "abc" gives 480 and 0, and both
		// thumbnail sizes stay 0 because their parsing is never reached.
		try {
			if (pic_url != null) {
				if (pic_height != null)
					pic_height_int = Integer.valueOf(pic_height);
				if (pic_width != null)
					pic_width_int = Integer.valueOf(pic_width);

			}

			if (pic_thumb_url != null) {
				if (pic_thumb_height != null)
					pic_thumb_height_int = Integer.valueOf(pic_thumb_height);
				if (pic_thumb_width != null)
					pic_thumb_width_int = Integer.valueOf(pic_thumb_width);

			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}

		String message_type_string = intent.getStringExtra("kon_message_type");
		// A missing type is parsed as -1 rather than failing.
		if (message_type_string == null)
			message_type_string = "-1";
		Integer message_type = Integer.valueOf(message_type_string);
		String text = intent.getStringExtra("kon_m_text");

		String messageid = intent.getStringExtra("kon_m");
		// Boolean.valueOf gives true only for the text "true" in any letter case. Null or any
		// other value gives false, so by default the message is saved.
		boolean isGCM = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));
		// kon_created_mill must be present and numeric, because Long.valueOf throws
		// NumberFormatException on null or non-digits and nothing here catches it. The value
		// becomes the notification's timestamp.
		Long created_millis = Long.valueOf(intent.getStringExtra("kon_created_mill"));

		long marketing_id = -1;
		String marketing_id_str = intent.getStringExtra("kon_message_marketingid");
		// Only a positive id is treated as marketing; with the extra absent the id stays -1 and
		// every marketing step is skipped.
		if (marketing_id_str != null) {
			marketing_id = Long.valueOf(marketing_id_str);
		}

		notify: {
			// The message is stored with its marketing id whenever the no-save flag is false. A
			// second push with the same id therefore finds that stored copy and shows nothing.
			if (marketing_id > 0) {
				Message message_match = new MessageStore(c).findByMarketingId(marketing_id);
				if (message_match != null) {
					// Duplicate marketing message: no notification, but the broadcast below still goes out
					break notify;
				}
				notificationIntent.putExtra("kon_clicked", "true");
				notificationIntent.putExtra("konotor_marketing_id", marketing_id);
			}

			long when = created_millis;
			String subject = "";

			// The message is stored before the notification is posted, so the store already holds
			// it when the unread-changed broadcast goes out.
			if (!isGCM) {
				Message message_obj = new Message.Builder()
						.alias(messageid)
						.hostConversationAlias(conversation_id)
						.messageType(message_type)
						.messageUserAlias(userid)
						.createdMillis(created_millis)
						.text(text)
						.uploadState(Message.UPLOAD_STATE_UPLOADED)
						.marketingId(marketing_id)
						.binaryUrl(bin_url)
						.durationInSecs(duration_secs)
						.picUrl(pic_url)
						.picHeight(pic_height_int)
						.picWidth(pic_width_int)
						.picThumbUrl(pic_thumb_url)
						.picThumbHeight(pic_thumb_height_int)
						.picThumbWidth(pic_thumb_width_int)
						.build();

				new MessageStore(c).saveMessage(message_obj);
			}

			if (isGCM) {

				// The intent to launch when the user clicks the expanded
				// notification
				String pkg = c.getPackageName();
				// When the no-save flag is true, the host app's launcher activity replaces the
				// feedback-activity intent. If the package has no launcher intent, the original
				// intent stays.
				Intent onClickIntent = c.getPackageManager()
						.getLaunchIntentForPackage(pkg);
				if (onClickIntent != null) {
					String cls = onClickIntent.getComponent().getClassName();
					notificationIntent = onClickIntent;
				}
			}

			int appIcon = R.drawable.chat;

			// When this preference is true the library's chat icon is kept. When it is false, the
			// host app's own icon is looked up, and a failed lookup leaves the chat icon.
			if (!KonotorPrefs.getAppIconForNotif(c)) {
				try {
					ApplicationInfo info = c.getPackageManager().getApplicationInfo(
							c.getPackageName(), 0);
					appIcon = info.icon;
				} catch (Exception e1) {
					// Ignore
				}
			}

			// HTML bodies are rendered to styled text so tags do not appear. subSequence over the
			// full length keeps the spans as a CharSequence.
			if (content != null && message_type == Message.MESSAGE_TYPE_HTML) {
				Spanned spanned = Html.fromHtml(content.toString());
				content = spanned.subSequence(0, spanned.length());
			}
			// In this method a tap opens the feedback activity through a plain intent placed on
			// its parent back stack. That intent carries none of the extras put on
			// notificationIntent.
			Intent stackIntent = new Intent(c, KonotorFeedbackActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);

			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(KonotorFeedbackActivity.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(stackIntent);

			PendingIntent stackPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c)
					.setSmallIcon(appIcon).setContentTitle(title)
					.setContentText(content).setTicker(content).setWhen(when);

			// Text and HTML messages get the expandable big-text style. Picture types show the
			// image loaded from pic_url as a big picture. Any other type, including -1, keeps the
			// default layout.
			if (message_type != Message.MESSAGE_TYPE_TEXT && message_type != Message.MESSAGE_TYPE_HTML) {
				if (message_type == Message.MESSAGE_TYPE_PICTURE || message_type == Message.MESSAGE_TYPE_PICTURE_V2) {
					// A new random UUID is passed to the loader as the uid on every call.
					String randomUid = UUID.randomUUID().toString();
					Bitmap bmp = loadPictureBitmap(c, pic_url, randomUid);
					notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
				}
			} else {
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
			}

			notificationBuilder.setContentIntent(stackPendingIntent);

			final Notification notification = notificationBuilder.build();

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (!isGCM) {
				notificationIntent.putExtra("kon_c", conversation_id);
				notificationIntent.putExtra("kon_c_s", subject);
				notificationIntent.putExtra("kon_r_n", "");
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
					notificationIntent, PendingIntent.FLAG_ONE_SHOT);

			// The notification is dismissed when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			boolean isSoundEnabled = KonotorPrefs.getNotificationSoundPref(c);

			if (!isSoundEnabled)
				notification.sound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// Marketing messages get an id of their own, separate from the conversation's
			int notifyId;

			// Ordinary messages reuse one id per conversation, so a new message replaces that
			// conversation's earlier notification. Marketing messages hash a key such as "c7_42"
			// for conversation c7 and marketing id 42, so each one stays on screen separately.
			if (marketing_id > 0) {

				String messageMarketingId = conversation_id + "_" + marketing_id;

				notifyId = CommonUtils.hashString(messageMarketingId);
			} else
				notifyId = CommonUtils.hashString(conversation_id);

			nm.notify(notifyId, notification);

			// Sent after posting so that listeners can refresh unread counts that now include the
			// stored message.
			CommonUtils.broadcastUnreadChanged(c);

			// Delivery is reported only after the notification is posted, so a repeat that breaks
			// out above is never reported twice.
			if (marketing_id > 0) {
				markMarketingDelivered(c, marketing_id);

			}
		}

		// Reached both after a notification is posted and after a repeated marketing message
		// breaks out of the labeled block.
		try {
			Intent i = new Intent();
			i.setAction("com.tordemex.konotor.message.received");
			i.putExtra("conversationid", "");
			i.putExtra("reload", true);
			c.sendBroadcast(i);
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * The caller waits for this bitmap before it builds the notification.
	 */
	private static Bitmap loadPictureBitmap(Context context, String imageUrl, String uid){
		return ImageLoader.loadBitmap(context, imageUrl, uid);
	}

	/**
	 * Does the same work as handleMessageReceivedAndBroadcast without the trailing broadcast. A
	 * repeated marketing message returns before anything is stored, shown or reported.
	 */
	private static void showMessageNotification(Context c, Intent intent, NotificationManager nm) {
		String conversation_id = intent.getStringExtra("kon_c");
		Intent notificationIntent = new Intent(c, KonotorFeedbackActivity.class);
		notificationIntent.setAction(String.valueOf(System.nanoTime()));

		String title = intent.getStringExtra("kon_m_he");
		CharSequence content = intent.getStringExtra("kon_m_bo");

		String userid = intent.getStringExtra("kon_message_userid");
		String bin_url = intent.getStringExtra("kon_m_bin_url");
		String duration_string = intent.getStringExtra("kon_m_duration");
		int duration_secs = 0;
		if (duration_string != null)
			duration_secs = Integer.valueOf(duration_string);

		String pic_url = intent.getStringExtra("kon_m_p_url");
		String pic_height = intent.getStringExtra("kon_m_p_height");
		String pic_width = intent.getStringExtra("kon_m_p_width");
		String pic_thumb_url = intent.getStringExtra("kon_m_pt_url");
		String pic_thumb_height = intent.getStringExtra("kon_m_pt_height");
		String pic_thumb_width = intent.getStringExtra("kon_m_pt_width");

		int pic_height_int = 0;
		int pic_width_int = 0;
		int pic_thumb_height_int = 0;
		int pic_thumb_width_int = 0;

		try {
			if (pic_url != null) {
				if (pic_height != null)
					pic_height_int = Integer.valueOf(pic_height);
				if (pic_width != null)
					pic_width_int = Integer.valueOf(pic_width);

			}

			if (pic_thumb_url != null) {
				if (pic_thumb_height != null)
					pic_thumb_height_int = Integer.valueOf(pic_thumb_height);
				if (pic_thumb_width != null)
					pic_thumb_width_int = Integer.valueOf(pic_thumb_width);

			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}

		String message_type_string = intent.getStringExtra("kon_message_type");
		if (message_type_string == null)
			message_type_string = "-1";
		Integer message_type = Integer.valueOf(message_type_string);
		String text = intent.getStringExtra("kon_m_text");

		String messageid = intent.getStringExtra("kon_m");
		boolean isGCM = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));
		Long created_millis = Long.valueOf(intent.getStringExtra("kon_created_mill"));

		long marketing_id = -1;
		String marketing_id_str = intent.getStringExtra("kon_message_marketingid");
		if (marketing_id_str != null) {
			marketing_id = Long.valueOf(marketing_id_str);
		}

		// The message is saved with its marketing id whenever the no-save flag is false, so a
		// later push carrying the same id finds that stored copy here.
		if (marketing_id > 0) {
			Message message_match = new MessageStore(c).findByMarketingId(marketing_id);
			if (message_match != null) {
				// Duplicate marketing message
				return;
			}
			// These extras reach the tapped activity only while notificationIntent is the
			// feedback-activity intent. If the launcher intent replaces it below, they are not
			// carried.
			notificationIntent.putExtra("kon_clicked", "true");
			notificationIntent.putExtra("konotor_marketing_id", marketing_id);
		}

		long when = created_millis;
		String subject = "";

		if (!isGCM) {
			Message message_obj = new Message.Builder()
					.alias(messageid)
					.hostConversationAlias(conversation_id)
					.messageType(message_type)
					.messageUserAlias(userid)
					.createdMillis(created_millis)
					.text(text)
					.uploadState(Message.UPLOAD_STATE_UPLOADED)
					.marketingId(marketing_id)
					.binaryUrl(bin_url)
					.durationInSecs(duration_secs)
					.picUrl(pic_url)
					.picHeight(pic_height_int)
					.picWidth(pic_width_int)
					.picThumbUrl(pic_thumb_url)
					.picThumbHeight(pic_thumb_height_int)
					.picThumbWidth(pic_thumb_width_int)
					.build();

			new MessageStore(c).saveMessage(message_obj);
		}

		if (isGCM) {

			// The intent to launch when the user clicks the expanded
			// notification
			String pkg = c.getPackageName();
			Intent onClickIntent = c.getPackageManager()
					.getLaunchIntentForPackage(pkg);
			if (onClickIntent != null) {
				String cls = onClickIntent.getComponent().getClassName();
				notificationIntent = onClickIntent;
			}
		}

		int appIcon = R.drawable.chat;

		if (!KonotorPrefs.getAppIconForNotif(c)) {
			try {
				ApplicationInfo info = c.getPackageManager().getApplicationInfo(
						c.getPackageName(), 0);
				appIcon = info.icon;
			} catch (Exception e1) {
				// Ignore
			}
		}

		if (content != null && message_type == Message.MESSAGE_TYPE_HTML) {
			Spanned spanned = Html.fromHtml(content.toString());
			content = spanned.subSequence(0, spanned.length());
		}
		// Conversation extras go only on the feedback-activity intent. When the launcher intent is
		// used, kon_c, kon_c_s and kon_r_n are left off.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (!isGCM) {
			notificationIntent.putExtra("kon_c", conversation_id);
			notificationIntent.putExtra("kon_c_s", subject);
			notificationIntent.putExtra("kon_r_n", "");
		}

		Intent stackIntent = new Intent(c, KonotorFeedbackActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(KonotorFeedbackActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		// (the one carrying the extras above, so a tap opens this conversation)
		stackBuilder.addNextIntent(notificationIntent);

		// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent would get
		// these extras. The per-call action set above keeps intents from different notifications
		// from matching.
		PendingIntent stackPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c)
				.setSmallIcon(appIcon).setContentTitle(title)
				.setContentText(content).setTicker(content).setWhen(when);

		// The style choice works exactly as in handleMessageReceivedAndBroadcast. A picture
		// message whose bitmap cannot be loaded still posts with a big-picture style.
		if (message_type != Message.MESSAGE_TYPE_TEXT && message_type != Message.MESSAGE_TYPE_HTML) {
			if (message_type == Message.MESSAGE_TYPE_PICTURE || message_type == Message.MESSAGE_TYPE_PICTURE_V2) {
				String randomUid = UUID.randomUUID().toString();
				Bitmap bmp = loadPictureBitmap(c, pic_url, randomUid);
				notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));
			}
		} else {
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
		}

		notificationBuilder.setContentIntent(stackPendingIntent);

		final Notification notification = notificationBuilder.build();

		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// getNotificationSoundPref is true when muted, so the default sound plays unless muted.
		boolean isSoundEnabled = KonotorPrefs.getNotificationSoundPref(c);

		if (!isSoundEnabled)
			notification.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Marketing messages get an id of their own, separate from the conversation's
		int notifyId;

		if (marketing_id > 0) {

			String messageMarketingId = conversation_id + "_" + marketing_id;

			// The same conversation and marketing pair always hashes to the same id, so a re-sent
			// copy would replace its own notification instead of adding another.
			notifyId = CommonUtils.hashString(messageMarketingId);
		} else
			notifyId = CommonUtils.hashString(conversation_id);

		nm.notify(notifyId, notification);

		// Listeners are told unread counts changed only after the message is stored and the
		// notification is posted.
		CommonUtils.broadcastUnreadChanged(c);

		if (marketing_id > 0) {
			markMarketingDelivered(c, marketing_id);

		}
	}

	private static String emptySubject() {
		return "";
	}

	/**
	 * Builds a status marking one delivery for this marketing id and sends it through
	 * KonotorPrefs. Any exception is logged and not rethrown, so the caller returns normally.
	 */
	private static void markMarketingDelivered(Context c, long marketing_id) {
		try {
			KonotorPrefs.sendMarketingStatus(c, new MarketingMessageStatus.Builder().delivered(1).marketingId(marketing_id).build());
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

}
