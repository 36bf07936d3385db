/*
 * Turns a push message intent into a stored Message, a status bar notification that opens the
 * feedback screen, and an in-app broadcast. The public entry always uses the broadcast variant: it
 * parses the extras, skips saving and notifying a marketing message whose marketing id is already
 * stored, saves the message and posts a notification keyed by a hash of the conversation id. It
 * then sends the "message received" broadcast with reload set, even for duplicates. The ordered
 * variant does the same work without the broadcast and returns early on a duplicate.
 */
package com.tordemex.konotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

public class NotificationHelper {
    private static int ID_ONE = 1;
    private static int ID_TWO = 2;
    private static int ID_THREE = 3;

    private static String TAG = NotificationHelper.class.getName();

    /**
     * The only public entry point, and it always delegates to the broadcast variant.
     */
    public static void postMessageNotification(final Intent intent, final NotificationManager manager, final Context appContext) {
        postMessageNotificationBroadcast(intent, manager, appContext);
    }

    /**
     * Saves the received message and posts a notification for it.
     */
    private static void postMessageNotificationOrdered(final Context context,
                                                       Intent intent, final NotificationManager manager) {

        // The type and timestamp extras go through Integer.valueOf and Long.valueOf, so a missing
        // or non-numeric value throws NumberFormatException to the caller before anything is
        // saved.
        String conversationId = intent.getStringExtra("kon_c");
        Intent messageIntent = new Intent(context, KonotorFeedbackActivity.class);
        // A unique action per intent makes each PendingIntent distinct even with request code 0,
        // since extras are not compared when matching intents; otherwise a notification could open
        // with an earlier message's extras.
        messageIntent.setAction(String.valueOf(System.nanoTime()));
        String messageHeader = intent.getStringExtra("kon_m_he");
        String messageBody = intent.getStringExtra("kon_m_bo");
        String messageUserId = intent.getStringExtra("kon_message_userid");
        Integer messageType = Integer.valueOf(intent.getStringExtra("kon_message_type"));
        String messageText = intent.getStringExtra("kon_m_text");
        String messageAlias = intent.getStringExtra("kon_m");
        Long messageTimestamp = Long.valueOf(intent.getStringExtra("kon_created_mill"));
        String marketingIdStr = intent.getStringExtra("kon_message_marketingid");
        // -1 means no marketing id. Only a positive id triggers the duplicate lookup, so 0 and
        // negative ids are saved every time.
        long marketingId = -1L;

        if (marketingIdStr != null) {
            marketingId = Long.valueOf(marketingIdStr);
        }

        if (marketingId > 0) {
            MessageStore messageStore = new MessageStore(context);
            Message oldMessage = messageStore.findByMarketingId(marketingId);

            // ignore duplicate marketing messages
            if (oldMessage != null) {
                return;
            }
        }

        String conversationSubject = "";

        Message message = new Message.Builder().alias(messageAlias).hostConversationAlias(conversationId).messageType(messageType).messageUserAlias(messageUserId).createdMillis(messageTimestamp)
                .text(messageText).uploadState(Message.UPLOAD_STATE_UPLOADED).marketingId(marketingId).build();

        MessageStore messageStore = new MessageStore(context);
        messageStore.saveMessage(message);

        int icon = R.drawable.chat;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, null, when);
        messageIntent.putExtra("kon_c", conversationId);
        messageIntent.putExtra("kon_c_s", conversationSubject);
        messageIntent.putExtra("kon_r_n", "");
        // If the feedback screen is already in the task, the activities above it are cleared and
        // it is brought forward instead of being stacked again.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                messageIntent, PendingIntent.FLAG_ONE_SHOT);

        notification.setLatestEventInfo(context, messageHeader, messageBody, pIntent);

        // The flags are assigned rather than combined, so auto cancel is the only flag set and the
        // notification is dismissed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The id depends only on the conversation id. Two messages for the same conversation
        // therefore share one notification, and the later one replaces the earlier.
        int id = CommonUtils.hashString(conversationId);
        manager.notify(id, notification);
    }

    /**
     * Saves the received message, posts a notification for it and broadcasts
     * that a message was received.
     */
    private static void postMessageNotificationBroadcast(final Intent intent,
                                                         final NotificationManager manager, final Context context) {
        String conversationId = intent.getStringExtra("kon_c");
        Intent messageIntent = new Intent(context, KonotorFeedbackActivity.class);
        messageIntent.setAction(String.valueOf(System.nanoTime()));
        String messageHeader = intent.getStringExtra("kon_m_he");
        String messageBody = intent.getStringExtra("kon_m_bo");
        String messageUserId = intent.getStringExtra("kon_message_userid");
        Integer messageType = Integer.valueOf(intent.getStringExtra("kon_message_type"));
        String messageText = intent.getStringExtra("kon_m_text");
        String messageAlias = intent.getStringExtra("kon_m");
        Long messageTimestamp = Long.valueOf(intent.getStringExtra("kon_created_mill"));
        String marketingIdStr = intent.getStringExtra("kon_message_marketingid");
        long marketingId = -1L;

        if (marketingIdStr != null) {
            marketingId = Long.valueOf(marketingIdStr);
        }

        // A flag is used instead of returning early so that the broadcast below is still sent for
        // a duplicate.
        boolean isDuplicate = false;

        if (marketingId > 0) {
            MessageStore messageStore = new MessageStore(context);
            Message oldMessage = messageStore.findByMarketingId(marketingId);

            // duplicate marketing messages are not saved or notified again
            if (oldMessage != null) {
                isDuplicate = true;
            }
        }

        if (!isDuplicate) {
            String conversationSubject = "";

            Message message = new Message.Builder().alias(messageAlias).hostConversationAlias(conversationId).messageType(messageType).messageUserAlias(messageUserId).createdMillis(messageTimestamp)
                    .text(messageText).uploadState(Message.UPLOAD_STATE_UPLOADED).marketingId(marketingId).build();

            MessageStore messageStore = new MessageStore(context);
            messageStore.saveMessage(message);

            int icon = R.drawable.chat;
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, null, when);
            messageIntent.putExtra("kon_c", conversationId);
            messageIntent.putExtra("kon_c_s", conversationSubject);
            messageIntent.putExtra("kon_r_n", "");
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    messageIntent, PendingIntent.FLAG_ONE_SHOT);

            notification.setLatestEventInfo(context, messageHeader, messageBody, pIntent);

            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            int id = CommonUtils.hashString(conversationId);
            manager.notify(id, notification);
        }

        // Sent in every case, duplicate or not, with an empty conversation id and reload true; a
        // failure to send is only logged.
        try {
            Intent i = new Intent();
            i.setAction("com.tordemex.konotor.message.received");
            i.putExtra("conversationid", "");
            i.putExtra("reload", true);
            context.sendBroadcast(i);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private static String getDefaultValue() {
        return "";
    }
}
