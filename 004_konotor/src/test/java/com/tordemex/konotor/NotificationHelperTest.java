/*
 * Feeds pushed messages through handleGcmOnMessage after a user exists, then checks the stored
 * message, the notifications held by the NotificationManager shadow, the unread-count local
 * broadcast and the reload broadcast. push() builds the GCM receive intent with the base extras,
 * and each test adds the extras it needs. Before each test, an app icon is set for the package and
 * a local receiver counts unread-count changes in unreadBroadcasts. single() fails unless exactly
 * one notification was posted. Tests clear the notifications between pushes when they need to
 * check a later push on its own.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Pushed messages that the host's GCM service hands to the SDK, and what follows from them. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NotificationHelperTest extends HostTestBase {

	private String userId;
	private NotificationManager nm;
	/**
	 * Incremented when local broadcasts are delivered on the main looper, so it is read only after
	 * idling that looper.
	 */
	private int unreadBroadcasts;

	@Override
	protected String appId() {
		return "4403";
	}

	@Before
	public void userAndListeners() throws Exception {
		userId = initAndWait();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadBroadcasts++;
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));
	}

	@Test
	public void supportReply_isStoredNotifiedAndBroadcast_andTheNotificationOpensTheScreen() throws Exception {
		Map<String, Object> reply = server.postAgentReply(appId(), userId, "Which version do you use?");
		// The push carries the alias the server gave the agent reply, so the stored message can be
		// found by it; the kon_m_he value becomes the content title.
		Intent push = push((String) reply.get("alias"), "1").putExtra("kon_m_he", "Ana")
				.putExtra("kon_m_bo", "Which version do you use?")
				.putExtra("kon_m_text", "Which version do you use?");
		assertTrue(konotor.isKonotorMessage(push));
		konotor.handleGcmOnMessage(push);

		Message stored = new MessageStore(app).findByAlias((String) reply.get("alias"));
		assertEquals("Which version do you use?", stored.getText());
		// The stored message takes its conversation alias from the push's kon_c extra.
		assertEquals(conversation(), stored.getHostConversationAlias());
		Notification n = single();
		assertEquals("Ana", shadowOf(n).getContentTitle());
		assertEquals("Which version do you use?", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		// Delivers the pending local broadcast so the unread counter has run.
		ShadowLooper.idleMainLooper();
		assertEquals(1, unreadBroadcasts);
		assertTrue(lastReload().getBooleanExtra("reload", false));
		// Tapping the notification opens KonotorFeedbackActivity for the pushed conversation.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(conversation(), open.getStringExtra("kon_c"));
	}

	@Test
	public void picturePushWithALink_showsTheBigPicture_andAButtonThatOpensTheLink() throws Exception {
		File picture = new File(app.getCacheDir(), "offer.png");
		FileOutputStream out = new FileOutputStream(picture);
		// A 40 by 30 PNG that matches the width and height extras; the stored height of 30 is
		// checked below.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		konotor.handleGcmOnMessage(push("pic-1", "3").putExtra("kon_m_bo", "New offer")
				.putExtra("kon_m_p_url", picture.toURI().toString()).putExtra("kon_m_p_width", "40")
				.putExtra("kon_m_p_height", "30").putExtra("kon_m_url", "https://shop.example/offer")
				.putExtra("kon_m_label", "Open offer"));

		Notification n = single();
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("New offer", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals("Open offer", n.actions[0].title.toString());
		// The action button's intent carries the link as the kon_m_url extra.
		Intent link = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals("https://shop.example/offer", link.getStringExtra("kon_m_url"));
		assertEquals(30, new MessageStore(app).findByAlias("pic-1").getPicHeight());
	}

	@Test
	public void notificationOptions_soundIconAndPriority() throws Exception {
		// No sound, a custom icon and priority -1 become the defaults for later notifications.
		konotor.withNoNotificationSound(true).withCustomNotificationIcon(R.drawable.chat).withDefaultPriority(-1);
		konotor.handleGcmOnMessage(push("quiet-1", "1").putExtra("kon_m_bo", "Hi"));
		Notification quiet = single();
		assertNull(quiet.sound);
		assertEquals(R.drawable.chat, quiet.icon);
		assertEquals(-1, quiet.priority);

		nm.cancelAll();
		// A kon_notif_priority extra of "2" overrides the default of -1 for this push only.
		konotor.handleGcmOnMessage(push("urgent-1", "1").putExtra("kon_m_bo", "Now").putExtra("kon_notif_priority", "2"));
		assertEquals(2, single().priority);
	}

	@Test
	public void repeatedPushes_areDropped_byAliasAndByMarketingId_butStillReload() throws Exception {
		konotor.handleGcmOnMessage(push("same", "1").putExtra("kon_m_bo", "once"));
		konotor.handleGcmOnMessage(push("promo-a", "1").putExtra("kon_m_bo", "promo")
				.putExtra("kon_message_marketingid", "77"));
		// Clears what the first two pushes produced, so only the effects of the repeats are
		// checked.
		nm.cancelAll();
		shadowOf(app).clearBroadcastIntents();

		// "same" is dropped as a repeated alias; "promo-b" has a new alias but repeats marketing
		// id 77, so it is dropped too and never stored.
		konotor.handleGcmOnMessage(push("same", "1").putExtra("kon_m_bo", "once"));
		konotor.handleGcmOnMessage(push("promo-b", "1").putExtra("kon_m_bo", "promo")
				.putExtra("kon_message_marketingid", "77"));

		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(new MessageStore(app).findByAlias("promo-b"));
		// Dropped pushes still send the reload broadcast.
		assertNotNull(lastReload());
	}

	@Test
	public void pushWhileTheScreenIsOpen_isStoredWithoutANotification() throws Exception {
		// While the feedback screen is resumed, a push is stored but no notification is posted.
		Robolectric.buildActivity(KonotorFeedbackActivity.class, new Intent()).setup();
		konotor.handleGcmOnMessage(push("seen-live", "1").putExtra("kon_m_bo", "Hi"));

		assertNotNull(new MessageStore(app).findByAlias("seen-live"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void unreadCount_countsPushedMessages_untilTheScreenShowsThem() throws Exception {
		assertEquals(0, konotor.getUnreadMessageCount());
		konotor.handleGcmOnMessage(push("u-1", "1").putExtra("kon_m_bo", "one"));
		konotor.handleGcmOnMessage(push("u-2", "1").putExtra("kon_m_bo", "two"));
		assertEquals(2, konotor.getUnreadMessageCount());

		// Showing the screen brings the unread count back from 2 to 0.
		Robolectric.buildActivity(KonotorFeedbackActivity.class, new Intent()).setup();
		assertEquals(0, konotor.getUnreadMessageCount());
	}

	@Test
	public void marketingMessage_isReportedDeliveredByThePush_andSeenAndClickedByTheScreenItOpens() throws Exception {
		konotor.handleGcmOnMessage(push("promo-9", "1").putExtra("kon_m_bo", "Sale")
				.putExtra("kon_message_marketingid", "91"));
		// The delivered status is reported asynchronously after the push, so the test waits until
		// a status exists.
		waitFor(() -> server.getMarketingStatus(appId(), userId, 91) != null);
		assertEquals(1, server.getMarketingStatus(appId(), userId, 91).get("delivered"));
		assertEquals(0, server.getMarketingStatus(appId(), userId, 91).get("clicked"));

		Intent tapped = shadowOf(single().contentIntent).getSavedIntent();
		// Opening the screen with the tapped intent reports the message as clicked and seen.
		Robolectric.buildActivity(KonotorFeedbackActivity.class, tapped).setup();
		waitFor(() -> server.getMarketingStatus(appId(), userId, 91).get("clicked").equals(1));
		assertEquals(1, server.getMarketingStatus(appId(), userId, 91).get("seen"));
	}

	private Intent push(String alias, String type) {
		// A source of "konotor" is what makes isKonotorMessage accept the intent.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("source", "konotor")
				.putExtra("kon_c", conversation()).putExtra("kon_m", alias).putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", type).putExtra("kon_created_mill", String.valueOf(System.currentTimeMillis()));
	}

	private String conversation() {
		// The conversation alias joins the app id, the user id and "feedback" with underscores,
		// the same form ApiClientTest uses.
		return appId() + "_" + userId + "_feedback";
	}

	private Notification single() {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	private Intent lastReload() {
		Intent last = null;
		// Keeps the last matching broadcast, or null if none was sent.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.tordemex.konotor.message.received".equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}
}
