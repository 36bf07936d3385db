/*
 * Covers the retry path for failing calls: a rejected call is written to BacklogStore, and
 * KonotorBacklogService replays the entries. Two starts of the service are checked: a
 * CONNECTIVITY_ACTION broadcast reporting a connected network, and the repeating alarm that init
 * schedules. Robolectric only records a started service, so runBacklogService builds and runs it
 * by hand.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.service.KonotorBacklogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** The backlog: a failed call waits in it, and the network's return or the alarm replays it. */
public class NetworkStateReceiverTest extends HostAppTest {

	public NetworkStateReceiverTest() {
		super("3304");
	}

	@Test
	public void failedUserCreation_isQueued_andReplayedWhenTheNetworkReturns() throws Exception {
		// The server now holds a different key for the app, so calls signed with appKey fail.
		server.addApp(appId, "another-key"); // the server turns the app's calls down (401)
		Konotor.getInstance(app).withUserName("Offline Olga").init(appId, appKey);
		List<BacklogEntry> queued = waitFor(() -> new BacklogStore(app).getAll(), l -> !l.isEmpty());
		// Type 1 is the queued user creation.
		assertEquals(1, queued.get(0).getType());
		// A user id exists locally before the server accepts the user; the replay must keep it.
		String localUser = KonotorPrefs.getUserId(app);
		assertFalse(KonotorPrefs.isUserCreated(app));
		server.addApp(appId, appKey);
		// Clearing the record ensures getNextStartedService returns the service started by the
		// broadcast below.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED)); // to the manifest's NetworkStateReceiver
		// Running the main looper delivers the broadcast to the receiver.
		ShadowLooper.idleMainLooper();

		runBacklogService(shadowOf(app).getNextStartedService());
		// The replay empties the backlog and marks the user created under the same id.
		waitFor(() -> new BacklogStore(app).getAll(), List::isEmpty);
		assertTrue(KonotorPrefs.isUserCreated(app));
		assertEquals(localUser, KonotorPrefs.getUserId(app));
		assertEquals("Offline Olga", server.getUser(appId, localUser).get("name"));
	}

	@Test
	public void onlyAConnectionStartsTheBacklogService() {
		shadowOf(app).clearStartedServices();

		// A broadcast without network info, a disconnected one and a connecting one must all leave
		// the service unstarted.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(connectivity(NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTING));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(connectivity(NetworkInfo.State.CONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(KonotorBacklogService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void init_setsTheAlarm_whoseFiringStartsTheBacklog() throws Exception {
		initUser();
		shadowOf(app).clearStartedServices();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The alarm repeats every fifteen minutes.
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());

		// Firing sends the alarm's pending intent, which must start the backlog service.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KonotorBacklogService.class.getName(), started.getComponent().getClassName());
	}

	private static Intent connectivity(NetworkInfo.State state) {
		// A Wi-Fi network marked available, in the given state, attached as EXTRA_NETWORK_INFO.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	/** Android runs the service that was started. */
	private static void runBacklogService(Intent started) {
		assertEquals(KonotorBacklogService.class.getName(), started.getComponent().getClassName());
		// create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(KonotorBacklogService.class, started).create().startCommand(0, 1);
	}
}
