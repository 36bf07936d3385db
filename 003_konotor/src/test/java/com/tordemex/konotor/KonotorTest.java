/*
 * Exercises the Konotor calls a host app makes: builder-style setters followed by init or update,
 * GCM registration, and the background executor. Details set before initUser must reach the test
 * server, which the tests read back. A repeated init, in the same process or after newProcess,
 * must keep the stored user id and fetch new agent replies into MessageStore. One test writes
 * KonotorPrefs directly to drive syncMessages without init.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.log.AppUtils;
import com.tordemex.konotor.model.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The host's calls on 003's Konotor: init, the user's details, update, push registration. */
public class KonotorTest extends HostAppTest {

	public KonotorTest() {
		super("3301");
	}

	@Test
	public void firstInit_createsUserWithItsDetails_andRegistersForPush() throws Exception {
		// All details are set before initUser so they travel with the user's creation; the meta
		// map later also holds an os entry the SDK adds.
		Konotor.getInstance(app).withUserName("Ann").withUserEmail("ann@example.org").withIdentifier("id-ann")
				.withUserMeta("plan", "pro").withGcmProjectId("4242");

		String user = initUser();

		assertEquals(appId, KonotorPrefs.getAppId(app));
		assertEquals(appKey, KonotorPrefs.getAppKey(app));
		Map<String, Object> stored = server.getUser(appId, user);
		assertEquals("Ann", stored.get("name"));
		assertEquals("ann@example.org", stored.get("email"));
		assertEquals("id-ann", stored.get("identifier"));
		Map<?, ?> meta = (Map<?, ?>) stored.get("meta");
		assertEquals("pro", meta.get("plan"));
		assertEquals("Android", meta.get("os"));
		// Once the user exists the SDK asks GCM for an id; the host's GCM service hands it back.
		Intent registered = waitFor(() -> {
			// Returns the first broadcast carrying the GCM registration action.
			for (Intent i : shadowOf(app).getBroadcastIntents()) {
				if (GCMRegistrar.ACTION_REGISTRATION.equals(i.getAction())) return i;
			}
			return null;
		}, i -> true);
		String regId = registered.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		// The registration id goes back through Konotor as the host's GCM service would hand it
		// over, and the server must then list exactly that one id.
		Konotor.getInstance(app).handleGcmOnRegistered(regId);
		assertEquals(Collections.singletonList(regId), server.getPushIds(appId, user));
	}

	@Test
	public void laterInit_fetchesTheConversation_withTheSameUser() throws Exception {
		String user = initUser();
		server.postAgentReply(appId, user, "First answer");

		Konotor.getInstance(app).init(appId, appKey); // again in the same process
		waitFor(this::storedTexts, texts -> texts.contains("First answer"));

		// After newProcess the second init must find the user already in prefs, so the same id is
		// kept and the new reply is fetched.
		newProcess();
		server.postAgentReply(appId, user, "Second answer");
		Konotor.getInstance(app).init(appId, appKey); // the app starts again
		waitFor(this::storedTexts, texts -> texts.contains("Second answer"));
		assertEquals(user, KonotorPrefs.getUserId(app));
	}

	@Test
	public void conversationFetch_savesNothing_withoutAUserOrForAUserTheServerLacks() throws Exception {
		KonotorPrefs.setAppId(app, appId);
		// With an app id but no user, the sync resolves to 0 and stores nothing.
		assertEquals(0, (int) KonotorPrefs.syncMessages(app, true).get(10, TimeUnit.SECONDS));

		KonotorPrefs.setUserId(app, "unknown-user");
		// Marking the unknown user as created, with the access token set by hand, makes the sync
		// ask the server about a user it lacks.
		KonotorPrefs.setUserCreated(app, "yes");
		ApiClient.setAccessToken(appKey);
		assertEquals(-1, (int) KonotorPrefs.syncMessages(app, true).get(10, TimeUnit.SECONDS)); // 404
		// The failed sync leaves MessageStore empty.
		assertTrue(storedTexts().isEmpty());
	}

	@Test
	public void update_sendsTheUsersNewDetails() throws Exception {
		String user = initUser();

		Konotor.getInstance(app).withUserName("Bea").withUserEmail("bea@example.org").withIdentifier("id-bea")
				.withUserMeta("tier", "gold").update();

		// Waits until the name changes, then the other fields must have changed in the same
		// update.
		Map<String, Object> stored = waitFor(() -> server.getUser(appId, user), u -> "Bea".equals(u.get("name")));
		assertEquals("bea@example.org", stored.get("email"));
		assertEquals("id-bea", stored.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) stored.get("meta")).get("tier"));
	}

	@Test
	public void submittedTask_leavesNoThreadBehind() throws Exception {
		Thread[] worker = new Thread[1];
		// The task's result, 7, comes back through the returned future while the task records its
		// worker thread.
		assertEquals(7, (int) AppUtils.submitToExecutor(() -> { worker[0] = Thread.currentThread(); return 7; }).get());
		worker[0].join(5000);
		// The worker must have ended within 5 seconds, so the executor keeps no idle thread alive.
		assertFalse(worker[0].isAlive());
	}

	private List<String> storedTexts() {
		List<String> texts = new ArrayList<>();
		// Collects the text of every stored message, whatever its sender.
		for (Message m : new MessageStore(app).getMessages()) texts.add(m.getText());
		return texts;
	}
}
