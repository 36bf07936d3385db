/*
 * Turns an incoming message intent into a stored Message and a status-bar notification that opens
 * KonotorFeedbackActivity for that message's conversation. Each of the three routines reads the
 * same string extras and parses the type, the timestamp and an optional marketing ID. Each drops a
 * marketing message whose ID is already stored; otherwise it saves the message, posts the
 * notification under an ID hashed from the conversation alias, and signals an unread change. The
 * public routine and the fallback also send a received broadcast asking listeners to reload, and
 * they send it even after a duplicate is dropped.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

public class MessageNotifier {
	private static String TAG = MessageNotifier.class.getName();
	
	
	private static int FIRST_CODE = 1;
	
	private static int SECOND_CODE = 2;
	
	private static int THIRD_CODE = 3;
	
	/**
	 * The extras kon_message_type and kon_created_mill must hold parseable numbers.
	 * Integer.valueOf and Long.valueOf throw on null or malformed text, nothing here catches that,
	 * and then nothing is stored or shown.
	 */
	public static void showChatNotification(final Intent intent, NotificationManager mNM, Context context) {
		final String hostConversationAlias = intent.getStringExtra("kon_c");
		
		int icon = R.drawable.chat;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, null, when);
		final Intent notificationIntent = new Intent(context, KonotorFeedbackActivity.class);
		// A fresh action on each call makes this intent differ from earlier ones. Otherwise
		// PendingIntent.getActivity with the same request code 0 would match and return an
		// existing pending intent carrying its old extras.
		notificationIntent.setAction(String.valueOf(System.nanoTime()));
		String title = intent.getStringExtra("kon_m_he");
		String message = intent.getStringExtra("kon_m_bo");
		String messageUserAlias = intent.getStringExtra("kon_message_userid");
		int messageType = Integer.valueOf(intent.getStringExtra("kon_message_type"));
		String text = intent.getStringExtra("kon_m_text");
		String messageAlias = intent.getStringExtra("kon_m");
		Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));


		// The value -1 means no marketing ID. The duplicate check runs only for positive values,
		// so an ID of 0 is never checked either. For example, the extra "42" parses to 42 and
		// triggers a store lookup, while a malformed string throws.
		long marketingID=-1;
		String marketingIDstring=intent.getStringExtra("kon_message_marketingid");
		if(marketingIDstring!=null){
			marketingID=Long.valueOf(marketingIDstring);
		}

		//Check if this message id exists already, skip saving and notifying if it does
		showNotification: {
			// Breaking out of the labeled block skips saving and notifying but still reaches the
			// reload broadcast after the block.
			if(marketingID>0){
				MessageStore store = new MessageStore(context);
				Message msg=store.findByMarketingId(marketingID);
				if(msg!=null){
					// Ignore duplicate marketing message
					break showNotification;
				}

			}

			PendingIntent pendingIntent=null;
			// Always empty here; it is passed on as the kon_c_s extra.
			String status = "";
			// The uploaded state makes the list adapter draw the tick icon, since this message came
			// from the server rather than being sent from here.
			Message msg = new Message.Builder().alias(messageAlias).hostConversationAlias(hostConversationAlias)
					.messageType(messageType).messageUserAlias(messageUserAlias).createdMillis(createdMillis).text(text)
					.uploadState(Message.UPLOAD_STATE_UPLOADED).marketingId(marketingID).build();

			// The message is saved before the notification is posted, so it is already in the
			// store when the unread change is signalled and when the activity opens from a tap.
			MessageStore store = new MessageStore(context);
			store.saveMessage(msg);
			
			notificationIntent.putExtra("kon_c", hostConversationAlias);
			notificationIntent.putExtra("kon_c_s", status);
			notificationIntent.putExtra("kon_r_n", "");
			// CLEAR_TOP finishes any activities above an existing KonotorFeedbackActivity in the
			// task instead of stacking another copy on top.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("kon_clicked", "true");
			// FLAG_ONE_SHOT lets this pending intent fire only once.
			pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);


			
			// The notification shows the header and body extras (kon_m_he, kon_m_bo), while the
			// stored message keeps kon_m_text.
			notification.setLatestEventInfo(context, title, message, pendingIntent);
			
			// Plain assignment replaces any other flags; auto-cancel removes the notification once
			// it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;


			// Sound is attached only when this preference reads false; true leaves the
			// notification silent.
			boolean muteKonotor = KonotorPrefs.getNotificationSoundPref(context);
			if (!muteKonotor)
				notification.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			
			// Using the hash of the conversation alias as the ID means a later message in the same
			// conversation replaces the earlier notification instead of adding a second one.
			int id = CommonUtils.hashString(hostConversationAlias);
			
			mNM.notify(id, notification);
			CommonUtils.broadcastUnreadChanged(context);
		}



		// The reload broadcast carries an empty conversationid. Any exception from sending it is
		// logged here, so it cannot escape the method.
		try{
			Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tordemex.konotor.message.received");
            broadcastIntent.putExtra("conversationid", "");
            broadcastIntent.putExtra("reload",true);
            context.sendBroadcast(broadcastIntent);
        }catch(Exception e){
            CommonUtils.logException(e);
        }



	}

	/**
	 * Same flow as showChatNotification. A duplicate marketing message likewise skips saving and
	 * notifying but still sends the reload broadcast.
	 */
	private static void showChatNotificationFallback(final Intent intent, NotificationManager mNM, Context context) {
		final String hostConversationAlias = intent.getStringExtra("kon_c");

		int icon = R.drawable.chat;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, null, when);
		final Intent notificationIntent = new Intent(context, KonotorFeedbackActivity.class);
		notificationIntent.setAction(String.valueOf(System.nanoTime()));
		String title = intent.getStringExtra("kon_m_he");
		String message = intent.getStringExtra("kon_m_bo");
		String messageUserAlias = intent.getStringExtra("kon_message_userid");
		int messageType = Integer.valueOf(intent.getStringExtra("kon_message_type"));
		String text = intent.getStringExtra("kon_m_text");
		String messageAlias = intent.getStringExtra("kon_m");
		Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));

		PendingIntent pendingIntent=null;

		long marketingID=-1;
		String marketingIDstring=intent.getStringExtra("kon_message_marketingid");
		if(marketingIDstring!=null){
			marketingID=Long.valueOf(marketingIDstring);
		}

		//Check if this message id exists already, skip saving and notifying if it does
		showNotification: {
			if(marketingID>0){
				MessageStore store = new MessageStore(context);
				Message msg=store.findByMarketingId(marketingID);
				if(msg!=null){
					// Ignore duplicate marketing message
					break showNotification;
				}

			}

			String status = "";
			Message msg = new Message.Builder().alias(messageAlias).hostConversationAlias(hostConversationAlias)
					.messageType(messageType).messageUserAlias(messageUserAlias).createdMillis(createdMillis).text(text)
					.uploadState(Message.UPLOAD_STATE_UPLOADED).marketingId(marketingID).build();

			MessageStore store = new MessageStore(context);
			store.saveMessage(msg);

			notificationIntent.putExtra("kon_c", hostConversationAlias);
			notificationIntent.putExtra("kon_c_s", status);
			notificationIntent.putExtra("kon_r_n", "");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.putExtra("kon_clicked", "true");
			pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);



			notification.setLatestEventInfo(context, title, message, pendingIntent);

			notification.flags = Notification.FLAG_AUTO_CANCEL;


			boolean muteKonotor = KonotorPrefs.getNotificationSoundPref(context);
			if (!muteKonotor)
				notification.sound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


			int id = CommonUtils.hashString(hostConversationAlias);

			mNM.notify(id, notification);
			CommonUtils.broadcastUnreadChanged(context);
		}



		try{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.tordemex.konotor.message.received");
			broadcastIntent.putExtra("conversationid", "");
			broadcastIntent.putExtra("reload",true);
			context.sendBroadcast(broadcastIntent);
		}catch(Exception e){
			CommonUtils.logException(e);
		}



	}
	
	/**
	 * Same flow with Context as the first argument, except that a duplicate returns at once and no
	 * reload broadcast is sent on any path.
	 */
	private static void showChatNotificationReordered(Context context,final Intent intent, NotificationManager mNM) {
		final String hostConversationAlias = intent.getStringExtra("kon_c");
		int icon = R.drawable.chat;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, null, when);
		final Intent notificationIntent = new Intent(context, KonotorFeedbackActivity.class);
		notificationIntent.setAction(String.valueOf(System.nanoTime()));
		String title = intent.getStringExtra("kon_m_he");
		String message = intent.getStringExtra("kon_m_bo");
		String messageUserAlias = intent.getStringExtra("kon_message_userid");
		int messageType = Integer.valueOf(intent.getStringExtra("kon_message_type"));
		String text = intent.getStringExtra("kon_m_text");
		String messageAlias = intent.getStringExtra("kon_m");
		Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));


		long marketingID=-1;
		String marketingIDstring=intent.getStringExtra("kon_message_marketingid");
		if(marketingIDstring!=null){
			marketingID=Long.valueOf(marketingIDstring);
		}

		//Check if this message id exists already, early exit if it does
		if(marketingID>0){
			MessageStore store = new MessageStore(context);
			Message msg=store.findByMarketingId(marketingID);
			if(msg!=null){
				// Ignore duplicate marketing message
				return;
			}

		}

		PendingIntent pendingIntent=null;
		String status = "";
		Message msg = new Message.Builder().alias(messageAlias).hostConversationAlias(hostConversationAlias)
				.messageType(messageType).messageUserAlias(messageUserAlias).createdMillis(createdMillis).text(text)
				.uploadState(Message.UPLOAD_STATE_UPLOADED).marketingId(marketingID).build();

		MessageStore store = new MessageStore(context);
		store.saveMessage(msg);

		notificationIntent.putExtra("kon_c", hostConversationAlias);
		notificationIntent.putExtra("kon_c_s", status);
		notificationIntent.putExtra("kon_r_n", "");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("kon_clicked", "true");
		pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);



		notification.setLatestEventInfo(context, title, message, pendingIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;


		boolean muteKonotor = KonotorPrefs.getNotificationSoundPref(context);
		if (!muteKonotor)
			notification.sound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


		int id = CommonUtils.hashString(hostConversationAlias);

		mNM.notify(id, notification);
		CommonUtils.broadcastUnreadChanged(context);

	}

	private static void doNothing(){

	}

	private static String emptyString(){
		return "";
	}

}
