/*
 * Tests the backlog. With every API call failing, a text reply ends up queued in BacklogStore. A
 * connectivity broadcast then makes the receiver start KonotorBacklogService, which the test runs
 * itself because Robolectric only records started services. The second test checks that init
 * starts the same service.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.service.KonotorBacklogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The backlog: a reply that cannot be sent is queued and goes out when the network comes back. */
public class NetworkStateReceiverTest extends HostApp {

	/**
	 * Uses its own app id, so this class's server records stay apart from the other test classes'.
	 */
	public NetworkStateReceiverTest() {
		super("1014");
	}

	@Test
	public void failedReply_isQueued_andSentWhenTheNetworkComesBack() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = openScreen().get();
		// Drains the queue of started services, so the later getNextStartedService returns only
		// what the connectivity broadcast starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the start the init asked for, before anything failed
		}
		ApiClient.setAccessToken("no-network"); // every call fails until the backlog sets the key again

		((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).setText("Sent while offline");
		tap(screen.findViewById(R.id.m_message_send_bt));
		// hasBacklog(2) becomes true once the failed reply has been queued; at that point the
		// server still holds no message.
		waitFor(() -> new BacklogStore(app).hasBacklog(2), queued -> queued);
		assertTrue(server.getMessages(appId, user).isEmpty());

		app.sendBroadcast(connectivity());
		// Lets the network receiver run on the main looper.
		ShadowLooper.idleMainLooper();
		Intent backlog = shadowOf(app).getNextStartedService();
		assertEquals(KonotorBacklogService.class.getName(), backlog.getComponent().getClassName());
		// Creates the service from the recorded intent and delivers one start command, with flags
		// 0 and start id 1.
		Robolectric.buildService(KonotorBacklogService.class, backlog).create().startCommand(0, 1);

		waitFor(() -> server.getMessages(appId, user).size(), sent -> sent == 1);
		assertEquals("Sent while offline", server.getMessages(appId, user).get(0).get("text"));
		// Once the send succeeds, the queue empties, and the stored row, found by the server's
		// alias, has upload state 1.
		waitFor(() -> new BacklogStore(app).hasBacklog(2), queued -> !queued);
		Message stored = new MessageStore(app).findByAlias(String.valueOf(server.getMessages(appId, user).get(0).get("alias")));
		assertEquals(1, stored.getUploadState());
	}

	@Test
	public void init_startsTheBacklogService() throws Exception {
		initUser();

		// The first service started after init is the backlog service.
		assertEquals(KonotorBacklogService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The broadcast Android sends when the device is connected again. */
	private static Intent connectivity() {
		// A connected Wi-Fi NetworkInfo, carried as the broadcast's network extra.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}
}
