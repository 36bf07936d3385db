/*
 * Tests KonotorNotificationActionActivity, the screen that a tap on a notification opens, starting
 * from the fresh-process state that HostTestBase sets up. Each test creates the user with
 * initAndWait and has the server post an agent reply. push() turns that reply into a GCM intent,
 * which goes to handleGcmOnMessage, and the action activity is then built from a tap intent. One
 * test follows a marketing push that carries a URL, from the delivery report through to the click
 * report. The other builds a tap intent with no URL and expects the host's launcher activity
 * instead. Both tests expect the notification to be cancelled and the activity to finish.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The tap on a notification that carries an action URL, and the action screen's other branch. */
public class KonotorNotificationActionActivityTest extends HostTestBase {

	/**
	 * The host's own activity; the second test registers it as the launcher so that the action
	 * screen has a main activity to open.
	 */
	public static class HostActivity extends Activity {
	}

	@Override
	protected String appId() {
		return "1011";
	}

	@Test
	public void marketingPushWithUrl_isReportedDelivered_andItsTapCancelsReportsTheClickAndOpensTheUrl()
			throws Exception {
		final String userId = initAndWait();
		Map<String, Object> reply = server.postAgentReply(appId(), userId, "20% off this week");
		// The marketing id is sent as the string "77", but the server status and the opened
		// intent's long extra both see it as the number 77.
		Intent push = push(reply).putExtra("kon_message_marketingid", "77")
				.putExtra("kon_m_url", "https://host.example/offer").putExtra("kon_m_label", "See the offer");
		konotor.handleGcmOnMessage(push);
		// The delivery report goes out in the background, so the test polls until the server holds
		// a status for id 77; clicked is still 0 because nothing has tapped the notification yet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getMarketingStatus(appId(), userId, 77) != null;
			}
		});
		assertEquals(0, server.getMarketingStatus(appId(), userId, 77).get("clicked"));

		List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
		assertEquals(1, posted.size());
		// contentIntent is a PendingIntent; the shadow gives back the intent it wraps, which is
		// what a tap would start.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(KonotorNotificationActionActivity.class.getName(), tap.getComponent().getClassName());
		// create() alone runs onCreate, and that is where the activity cancels the notification,
		// starts the next activity and finishes, as the asserts after it show.
		Activity action = Robolectric.buildActivity(KonotorNotificationActionActivity.class, tap).create().get();

		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		Intent opened = shadowOf(action).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://host.example/offer", opened.getDataString());
		assertEquals(77L, opened.getLongExtra("konotor_marketing_id", -1));
		assertEquals(reply.get("hostConversationAlias"), opened.getStringExtra("kon_c"));
		assertTrue(action.isFinishing());
		// The click report is also sent in the background, so the test polls until clicked turns
		// 1; delivered still being 1 shows that the click added no second delivery.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Integer.valueOf(1).equals(server.getMarketingStatus(appId(), userId, 77).get("clicked"));
			}
		});
		assertEquals(1, server.getMarketingStatus(appId(), userId, 77).get("delivered"));
	}

	@Test
	public void withoutUrl_itCancelsTheConversationsNotification_andOpensTheAppWithTheExtras() throws Exception {
		String userId = initAndWait();
		Map<String, Object> reply = server.postAgentReply(appId(), userId, "Thanks!");
		konotor.handleGcmOnMessage(push(reply));
		// No looper has run, so the notification is already posted by the time handleGcmOnMessage
		// returns.
		assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
		ComponentName main = new ComponentName(app, HostActivity.class);
		// Registering HostActivity with an ACTION_MAIN / CATEGORY_LAUNCHER filter makes the
		// package's launch intent resolve to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		// This tap intent carries only the conversation extra and no kon_m_url, so the activity
		// takes its branch without a URL.
		Intent tap = new Intent(app, KonotorNotificationActionActivity.class)
				.putExtra("kon_c", String.valueOf(reply.get("hostConversationAlias")));
		Activity action = Robolectric.buildActivity(KonotorNotificationActionActivity.class, tap).create().get();

		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		Intent opened = shadowOf(action).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(reply.get("hostConversationAlias"), opened.getStringExtra("kon_c"));
		assertTrue(action.isFinishing());
	}

	private Intent push(Map<String, Object> reply) {
		// Builds a GCM receive intent from a server reply map: "source" marks it as the SDK's, the
		// aliases and text come from the reply, and createdMillis, which may arrive as any Number,
		// is sent as the string of its long value.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("source", "konotor")
				.putExtra("kon_c", String.valueOf(reply.get("hostConversationAlias")))
				.putExtra("kon_m", String.valueOf(reply.get("alias")))
				.putExtra("kon_message_userid", "support").putExtra("kon_message_type", "1")
				.putExtra("kon_m_he", "Ana from support").putExtra("kon_m_bo", String.valueOf(reply.get("text")))
				.putExtra("kon_m_text", String.valueOf(reply.get("text")))
				.putExtra("kon_created_mill", String.valueOf(((Number) reply.get("createdMillis")).longValue()));
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
