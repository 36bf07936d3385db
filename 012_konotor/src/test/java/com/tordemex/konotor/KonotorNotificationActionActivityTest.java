/*
 * Checks what the notification action screen does when a user taps a Konotor notification, under
 * Robolectric against the shared replacement server. The setup registers app 1200 on that server,
 * stores its id and key, and creates a user. Each test posts a notification under the id the
 * screen is expected to cancel. It then builds the screen from a tap intent carrying the chosen
 * extras and asserts on the notification manager, the next started activity and finishing. The
 * marketing test also polls the server until the click is recorded, which needs the user id saved
 * in setup.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Part 012's action screen. Module 012 holds no notification builder, so each test posts the notification and taps
 * it with the extras the SDK's NotificationHelper puts on the tap intent.
 */
@RunWith(RobolectricTestRunner.class)
public class KonotorNotificationActionActivityTest {

	public static class HostActivity extends Activity {
	}

	private static final String APP_ID = "1200";
	/**
	 * The conversation alias, "1200_u1_feedback"; both tests derive their notification ids by
	 * hashing it, so changing it changes every id the screen must cancel.
	 */
	private static final String CONVERSATION = APP_ID + "_u1_feedback";
	private ReplacementServer server;
	private Application app;
	private String userId;

	@Before
	public void hostAppWithAUser() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL class reads its setting
		server.addApp(APP_ID, "key-" + APP_ID);
		app = RuntimeEnvironment.getApplication();
		KonotorPrefs.setAppId(app, APP_ID);
		KonotorPrefs.setAppKey(app, "key-" + APP_ID);
		ApiClient.setAccessToken("key-" + APP_ID);
		// Blocking on get() makes the user exist before getUserId is read, so userId is set for
		// the marketing-status lookup.
		KonotorPrefs.createUser(app).get();
		userId = KonotorPrefs.getUserId(app);
	}

	@Test
	public void tapOnAMarketingPushWithUrl_cancelsItReportsTheClickAndOpensTheUrl() throws Exception {
		// A marketing push is posted under the hash of alias + "_" + marketing id, here
		// "1200_u1_feedback_88"; the empty-list assertion below only passes if the screen cancels
		// that exact id.
		notificationManager().notify(CommonUtils.hashString(CONVERSATION + "_" + 88), new Notification());
		// kon_clicked, konotor_marketing_id and kon_m_url together mark the tap as a marketing
		// click with a link, which should lead to an ACTION_VIEW start rather than opening the
		// app.
		Intent tap = new Intent(app, KonotorNotificationActionActivity.class).putExtra("kon_c", CONVERSATION)
				.putExtra("kon_clicked", "true").putExtra("konotor_marketing_id", 88L)
				.putExtra("kon_m_url", "https://host.example/offer");

		Activity action = Robolectric.buildActivity(KonotorNotificationActionActivity.class, tap).create().get();

		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		Intent opened = shadowOf(action).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://host.example/offer", opened.getDataString());
		assertEquals(88L, opened.getLongExtra("konotor_marketing_id", -1));
		assertTrue(action.isFinishing());
		// The click report reaches the server in the background, so the test polls until the
		// user's status for marketing id 88 shows clicked as 1.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> status = server.getMarketingStatus(APP_ID, userId, 88);
				return status != null && Integer.valueOf(1).equals(status.get("clicked"));
			}
		});
	}

	@Test
	public void withoutUrl_itCancelsTheConversationsNotification_andOpensTheAppWithTheExtras() throws Exception {
		// Without a marketing id the expected notification id is the hash of the alias alone.
		notificationManager().notify(CommonUtils.hashString(CONVERSATION), new Notification());
		ComponentName main = new ComponentName(app, HostActivity.class);
		// Registering HostActivity with a MAIN/LAUNCHER filter gives the package a launcher
		// activity, so opening the app can resolve to it, as the component assertion checks.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		Intent tap = new Intent(app, KonotorNotificationActionActivity.class).putExtra("kon_c", CONVERSATION);
		Activity action = Robolectric.buildActivity(KonotorNotificationActionActivity.class, tap).create().get();

		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		Intent opened = shadowOf(action).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(CONVERSATION, opened.getStringExtra("kon_c"));
		assertTrue(action.isFinishing());
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Polls every 20 ms, idling the main looper between checks so posted callbacks run, and fails
	 * after 10 seconds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// The condition is tested before the deadline, so a condition that is already true
			// passes even when time is up.
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
