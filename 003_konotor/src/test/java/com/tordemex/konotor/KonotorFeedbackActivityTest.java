/*
 * Drives the feedback activity under Robolectric against the test server inherited from
 * HostAppTest. The Microphone shadow makes recording write real bytes, so a voice reply has a file
 * to upload. Each test first creates a user with initUser, opens the screen with openScreen, then
 * acts on views found by id through clicks and synthetic touches. Results are read from three
 * places: the conversation list's adapter, the local MessageStore, and what the server received.
 * Uploads, fetches and playback finish later than the triggering call, so most checks go through
 * waitFor, whose returned value is what the condition accepted.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** 003's feedback screen as the host opens it: options, conversation, text and voice replies, playback. */
@Config(shadows = KonotorFeedbackActivityTest.Microphone.class)
public class KonotorFeedbackActivityTest extends HostAppTest {

	public KonotorFeedbackActivityTest() {
		super("3302");
	}

	/** Robolectric's recorder writes no file; this one writes a few bytes of "audio" as a microphone would. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * The exact bytes the voice test expects on the server and again in the re-downloaded
		 * local file. Byte equality shows the recording went up and came back unchanged.
		 */
		static final byte[] AUDIO = "recorded voice".getBytes();

		@Implementation
		@Override
		protected void start() {
			// The parent runs first so the shadow's recorder state advances as usual before the
			// file is written.
			super.start();
			// getOutputPath is the file the code under test gave the recorder, so after start the
			// recording exists there with AUDIO as its content.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(AUDIO);
			} catch (IOException e) {
				// start() cannot declare the checked IOException, so the failure is rethrown
				// unchecked and fails the test.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void opens_withTheOptions_welcomeFirst_thenStoredAndServerMessages() throws Exception {
		Konotor.getInstance(app).withFeedbackScreenTitle("Talk to us").withSupportName("Ana")
				.withWelcomeMessage("Hi! Ask us anything.").withFeedbackFullScreen(true)
				.withLinking("order-\\d+", "shop://");
		String user = initUser();
		// A local-only message of type 1 with createdMillis 1000. The list must show it next to
		// the reply that exists only on the server.
		new MessageStore(app).saveMessage(new Message.Builder().alias("earlier").messageUserAlias(user)
				.text("My earlier question").messageType(1).createdMillis(1000L).uploadState(1).build());
		// This reply lives only on the server, so its appearance in the list proves the screen
		// fetched the conversation.
		server.postAgentReply(appId, user, "See order-42");

		KonotorFeedbackActivity screen = openScreen().get();

		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// Waits for the fetched reply before checking order, since the fetch completes after the
		// screen opens.
		waitFor(() -> texts(list), t -> t.contains("See order-42"));
		assertEquals("Hi! Ask us anything.", texts(list).get(0));
		assertTrue(texts(list).contains("My earlier question"));
		waitFor(() -> ((TextView) screen.findViewById(R.id.conv_heading)).getText().toString(),
				"Talk to us"::equals);
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility()); // none in 003
		// The index in texts is used as the adapter position, which holds while texts yields one
		// entry per row in adapter order.
		View row = list.getAdapter().getView(texts(list).indexOf("See order-42"), null, list);
		assertEquals("Ana", ((TextView) row.findViewById(R.id.user_m_name)).getText().toString());
		assertTrue(urls((TextView) row.findViewById(R.id.messageText)).contains("shop://order-42"));
		// Exactly one activity means opening the screen reports the session once, not once per
		// fetch.
		assertEquals(1, (int) waitFor(() -> server.getActivityCount(appId, user), n -> n == 1)); // session ping
	}

	@Test
	public void textReply_isShownStoredUploadedAndMarkedSent() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = openScreen().get();
		EditText reply = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		View send = screen.findViewById(R.id.m_message_send_bt);

		// requestFocus must succeed for the swap to happen; the visibility checks below depend on
		// it.
		assertTrue(reply.requestFocus()); // typing swaps the voice button for send
		assertEquals(View.VISIBLE, send.getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		reply.setText("Hello support");
		// touch aims one pixel inside the button's top-left corner, so both events land within its
		// bounds; DOWN then UP forms a tap.
		touch(send, MotionEvent.ACTION_DOWN);
		touch(send, MotionEvent.ACTION_UP);

		// The field is cleared synchronously by the tap, before any upload finishes.
		assertEquals("", reply.getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		waitFor(() -> texts(list), t -> t.contains("Hello support"));
		Map<String, Object> posted = waitFor(() -> server.getMessages(appId, user), l -> l.size() == 1).get(0);
		assertEquals("Hello support", posted.get("text"));
		// The local copy of type 1 must end up uploaded with the same createdMillis the server
		// received, so both sides agree on the message's time.
		waitFor(() -> own(user, 1), m -> m.getUploadState() == Message.UPLOAD_STATE_UPLOADED
				&& m.getCreatedMillis() == (Long) posted.get("createdMillis"));
	}

	@Test
	public void voiceReply_isUploadedWithItsFile_andPlaysAfterFetchingItWithProgress() throws Exception {
		String user = initUser();
		ActivityController<KonotorFeedbackActivity> controller = openScreen();
		KonotorFeedbackActivity screen = controller.get();
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);

		// The press on the voice button starts the recorder, which runs Microphone.start and
		// writes AUDIO; releasing it ends the recording and sends it.
		touch(voice, MotionEvent.ACTION_DOWN);
		Thread.sleep(1100); // held for more than a second
		touch(voice, MotionEvent.ACTION_UP);

		Map<String, Object> posted = waitFor(() -> server.getMessages(appId, user), l -> l.size() == 1).get(0);
		// Voice replies carry messageType 2, against 1 for the text reply above.
		assertEquals(2L, posted.get("messageType"));
		// The uploaded file is fetched back by the binaryUrl the message was posted with.
		assertArrayEquals(Microphone.AUDIO, server.getFile((String) posted.get("binaryUrl")));
		Message stored = waitFor(() -> own(user, 2), m -> m.getUploadState() == Message.UPLOAD_STATE_UPLOADED);
		// The shared alias ties the stored row to the posted message; it is also the file name
		// used below.
		assertEquals(posted.get("alias"), stored.getAlias());

		// Gone from this device (row and file): the screen's next fetch brings it back, a tap on play downloads it.
		File file = new KonotorFileStore(app, stored.getHostConversationAlias()).getFile(stored.getAlias());
		assertTrue(file.delete());
		DatabaseHelper.getDatabase().delete("message", null, null);
		// Pausing and resuming runs the screen through onPause and onResume, where this test
		// expects the next fetch.
		controller.pause().resume();
		// Registers a 3000 ms clip with no preparation delay for the file's path, so the player
		// prepared on that path reports that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// Waits for the row that has a binaryUrl, i.e. the copy fetched from the server.
		int position = waitFor(() -> aliases(list).indexOf(stored.getAlias()), at -> at >= 0
				&& ((Message) list.getAdapter().getItem(at)).getBinaryUrl() != null); // the fetched row
		list.getAdapter().getView(position, null, list).findViewById(R.id.message_play_bt).performClick();

		// The alias in KonotorPrefs.playingMessageAlias marks which message is playing.
		waitFor(() -> KonotorPrefs.playingMessageAlias, stored.getAlias()::equals); // playing
		assertArrayEquals(Microphone.AUDIO, Files.readAllBytes(file.toPath()));
		View row = list.getAdapter().getView(position, null, list); // the list binds the playing row again
		MediaProgressBar bar = (MediaProgressBar) row.findViewById(R.id.message_play_progress);
		ImageView play = (ImageView) row.findViewById(R.id.message_play_bt);
		// The bar's maximum is the clip's duration, 3000 ms.
		assertEquals(3000, (int) waitFor(bar::getMax, max -> max == 3000));
		// Advancing the main looper by one second of virtual time moves playback forward, so
		// progress reaches at least 1000 ms.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(bar::getProgress, p -> p >= 1000);
		assertEquals(Boolean.TRUE, play.getTag());
		// Another three seconds puts the total past the 3000 ms clip, so completion runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // played to the end
		// On completion the play button's tag turns FALSE and the bar returns to 0.
		waitFor(play::getTag, Boolean.FALSE::equals);
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void speakerChoice_isKeptForTheNextScreen() throws Exception {
		initUser();
		KonotorFeedbackActivity screen = openScreen().get();
		ImageView speaker = (ImageView) screen.findViewById(R.id.speakerToggle_img);

		// The click turns the speaker off from its starting state.
		speaker.performClick();
		assertFalse(KonotorPrefs.speakerPhoneEnabled);
		KonotorPrefs.speakerPhoneEnabled = true; // a new process starts with the speaker on
		// A fresh screen must restore the stored choice (off) over the static field's true, so the
		// choice is kept beyond the static field.
		KonotorFeedbackActivity again = openScreen().get();

		assertFalse(KonotorPrefs.speakerPhoneEnabled);
		assertEquals(R.drawable.speakeroff, shadowOf(((ImageView) again.findViewById(R.id.speakerToggle_img))
				.getDrawable()).getCreatedFromResId());
		// A click on the new screen turns it back on, showing the restored state toggles normally.
		again.findViewById(R.id.speakerToggle_img).performClick();
		assertTrue(KonotorPrefs.speakerPhoneEnabled);
	}

	@Test
	public void backPress_firstLeavesTyping_thenClosesTheScreen() throws Exception {
		initUser();
		KonotorFeedbackActivity screen = openScreen().get();
		screen.findViewById(R.id.m_message_reply_text_bt).requestFocus();

		// With the reply field focused, the first back press only leaves typing: the voice button
		// returns, send hides and the activity keeps running.
		screen.onBackPressed();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());
		assertFalse(screen.isFinishing());

		// With nothing being typed, back now finishes the activity.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	private static List<String> aliases(ListView list) {
		List<String> aliases = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is cast to Message, so the list's adapter must hold Message
			// objects.
			aliases.add(((Message) list.getAdapter().getItem(i)).getAlias());
		}
		return aliases;
	}

	private static List<String> urls(TextView view) {
		List<String> urls = new ArrayList<>();
		// The text is cast to Spanned, so the view must hold linkified text. Every URLSpan across
		// its whole length is collected.
		for (URLSpan span : ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		return urls;
	}

	/** The user's own stored message of the given type. */
	private Message own(String user, int type) {
		// Returns the first stored message in getMessages order for that user and type, or null
		// while none exists.
		for (Message m : new MessageStore(app).getMessages()) {
			if (user.equals(m.getMessageUserAlias()) && m.getMessageType() == type) return m;
		}
		return null;
	}

	private static void touch(View view, int action) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, meta state is 0, and the point is one pixel
		// inside the view's top-left corner.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 1, at[1] + 1, 0));
	}
}
