/*
 * Tests of handleGcmOnMessage, using push intents built from replies that were posted on the test
 * server. Before each test a local receiver starts counting unread-count-changed broadcasts and a
 * user is created. Each test passes a push to the SDK and then checks the stored message, the
 * notifications held by the shadow NotificationManager, the broadcasts, and the marketing status
 * reported to the server. Tapping a notification is checked by taking the intent saved in its
 * PendingIntent and starting the activity it names.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

/** A push handed over by the host's GCM service: stored, notified, broadcast, reported. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest extends HostFixture {

	private NotificationManager nm;
	/**
	 * The number of unread-count-changed broadcasts the local receiver has received since setup.
	 */
	private int unreadChanges;
	private String userId;

	public NotificationHelperTest() {
		super("9003");
	}

	@Before
	public void createUser() throws Exception {
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// LocalBroadcastManager delivers on the main looper, so this count only changes after that
		// looper is run.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadChanges++;
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));
		userId = initNewUser();
	}

	@Test
	public void push_isStoredNotifiedAndBroadcast_andItsNotificationOpensTheScreen() throws Exception {
		Map<String, Object> reply = server.postAgentReply(appId, userId, "We fixed it.");
		Intent push = push(reply);

		assertTrue(konotor().isKonotorMessage(push));
		konotor().handleGcmOnMessage(push);
		// Runs the queued local broadcast, so that unreadChanges counts it.
		ShadowLooper.idleMainLooper();

		Message stored = new MessageStore(app).findByAlias((String) reply.get("alias"));
		assertEquals("We fixed it.", stored.getText());
		// Upload state 1: a pushed message is already on the server, so it is stored as uploaded.
		assertEquals(1, stored.getUploadState());
		Notification n = onlyNotification();
		assertEquals("Support", shadowOf(n).getContentTitle());
		assertEquals("We fixed it.", shadowOf(n).getContentText());
		// With no option set, the notification plays the default notification sound.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		assertEquals(1, unreadChanges);
		// The reload broadcast is sent on the app context, so it appears in the context's
		// broadcast log rather than reaching the local receiver.
		Intent reload = lastBroadcast("com.tordemex.konotor.message.received");
		assertTrue(reload.getBooleanExtra("reload", false));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), tap.getComponent().getClassName());
		// setup runs the activity up to resumed, so its adapter is filled from the store.
		KonotorFeedbackActivity screen = Robolectric.buildActivity(KonotorFeedbackActivity.class, tap).setup().get();
		assertTrue(containsText(screen, "We fixed it."));
	}

	@Test
	public void marketingPush_isReportedDelivered_itsDuplicateDropped_andItsTapReportedClicked() throws Exception {
		Map<String, Object> reply = server.postAgentReply(appId, userId, "20% off this week");
		// The marketing id marks this push as a campaign message whose delivery, view and click
		// the SDK reports.
		Intent push = push(reply).putExtra("kon_message_marketingid", "77");

		konotor().handleGcmOnMessage(push);
		waitFor(() -> server.getMarketingStatus(appId, userId, 77) != null);
		assertEquals(1, server.getMarketingStatus(appId, userId, 77).get("delivered"));

		// putExtra changes the same intent, so the second push keeps marketing id 77 and only its
		// alias differs; it is dropped as a repeat.
		konotor().handleGcmOnMessage(push.putExtra("kon_m", "another-alias"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertNull(new MessageStore(app).findByAlias("another-alias"));

		Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
		Robolectric.buildActivity(KonotorFeedbackActivity.class, tap).setup();
		// Opening the screen from the notification reports the click. The view is already recorded
		// once the click is.
		waitFor(() -> Integer.valueOf(1).equals(server.getMarketingStatus(appId, userId, 77).get("clicked")));
		assertEquals(1, server.getMarketingStatus(appId, userId, 77).get("seen"));
	}

	@Test
	public void notificationOptions_muteTheSoundAndUseTheChatIcon() throws Exception {
		konotor().withNoNotificationSound(true).withUsesCustomNotificationImage(true);

		konotor().handleGcmOnMessage(push(server.postAgentReply(appId, userId, "Quiet one")));

		Notification n = onlyNotification();
		assertNull(n.sound);
		// The custom image option makes the notification use the SDK's chat drawable as its icon.
		assertEquals(R.drawable.chat, n.icon);
	}

	@Test
	public void noSavePush_opensTheAppInstead_andIsNotStored() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.getPackageName();
		launcher.activityInfo.name = "com.host.MainActivity";
		// Makes the launcher intent resolve to the host's main activity, which is what a push that
		// is not stored opens instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
		Map<String, Object> reply = server.postAgentReply(appId, userId, "See what's new");

		konotor().handleGcmOnMessage(push(reply).putExtra("konotor_no_save", "true"));

		assertNull(new MessageStore(app).findByAlias((String) reply.get("alias")));
		Intent tap = shadowOf(onlyNotification().contentIntent).getSavedIntent();
		assertEquals("com.host.MainActivity", tap.getComponent().getClassName());
	}

	@Test
	public void otherOrBrokenPushes_leaveNoTrace() throws Exception {
		assertFalse(konotor().isKonotorMessage(new Intent()));
		assertFalse(konotor().isKonotorMessage(new Intent().putExtra("source", "other")));

		Map<String, Object> reply = server.postAgentReply(appId, userId, "No time");
		// The creation time is present but null. The SDK must store nothing, post no notification
		// and send no count change.
		konotor().handleGcmOnMessage(push(reply).putExtra("kon_created_mill", (String) null));

		assertNull(new MessageStore(app).findByAlias((String) reply.get("alias")));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// The looper is run first, so any count broadcast that had been queued would be counted
		// before the check for 0.
		ShadowLooper.idleMainLooper();
		assertEquals(0, unreadChanges);
	}

	/** The push the server's GCM message carries for a support reply. */
	private static Intent push(Map<String, Object> reply) {
		// The same text goes in kon_m_bo and kon_m_text, and kon_m_he carries the title the
		// notification shows.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("source", "konotor")
				.putExtra("kon_c", (String) reply.get("hostConversationAlias"))
				.putExtra("kon_m", (String) reply.get("alias"))
				.putExtra("kon_message_userid", "support").putExtra("kon_message_type", "1")
				.putExtra("kon_m_he", "Support").putExtra("kon_m_bo", (String) reply.get("text"))
				.putExtra("kon_m_text", (String) reply.get("text"))
				.putExtra("kon_created_mill", String.valueOf(((Number) reply.get("createdMillis")).longValue()));
	}

	/**
	 * Fails unless exactly one notification has been posted, then returns it.
	 */
	private Notification onlyNotification() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/**
	 * Returns the latest broadcast with the given action, or null if there was none.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	/**
	 * Reports whether any adapter row has exactly the given text.
	 */
	private static boolean containsText(KonotorFeedbackActivity screen, String text) {
		for (int i = 0; i < screen.getAdapter().getCount(); i++) {
			if (text.equals(screen.getAdapter().getItem(i).getText())) {
				return true;
			}
		}
		return false;
	}
}
