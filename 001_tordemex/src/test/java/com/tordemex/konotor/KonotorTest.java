/*
 * Exercises Konotor's public calls as a host app makes them. Builder options are set before init,
 * initUser runs, and then the test checks KonotorPrefs, the local database and the replacement
 * server's records for the created user. Background work is awaited with waitFor. Where a test
 * checks that nothing happens, it sleeps briefly first so a late call would still be counted.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The host's calls on 001's Konotor: init, the user's details, update, push registration, unread count. */
public class KonotorTest extends HostApp {

	/**
	 * Uses its own app id, so this class's server records do not mix with the other test classes'.
	 */
	public KonotorTest() {
		super("1011");
	}

	@Test
	public void firstStart_createsTheUserWithItsDetails_storesAppKeyAndUser_andOpensTheDatabase() throws Exception {
		// Details set before init are sent along with the user that the first start creates.
		Konotor.getInstance(app).withUserName("Ann").withUserEmail("ann@example.org").withIdentifier("id-ann")
				.withUserMeta("plan", "pro");

		String user = initUser();

		assertEquals(appId, KonotorPrefs.getAppId(app));
		assertEquals(appKey, KonotorPrefs.getAppKey(app));
		Map<String, Object> stored = server.getUser(appId, user);
		assertEquals("Ann", stored.get("name"));
		assertEquals("ann@example.org", stored.get("email"));
		assertEquals("id-ann", stored.get("identifier"));
		Map<?, ?> meta = (Map<?, ?>) stored.get("meta");
		assertEquals("pro", meta.get("plan"));
		// The host only set "plan"; "os" is added to the meta by the SDK itself.
		assertEquals("Android", meta.get("os"));
		assertTrue(DatabaseHelper.getDatabase().isOpen());
		// The SDK opens its database at version 5.
		assertEquals(5, DatabaseHelper.getDatabase().getVersion());
	}

	@Test
	public void laterStart_pingsTheSessionForTheSameUser_aRepeatedInitDoesNothing() throws Exception {
		String user = initUser();
		// initCompleted is already set, so this second call must not reach the server. The 300 ms
		// sleep gives any stray background call time to show up in the count.
		Konotor.getInstance(app).init(appId, appKey); // again in the same process
		Thread.sleep(300);
		assertEquals(0, server.getActivityCount(appId, user));

		// newProcess clears the in-memory init state but keeps the preferences and the server's
		// user, so the next init acts as a later start of the same install.
		newProcess();
		Konotor.getInstance(app).init(appId, appKey); // the app starts again

		// A later start pings the session once instead of creating a new user, and the user id
		// stays the same.
		waitFor(() -> server.getActivityCount(appId, user), count -> count == 1);
		assertEquals(user, KonotorPrefs.getUserId(app));
	}

	@Test
	public void init_runsItsPostInitHooks_andItsSessionCallbacksPingWhenTheAppComesToTheFront() throws Exception {
		// The SDK's preferences file is named after KonotorPrefs, and the test reads and writes it
		// directly.
		SharedPreferences prefs = app.getSharedPreferences(KonotorPrefs.class.getName(), Context.MODE_PRIVATE);
		// commit writes synchronously, so the entry is there before init reads it.
		prefs.edit().putString("k_crash_meta", "crash at start").commit();

		String user = initUser();

		// init stores the logged-in flag as the string "true".
		assertEquals("true", prefs.getString("k_logged_in", null));
		assertFalse(prefs.contains("k_crash_meta"));
		assertEquals("Android", KonotorPrefs.userMeta.get("os")); // reinitMeta: sent with the next update()
		assertEquals(0, server.getActivityCount(appId, user));
		// Building an activity runs the lifecycle callbacks that init registered; until then the
		// server has no ping.
		Robolectric.buildActivity(Activity.class).setup(); // the host's first activity starts
		waitFor(() -> server.getActivityCount(appId, user), count -> count == 1);
	}

	@Test
	public void init_withAnActivityContext_setsUpTheUserAndTheSessionCallbacks() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The context passed here is an activity, not the application.
		Konotor.getInstance(host).init(appId, appKey);

		// The check ignores the id and waits for the created flag; the returned id is the one read
		// on that same poll.
		String user = waitFor(() -> KonotorPrefs.getUserId(app), id -> KonotorPrefs.isUserCreated(app));
		Robolectric.buildActivity(Activity.class).setup();
		waitFor(() -> server.getActivityCount(appId, user), count -> count == 1);
	}

	@Test
	public void update_sendsTheUsersNewDetails() throws Exception {
		String user = initUser();

		// Chaining update after the setters sends the new details of a user who already exists.
		Konotor.getInstance(app).withUserName("Bea").withUserEmail("bea@example.org").withIdentifier("id-bea")
				.withUserMeta("tier", "gold").update();

		// update works in the background, so the test polls until the stored name changes.
		Map<String, Object> stored = waitFor(() -> server.getUser(appId, user), u -> "Bea".equals(u.get("name")));
		assertEquals("bea@example.org", stored.get("email"));
		assertEquals("id-bea", stored.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) stored.get("meta")).get("tier"));
	}

	@Test
	public void pushRegistration_theIdTheSdkAsksForAndALaterOneReachTheServer() throws Exception {
		// With a project id set, the SDK asks GCM for a registration id once the user exists.
		Konotor konotor = Konotor.getInstance(app).withGcmProjectId("4242");
		String user = initUser();

		// Once the user exists the SDK asks GCM for an id; the host's GCM service hands it back.
		Intent registered = waitFor(() -> registrationBroadcast(), i -> true);
		String regId = registered.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		// The assertion that follows expects the id to be on the server by the time this call
		// returns.
		konotor.handleGcmOnRegistered(regId);
		assertEquals(Collections.singletonList(regId), server.getPushIds(appId, user));

		// Unlike the first id, this one is awaited. The server then keeps both ids, in the order
		// they were sent.
		konotor.updateGcmRegistrationId("reg-renewed");
		waitFor(() -> server.getPushIds(appId, user), ids -> ids.size() == 2);
		assertEquals(Arrays.asList(regId, "reg-renewed"), server.getPushIds(appId, user));
	}

	@Test
	public void pushRegistration_withNoGcmRegistration_theSdkAsksForNoId() throws Exception {
		Konotor.getInstance(app).withNoGcmRegistration(true);
		String user = initUser();
		// The sleep and the looper idle give any delayed request a chance to appear before the
		// test checks that none did.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();

		assertNull(registrationBroadcast());
		assertTrue(server.getPushIds(appId, user).isEmpty());
	}

	@Test
	public void unreadCount_countsAPushedReplyUntilTheScreenShowsIt() throws Exception {
		String user = initUser();
		Konotor konotor = Konotor.getInstance(app);
		assertEquals(0, konotor.getUnreadMessageCount());

		konotor.handleGcmOnMessage(push(server.postAgentReply(appId, user, "Any news?")));
		// The pushed reply counts as unread at once.
		assertEquals(1, konotor.getUnreadMessageCount());

		openScreen();
		// Opening the screen clears the count, even before the screen has loaded.
		assertEquals(0, konotor.getUnreadMessageCount());
	}

	@Test
	public void defaultPriority_keepsOnlyValuesFromMinusTwoToTwo() {
		Konotor konotor = Konotor.getInstance(app);
		konotor.withDefaultPriority(2);
		// Out-of-range calls are ignored: 3 leaves the stored 2 in place, and later -3 leaves -2.
		konotor.withDefaultPriority(3);
		assertEquals(2, KonotorPrefs.getDefaultPriority(app));
		konotor.withDefaultPriority(-2);
		konotor.withDefaultPriority(-3);
		assertEquals(-2, KonotorPrefs.getDefaultPriority(app));
	}
}
