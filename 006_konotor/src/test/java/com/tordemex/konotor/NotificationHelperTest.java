/*
 * Drives the library end to end for an incoming support reply. A reply is posted to the stub
 * server for a fresh user and wrapped in a push intent shaped like a cloud-messaging RECEIVE, then
 * passed to handleGcmOnMessage. The tests check the message store, the unread count and its local
 * broadcast, the received broadcast, the posted notification and what tapping it opens. The fields
 * server, app, appId and konotor, and waitFor, come from the superclass, and createUser makes a
 * new user before each test. Idling the main looper after each handling call lets queued work
 * finish before the assertions.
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
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Pushes as the host's GCM service hands them to 006's Konotor, which passes them to NotificationHelper. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest extends KonotorHost {

	/**
	 * Action of the broadcast that lastReceived looks for; the tests read its reload extra and
	 * also hand it to an open screen.
	 */
	private static final String RECEIVED = "com.tordemex.konotor.message.received";
	private String userId;
	private NotificationManager notifications;

	public NotificationHelperTest() {
		super("6003");
	}

	@Before
	public void createUser() throws Exception {
		// Each test posts its server replies to a user that no earlier test used.
		userId = startNewUser();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Registers the platform's default icon as the app icon in the shadow package manager, so
		// any lookup of the application icon during a test finds a drawable.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
	}

	@Test
	public void pushedReplyIsStoredNotifiedAndBroadcast_andItsNotificationOpensTheScreen() throws Exception {
		Intent push = push(server.postAgentReply(appId, userId, "Which version do you use?"));
		// Only the intent whose source extra is konotor passes; one with another source and one
		// with no extras at all are both rejected.
		assertTrue(konotor.isKonotorMessage(push));
		assertFalse(konotor.isKonotorMessage(new Intent().putExtra("source", "other")));
		assertFalse(konotor.isKonotorMessage(new Intent()));
		// A one-element array, because the anonymous receiver may only capture effectively final
		// locals but still has to count.
		final int[] unreadChanges = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				unreadChanges[0]++;
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));

		konotor.handleGcmOnMessage(push);
		// Runs the tasks queued on the main looper, so the broadcasts and the notification are
		// delivered before the checks below.
		ShadowLooper.idleMainLooper();

		// The stored message is found by the alias the push carried in kon_m, which push copied
		// from the server reply.
		Message stored = new MessageStore(app).findByAlias(push.getStringExtra("kon_m"));
		assertEquals("Which version do you use?", stored.getText());
		assertEquals(1, stored.getUploadState());
		assertEquals(1, konotor.getUnreadMessageCount());
		assertEquals(1, unreadChanges[0]);
		// lastReceived picks the newest broadcast with the received action, which here is the one
		// this push caused.
		assertTrue(shadowOf(app).getBroadcastIntents().get(lastReceived()).getBooleanExtra("reload", false));
		Notification notification = onlyNotification();
		assertEquals("Ana from support", shadowOf(notification).getContentTitle());
		assertEquals("Which version do you use?", shadowOf(notification).getContentText());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);

		// The saved intent is the one the notification's PendingIntent would launch; the test
		// opens it by hand instead of sending it.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), tap.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, with the tap intent as its
		// launch intent.
		KonotorFeedbackActivity screen = Robolectric.buildActivity(KonotorFeedbackActivity.class, tap).setup().get();
		// The newest row of the opened screen is the pushed reply.
		assertEquals(stored.getAlias(), screen.getAdapter().getItem(screen.getAdapter().getCount() - 1).getAlias());
	}

	@Test
	public void marketingPushIsReportedDeliveredOnce_andAMutedHostHearsNoSound() throws Exception {
		// Muting is set before handling, so the notification posted below must have no sound.
		konotor.withNoNotificationSound(true);
		Intent push = push(server.postAgentReply(appId, userId, "20% off today")).putExtra("kon_message_marketingid", "77");

		konotor.handleGcmOnMessage(push);
		konotor.handleGcmOnMessage(push); // the same campaign again
		// Polls the server until it reports the campaign delivered once; a count of 2 from the
		// duplicate would never satisfy this condition.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Object> status = server.getMarketingStatus(appId, userId, 77);
				// The status map may hold any numeric type, so the value is read through Number
				// and compared as an int.
				return status != null && Integer.valueOf(1).equals(((Number) status.get("delivered")).intValue());
			}
		});

		// One unread message after two handlings shows the duplicate was not stored a second time.
		assertEquals(1, konotor.getUnreadMessageCount());
		assertNull(onlyNotification().sound);
	}

	@Test
	public void whileTheScreenIsOpenAPushReloadsItInsteadOfNotifying() throws Exception {
		// The screen is opened without a tap intent, before any push arrives.
		ActivityController<KonotorFeedbackActivity> controller =
				Robolectric.buildActivity(KonotorFeedbackActivity.class).setup();
		final KonotorFeedbackActivity screen = controller.get();
		waitFor(new Callable<Boolean>() { // the screen's own fetch from the server is done
			public Boolean call() {
				// The heading stops reading Loading... once that fetch is done, so the push below
				// does not race the screen's own load.
				return !"Loading...".contentEquals(((TextView) screen.findViewById(R.id.conv_heading)).getText());
			}
		});

		konotor.handleGcmOnMessage(push(server.postAgentReply(appId, userId, "Are you still there?")));
		// The received broadcast goes straight to the screen's receivers with the screen as
		// context; see deliverToScreen.
		deliverToScreen(screen, shadowOf(app).getBroadcastIntents().get(lastReceived()));

		// With the screen open, no notification is posted and the reply shows up as the adapter's
		// last row instead.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("Are you still there?",
				screen.getAdapter().getItem(screen.getAdapter().getCount() - 1).getText());
		// After pause the screen no longer counts as open, so the next push posts exactly one
		// notification.
		controller.pause();
		konotor.handleGcmOnMessage(push(server.postAgentReply(appId, userId, "Bye for now")));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	/** Android hands a receiver registered by an activity that activity as its context; Robolectric its base. */
	private void deliverToScreen(KonotorFeedbackActivity screen, Intent broadcast) {
		// Calls every registered receiver whose filter has the broadcast's action, passing the
		// screen as the context.
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			if (registered.getIntentFilter().hasAction(broadcast.getAction())) {
				registered.getBroadcastReceiver().onReceive(screen, broadcast);
			}
		}
	}

	/** The push the server's GCM message carries for a support reply. */
	private static Intent push(Map<String, Object> reply) {
		// The source extra is what makes isKonotorMessage accept the intent. Alias, conversation
		// and text are copied from the server's reply map, and createdMillis is read through
		// Number so any numeric type works. Sender, type and title are fixed for every reply.
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("source", "konotor")
				.putExtra("kon_c", String.valueOf(reply.get("hostConversationAlias")))
				.putExtra("kon_m", String.valueOf(reply.get("alias")))
				.putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", "1")
				.putExtra("kon_m_he", "Ana from support")
				.putExtra("kon_m_bo", String.valueOf(reply.get("text")))
				.putExtra("kon_m_text", String.valueOf(reply.get("text")))
				.putExtra("kon_created_mill", String.valueOf(((Number) reply.get("createdMillis")).longValue()));
	}

	private Notification onlyNotification() {
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		// Fails the test unless exactly one notification was posted.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private int lastReceived() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scans from the end so that the newest matching broadcast wins; the index is used with
		// the same list.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (RECEIVED.equals(sent.get(i).getAction())) {
				return i;
			}
		}
		// Raised as an assertion failure, so a missing broadcast fails the test instead of causing
		// an index error.
		throw new AssertionError("no " + RECEIVED + " broadcast");
	}
}
