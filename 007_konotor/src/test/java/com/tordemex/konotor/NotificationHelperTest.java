/*
 * Calls the static handleNotification directly with hand-built push intents. For each kind of
 * message it checks what is stored, the notification posted under an id hashed from the
 * conversation alias, the intent a tap starts and the broadcasts sent. A shared stub server,
 * registered once with an app id and key, serves the uploaded picture and takes the marketing
 * delivery report. setUp points the API client at that key and counts unread-count broadcasts;
 * each test runs on a fresh instance, so that counter starts at zero. handle idles the main looper
 * after every call so posted work is done before the checks.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.FeedbackRequest;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** A pushed message handed to handleNotification: stored, posted, broadcast. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private static final String APP = "7007";
	private static final String KEY = "key-7007";
	private static ReplacementServer server;

	private Application app;
	private NotificationManager nm;
	/**
	 * Incremented by the receiver registered in setUp, once for each unread-count change
	 * broadcast.
	 */
	private int unreadBroadcasts;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.shared(); // before ApiEndpoints reads its URL setting
		server.addApp(APP, KEY);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Requests to the stub server carry the key registered for the app in startServer.
		ApiClient.setAccessToken(KEY);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadBroadcasts++;
			}
		}, new IntentFilter("Konotor_UnreadMessageCountChanged"));
	}

	@Test
	public void textPush_isStoredPostedWithBigTextAndSound_andTapOpensItsConversation() throws Exception {
		// The body extra sets the notification text while the stored text comes from kon_m_text,
		// so the two differ in this test.
		handle(push("t-1", "conv-t", "1").putExtra("kon_m_he", "Support").putExtra("kon_m_bo", "Hello there"));

		Message stored = new MessageStore(app).findByAlias("t-1");
		assertEquals("text of t-1", stored.getText());
		assertEquals(1, stored.getUploadState());

		// Notifications are posted under the hash of the conversation alias, so the lookup uses
		// the same hash.
		Notification n = shadowOf(nm).getNotification(CommonUtils.hashString("conv-t"));
		assertEquals("Support", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello there", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		// Exact equality means auto-cancel is the only flag set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);

		// Under Robolectric, sending the content intent records the started activity, which
		// getNextStartedActivity then returns.
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(KonotorFeedbackActivity.class.getName(), opened.getComponent().getClassName());
		// The tap intent carries the conversation alias in kon_c.
		assertEquals("conv-t", opened.getStringExtra("kon_c"));
		assertTrue(reloadBroadcasts().get(0).getBooleanExtra("reload", false));
		assertEquals(1, unreadBroadcasts);
	}

	@Test
	public void picturePush_showsThePictureServedAtItsUrl() throws Exception {
		String alias = "u-pic";
		// The user must exist on the server before a picture can be sent as that user.
		ApiClient.createUser(userRequest(alias), APP);
		Message sent = new Message.Builder().messageType(3).text("pic").build();
		sent.setPicMimeFormat("image/png");
		Message uploaded = ApiClient.sendFeedbackByUserId(new FeedbackRequest.Builder().setAppId(APP)
				.setUserAlias(alias).setMessage(sent).setPicStream(new ByteArrayInputStream(png(12, 8))).build());
		assertEquals(1, server.getMessages(APP, alias).size());

		// The push names that URL, so the bitmap checked below has to be loaded from it for the
		// notification.
		handle(push("p-1", "conv-p", "3").putExtra("kon_m_p_url", uploaded.getPicUrl())
				.putExtra("kon_m_p_height", "8").putExtra("kon_m_p_width", "12"));

		// The stored message keeps the picture URL from the push.
		assertEquals(uploaded.getPicUrl(), new MessageStore(app).findByAlias("p-1").getPicUrl());
		Notification n = shadowOf(nm).getNotification(CommonUtils.hashString("conv-p"));
		Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
		assertEquals(12, picture.getWidth());
		assertEquals(8, picture.getHeight());
	}

	@Test
	public void htmlPush_showsTheRenderedText() throws Exception {
		// Only the body is HTML; the rendered text drops the tags.
		handle(push("h-1", "conv-h", "4").putExtra("kon_m_bo", "<b>Bold</b> news"));

		Notification n = shadowOf(nm).getNotification(CommonUtils.hashString("conv-h"));
		assertEquals("Bold news", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void mutedPush_hasNoSound() throws Exception {
		// The flag is stored as the string true.
		KonotorPrefs.setNoNotificationSound(app, "true");

		handle(push("s-1", "conv-s", "1"));

		assertNull(shadowOf(nm).getNotification(CommonUtils.hashString("conv-s")).sound);
	}

	@Test
	public void marketingPush_isMarkedDelivered_andItsDuplicateIsDropped() throws Exception {
		String alias = "u-mkt";
		ApiClient.createUser(userRequest(alias), APP);
		// App id, user id and the created flag go into preferences so the delivery report can be
		// made for this user of this app.
		KonotorPrefs.setAppId(app, APP);
		KonotorPrefs.setUserId(app, alias);
		KonotorPrefs.setUserCreated(app, "true");

		handle(push("m-1", "conv-m", "1").putExtra("kon_message_marketingid", "77"));
		// A marketing notification is keyed by the conversation alias joined to the marketing id
		// with an underscore, here conv-m_77.
		Notification n = shadowOf(nm).getNotification(CommonUtils.hashString("conv-m_77"));
		n.contentIntent.send();
		// The tap carries the marketing id as a long extra; -1 is only the default for a missing
		// extra.
		assertEquals(77L, shadowOf(app).getNextStartedActivity().getLongExtra("konotor_marketing_id", -1));
		// Waits for the stub server to record the delivery, then checks that it counted one.
		assertEquals(1L, ((Number) awaitMarketingStatus(alias, 77).get("delivered")).longValue());

		// Clearing posted notifications leaves the emptiness check below about the second push
		// alone.
		nm.cancelAll();
		// The duplicate has a new message alias but the same marketing id, so it can only be
		// dropped because of the marketing id.
		handle(push("m-2", "conv-m", "1").putExtra("kon_message_marketingid", "77"));

		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(new MessageStore(app).findByAlias("m-2"));
		assertEquals(2, reloadBroadcasts().size()); // the reload still goes out, the unread change does not
		assertEquals(1, unreadBroadcasts);
	}

	private Intent push(String messageAlias, String conversation, String type) {
		// Every push gets a default title, body and stored text, and the current time as its
		// creation time; a test overrides an extra by putting it again.
		return new Intent().putExtra("kon_m", messageAlias).putExtra("kon_c", conversation)
				.putExtra("kon_message_type", type).putExtra("kon_m_text", "text of " + messageAlias)
				.putExtra("kon_message_userid", "support").putExtra("kon_m_he", "title")
				.putExtra("kon_m_bo", "body").putExtra("kon_created_mill", String.valueOf(System.currentTimeMillis()));
	}

	private void handle(Intent push) {
		NotificationHelper.handleNotification(push, nm, app);
		// Runs queued main-looper work so that broadcasts are delivered before the test checks
		// them.
		ShadowLooper.idleMainLooper();
	}

	private List<Intent> reloadBroadcasts() {
		List<Intent> reloads = new ArrayList<Intent>();
		// Keeps the send order, so index 0 is the first received broadcast.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.tordemex.konotor.message.received".equals(i.getAction())) reloads.add(i);
		}
		return reloads;
	}

	private Map<String, Object> awaitMarketingStatus(String alias, long id) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (about 5 seconds), and returns the status, or null
		// if none appeared.
		for (int i = 0; i < 100 && server.getMarketingStatus(APP, alias, id) == null; i++) Thread.sleep(50);
		return server.getMarketingStatus(APP, alias, id);
	}

	private static CreateUserRequest userRequest(String alias) {
		CreateUserRequest request = new CreateUserRequest();
		request.setUser(new User.Builder().alias(alias).build());
		return request;
	}

	/**
	 * A blank RGB image of the given size, encoded as PNG with ImageIO, which runs in these JVM
	 * tests.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
