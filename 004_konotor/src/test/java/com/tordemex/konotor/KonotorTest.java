/*
 * Exercises the SDK's host-facing calls against the replacement server held in server, using the
 * konotor, app, initAndWait and waitFor members this class inherits. Each test sets options on
 * konotor and runs init through initAndWait, which yields the created user's alias. It then checks
 * what the server recorded, the stored preferences or the local backlog. SDK work finishes
 * asynchronously, so checks on server state usually poll through waitFor rather than assert at
 * once. Each test class returns its own app id, and that id keys every server lookup in the class.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.asynctask.GcmRegistrationTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.DatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

/** The host's calls on Konotor: init, the user options, update, push registration, sessions. */
public class KonotorTest extends HostTestBase {

	@Override
	protected String appId() {
		// Differs from the ids of the other test classes ("4403", "4404") and keys every server
		// lookup in this class.
		return "4401";
	}

	@Test
	public void firstStart_createsUserWithHostDetails_storesIdsAndReportsVersions() throws Exception {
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
		Map<?, ?> meta = (Map<?, ?>) user.get("meta");
		assertEquals("pro", meta.get("plan"));
		assertEquals("1.0", meta.get("app_version"));
		// Same client version that ApiClientTest expects after registerClient.
		assertEquals("403", server.getClientVersion(appId(), userId));
		// The app version update ran once the user existed: it was sent (initAndWait saw its code kept), not queued.
		assertTrue(new BacklogStore(app).getAll().isEmpty());
	}

	@Test
	public void laterStart_pingsTheSession_andSoDoesEachReturnToTheForeground() throws Exception {
		final String userId = initAndWait();
		// The first start creates the user but records no activity ping, so the count begins at 0.
		assertEquals(0, server.getActivityCount(appId(), userId));

		// After the simulated new process, the second init must reuse the stored user id instead
		// of creating another user, and this start produces the first ping.
		startNewProcess();
		konotor.init(appId(), appKey());
		waitForPings(userId, 1);
		assertEquals(userId, KonotorPrefs.getUserId(app));

		// setup drives the activity to resumed, which counts as a return to the foreground (ping
		// 2); stopping and starting it again gives ping 3.
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		waitForPings(userId, 2);
		host.pause().stop();
		host.start();
		waitForPings(userId, 3);
	}

	@Test
	public void update_sendsTheChangedUserDetails() throws Exception {
		final String userId = initAndWait();
		konotor.withUserName("Cara").withUserEmail("cara@host.example").withIdentifier("id-cara")
				.withUserMeta("tier", "gold");
		konotor.update();

		// update sends asynchronously, so the test polls for the new name, then checks the other
		// fields sent with it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Cara".equals(server.getUser(appId(), userId).get("name"));
			}
		});
		Map<String, Object> user = server.getUser(appId(), userId);
		assertEquals("cara@host.example", user.get("email"));
		assertEquals("id-cara", user.get("identifier"));
		assertEquals("gold", ((Map<?, ?>) user.get("meta")).get("tier"));
	}

	@Test
	public void pushRegistration_theSdkRegisters_andEveryIdReachesTheServer() throws Exception {
		final String userId = initAndWait();
		// The SDK registers with GCM itself once the user exists; the host's GCM service gets the id.
		final Intent[] registration = new Intent[1];
		// Each poll rescans every broadcast and keeps the last registration intent; the
		// one-element array lets the anonymous Callable write to a local.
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
		// The id is asserted without waiting, so handleGcmOnRegistered has already sent it when it
		// returns.
		konotor.handleGcmOnRegistered(regId);
		assertEquals(regId, server.getPushIds(appId(), userId).get(0));

		// A renewed id is sent asynchronously; the empty backlog afterward shows it was sent
		// rather than queued.
		konotor.updateGcmRegistrationId("APA-renewed");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getPushIds(appId(), userId).contains("APA-renewed");
			}
		});
		assertTrue(new BacklogStore(app).getAll().isEmpty());
	}

	@Test
	public void noGcmRegistration_registersNothing() throws Exception {
		konotor.withNoGcmRegistration(true);
		initAndWait();

		// With GCM registration turned off, the registration task returns 1 and no registration id
		// is kept.
		assertEquals(1, new GcmRegistrationTask(app).call());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void refusedOptions_priorityOutOfRangeAndNullMeta_areNotStored() {
		// Only 2 is kept: 3 and -3 are refused and leave the earlier value in place.
		konotor.withDefaultPriority(2).withDefaultPriority(3).withDefaultPriority(-3);
		assertEquals(2, KonotorPrefs.getDefaultPriority(app));

		// A null key or a null value is refused, so no meta entry is stored.
		konotor.withUserMeta(null, "v").withUserMeta("k", null);
		assertTrue(KonotorPrefs.userMeta.isEmpty());
		// An intent whose source extra is not "konotor" is not taken as an SDK message.
		assertFalse(konotor.isKonotorMessage(new Intent().putExtra("source", "other")));
	}

	/**
	 * Polls for an exact count, so both a missing ping and an extra ping keep the condition false.
	 */
	private void waitForPings(final String userId, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getActivityCount(appId(), userId) == count;
			}
		});
	}
}
