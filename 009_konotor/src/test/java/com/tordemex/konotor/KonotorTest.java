/*
 * Robolectric tests that drive the SDK's host-facing calls and check what each one leaves on the
 * test server, in the stored preferences and in the local message store. Each test first creates a
 * user with initNewUser. A process restart followed by a fresh init stands for a later app start.
 * Effects the SDK sends from other threads are polled with waitFor instead of being asserted at
 * once, and the server is read by app id and user id to see what actually arrived.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.asynctask.GcmRegistrationTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The host's calls on Konotor: init, the user options, update, push registration and the unread count. */
@RunWith(RobolectricTestRunner.class)
public class KonotorTest extends HostFixture {

	public KonotorTest() {
		super("9001");
	}

	@Test
	public void firstStart_createsTheUserWithTheHostsDetails_andStoresAppIdKeyAndUser() throws Exception {
		// The meta entry with a null key must not stop the user from being created; only the plan
		// key is checked below.
		konotor().withUserName("Kim").withUserEmail("kim@host.example").withIdentifier("kim-1")
				.withUserMeta("plan", "gold").withUserMeta(null, "dropped");

		String userId = initNewUser();

		Map<String, Object> user = server.getUser(appId, userId);
		assertEquals("Kim", user.get("name"));
		assertEquals("kim@host.example", user.get("email"));
		assertEquals("kim-1", user.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) user.get("meta")).get("plan"));
		// Init stores the app id and key it was given, so later starts can read them back.
		assertEquals(appId, KonotorPrefs.getAppId(app));
		assertEquals(appKey, KonotorPrefs.getAppKey(app));
		assertTrue(DatabaseHelper.getDatabase().isOpen());
	}

	@Test
	public void laterStartAndRepeatInit_eachPingTheSession() throws Exception {
		final String userId = initNewUser();
		// Creating the user is not counted as a session ping, so the count starts at zero.
		assertEquals(0, server.getActivityCount(appId, userId));

		// The restart makes the next init run as a later start for an existing user, not as a
		// first start.
		restartProcess();
		konotor().init(appId, appKey);
		waitFor(() -> server.getActivityCount(appId, userId) == 1);
		// A second init in the same process pings again, so the count goes from 1 to 2 rather than
		// staying at 1.
		konotor().init(appId, appKey);
		waitFor(() -> server.getActivityCount(appId, userId) == 2);
		// The user id survives both the restart and the repeat init, so no second user is created.
		assertEquals(userId, KonotorPrefs.getUserId(app));
	}

	@Test
	public void firstStart_reportsTheClientAndAppVersions_andALaterStartFetchesTheConversation() throws Exception {
		final String userId = initNewUser();
		// The client version is already on the server when initNewUser returns, whereas the app
		// version meta arrives later and has to be awaited.
		assertEquals(String.valueOf(konotor().getClientVersionCode()), server.getClientVersion(appId, userId));
		waitFor(() -> ((Map<?, ?>) server.getUser(appId, userId).get("meta")).containsKey("app_version"));

		// The reply is posted on the server only, so the store can hold it only if the later init
		// fetches the conversation.
		final Map<String, Object> reply = server.postAgentReply(appId, userId, "Welcome back!");
		restartProcess();
		konotor().init(appId, appKey);
		waitFor(() -> new MessageStore(app).findByAlias((String) reply.get("alias")) != null);
		assertEquals("Welcome back!", new MessageStore(app).findByAlias((String) reply.get("alias")).getText());
	}

	@Test
	public void pushRegistration_theSdksOwnAndTheHostsIdsReachTheServer() throws Exception {
		// A GCM sender id is needed before the SDK can register with GCM itself.
		konotor().withGcmProjectId("sender-9001");
		final String userId = initNewUser();
		// Once the user exists the SDK registers with GCM itself; a later start reports the id it holds.
		waitFor(() -> !GCMRegistrar.getRegistrationId(app).isEmpty());
		final String ownId = GCMRegistrar.getRegistrationId(app);
		restartProcess();
		konotor().init(appId, appKey);
		waitFor(() -> server.getPushIds(appId, userId).contains(ownId));

		// The host's GCM service hands over the ids it gets.
		konotor().handleGcmOnRegistered("host-reg-1");
		// The id handed over by handleGcmOnRegistered is on the server as soon as the call
		// returns. updateGcmRegistrationId sends its id later, which is why the next line waits.
		assertTrue(server.getPushIds(appId, userId).contains("host-reg-1"));
		konotor().updateGcmRegistrationId("host-reg-2");
		waitFor(() -> server.getPushIds(appId, userId).contains("host-reg-2"));
	}

	@Test
	public void noGcmRegistration_theSdkRegistersWithGcmNeitherAtStartNorWhenItsTaskRuns() throws Exception {
		// The sender id is set, so withNoGcmRegistration alone is what keeps the SDK from
		// registering.
		konotor().withGcmProjectId("sender-9001").withNoGcmRegistration(true);
		initNewUser();
		new GcmRegistrationTask(app).call(); // the task the SDK starts once the user exists

		// An empty registration id shows that neither the start nor the directly run task
		// registered the app.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void update_sendsTheUsersNewDetails() throws Exception {
		final String userId = initNewUser();

		konotor().withUserName("Kim Lee").withUserEmail("kim.lee@host.example").withIdentifier("kim-2")
				.withUserMeta("plan", "platinum").update();

		// The name is used as the sign that the update has landed; the remaining fields are then
		// read from that same server state.
		waitFor(() -> "Kim Lee".equals(server.getUser(appId, userId).get("name")));
		Map<String, Object> user = server.getUser(appId, userId);
		assertEquals("kim.lee@host.example", user.get("email"));
		assertEquals("kim-2", user.get("identifier"));
		assertEquals("platinum", ((Map<?, ?>) user.get("meta")).get("plan"));
	}

	@Test
	public void unreadCount_countsPushedMessagesUntilTheScreenIsOpened() throws Exception {
		String userId = initNewUser();
		assertEquals(0, konotor().getUnreadMessageCount());

		Map<String, Object> reply = server.postAgentReply(appId, userId, "Any news?");
		// The extras copy a server push for the reply, with the creation time sent as a decimal
		// string.
		konotor().handleGcmOnMessage(new Intent().putExtra("source", "konotor")
				.putExtra("kon_c", (String) reply.get("hostConversationAlias"))
				.putExtra("kon_m", (String) reply.get("alias")).putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", "1").putExtra("kon_m_text", "Any news?")
				.putExtra("kon_created_mill", String.valueOf(((Number) reply.get("createdMillis")).longValue())));
		// The count rises as soon as handleGcmOnMessage returns, with nothing to wait for.
		assertEquals(1, konotor().getUnreadMessageCount());

		// Opening the feedback screen marks the message read, which brings the count back to 0.
		openScreen();
		assertEquals(0, konotor().getUnreadMessageCount());
	}

	@Test
	public void aSecondThreadSeeingTheStoreOnFirstUse_findsItsDatabaseOpen() throws Exception {
		Field instance = DatabaseHelper.class.getDeclaredField("instance");
		Field database = DatabaseHelper.class.getDeclaredField("database");
		instance.setAccessible(true);
		database.setAccessible(true);
		for (int i = 0; i < 20; i++) { // the two threads meet at a different point each time
			// Both fields are static, so setting them to null resets the singleton before every
			// round.
			instance.set(null, null);
			database.set(null, null);
			new Thread(() -> DatabaseHelper.getInstance(app, 5)).start();
			// Busy-waits until the other thread has assigned the instance, so the main thread
			// arrives while that thread may still be opening the database.
			while (instance.get(null) == null) {
				// the first thread is opening the store
			}
			assertNotNull(DatabaseHelper.getInstance(app, 5));
			// Even when this thread sees the instance before its opening has finished, the
			// database it gets must already be non-null.
			assertNotNull(DatabaseHelper.getDatabase());
		}
	}
}
