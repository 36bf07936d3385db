/*
 * Checks the backlog of failed calls. init against app 1013, which the server does not yet know,
 * makes both the create-user call and the later update fail, and both land in BacklogStore. Once
 * the app exists on the server, connectivity broadcasts are sent. Only the one carrying a
 * connected NetworkInfo starts KonotorBacklogService, which the test then runs by hand to replay
 * the queue. Success shows as an empty backlog and a created user that has both the name and the
 * email.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.service.KonotorBacklogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;
import java.util.concurrent.Callable;

/** The backlog: calls that fail are queued and replayed once the receiver sees the network come back. */
public class NetworkStateReceiverTest extends HostTestBase {

	@Override
	protected String appId() {
		return "1012";
	}

	@Test
	public void failedCallsAreQueued_andOnlyAConnectedNetworkReplaysThem() throws Exception {
		// The server does not know app 1013 yet: creating the user and then updating it both fail.
		konotor.withUserName("Dana").init("1013", "key-1013");
		// The test waits for hasBacklog(1) after the failed create, then for hasBacklog(5) after
		// the failed update.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new BacklogStore(app).hasBacklog(1);
			}
		});
		konotor.withUserEmail("dana@host.example").update();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new BacklogStore(app).hasBacklog(5);
			}
		});
		assertFalse(KonotorPrefs.isUserCreated(app));
		assertNull(server.getUser("1013", KonotorPrefs.getUserId(app)));

		server.addApp("1013", "key-1013");
		// Clearing the recorded services means only services started by the broadcasts below are
		// seen.
		shadowOf(app).clearStartedServices();
		// Neither a broadcast with no network info nor one reporting a disconnected network may
		// start the service.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(connectivity(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(connectivity(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(KonotorBacklogService.class.getName(), service.getComponent().getClassName());
		// Robolectric records started services but does not run them, so the test builds the
		// service from the recorded intent and starts it.
		Robolectric.buildService(KonotorBacklogService.class, service).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new BacklogStore(app).getAll().isEmpty();
			}
		});

		assertTrue(KonotorPrefs.isUserCreated(app));
		Map<String, Object> user = server.getUser("1013", KonotorPrefs.getUserId(app));
		assertEquals("Dana", user.get("name"));
		assertEquals("dana@host.example", user.get("email"));
	}

	private static Intent connectivity(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		// Builds a Wi-Fi NetworkInfo in the given states, marked as available, and attaches it as
		// EXTRA_NETWORK_INFO.
		NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}
}
