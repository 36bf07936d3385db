/*
 * Tests of the backlog. While the test server refuses the SDK's calls, which the tests cause by
 * registering the app under another key, each failed request is kept in the BacklogStore with a
 * type code that backlogTypes lists. A connectivity broadcast to NetworkStateReceiver is meant to
 * start KonotorBacklogService. Robolectric only records that start, so networkComesBack checks it
 * and then runs the service by hand. The tests then wait for the server to hold the replayed data
 * and for the backlog to be empty.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.service.KonotorBacklogService;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Map;

/** The backlog: calls that fail wait in it, and the backlog service replays them when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest extends HostFixture {

	public NetworkStateReceiverTest() {
		super("9004");
	}

	@Test
	public void networkComingBack_replaysAFailedUpload_andSyncsTheClock() throws Exception {
		final String userId = initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		// From here on the server refuses calls made with the app's real key, so the reply upload
		// fails.
		server.addApp(appId, "changed-key"); // the server refuses the SDK's calls for a while
		final String alias = sendReply(screen, "Sent while refused");
		// Type 2 is the entry the failed reply upload leaves behind.
		waitFor(() -> backlogTypes().contains(2));
		// Upload state 0 marks the reply as not yet accepted. It changes to 1 only after the
		// replay succeeds.
		assertEquals(0, new MessageStore(app).findByAlias(alias).getUploadState());
		assertTrue(server.getMessages(appId, userId).isEmpty());

		server.addApp(appId, appKey);
		SntpServer ntp = SntpServer.shared();
		// The answer count is taken before the replay, so that a higher count later can only come
		// from a new clock sync.
		final int answered = ntp.getAnsweredCount();
		// With the stored clock cleared, a non-null clock afterwards proves that the sync ran
		// again.
		KonotorPrefs.setNtpClock(null);
		networkComesBack();

		waitFor(() -> !server.getMessages(appId, userId).isEmpty());
		assertEquals("Sent while refused", server.getMessages(appId, userId).get(0).get("text"));
		waitFor(() -> backlogTypes().isEmpty() && new MessageStore(app).findByAlias(alias).getUploadState() == 1);
		waitFor(() -> ntp.getAnsweredCount() > answered && KonotorPrefs.getNtpClock() != null);
	}

	@Test
	public void noUserYet_creationReplyAndUpdateWaitInTheBacklog_andAreReplayedInOrder() throws Exception {
		// Refusing the key from the start makes the user creation itself fail and go to the
		// backlog.
		server.addApp(appId, "not-yet"); // the server does not take the app's key yet
		konotor().withUserName("Robin").init(appId, appKey);
		// The user is not created, and the app version update that follows its creation waits as well.
		waitFor(() -> backlogTypes().equals(Arrays.asList(1, 5)));
		// A user id already exists locally even though the server has no such user.
		final String userId = KonotorPrefs.getUserId(app);
		assertFalse(KonotorPrefs.isUserCreated(app));
		// With no user on the server yet, the reply can only wait in the backlog, as type 2.
		sendReply(openScreen().get(), "Before my account");
		konotor().withUserEmail("robin@host.example").update();
		// update() stores its request from a thread of its own, under the id the version update's entry has
		waitFor(() -> backlogTypes().equals(Arrays.asList(1, 2, 5))
				&& new BacklogStore(app).getAll().get(2).getData().get("update").contains("robin@host.example"));
		// No part of the backlog has reached the server so far.
		assertNull(server.getUser(appId, userId));

		server.addApp(appId, appKey);
		networkComesBack();

		// Both conditions are needed: an empty backlog alone does not show that the reply was
		// accepted.
		waitFor(() -> backlogTypes().isEmpty() && !server.getMessages(appId, userId).isEmpty());
		Map<String, Object> user = server.getUser(appId, userId);
		assertEquals("Robin", user.get("name"));
		assertEquals("robin@host.example", user.get("email"));
		// The reply is accepted, which it can be only once the user has been created, so the
		// creation was replayed first.
		assertEquals("Before my account", server.getMessages(appId, userId).get(0).get("text"));
		assertTrue(KonotorPrefs.isUserCreated(app));
	}

	@Test
	public void networkEventsOtherThanConnected_startNothing() throws Exception {
		initNewUser();
		// Earlier service starts are cleared so that the final assertion sees only what these two
		// broadcasts start.
		drainStartedServices();

		// The first broadcast carries no network info at all; the second reports a disconnect.
		new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		new NetworkStateReceiver().onReceive(app, connectivity(NetworkInfo.DetailedState.DISCONNECTED,
				NetworkInfo.State.DISCONNECTED));

		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void twoStartsCloseTogether_replayABackloggedReplyOnce() throws Exception {
		final String userId = initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		server.addApp(appId, "changed-key");
		final String alias = sendReply(screen, "Sent once");
		waitFor(() -> backlogTypes().contains(2));
		server.addApp(appId, appKey);

		Intent start = new Intent(app, KonotorBacklogService.class);
		// Two start commands with ids 1 and 2 reach the same service instance back to back, as two
		// starts close together would.
		Robolectric.buildService(KonotorBacklogService.class, start).create().startCommand(0, 1).startCommand(0, 2);

		waitFor(() -> backlogTypes().isEmpty() && new MessageStore(app).findByAlias(alias).getUploadState() == 1);
		// That no second upload arrives cannot be polled for, so the test sleeps for a fixed half
		// second and then counts.
		Thread.sleep(500); // time for a second upload to arrive
		assertEquals(1, server.getMessages(appId, userId).size());
	}

	/**
	 * Types the text, taps the send button, runs the main looper so the click is handled, and
	 * returns the alias of the stored message with that text. It fails the test if no such message
	 * was stored.
	 */
	private String sendReply(KonotorFeedbackActivity screen, String text) {
		((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).setText(text);
		View send = screen.findViewById(R.id.m_message_send_bt);
		// A down event followed by an up event at the same point makes a full tap; a single down
		// event would not trigger the click.
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		send.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		for (Message m : new MessageStore(app).getMessages()) {
			if (text.equals(m.getText())) {
				return m.getAlias();
			}
		}
		throw new AssertionError("reply not stored");
	}

	/** The connectivity broadcast Android sends when a network connects, handed to the SDK's receiver. */
	private void networkComesBack() {
		// The queue of started services is emptied first, so the service read below is the one
		// this broadcast started.
		drainStartedServices();
		new NetworkStateReceiver().onReceive(app, connectivity(NetworkInfo.DetailedState.CONNECTED,
				NetworkInfo.State.CONNECTED));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(KonotorBacklogService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so it is built here and given one
		// start command.
		Robolectric.buildService(KonotorBacklogService.class, started).create().startCommand(0, 1);
	}

	private void drainStartedServices() {
		// Each call takes one recorded start; the loop ends when none are left.
		while (shadowOf(app).getNextStartedService() != null) {
			// services the SDK asked for earlier
		}
	}

	private static Intent connectivity(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		// A Wi-Fi network with subtype 0, reported as available, in the given state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}
}
