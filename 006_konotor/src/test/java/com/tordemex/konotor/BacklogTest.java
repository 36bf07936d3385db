/*
 * Replays a failed user create from the retry backlog. Init under an app id the server does not
 * know leaves a type 1 backlog entry and the user not created. Once the app is registered, a
 * connectivity broadcast makes the SDK start its backlog service. The test runs that service
 * itself, and the entry is replayed and cleared.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.service.KonotorBacklogService;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/** A call of 006's code that fails is queued, and the backlog service replays it once the network is back. */
@RunWith(RobolectricTestRunner.class)
public class BacklogTest extends KonotorHost {

	public BacklogTest() {
		// Base setup registers app 6004; the test then inits under a different app id.
		super("6004");
	}

	@Test
	public void aFailedUserCreateIsReplayedWhenTheNetworkComesBack() throws Exception {
		SntpServer.shared(); // the receiver also refreshes the clock
		final String offline = "60041"; // an app the server cannot serve yet
		// The create for this app fails on the server, so the SDK queues it.
		konotor.withUserName("Cy Offline").init(offline, "key" + offline);
		// Polls until a type 1 entry is in the backlog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new BacklogStore(app).hasBacklog(1);
			}
		});
		// The SDK already keeps a user id, though the user is not yet created.
		final String alias = KonotorPrefs.getUserId(app);
		assertFalse(KonotorPrefs.isUserCreated(app));

		// From here the same create request succeeds.
		server.addApp(offline, "key" + offline);
		// A connected Wi-Fi network, carried in the broadcast as the network info extra.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// Delivers the broadcast to the SDK's receiver.
		ShadowLooper.idleMainLooper();
		// Robolectric only records the started service, so the test builds and starts it from that
		// intent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(KonotorBacklogService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(KonotorBacklogService.class, service).create().startCommand(0, 1);

		waitFor(new Callable<Boolean>() { // the replayed entry leaves the backlog
			public Boolean call() {
				// The entry leaves the backlog once replayed.
				return !new BacklogStore(app).hasBacklog(1);
			}
		});
		assertTrue(KonotorPrefs.isUserCreated(app));
		// The replay created the user under the alias kept before the failure, with the name given
		// at init.
		assertEquals(alias, KonotorPrefs.getUserId(app));
		assertEquals("Cy Offline", server.getUser(offline, alias).get("name"));
	}
}
