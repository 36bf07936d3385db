/*
 * Feeds pushes to Konotor.handleGcmOnMessage as a host's GCM service would, after checking
 * isKonotorMessage. It reads back the stored Message, the notifications and the reload broadcasts.
 * push builds the intent from a reply the test server created, so alias, conversation and text
 * match the server's copy. Tests add or override extras to pick the case: a heading, a marketing
 * id or a null type. An open feedback screen registers a receiver for the same action, and
 * deliverLastReload hands it the last broadcast with the screen as context.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;

/** A pushed message that the host's GCM service hands to 003's Konotor, which passes it to NotificationHelper. */
public class NotificationHelperTest extends HostAppTest {
	/**
	 * The action of the broadcast sent after a push; reloads counts it, and the open screen's
	 * receiver filters on it.
	 */
	private static final String RECEIVED = "com.tordemex.konotor.message.received";

	public NotificationHelperTest() {
		super("3303");
	}

	@Test
	public void push_isStoredNotifiedAndBroadcast_theNotificationOpensTheScreen_anOpenScreenShowsIt() throws Exception {
		String user = initUser();
		Map<String, Object> answer = server.postAgentReply(appId, user, "Which version do you use?");

		// The kon_m_he extra becomes the notification's title.
		handle(push(answer).putExtra("kon_m_he", "Ana from support"));

		Message stored = new MessageStore(app).findByAlias((String) answer.get("alias"));
		assertEquals("Which version do you use?", stored.getText());
		// The stored sender alias comes from the push's kon_message_userid.
		assertEquals("support", stored.getMessageUserAlias());
		assertEquals(answer.get("hostConversationAlias"), stored.getHostConversationAlias());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Ana from support", shadowOf(n).getContentTitle().toString());
		assertEquals("Which version do you use?", shadowOf(n).getContentText().toString());
		// Tapping the notification opens the feedback activity for the conversation named in
		// kon_c.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(KonotorFeedbackActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(answer.get("hostConversationAlias"), open.getStringExtra("kon_c"));
		// One stored push gives one reload broadcast.
		assertEquals(1, reloads());

		KonotorFeedbackActivity screen = openScreen().get();
		Map<String, Object> next = server.postAgentReply(appId, user, "Please update the app.");
		handle(push(next));
		// Delivered by hand so the screen's receiver gets the screen as context; the list must
		// then show the new reply without reopening.
		deliverLastReload(screen);
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		assertTrue(texts(list).contains("Please update the app."));
	}

	@Test
	public void repeatedMarketingPush_isNotStoredOrNotifiedAgain_butStillReloads() throws Exception {
		String user = initUser();
		Map<String, Object> answer = server.postAgentReply(appId, user, "Our summer offer");

		handle(push(answer).putExtra("kon_message_marketingid", "77"));
		// Same marketing id 77, different alias: the second push is matched to the first by
		// marketing id.
		handle(push(answer).putExtra("kon_m", "another-alias").putExtra("kon_message_marketingid", "77"));

		assertEquals(77, new MessageStore(app).findByMarketingId(77).getMarketingId());
		assertNull(new MessageStore(app).findByAlias("another-alias"));
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		// Both pushes reload, although only the first was stored and notified.
		assertEquals(2, reloads());
	}

	@Test
	public void onlyPushesFromKonotorAreItsMessages_andOneWithoutItsTypeIsDropped() throws Exception {
		String user = initUser();
		Map<String, Object> answer = server.postAgentReply(appId, user, "Hello");
		Konotor konotor = Konotor.getInstance(app);
		assertFalse(konotor.isKonotorMessage(new Intent().putExtra("source", "other")));
		// A push whose source extra is missing or not konotor is not a Konotor message.
		assertFalse(konotor.isKonotorMessage(new Intent()));

		// The source still passes isKonotorMessage, but without kon_message_type nothing is
		// stored, notified or reloaded.
		handle(push(answer).putExtra("kon_message_type", (String) null));

		assertNull(new MessageStore(app).findByAlias((String) answer.get("alias")));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals(0, reloads());
	}

	/** The push the server sends for a message, as the host's GCM service receives it. */
	private static Intent push(Map<String, Object> message) {
		// Both kon_m_bo and kon_m_text carry the text. kon_created_mill carries createdMillis as a
		// decimal string, whatever Number type the server map holds.
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("source", "konotor")
				.putExtra("kon_c", (String) message.get("hostConversationAlias"))
				.putExtra("kon_m", (String) message.get("alias"))
				.putExtra("kon_message_userid", (String) message.get("messageUserAlias"))
				.putExtra("kon_message_type", "1")
				.putExtra("kon_m_bo", (String) message.get("text"))
				.putExtra("kon_m_text", (String) message.get("text"))
				.putExtra("kon_created_mill", String.valueOf(((Number) message.get("createdMillis")).longValue()));
	}

	/** What the host's GCM service does with a push. */
	private void handle(Intent push) {
		Konotor konotor = Konotor.getInstance(app);
		// The push must pass the same check a host applies before handing it on.
		assertTrue(konotor.isKonotorMessage(push));
		konotor.handleGcmOnMessage(push);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int reloads() {
		int reloads = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Only broadcasts with reload set to true are counted.
			if (RECEIVED.equals(i.getAction()) && i.getBooleanExtra("reload", false)) reloads++;
		}
		return reloads;
	}

	/**
	 * Hands the last reload broadcast to the receiver the open screen registered, with the screen as its context as
	 * Android does (Robolectric's own delivery passes the screen's base context, which the receiver ignores).
	 */
	private void deliverLastReload(KonotorFeedbackActivity screen) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent must be the reload, so nothing may be broadcast after the push.
		Intent reload = sent.get(sent.size() - 1);
		assertEquals(RECEIVED, reload.getAction());
		int delivered = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			if (registered.getIntentFilter().hasAction(RECEIVED)) {
				registered.getBroadcastReceiver().onReceive(screen, reload);
				delivered++;
			}
		}
		// Exactly one registered receiver listens for the action: the open screen's.
		assertEquals(1, delivered);
	}

}
