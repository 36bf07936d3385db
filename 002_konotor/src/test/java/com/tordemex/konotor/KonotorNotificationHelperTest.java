/*
 * Calls KonotorNotificationHelper.handleKonotorNotification directly with hand-built push intents.
 * It checks the outcome in four places: the local MessageStore, the notification posted under the
 * hash of the conversation alias, the message-received broadcasts and, for marketing pushes, the
 * status on the replacement server. Each test changes one thing in the push from push(): a
 * marketing id, konotor_no_save, a missing kon_created_mill, or the muted-sound preference. Only
 * the delivery test needs a server user, which createUser makes the way init does; the delivery
 * report comes from another thread, so awaitMarketingStatus polls for it.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KonotorNotificationHelperTest {

    private static final String APP_ID = "2002";
    private static final String APP_KEY = "key2002";

    private ReplacementServer server;
    private Application app;
    /**
     * Taken from the Robolectric application so its shadow can list what the helper posted.
     */
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.shared();
        // The app is registered on the shared server in every test, while the server object itself
        // is kept across tests.
        server.addApp(APP_ID, APP_KEY);
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the server sends it; every value is a string extra. */
    private static Intent push(String conversation, String alias, String text) {
        // kon_m is the message alias and kon_c the conversation. kon_m_he gives the notification
        // title Support, and kon_m_bo and kon_m_text both hold the text. kon_created_mill must
        // parse as a long.
        return new Intent()
                .putExtra("kon_c", conversation)
                .putExtra("kon_m", alias)
                .putExtra("kon_m_he", "Support")
                .putExtra("kon_m_bo", text)
                .putExtra("kon_m_text", text)
                .putExtra("kon_message_userid", "support")
                .putExtra("kon_message_type", "1")
                .putExtra("kon_created_mill", "1400000000000");
    }

    /**
     * Keeps only global broadcasts with the message-received action; the local unread-count
     * broadcasts never appear here.
     */
    private List<Intent> messageBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.tordemex.konotor.message.received".equals(i.getAction()))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void pushedTextMessageIsStoredNotifiedAndBroadcast() {
        // A one-element array lets the anonymous receiver change the count.
        int[] unreadChanged = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unreadChanged[0]++;
            }
        }, new IntentFilter("Konotor_UnreadMessageCountChanged"));

        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-text", "msg-text", "Hello there"), notificationManager, app);
        // Runs the tasks queued on the main looper before the checks below.
        ShadowLooper.idleMainLooper();

        Message stored = new MessageStore(app).findByAlias("msg-text");
        assertEquals("Hello there", stored.getText());
        assertEquals("conv-text", stored.getHostConversationAlias());
        assertEquals("support", stored.getMessageUserAlias());
        assertEquals(1, stored.getMessageType());
        assertEquals(1400000000000L, stored.getCreatedMillis());
        // Without a marketing extra the stored marketing id is -1.
        assertEquals(-1L, stored.getMarketingId());

        // The notification id is CommonUtils.hashString of the conversation alias, so each
        // conversation has its own notification.
        Notification n = shadowOf(notificationManager).getNotification(CommonUtils.hashString("conv-text"));
        assertEquals("Support", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL is the only flag set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KonotorFeedbackActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("conv-text", tap.getStringExtra("kon_c"));
        // An ordinary message's tap intent has no kon_clicked extra.
        assertNull(tap.getStringExtra("kon_clicked"));

        assertEquals(1, unreadChanged[0]);
        List<Intent> broadcasts = messageBroadcasts();
        assertEquals(1, broadcasts.size());
        assertEquals(true, broadcasts.get(0).getBooleanExtra("reload", false));
        // The reload broadcast carries an empty conversationid.
        assertEquals("", broadcasts.get(0).getStringExtra("conversationid"));
    }

    @Test
    public void pushedMarketingMessageIsStoredNotifiedReportedDeliveredAndBroadcast() throws Exception {
        // A server user is needed because the delivery report is sent for the current user.
        String userId = createUser();

        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-mkt", "msg-mkt", "Our offer").putExtra("kon_message_marketingid", "701"),
                notificationManager, app);

        // The string "701" is stored as a number and the message can be found by it.
        assertEquals("msg-mkt", new MessageStore(app).findByMarketingId(701).getAlias());
        Notification n = shadowOf(notificationManager).getNotification(CommonUtils.hashString("conv-mkt"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A marketing tap carries kon_clicked "true" and the id 701 as a long extra.
        assertEquals("true", tap.getStringExtra("kon_clicked"));
        assertEquals(701L, tap.getLongExtra("konotor_marketing_id", 0));
        Map<String, Object> status = awaitMarketingStatus(userId, 701);
        // Handling alone reports only delivered.
        assertEquals(1, status.get("delivered"));
        assertEquals(0, status.get("seen"));
        assertEquals(0, status.get("clicked"));
        assertEquals(1, messageBroadcasts().size());
    }

    @Test
    public void repeatedMarketingPushIsDroppedButStillBroadcast() {
        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-first", "msg-first", "Offer").putExtra("kon_message_marketingid", "702"),
                notificationManager, app);
        // This push has a new alias and conversation but the same marketing id, 702.
        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-again", "msg-again", "Offer").putExtra("kon_message_marketingid", "702"),
                notificationManager, app);

        // The repeat is neither stored nor notified, so one notification remains. The received
        // broadcast still goes out for both pushes, giving 2.
        assertNull(new MessageStore(app).findByAlias("msg-again"));
        assertEquals(1, shadowOf(notificationManager).size());
        assertNull(shadowOf(notificationManager).getNotification(CommonUtils.hashString("conv-again")));
        assertEquals(2, messageBroadcasts().size());
    }

    @Test
    public void noSavePushIsNotStoredAndOpensTheLauncherActivity() {
        // Registers a MAIN/LAUNCHER activity in the shadow package manager so the helper has a
        // launcher activity to open.
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // The upper-case value TRUE is still taken as no-save.
        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-nosave", "msg-nosave", "Hi").putExtra("konotor_no_save", "TRUE"),
                notificationManager, app);

        assertNull(new MessageStore(app).findByAlias("msg-nosave"));
        Notification n = shadowOf(notificationManager).getNotification(CommonUtils.hashString("conv-nosave"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Without saving, the tap opens the host's launcher activity instead of the feedback
        // screen and carries no conversation.
        assertEquals(launcher, tap.getComponent());
        assertNull(tap.getStringExtra("kon_c"));
    }

    @Test
    public void mutedNotificationPostsWithoutSound() {
        // The preference is stored as the string "true".
        KonotorPrefs.setNoNotificationSound(app, "true");

        KonotorNotificationHelper.handleKonotorNotification(
                push("conv-muted", "msg-muted", "Quiet"), notificationManager, app);

        assertNull(shadowOf(notificationManager).getNotification(CommonUtils.hashString("conv-muted")).sound);
    }

    @Test
    public void pushWithoutCreationTimeThrowsBeforeAnythingHappens() {
        Intent push = push("conv-bad", "msg-bad", "Broken");
        push.removeExtra("kon_created_mill");

        // A missing creation time fails parsing with NumberFormatException before any save,
        // notification or broadcast, as the three checks below show.
        assertThrows(NumberFormatException.class,
                () -> KonotorNotificationHelper.handleKonotorNotification(push, notificationManager, app));

        assertNull(new MessageStore(app).findByAlias("msg-bad"));
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(0, messageBroadcasts().size());
    }

    /** As the SDK's init does: app id and key stored, the key made the access token, the user created on the server. */
    private String createUser() throws Exception {
        KonotorPrefs.setAppId(app, APP_ID);
        KonotorPrefs.setAppKey(app, APP_KEY);
        // Follows the init order: the id and key are stored first, the key is then made the access
        // token, and only after that is the user created.
        KonotorPrefs.validateAppKey(app);
        // get() blocks until the creation task finishes, so the user id is set when it is read
        // below.
        KonotorPrefs.createUser(app).get();
        String userId = KonotorPrefs.getUserId(app);
        assertNotNull(server.getUser(APP_ID, userId));
        return userId;
    }

    /** The delivery report is sent on a background thread the helper does not wait for. */
    private Map<String, Object> awaitMarketingStatus(String userId, long marketingId) throws InterruptedException {
        // Polls up to 100 times at 50 ms apart, about 5 s in all, before failing.
        for (int i = 0; i < 100; i++) {
            Map<String, Object> status = server.getMarketingStatus(APP_ID, userId, marketingId);
            if (status != null) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no marketing status reported for " + marketingId);
    }
}
