/*
 * Drives a support reply from the replacement server through Konotor in the host app and checks
 * what the user would see. Each test creates a user with initUser, has the server post an agent
 * reply, turns that reply into a push intent and passes it to handleGcmOnMessage. The assertions
 * then read the local MessageStore, the shadow NotificationManager, the local and global
 * broadcasts, and the marketing status held by the server. The helpers at the bottom read the
 * posted notifications and format the server's marketing flags.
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
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** A support reply pushed to the host and handed to 001's Konotor: stored, notified, broadcast, reported. */
public class NotificationHelperTest extends HostApp {

	public NotificationHelperTest() {
		super("1013");
	}

	@Test
	public void push_isStoredNotifiedAndBroadcast_aRepeatIsDropped_andTheNotificationOpensTheScreen() throws Exception {
		String user = initUser();
		Konotor konotor = Konotor.getInstance(app);
		// An AtomicInteger is used because the count changes inside an anonymous receiver, which
		// can only capture effectively final locals. It ends up holding the number of
		// Konotor_UnreadMessageCountChanged local broadcasts.
		AtomicInteger unreadChanged = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadChanged.incrementAndGet();
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));
		Map<String, Object> reply = server.postAgentReply(appId, user, "Which version do you use?");
		Intent push = push(reply);

		// Setting source to other on a copy of the push is enough to make isKonotorMessage reject
		// it, so that extra decides whether the push is Konotor's.
		assertFalse(konotor.isKonotorMessage(new Intent(push).putExtra("source", "other")));
		assertTrue(konotor.isKonotorMessage(push));
		konotor.handleGcmOnMessage(push);
		// Runs the tasks queued on the main looper before the checks below.
		ShadowLooper.idleMainLooper();

		assertEquals("Which version do you use?", new MessageStore(app).findByAlias((String) reply.get("alias")).getText());
		Notification shown = notifications().get(0);
		assertEquals("Support", shadowOf(shown).getContentTitle().toString());
		assertEquals("Which version do you use?", shadowOf(shown).getContentText().toString());
		// One new message gives exactly one unread-count change.
		assertEquals(1, unreadChanged.get());
		// This is the last broadcast sent through the application context, not through
		// LocalBroadcastManager, and it must be the message-received reload.
		Intent reload = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.tordemex.konotor.message.received", reload.getAction());
		assertTrue(reload.getBooleanExtra("reload", false));
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which is
		// what a tap would start.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), opens.getComponent().getClassName());
		// kon_c carries the conversation alias from the server reply, so a tap opens the screen on
		// that conversation.
		assertEquals(reply.get("hostConversationAlias"), opens.getStringExtra("kon_c"));

		// Clearing the shown notifications lets the emptiness check below tell whether the repeat
		// posted a new one.
		notificationManager().cancelAll();
		konotor.handleGcmOnMessage(push); // the same push again
		ShadowLooper.idleMainLooper();
		// The repeat is dropped: it posts no notification, there is still one stored message, and
		// the unread counter stays at 1.
		assertTrue(notifications().isEmpty());
		assertEquals(1, new MessageStore(app).getMessages().size());
		assertEquals(1, unreadChanged.get());
	}

	@Test
	public void marketingPush_isReportedDelivered_andOpeningItsNotificationReportsSeenAndClicked() throws Exception {
		String user = initUser();
		// Adding kon_message_marketingid 77 turns the same reply into a marketing push.
		Intent push = push(server.postAgentReply(appId, user, "20% off this week")).putExtra("kon_message_marketingid", "77");

		Konotor.getInstance(app).handleGcmOnMessage(push);
		// Handling the push alone reports delivered 1, with seen and clicked still 0. The report
		// reaches the server later, so the value is waited for until it is not null.
		assertEquals("seen 0, delivered 1, clicked 0", waitFor(() -> flags(user, 77L), flags -> flags != null));

		Intent opens = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// Starting the feedback screen with the tapped intent must raise seen and clicked to 1,
		// otherwise this waitFor fails.
		Robolectric.buildActivity(KonotorFeedbackActivity.class, opens).setup();
		waitFor(() -> flags(user, 77L), flags -> flags.equals("seen 1, delivered 1, clicked 1"));
	}

	@Test
	public void notificationOptions_soundIconAndPriority() throws Exception {
		String user = initUser();
		Konotor konotor = Konotor.getInstance(app);

		konotor.handleGcmOnMessage(push(server.postAgentReply(appId, user, "First")));
		Notification plain = notifications().get(0);
		// With default options the notification uses the system's default notification sound and
		// default priority.
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), plain.sound);
		assertEquals(Notification.PRIORITY_DEFAULT, plain.priority);

		// The options are chained on the same Konotor instance and take effect for the push
		// handled next.
		konotor.withNoNotificationSound(true).withUsesCustomNotificationImage(true).withDefaultPriority(2);
		konotor.handleGcmOnMessage(push(server.postAgentReply(appId, user, "Second")));
		Notification custom = notifications().get(0);
		assertNull(custom.sound);
		assertEquals(R.drawable.chat, custom.icon);
		// withDefaultPriority(2) comes out as PRIORITY_MAX, whose value is 2.
		assertEquals(Notification.PRIORITY_MAX, custom.priority);
	}

	/** The marketing status the server holds, or null if none was reported. */
	private String flags(String user, long marketingId) {
		Map<String, Object> s = server.getMarketingStatus(appId, user, marketingId);
		// One string compares all three flags in a single assertion and reads clearly in a failure
		// message. It stays null until the server holds a status for this user and id.
		return s == null ? null : "seen " + s.get("seen") + ", delivered " + s.get("delivered") + ", clicked " + s.get("clicked");
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> notifications() {
		// Returns only notifications still posted, so after cancelAll the list is empty.
		return shadowOf(notificationManager()).getAllNotifications();
	}
}
