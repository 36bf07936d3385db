/*
 * Turns a push payload, an Intent whose extras are all strings, into a stored Message and a system
 * notification. handleNotification calls postNotification, which parses the extras, drops the
 * payload if its marketing id or alias is already in MessageStore, saves the message, builds and
 * posts the notification, broadcasts the unread-count change and reports marketing delivery.
 * handleNotification then broadcasts a message-received reload. processNotification repeats those
 * steps with its own broadcast on every exit and a different tap target for action urls. Settings
 * such as icon, priority and sound are read from KonotorPrefs on each call.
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
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.image.ImageLoader;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;

import java.util.UUID;

/**
 * Helps with displaying notifications
 */
public class NotificationHelper {

    private static String TAG = NotificationHelper.class.getName();

    private static int firstCode = 1;

    private static int secondCode = 2;

    private static int thirdCode = 3;


    /**
     * Entry point for a push intent. postNotification runs outside the try, so an exception it
     * throws leaves this method before the broadcast. One example is a NumberFormatException from
     * a missing or non-numeric kon_created_mill. When postNotification returns normally, including
     * its silent returns for duplicates, the reload broadcast below is always sent.
     */
    public static void handleNotification(Intent intent, NotificationManager mNotifyMgr, Context mContext) {
        postNotification(mContext, intent, mNotifyMgr);
        try {
            // Same broadcast that sendMessageReceivedBroadcast builds: the message.received action
            // with an empty conversationid and reload set to true.
            Intent msgRcv = new Intent();
            msgRcv.setAction("com.tordemex.konotor.message.received");
            msgRcv.putExtra("conversationid", "");
            msgRcv.putExtra("reload", true);
            mContext.sendBroadcast(msgRcv);

        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * Runs the same parsing, dedupe, save and notify steps as postNotification, with two
     * differences. Every exit, including the two duplicate returns, ends with
     * sendMessageReceivedBroadcast. A parsed action url replaces the tap intent with a bare
     * ACTION_VIEW intent instead of retargeting it. The caller must supply kon_created_mill as a
     * decimal string, or Long.valueOf throws.
     */
    private static void processNotification(Intent intent, NotificationManager mNotifyMgr, Context mContext) {
        String conversationAlias = intent.getStringExtra("kon_c");
        Intent resultIntent = new Intent(mContext, KonotorFeedbackActivity.class);
        // The action is set to the current nanoTime so each result intent differs under
        // Intent.filterEquals. Otherwise PendingIntent.getActivity with request code 0 would
        // return an earlier matching pending intent still holding its old extras.
        resultIntent.setAction(String.valueOf(System.nanoTime()));

        String title = intent.getStringExtra("kon_m_he");
        CharSequence msgtext = intent.getStringExtra("kon_m_bo");

        String messageFrom = intent.getStringExtra("kon_message_userid");
        String binaryUrl = intent.getStringExtra("kon_m_bin_url");
        // The duration is parsed with Integer.valueOf outside any try, so a non-numeric value such
        // as "3s" throws out of the method before anything is saved.
        String voiceDurationString = intent.getStringExtra("kon_m_duration");
        //In case the duration received from notificaiton intent is null, default it to 0.
        int voiceDuration = 0;
        if (voiceDurationString != null)
            voiceDuration = Integer.valueOf(voiceDurationString);

        String picUrl = intent.getStringExtra("kon_m_p_url");
        String picHeight = intent.getStringExtra("kon_m_p_height");
        String picWidth = intent.getStringExtra("kon_m_p_width");

        String picThumbUrl = intent.getStringExtra("kon_m_pt_url");
        String picThumbHeight = intent.getStringExtra("kon_m_pt_height");
        String picThumbWidth = intent.getStringExtra("kon_m_pt_width");

        String priority = intent.getStringExtra("kon_notif_priority");
        String messageActionUrl = intent.getStringExtra("kon_m_url");
        String messageActionLabel = intent.getStringExtra("kon_m_label");

        // Dimensions default to 0 and are parsed only when their url is present, so a thumbnail
        // size sent without a thumbnail url is ignored.
        int picHeightInt = 0;
        int picWidthInt = 0;
        int thumbHeightInt = 0;
        int thumbWidthInt = 0;

        // One try covers all four parses, so the first bad value stops the rest. With picHeight
        // "abc" the exception is logged, and picWidth and both thumbnail sizes stay 0 even if they
        // were valid.
        try {
            if (picUrl != null) {
                if (picHeight != null)
                    picHeightInt = Integer.valueOf(picHeight);
                if (picWidth != null)
                    picWidthInt = Integer.valueOf(picWidth);
            }

            if (picThumbUrl != null) {
                if (picThumbHeight != null)
                    thumbHeightInt = Integer.valueOf(picThumbHeight);
                if (picThumbWidth != null)
                    thumbWidthInt = Integer.valueOf(picThumbWidth);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        String msgTypeString = intent.getStringExtra("kon_message_type");
        // A missing type becomes -1, which matches none of the style branches below, so the
        // notification gets no expanded style.
        if (msgTypeString == null)
            msgTypeString = "-1";
        // messageType is an Integer, but the comparisons with int literals below unbox it, so they
        // compare by value.
        Integer messageType = Integer.valueOf(msgTypeString);
        String encodedText = intent.getStringExtra("kon_m_text");
        String msgAlias = intent.getStringExtra("kon_m");
        // Boolean.valueOf yields true only for "true" in any letter case. An absent extra or any
        // other text gives false, which is the normal path.
        boolean noSuffixSet = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));

        //In case priority is null, use the default priority preference.
        int priorityInt;
        // Example: "2" becomes 2, and null takes the stored default priority. "high" throws, is
        // logged, and falls back to 0.
        try {
            if (priority == null)
                priorityInt = KonotorPrefs.getDefaultPriority(mContext);
            else
                priorityInt = Integer.valueOf(priority);
        } catch (Exception e) {
            priorityInt = 0;
            CommonUtils.logException(e);
        }

        // There is no null check: a missing kon_created_mill makes Long.valueOf throw
        // NumberFormatException. The value serves as both the stored creation time and the
        // notification timestamp.
        Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));

        String marketingIdString = intent.getStringExtra("kon_message_marketingid");
        // -1 marks a non-marketing message. Only ids above 0 take the marketing paths, so an id of
        // 0 is handled like an ordinary message.
        long marketingId = -1L;
        if (marketingIdString != null)
            marketingId = Long.valueOf(marketingIdString);

        // A marketing id already present in MessageStore means this payload was handled before, so
        // nothing is saved or shown. For a new id, the tap intent carries kon_clicked and the id.
        if (marketingId > 0) {
            //Check if marketing message is already seen before proceeding
            MessageStore messageStore = new MessageStore(mContext);
            Message marketingMessage = messageStore.findByMarketingId(marketingId);

            if (marketingMessage == null) {
                //Proceed with displaying notification and storing it
                resultIntent.putExtra("kon_clicked", "true");
                resultIntent.putExtra("konotor_marketing_id", marketingId);
            } else {
                sendMessageReceivedBroadcast(mContext);
                return;
            }
        }
        //If its not a marketing message, there is no harm checking for already received duplicate message
        MessageStore messageStore = new MessageStore(mContext);
        String displayRemoteMessagesOnNotification = null;
        // Second dedupe, on the message alias. A null or empty alias skips the check, so such
        // payloads are saved every time they arrive.
        if (msgAlias != null && !msgAlias.isEmpty()) {
            Message message = messageStore.findByAlias(msgAlias);
            if (message != null) {
                sendMessageReceivedBroadcast(mContext);
                return;
            }
        }

        // Nothing assigns this variable before this point, so it always becomes the empty string
        // that is later sent as kon_c_s.
        if (displayRemoteMessagesOnNotification == null)
            displayRemoteMessagesOnNotification = emptyString();

        // The message is saved before any notification work, so it is stored even when the inbox
        // is visible and no notification is posted.
        Message message = new Message.Builder()
                .alias(msgAlias)
                .hostConversationAlias(conversationAlias)
                .messageType(messageType)
                .messageUserAlias(messageFrom)
                .createdMillis(createdMillis)
                .text(encodedText)
                .uploadState(1)
                .marketingId(marketingId)
                .binaryUrl(binaryUrl)
                .durationInSecs(voiceDuration)
                .picUrl(picUrl)
                .picHeight(picHeightInt)
                .picWidth(picWidthInt)
                .picThumbUrl(picThumbUrl)
                .picThumbHeight(thumbHeightInt)
                .picThumbWidth(thumbWidthInt)
                .messageActionUrl(messageActionUrl)
                .messageActionLabel(messageActionLabel)
                .build();

        messageStore.saveMessage(message);
        // When konotor_no_save is true, the message is saved but marked read at once. If the
        // package has a launcher activity, the tap opens it instead of the feedback screen.
        // Replacing resultIntent drops the kon_clicked extras and the nanoTime action set earlier.
        // When getLaunchIntentForPackage returns null, the feedback intent is kept.
        if (noSuffixSet) {
            messageStore.markMessageRead(msgAlias);
            //Check if there is any custom intent reg. with package manager
            //while in development or production, if any intent with clear task is set as top of stack
            //we will have a way to get its intent name
            String packageName = mContext.getPackageName();
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                String intentClass = launchIntent.getComponent().getClassName();
                resultIntent = launchIntent;
            }
        }

        //Lets introduce some image to the notification, by default the bundled chat icon
        int smallIcon = R.drawable.chat;
        // Icon precedence: a non-zero custom image from KonotorPrefs wins. Otherwise, when
        // getAppIconForNotif returns false, the application icon is looked up. In the remaining
        // cases, or if that lookup throws, the bundled chat drawable stays.
        if (KonotorPrefs.getNotificationImage(mContext) != 0) {
            //if we get a custom one use that instead
            smallIcon = KonotorPrefs.getNotificationImage(mContext);
        } else if (!KonotorPrefs.getAppIconForNotif(mContext)) {
            try {
                ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
                smallIcon = applicationInfo.icon;
            } catch (final Exception e) {
                // we will go with the default
            }
        }
        NotificationCompat.Builder notificationBuilder;
        // Type 4 carries HTML text, show it as plain text
        if (msgtext != null && messageType == 4) {
            // Html.fromHtml parses the markup so tags are not shown literally. Its result replaces
            // msgtext for the content text, the ticker and the styles below.
            Spanned span = Html.fromHtml(msgtext.toString());
            msgtext = span.subSequence(0, span.length());

        }
        // setWhen unboxes createdMillis, which cannot be null here because Long.valueOf would
        // already have thrown.
        notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(msgtext)
                .setTicker(msgtext)
                .setPriority(priorityInt)
                .setWhen(createdMillis);

        // Types 1 and 4 get an expandable text style. Types 3 and 5 get a big picture loaded from
        // picUrl, with msgtext as its summary. Any other type, including the -1 default, keeps the
        // single-line layout.
        if (messageType == 1 || messageType == 4) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(msgtext);
            notificationBuilder.setStyle(textStyle);
        } else if (messageType == 3 || messageType == 5) {
            // A fresh random UUID is passed as the image id on every call.
            Bitmap largeIcon = loadBitmap(mContext, picUrl, UUID.randomUUID().toString());
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(largeIcon)
                    .setSummaryText(msgtext);
            notificationBuilder.setStyle(pictureStyle);
        }

        // setFlags replaces any flags already on the intent, including those of a launcher intent
        // from the no-save branch, leaving only CLEAR_TOP.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Conversation extras are added only when konotor_no_save is not true.
        if (!noSuffixSet) {
            resultIntent.putExtra("kon_c", conversationAlias);
            resultIntent.putExtra("kon_c_s", displayRemoteMessagesOnNotification);
            resultIntent.putExtra("kon_r_n", "");
        }


        //Lets add action url if it can be appended to intent or not!
        if (messageActionUrl != null) {
            // A parsed url replaces resultIntent with a new ACTION_VIEW intent, so the extras and
            // the CLEAR_TOP flag set above do not reach the tap. The action button is added only
            // for a non-blank label and uses that same view intent. Any exception here is
            // swallowed, and the notification is posted without the button.
            try {
                Uri url = Uri.parse(messageActionUrl);
                if (url != null)
                    resultIntent = new Intent(Intent.ACTION_VIEW, url);
                if (messageActionLabel != null && !messageActionLabel.trim().isEmpty())
                    notificationBuilder.addAction(0, messageActionLabel, PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception e) {
                // keep the notification without the action
            }
        }

        // FLAG_ONE_SHOT lets this pending intent fire only once. Request code 0 is shared by every
        // notification, so only differences in the intent itself keep pending intents apart.
        PendingIntent pending = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pending);
        Notification notification = notificationBuilder.build();
        // setLatestEventInfo applies the title, the text and the same pending intent to the built
        // notification a second time.
        notification.setLatestEventInfo(mContext, title, msgtext,
                pending);

        // Plain assignment replaces any flags the builder set, so only FLAG_AUTO_CANCEL remains
        // and the notification is removed when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // A true preference means muted. Only false attaches the default notification sound.
        boolean muted = KonotorPrefs.getNotificationSoundPref(mContext);
        if (muted == false)   //if sound is not muted
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int notificationId;
        // Ids come from hashing a key. A normal message hashes its conversation alias, so a newer
        // message in the same conversation replaces the earlier notification. A marketing message
        // hashes alias, underscore and id: "c1" with 42 gives "c1_42", so each campaign keeps its
        // own notification. A null alias yields "null_42".
        if (marketingId > 0) {
            //Grouping id for marketing message
            String completeConvId = conversationAlias + "_" + marketingId;
            notificationId = CommonUtils.hashString(completeConvId);
        } else {
            //Grouping id for normal messages happens per conversation
            notificationId = CommonUtils.hashString(conversationAlias);
        }

        // The notification is skipped while the inbox is visible, unless no-save is set. Saving,
        // the unread broadcast and the delivery report still happen either way.
        if(!KonotorFeedbackActivity.isInboxVisible() || noSuffixSet)
        mNotifyMgr.notify(notificationId, notification);

        //Broadcast the unread message count change
        CommonUtils.broadcastUnreadChanged(mContext);

        // Delivery is reported only after the message has been saved, and only for ids above 0.
        if (marketingId > 0) {
            markMarketingDelivered(mContext, marketingId);
        }
        sendMessageReceivedBroadcast(mContext);
    }

    /**
     * Sends the message.received action with an empty conversationid and reload true. A failure to
     * send is logged, not thrown.
     */
    private static void sendMessageReceivedBroadcast(Context mContext) {
        try {
            Intent msgRcv = new Intent();
            msgRcv.setAction("com.tordemex.konotor.message.received");
            msgRcv.putExtra("conversationid", "");
            msgRcv.putExtra("reload", true);
            mContext.sendBroadcast(msgRcv);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }


    /**
     * Parses the push extras, drops duplicates, saves the message and posts its notification. On a
     * duplicate it returns without any broadcast, leaving handleNotification to send the reload.
     * It throws NumberFormatException when kon_created_mill is missing, or when the duration, type
     * or marketing id is non-numeric, because those parses sit outside any try.
     */
    private static void postNotification(Context mContext, Intent intent, NotificationManager mNotifyMgr) {
        String conversationAlias = intent.getStringExtra("kon_c");
        Intent resultIntent = new Intent(mContext, KonotorFeedbackActivity.class);
        resultIntent.setAction(String.valueOf(System.nanoTime()));

        String title = intent.getStringExtra("kon_m_he");
        CharSequence msgtext = intent.getStringExtra("kon_m_bo");

        String messageFrom = intent.getStringExtra("kon_message_userid");
        String binaryUrl = intent.getStringExtra("kon_m_bin_url");
        String voiceDurationString = intent.getStringExtra("kon_m_duration");
        //In case the duration received from notificaiton intent is null, default it to 0.
        int voiceDuration = 0;
        if (voiceDurationString != null)
            voiceDuration = Integer.valueOf(voiceDurationString);

        String picUrl = intent.getStringExtra("kon_m_p_url");
        String picHeight = intent.getStringExtra("kon_m_p_height");
        String picWidth = intent.getStringExtra("kon_m_p_width");

        String picThumbUrl = intent.getStringExtra("kon_m_pt_url");
        String picThumbHeight = intent.getStringExtra("kon_m_pt_height");
        String picThumbWidth = intent.getStringExtra("kon_m_pt_width");

        String priority = intent.getStringExtra("kon_notif_priority");
        String messageActionUrl = intent.getStringExtra("kon_m_url");
        String messageActionLabel = intent.getStringExtra("kon_m_label");

        int picHeightInt = 0;
        int picWidthInt = 0;
        int thumbHeightInt = 0;
        int thumbWidthInt = 0;

        try {
            if (picUrl != null) {
                if (picHeight != null)
                    picHeightInt = Integer.valueOf(picHeight);
                if (picWidth != null)
                    picWidthInt = Integer.valueOf(picWidth);
            }

            if (picThumbUrl != null) {
                if (picThumbHeight != null)
                    thumbHeightInt = Integer.valueOf(picThumbHeight);
                if (picThumbWidth != null)
                    thumbWidthInt = Integer.valueOf(picThumbWidth);
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

        String msgTypeString = intent.getStringExtra("kon_message_type");
        if (msgTypeString == null)
            msgTypeString = "-1";
        Integer messageType = Integer.valueOf(msgTypeString);
        // The stored text comes from kon_m_text, while the notification body comes from kon_m_bo,
        // so the two can differ.
        String encodedText = intent.getStringExtra("kon_m_text");
        String msgAlias = intent.getStringExtra("kon_m");
        boolean noSuffixSet = Boolean.valueOf(intent.getStringExtra("konotor_no_save"));

        //In case priority is null, use the default priority preference.
        int priorityInt;
        try {
            if (priority == null)
                priorityInt = KonotorPrefs.getDefaultPriority(mContext);
            else
                priorityInt = Integer.valueOf(priority);
        } catch (Exception e) {
            priorityInt = 0;
            CommonUtils.logException(e);
        }

        Long createdMillis = Long.valueOf(intent.getStringExtra("kon_created_mill"));

        String marketingIdString = intent.getStringExtra("kon_message_marketingid");
        long marketingId = -1L;
        if (marketingIdString != null)
            marketingId = Long.valueOf(marketingIdString);

        // Unlike processNotification, the duplicate returns here send no broadcast; the caller
        // covers that.
        if (marketingId > 0) {
            //Check if marketing message is already seen before proceeding
            MessageStore messageStore = new MessageStore(mContext);
            Message marketingMessage = messageStore.findByMarketingId(marketingId);

            if (marketingMessage == null) {
                //Proceed with displaying notification and storing it
                resultIntent.putExtra("kon_clicked", "true");
                resultIntent.putExtra("konotor_marketing_id", marketingId);
            } else {
                return;
            }
        }

        //If its not a marketing message, there is no harm checking for already received duplicate message
        MessageStore messageStore = new MessageStore(mContext);
        String displayRemoteMessagesOnNotification = null;
        // A message alias already stored ends handling silently, so a redelivered push neither
        // saves a second copy nor shows a notification again.
        if (msgAlias != null && !msgAlias.isEmpty()) {
            Message message = messageStore.findByAlias(msgAlias);
            if (message != null) {
                return;
            }
        }

        if (displayRemoteMessagesOnNotification == null)
            displayRemoteMessagesOnNotification = emptyString();

        Message message = new Message.Builder()
                .alias(msgAlias)
                .hostConversationAlias(conversationAlias)
                .messageType(messageType)
                .messageUserAlias(messageFrom)
                .createdMillis(createdMillis)
                .text(encodedText)
                .uploadState(1)
                .marketingId(marketingId)
                .binaryUrl(binaryUrl)
                .durationInSecs(voiceDuration)
                .picUrl(picUrl)
                .picHeight(picHeightInt)
                .picWidth(picWidthInt)
                .picThumbUrl(picThumbUrl)
                .picThumbHeight(thumbHeightInt)
                .picThumbWidth(thumbWidthInt)
                .messageActionUrl(messageActionUrl)
                .messageActionLabel(messageActionLabel)
                .build();

        messageStore.saveMessage(message);
        // Same no-save handling as the normal path: the message is stored as read, and the
        // launcher intent, when present, becomes the tap target.
        if (noSuffixSet) {
            messageStore.markMessageRead(msgAlias);
            //Check if there is any custom intent reg. with package manager
            //while in development or production, if any intent with clear task is set as top of stack
            //we will have a way to get its intent name
            String packageName = mContext.getPackageName();
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                String intentClass = launchIntent.getComponent().getClassName();
                resultIntent = launchIntent;
            }
        }

        //Lets introduce some image to the notification, by default the bundled chat icon
        int smallIcon = R.drawable.chat;
        if (KonotorPrefs.getNotificationImage(mContext) != 0) {
            //if we get a custom one use that instead
            smallIcon = KonotorPrefs.getNotificationImage(mContext);
        } else if (!KonotorPrefs.getAppIconForNotif(mContext)) {
            try {
                ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
                smallIcon = applicationInfo.icon;
            } catch (final Exception e) {
                // we will go with the default
            }
        }
        NotificationCompat.Builder notificationBuilder;
        // Type 4 carries HTML text, show it as plain text
        if (msgtext != null && messageType == 4) {
            Spanned span = Html.fromHtml(msgtext.toString());
            msgtext = span.subSequence(0, span.length());

        }
        notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(msgtext)
                .setTicker(msgtext)
                .setPriority(priorityInt)
                .setWhen(createdMillis);

        if (messageType == 1 || messageType == 4) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(msgtext);
            notificationBuilder.setStyle(textStyle);
        } else if (messageType == 3 || messageType == 5) {
            Bitmap largeIcon = loadBitmap(mContext, picUrl, UUID.randomUUID().toString());
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(largeIcon)
                    .setSummaryText(msgtext);
            notificationBuilder.setStyle(pictureStyle);
        }

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // kon_c, kon_c_s and kon_r_n are attached before the action-url step, so a retargeted
        // intent still carries them.
        if (!noSuffixSet) {
            resultIntent.putExtra("kon_c", conversationAlias);
            resultIntent.putExtra("kon_c_s", displayRemoteMessagesOnNotification);
            resultIntent.putExtra("kon_r_n", "");
        }


        //Lets add action url if it can be appended to intent or not!
        if (messageActionUrl != null) {
            try {
                // A parsed action url sends the tap to the action screen, which keeps the extras
                // set above, reports a marketing click and opens the url.
                Uri url = Uri.parse(messageActionUrl);
                // setClass only changes the target component. The url is added as kon_m_url, and
                // the action button, shown only for a non-blank label, fires the same intent with
                // FLAG_UPDATE_CURRENT.
                if (url != null)
                    resultIntent.setClass(mContext, KonotorNotificationActionActivity.class).putExtra("kon_m_url", messageActionUrl);
                if (messageActionLabel != null && !messageActionLabel.trim().isEmpty())
                    notificationBuilder.addAction(0, messageActionLabel, PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Exception e) {
                // keep the notification without the action
            }
        }

        // The content intent is built after any retargeting, so tapping the body and tapping the
        // action button open the same screen.
        PendingIntent pending = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pending);
        Notification notification = notificationBuilder.build();
        notification.setLatestEventInfo(mContext, title, msgtext,
                pending);

        notification.flags = Notification.FLAG_AUTO_CANCEL;

        boolean muted = KonotorPrefs.getNotificationSoundPref(mContext);
        if (muted == false)   //if sound is not muted
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        int notificationId;
        if (marketingId > 0) {
            //Grouping id for marketing message
            String completeConvId = conversationAlias + "_" + marketingId;
            notificationId = CommonUtils.hashString(completeConvId);
        } else {
            //Grouping id for normal messages happens per conversation
            notificationId = CommonUtils.hashString(conversationAlias);
        }

        // While the inbox is visible, the message is saved without a notification unless no-save
        // is set.
        if(!KonotorFeedbackActivity.isInboxVisible() || noSuffixSet)
        mNotifyMgr.notify(notificationId, notification);

        //Broadcast the unread message count change
        CommonUtils.broadcastUnreadChanged(mContext);

        // Marketing delivery is reported even when no notification was shown, because the message
        // has already been saved.
        if (marketingId > 0) {
            markMarketingDelivered(mContext, marketingId);
        }
    }

    /**
     * Supplies the kon_c_s value used when nothing else was assigned.
     */
    private static String emptyString() {
        return "";
    }

    //Reports the marketing message as delivered
    private static void markMarketingDelivered(Context mContext, long marketingId) {
        // Builds a status with delivered set to 1 for this id and hands it to
        // KonotorPrefs.sendMarketingStatus. Any exception is logged, so a failed report never
        // stops notification handling.
        try {
            MarketingMessageStatus status = new MarketingMessageStatus.Builder().delivered(1).marketingId(marketingId).build();
            KonotorPrefs.sendMarketingStatus(mContext, status);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }

    }


    /**
     * Delegates to ImageLoader.loadBitmap, and whatever bitmap it returns goes straight into the
     * big picture style.
     */
    private static Bitmap loadBitmap(Context context, String picUrl, String uniqId) {
        return ImageLoader.loadBitmap(context, picUrl, uniqId);
    }


}
