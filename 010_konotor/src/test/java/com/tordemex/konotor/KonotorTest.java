/*
 * Drives flavour 010's Konotor facade the way a host app would, starting from the fresh-process
 * state that HostTestBase sets up. Each test sets options through the chained with... calls, runs
 * init through initAndWait, and then checks the result on the server's records, in KonotorPrefs,
 * in the database or on Robolectric shadows. The SDK does its network work in the background, so
 * the tests poll with waitFor instead of asserting at once. The helpers build GCM intents from
 * server replies, reach the notification shadow, register HostActivity as the launcher and wait
 * for an exact number of session pings.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Flavour 010's Konotor as a host app drives it: init, the options, the screen, pushes, push ids, update. */
public class KonotorTest extends HostTestBase {

	/** The host's own activity, also its launcher activity where a test registers it. */
	public static class HostActivity extends Activity {
	}

	@Override
	protected String appId() {
		return "1010";
	}

	@Test
	public void firstStart_createsTheUserWithTheHostsDetails_andStoresAppIdKeyAndUser() throws Exception {
		// The options are set before init so that the create-user call carries them; the server's
		// user record then shows each of them.
		konotor.withUserName("Ann").withUserEmail("ann@host.example").withIdentifier("id-ann")
				.withUserMeta("plan", "pro");
		String userId = initAndWait();

		assertEquals(appId(), KonotorPrefs.getAppId(app));
		assertEquals(appKey(), KonotorPrefs.getAppKey(app));
		assertTrue(DatabaseHelper.getDatabase().isOpen());
		Map<String, Object> user = server.getUser(appId(), userId);
		assertEquals("Ann", user.get("name"));
		assertEquals("ann@host.example", user.get("email"));
		assertEquals("id-ann", user.get("identifier"));
		assertEquals("pro", ((Map<?, ?>) user.get("meta")).get("plan"));
		// Creating the user on a first start records no activity ping; pings begin with later
		// starts, as the next test shows.
		assertEquals(0, server.getActivityCount(appId(), userId));
	}

	@Test
	public void laterStart_pingsTheSession_fetchesTheConversation_syncsTheClock_andEachForegroundPings()
			throws Exception {
		final String userId = initAndWait();
		// Waits for the first clock sync so that clearing the clock below makes the next sync
		// visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return KonotorPrefs.getNtpClock() != null;
			}
		});
		final String replyAlias = (String) server.postAgentReply(appId(), userId, "Welcome back").get("alias");

		// startNewProcess clears the init flag and the lifecycle callback; nulling the NTP clock
		// lets the test see that the second start syncs again.
		startNewProcess();
		KonotorPrefs.setNtpClock(null);
		konotor.init(appId(), appKey());
		konotor.init(appId(), appKey()); // a repeat init adds no second lifecycle callback
		// The second start must give exactly one ping even though init ran twice, a new clock, and
		// the agent's reply fetched into the local store.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getActivityCount(appId(), userId) == 1 && KonotorPrefs.getNtpClock() != null
						&& new MessageStore(app).findByAlias(replyAlias) != null;
			}
		});

		// setup() takes HostActivity through to resumed; the lifecycle callback that init
		// installed pings once, so the count goes from 1 to 2.
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		waitForPings(userId, 2);
		// Stopping and then starting again counts as a return to the foreground, which pings once
		// more: 3.
		host.pause().stop();
		host.start();
		waitForPings(userId, 3);
		// The pause and recheck catch a late extra ping, for example one from a second callback,
		// which would push the count past 3.
		Thread.sleep(300);
		assertEquals(3, server.getActivityCount(appId(), userId));
	}

	@Test
	public void launchFeedbackScreen_showsTheStoredAndServerConversation_asTheOptionsSay() throws Exception {
		konotor.withFeedbackScreenTitle("Talk to us").withSupportName("Ana from support")
				.withWelcomeMessage("Hi! Ask us anything.").withFeedbackFullScreen(true)
				.withNoAudioRecording(true).withNoPictureMessaging(true).withOneWayInbox(true)
				.withLinking("ORD\\d+", "hostapp://order/");
		String userId = initAndWait();
		server.postAgentReply(appId(), userId, "Your order ORD42 ships today");

		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		konotor.launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(KonotorFeedbackActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("konotor_launched_from_activity", false));
		// Two rows are expected: the welcome message at row 0 and the server's reply at row 1.
		KonotorFeedbackActivity screen = Robolectric.buildActivity(KonotorFeedbackActivity.class, open).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});

		assertEquals("Hi! Ask us anything.", ((Message) list.getAdapter().getItem(0)).getText());
		View reply = list.getAdapter().getView(1, null, list);
		assertEquals("Ana from support", ((TextView) reply.findViewById(R.id.user_m_name)).getText().toString());
		// The span range 0..100 covers the whole short reply; the custom link is checked as the
		// last span found.
		URLSpan[] links = ((Spanned) ((TextView) reply.findViewById(R.id.messageText)).getText())
				.getSpans(0, 100, URLSpan.class);
		assertEquals("hostapp://order/ORD42", links[links.length - 1].getURL());
		assertEquals("Talk to us", ((TextView) screen.findViewById(R.id.conv_heading)).getText().toString());
		// Each option maps to one view: full screen sets FLAG_FULLSCREEN, no audio makes the
		// speaker toggle INVISIBLE, no pictures removes the picture button, and a one-way inbox
		// removes the reply bar.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
	}

	@Test
	public void push_isStoredNotifiedAndCounted_andItsNotificationOpensTheScreen() throws Exception {
		konotor.withNoNotificationSound(true).withCustomNotificationIcon(android.R.drawable.ic_dialog_email)
				.withDefaultPriority(1).withLaunchMainActivityOnFinish(true);
		String userId = initAndWait();
		// A one-element array lets the anonymous receiver count the broadcasts it gets.
		final int[] unreadChanges = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadChanges[0]++;
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));

		Intent push = push(server.postAgentReply(appId(), userId, "Which version do you use?"));
		assertTrue(konotor.isKonotorMessage(push));
		konotor.handleGcmOnMessage(push);
		// Idling the main looper delivers the pending local broadcasts before the count is
		// checked.
		ShadowLooper.idleMainLooper();

		List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Which version do you use?", shadowOf(notification).getContentText().toString());
		// withNoNotificationSound leaves sound null; the icon and priority passed to the options
		// appear on the notification unchanged.
		assertNull(notification.sound);
		assertEquals(android.R.drawable.ic_dialog_email, notification.icon);
		assertEquals(1, notification.priority);
		assertEquals(1, konotor.getUnreadMessageCount());
		assertEquals(1, unreadChanges[0]);
		// The reload flag goes out on an app-wide broadcast, not a local one; the test requires at
		// least one such broadcast with reload set to true.
		boolean reload = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			reload |= "com.tordemex.konotor.message.received".equals(sent.getAction())
					&& sent.getBooleanExtra("reload", false);
		}
		assertTrue(reload);

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), tap.getComponent().getClassName());
		KonotorFeedbackActivity screen = Robolectric.buildActivity(KonotorFeedbackActivity.class, tap).setup().get();
		// Opening the screen from the notification clears the unread count, from 1 to 0.
		assertEquals(0, konotor.getUnreadMessageCount());

		// Opened from the notification, not from one of the host's activities: on finish the main activity opens.
		registerLauncher();
		// The tap intent has no konotor_launched_from_activity extra and
		// withLaunchMainActivityOnFinish is on, so leaving the screen opens the launcher activity.
		screen.findViewById(R.id.message_back_bt).performClick();
		assertEquals(HostActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushRegistration_theSdkRegistersItself_andEveryIdReachesTheServer() throws Exception {
		final String userId = initAndWait();
		// Once the user exists the SDK registers with GCM itself; the host's GCM service gets the id.
		final Intent[] registration = new Intent[1];
		// The SDK starts GCM registration once the user exists; the test scans the app's
		// broadcasts and keeps the last registration intent it finds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i : shadowOf(app).getBroadcastIntents()) {
					if (GCMRegistrar.ACTION_REGISTRATION.equals(i.getAction())) {
						registration[0] = i;
					}
				}
				return registration[0] != null;
			}
		});
		String regId = registration[0].getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		// The id is already on the server when this call returns, as the next line checks without
		// waiting.
		konotor.handleGcmOnRegistered(regId);
		assertEquals(regId, server.getPushIds(appId(), userId).get(0));

		// A renewed id is sent in the background, so the test polls; the empty backlog afterwards
		// shows that no call was queued for a retry.
		konotor.updateGcmRegistrationId("APA-renewed");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getPushIds(appId(), userId).contains("APA-renewed");
			}
		});
		assertTrue(new BacklogStore(app).getAll().isEmpty());
	}

	@Test
	public void update_sendsTheChangedUserDetails() throws Exception {
		final String userId = initAndWait();
		// The details change after the user exists, so only update() can bring them to the server.
		konotor.withUserName("Cara").withUserEmail("cara@host.example").withIdentifier("id-cara")
				.withUserMeta("tier", "gold");
		konotor.update();

		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The name is polled as the sign that the update has arrived; the other fields are
				// checked once it has.
				return "Cara".equals(server.getUser(appId(), userId).get("name"));
			}
		});
		Map<String, Object> user = server.getUser(appId(), userId);
		assertEquals("cara@host.example", user.get("email"));
		assertEquals("id-cara", user.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) user.get("meta")).get("tier"));
	}

	@Test
	public void options_outOfRangePriorityAndNullMetaAreDropped_inboxTapAndCenterModeAreStored() {
		// 2 is kept while 3 and -3 are each rejected, so the stored priority stays 2.
		konotor.withDefaultPriority(2).withDefaultPriority(3).withDefaultPriority(-3);
		assertEquals(2, KonotorPrefs.getDefaultPriority(app));
		// A meta entry with a null key or a null value is not stored.
		konotor.withUserMeta(null, "v").withUserMeta("k", null);
		assertTrue(KonotorPrefs.userMeta.isEmpty());

		// Stored only: no code of any part reads these two.
		konotor.withAlwaysShowInboxOnTap(true).withUsesNotificationCenterMode(true);
		SharedPreferences prefs = app.getSharedPreferences(KonotorPrefs.class.getName(), 0);
		assertEquals("true", prefs.getString("k_always_show_inbox_on_tap", null));
		assertEquals("true", prefs.getString("k_notification_center_mode", null));

		// isKonotorMessage is false both for another "source" value and for an intent with no
		// extras.
		assertFalse(konotor.isKonotorMessage(new Intent().putExtra("source", "other")));
		assertFalse(konotor.isKonotorMessage(new Intent()));
	}

	private Intent push(Map<String, Object> reply) {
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

	/**
	 * Registers HostActivity under an ACTION_MAIN / CATEGORY_LAUNCHER filter so that the app's
	 * launch intent resolves to it.
	 */
	private void registerLauncher() {
		ComponentName main = new ComponentName(app, HostActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	/**
	 * Waits for an exact ping count, not a minimum, so a surplus ping makes the wait time out.
	 */
	private void waitForPings(final String userId, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getActivityCount(appId(), userId) == count;
			}
		});
	}
}
