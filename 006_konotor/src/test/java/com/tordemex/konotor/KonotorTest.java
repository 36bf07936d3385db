/*
 * Tests the Konotor entry point the way a host app drives it, under app id 6001 set up by
 * KonotorHost. Each test inits the SDK and then waits on what reaches the server: user fields,
 * session pings and push ids. Other tests check local state instead, such as the backlog and the
 * unread count. restartProcess clears the init flag, so the next init behaves as the first in a
 * new process.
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
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** 006's Konotor as a host app drives it: init, the user options, update, push registration, unread count. */
@RunWith(RobolectricTestRunner.class)
public class KonotorTest extends KonotorHost {

	public KonotorTest() {
		super("6001");
	}

	@Test
	public void firstStartCreatesTheUser_laterStartsPingTheSessionOnceEach() throws Exception {
		// A meta entry with a null key is among the options.
		konotor.withUserName("Ann Host").withUserEmail("ann@host.example").withIdentifier("id-ann")
				.withUserMeta("plan", "pro").withUserMeta(null, "dropped");
		// Inits and waits until the user exists on the server.
		final String userId = startNewUser();

		Map<String, Object> user = server.getUser(appId, userId);
		assertEquals("Ann Host", user.get("name"));
		assertEquals("ann@host.example", user.get("email"));
		assertEquals("id-ann", user.get("identifier"));
		Map<?, ?> meta = (Map<?, ?>) user.get("meta");
		assertEquals("pro", meta.get("plan"));
		// The null-key meta entry is not sent.
		assertFalse(meta.containsValue("dropped"));
		assertEquals(appId, KonotorPrefs.getAppId(app));
		assertEquals(appKey, KonotorPrefs.getAppKey(app));
		assertEquals("database ready", 0, konotor.getUnreadMessageCount());
		waitFor(new Callable<Boolean>() { // the post-init update hook sends the app's version
			public Boolean call() {
				return ((Map<?, ?>) server.getUser(appId, userId).get("meta")).containsKey("app_version_code");
			}
		});

		Thread.sleep(300); // the first start's app data sync has run by now
		// Pings counted so far; later counts are checked relative to this.
		final int pings = server.getActivityCount(appId, userId);
		// A new process with the stored user: init sends one ping.
		restartProcess();
		konotor.init(appId, appKey); // a later start with the stored user
		waitForPings(userId, pings + 1);
		// Without restarting, a second init sends one more ping.
		konotor.init(appId, appKey); // init again in the same process
		waitForPings(userId, pings + 2);
		Thread.sleep(300);
		// After the wait, exactly two more pings, so neither init sent an extra one.
		assertEquals(pings + 2, server.getActivityCount(appId, userId));
		assertEquals(userId, KonotorPrefs.getUserId(app));
	}

	@Test
	public void updateSendsTheUsersChangedDetails() throws Exception {
		final String userId = startNewUser();

		// Options changed after init, then sent with update.
		konotor.withUserName("Bea").withUserEmail("bea@host.example").withIdentifier("id-bea")
				.withUserMeta("tier", "gold").update();

		// Polls on the name, then checks the other fields.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Bea".equals(server.getUser(appId, userId).get("name"));
			}
		});
		Map<String, Object> user = server.getUser(appId, userId);
		assertEquals("bea@host.example", user.get("email"));
		assertEquals("id-bea", user.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) user.get("meta")).get("tier"));
	}

	@Test
	public void unreadCountCountsOnlyUnreadStoredMessages() {
		MessageStore store = new MessageStore(app);
		// Two unread messages and one read one, so the count is 2.
		store.saveMessage(message("m1", false));
		store.saveMessage(message("m2", false));
		store.saveMessage(message("m3", true));

		assertEquals(2, konotor.getUnreadMessageCount());
	}

	@Test
	public void theRegistrationTheSdkStartsReachesTheServer_andAKeptIdIsSentOnALaterStart() throws Exception {
		// A project id lets the SDK start its own push registration at init.
		konotor.withGcmProjectId("123456");
		final String userId = startNewUser();

		// The push service answers the SDK's registration with a broadcast the host hands back.
		Intent registration = waitForRegistrationBroadcast();
		// The id from the broadcast's extra is what the host hands back.
		String regId = registration.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		konotor.handleGcmOnRegistered(regId);
		assertTrue(server.getPushIds(appId, userId).contains(regId));

		// The server records each id once, the latest last: another id sent in between shows the resend.
		ApiClient.registerPushId(appId, userId, "other-device");
		restartProcess();
		konotor.init(appId, appKey);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Before the resend the list is [regId, "other-device"]; the resend moves regId
				// last, giving ["other-device", regId], so index 1.
				return server.getPushIds(appId, userId).get(1).equals(regId);
			}
		});
	}

	@Test
	public void updateGcmRegistrationIdSendsTheId_andNoGcmRegistrationStopsTheSdksOwn() throws Exception {
		// Turns off the SDK's own push registration.
		konotor.withNoGcmRegistration(true);
		final String userId = startNewUser();

		// The id supplied by the host.
		konotor.updateGcmRegistrationId("reg-from-host");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getPushIds(appId, userId).contains("reg-from-host");
			}
		});
		// After the wait no registration broadcast appeared, and the server holds only the host's
		// id.
		Thread.sleep(300);
		assertTrue(registrationBroadcasts().isEmpty());
		assertEquals(1, server.getPushIds(appId, userId).size());
	}

	@Test
	public void aFailedAppDataSyncIsQueuedForRetry() throws Exception {
		// A stored user that the server does not know: the session ping of this start is refused.
		KonotorPrefs.setUserId(app, "unknown-user");
		// Marked as created, so init skips the user create.
		KonotorPrefs.setUserCreated(app, "yes");
		konotor.init(appId, appKey);

		// The refused sync is queued as type 3.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new BacklogStore(app).hasBacklog(3);
			}
		});
		// No type 1 entry, since no user create was tried.
		assertFalse(new BacklogStore(app).hasBacklog(1));
	}

	private void waitForPings(final String userId, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// At least the count, since a later ping may come before the poll.
				return server.getActivityCount(appId, userId) >= count;
			}
		});
	}

	private Intent waitForRegistrationBroadcast() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !registrationBroadcasts().isEmpty();
			}
		});
		// The first registration broadcast Robolectric recorded.
		return registrationBroadcasts().get(0);
	}

	private List<Intent> registrationBroadcasts() {
		List<Intent> found = new ArrayList<Intent>();
		// Keeps only the recorded broadcasts with the registration action.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private static Message message(String alias, boolean read) {
		// A message from "support" with upload state 1; the read flag is set after build.
		Message message = new Message.Builder().alias(alias).messageUserAlias("support").messageType(1)
				.text("text " + alias).createdMillis(System.currentTimeMillis()).uploadState(1).build();
		message.setRead(read);
		return message;
	}
}
