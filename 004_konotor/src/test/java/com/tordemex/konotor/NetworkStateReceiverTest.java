/*
 * Checks the offline backlog: while the server refuses this app's key, SDK calls that fail are
 * stored in BacklogStore as typed entries. Starting KonotorBacklogService, directly or through a
 * connectivity broadcast, replays them once the key is accepted again. serverDown and serverUp
 * swap the key the server holds for this app; the server itself keeps running. types() returns the
 * queued entry types sorted, so queuing order never affects a check. networkChange sends the
 * broadcast, idles the main looper so the receiver runs, then creates and starts the service the
 * receiver asked for itself, because Robolectric only records the start.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.service.KonotorBacklogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The backlog: calls that fail are queued, and the network coming back has the backlog service replay them. */
public class NetworkStateReceiverTest extends HostTestBase {

	@Override
	protected String appId() {
		return "4404";
	}

	@Test
	public void failedUpdate_isQueued_andReplayedWhenTheNetworkComesBack_whichAlsoRefreshesTheClock() throws Exception {
		final String userId = initAndWait();
		// From here every call this app makes with the SDK's key is refused, so it goes to the
		// backlog.
		serverDown();
		konotor.withUserName("Dan").update();
		// Type 5 is the queued user update, and the server's user still has no name, so nothing
		// got through.
		waitFor(() -> types().contains(5));
		assertEquals(null, server.getUser(appId(), userId).get("name"));

		serverUp();
		// Clearing the clock first lets the last wait prove that the replay sets it again.
		KonotorPrefs.setNtpClock(null);
		networkChange(NetworkInfo.State.CONNECTED);

		waitFor(() -> "Dan".equals(server.getUser(appId(), userId).get("name")));
		// Replayed entries are removed, so an empty store means every queued call went through.
		waitFor(() -> new BacklogStore(app).getAll().isEmpty());
		waitFor(() -> KonotorPrefs.getNtpClock() != null);
	}

	@Test
	public void everyKindOfFailedCall_isQueuedUnderItsType_andReplayedByItsJob() throws Exception {
		final String userId = initAndWait();
		serverDown();
		Message reply = new Message();
		reply.setAlias(userId + "_1");
		reply.setMessageUserAlias(userId);
		reply.setMessageType(1);
		reply.setText("Sent offline");
		reply.setCreatedMillis(System.currentTimeMillis());
		// The reply is saved locally before sending, so the replay can later mark the stored row
		// as sent.
		new MessageStore(app).saveMessage(reply);
		// call returns -1 when the send fails and the message is queued (type 2); it returns 1
		// when the send succeeds, as in the later tests.
		assertEquals(-1, new SendMessageTask.Builder().setContext(app).setConversation(conversationOf(reply, userId))
				.build().call());
		// get() waits until the session ping has failed and been queued; the push id update
		// returns no future, so its entry (type 4) is polled for.
		KonotorPrefs.startSession(app).get();
		konotor.updateGcmRegistrationId("APA-offline");
		waitFor(() -> types().contains(4));
		KonotorPrefs.sendMarketingStatus(app,
				new MarketingMessageStatus.Builder().delivered(1).seen(1).marketingId(55).build()).get();
		// Sorted types: 2 message, 3 session, 4 push id, 6 marketing status. The activity count
		// stays 0 because the session ping never reached the server.
		assertEquals(Arrays.asList(2, 3, 4, 6), types());
		assertEquals(0, server.getActivityCount(appId(), userId));

		serverUp();
		// Starts the service directly instead of through a broadcast; each entry is replayed by
		// the job for its type.
		runBacklogService();

		waitFor(() -> new BacklogStore(app).getAll().isEmpty());
		assertEquals("Sent offline", server.getMessages(appId(), userId).get(0).get("text"));
		// Upload state 1 marks the stored row as sent.
		assertEquals(1, new MessageStore(app).findByAlias(reply.getAlias()).getUploadState());
		assertEquals(1, server.getActivityCount(appId(), userId));
		assertTrue(server.getPushIds(appId(), userId).contains("APA-offline"));
		assertEquals(1, server.getMarketingStatus(appId(), userId, 55).get("seen"));
	}

	@Test
	public void failedPictureReply_isReplayedWithItsPictureAndThumbnail() throws Exception {
		final String userId = initAndWait();
		serverDown();
		// The picture and thumbnail are real cache files referenced by file URLs, and the replay
		// reads their bytes again when the network returns.
		File pictures = new File(app.getCacheDir(), "cb_pic");
		pictures.mkdirs();
		byte[] picture = "picture-bytes".getBytes("UTF-8");
		byte[] thumbnail = "thumb-bytes".getBytes("UTF-8");
		Files.write(new File(pictures, "p.img").toPath(), picture);
		Files.write(new File(pictures, "t.img").toPath(), thumbnail);
		Message reply = new Message();
		reply.setAlias(userId + "_2");
		reply.setMessageUserAlias(userId);
		reply.setMessageType(3);
		reply.setPicUrl("file:///" + new File(pictures, "p.img").getAbsolutePath());
		reply.setPicThumbUrl("file:///" + new File(pictures, "t.img").getAbsolutePath());
		reply.setPicMimeFormat("image/jpeg");
		reply.setPicThumbMimeFormat("image/jpeg");
		reply.setCreatedMillis(System.currentTimeMillis());
		assertEquals(-1, new SendMessageTask.Builder().setContext(app).setConversation(conversationOf(reply, userId))
				.build().call());
		// Only the message entry (type 2) is queued for the picture reply.
		assertEquals(Arrays.asList(2), types());

		serverUp();
		networkChange(NetworkInfo.State.CONNECTED);

		waitFor(() -> new BacklogStore(app).getAll().isEmpty());
		Map<String, Object> received = server.getMessages(appId(), userId).get(0);
		assertArrayEquals(picture, server.getFile((String) received.get("picUrl")));
		assertArrayEquals(thumbnail, server.getFile((String) received.get("picThumbUrl")));
	}

	@Test
	public void aReplyStoredWithoutItsSender_isSentUnderTheUser_andItsStoredRowMarkedSent() throws Exception {
		final String userId = initAndWait();
		Message reply = new Message();
		// No sender alias is set, so the send has to use the conversation's host user alias.
		reply.setAlias("null_3"); // written before the user existed
		reply.setMessageType(1);
		reply.setText("Early");
		new MessageStore(app).saveMessage(reply);
		// The server is up here, so the send returns 1 and nothing is queued.
		assertEquals(1, new SendMessageTask.Builder().setContext(app).setConversation(conversationOf(reply, userId))
				.build().call());
		assertEquals("Early", server.getMessages(appId(), userId).get(0).get("text"));
		assertEquals(1, new MessageStore(app).findByAlias("null_3").getUploadState());
	}

	@Test
	public void pictureReply_withoutAThumbnailIsSent_andOneWhosePictureCannotBeReadStaysQueued() throws Exception {
		final String userId = initAndWait();
		File file = new File(app.getCacheDir(), "p.img");
		Files.write(file.toPath(), "picture-bytes".getBytes("UTF-8"));
		Message reply = new Message();
		reply.setAlias(userId + "_4");
		reply.setMessageUserAlias(userId);
		reply.setMessageType(3);
		reply.setPicUrl("file:///" + file.getAbsolutePath());
		// No thumbnail URL is set, yet the send still succeeds with 1.
		assertEquals(1, new SendMessageTask.Builder().setContext(app).setConversation(conversationOf(reply, userId))
				.build().call());
		assertArrayEquals("picture-bytes".getBytes("UTF-8"),
				server.getFile((String) server.getMessages(appId(), userId).get(0).get("picUrl")));

		// The server is up, but the picture file does not exist, so the send fails with -1 and the
		// message is queued as type 2.
		reply.setPicUrl("file:///" + new File(app.getCacheDir(), "gone.img").getAbsolutePath());
		assertEquals(-1, new SendMessageTask.Builder().setContext(app).setConversation(conversationOf(reply, userId))
				.build().call());
		assertEquals(Arrays.asList(2), types());
	}

	@Test
	public void firstStartWithoutTheServer_queuesTheUser_andTheReplayCreatesItUnderTheSameAlias() throws Exception {
		serverDown();
		// Even with every call refused, init picks a local user alias and queues the user creation
		// (1) and the app version update (5).
		konotor.withUserName("Eve").init(appId(), appKey());
		waitFor(() -> types().equals(Arrays.asList(1, 5))); // the user, and the app version sent after it
		String localAlias = KonotorPrefs.getUserId(app);
		assertNotNull(localAlias);
		assertFalse(KonotorPrefs.isUserCreated(app));

		serverUp();
		runBacklogService();

		// The replay creates the server user under the locally chosen alias, so the stored user id
		// stays the same.
		waitFor(() -> KonotorPrefs.isUserCreated(app) && new BacklogStore(app).getAll().isEmpty());
		assertEquals(localAlias, KonotorPrefs.getUserId(app));
		assertEquals("Eve", server.getUser(appId(), localAlias).get("name"));
	}

	@Test
	public void onlyAConnectedNetwork_startsTheReplay() throws Exception {
		// Neither a DISCONNECTED network info nor a broadcast without the network extra starts any
		// service.
		shadowOf(app).clearStartedServices();
		networkChange(NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void serverDown() {
		server.addApp(appId(), "another-key"); // every call of this app is refused
	}

	private void serverUp() {
		// Restores the key the SDK sends, so its calls are accepted again.
		server.addApp(appId(), appKey());
	}

	/** Android's connectivity broadcast, which the manifest's NetworkStateReceiver gets. */
	private void networkChange(NetworkInfo.State state) {
		// Cleared first so getNextStartedService returns the service started by this broadcast and
		// not an earlier one.
		shadowOf(app).clearStartedServices();
		// The detailed state is always CONNECTED; only the state argument varies, and only
		// State.CONNECTED leads to a service start.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// The receiver runs on the main looper, so it has to be idled before the started service
		// can be read.
		ShadowLooper.idleMainLooper();
		if (state == NetworkInfo.State.CONNECTED) {
			// Robolectric records the service start without running it, so the test creates and
			// starts the service itself.
			startStartedService();
		}
	}

	/** What init and the receiver start: the backlog service. */
	private void runBacklogService() {
		shadowOf(app).clearStartedServices();
		KonotorPrefs.startBacklogService(app);
		startStartedService();
	}

	private void startStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Fails if the next started service is another component; if none was started, the null
		// intent makes this line throw.
		assertEquals(KonotorBacklogService.class.getName(), started.getComponent().getClassName());
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(KonotorBacklogService.class, started).create().startCommand(0, 1);
	}

	private List<Integer> types() {
		List<Integer> types = new ArrayList<Integer>();
		for (BacklogEntry e : new BacklogStore(app).getAll()) {
			types.add(e.getType());
		}
		Collections.sort(types);
		return types;
	}

	/**
	 * Wraps the one message in a mutable list inside a conversation that carries the host user
	 * alias and the app id, which is the form the send task is built from.
	 */
	private Conversation conversationOf(Message m, String userId) {
		return new Conversation.Builder().conversationHostUserAlias(userId)
				.messages(new ArrayList<Message>(Collections.singletonList(m))).appAlias(appId()).build();
	}
}
