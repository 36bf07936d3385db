/*
 * Opens the feedback screen as a host app does: from a host activity through launchFeedbackScreen,
 * then builds the activity from the intent Robolectric recorded. KonotorHost's setup empties the
 * message store and backlog and resets the SDK's static flags. createUser then waits until a user
 * exists on the server. Tests check what the screen shows, stores and uploads, and how options
 * shape it. Helpers find rows by message text in the screen's adapter, dispatch touch events, and
 * reach the voice button's recorder by reflection.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tordemex.konotor.asynctask.MessageUploadTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** 006's feedback screen opened the way a host app opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class KonotorFeedbackActivityTest extends KonotorHost {

	/**
	 * Id of a user the server knows, set before each test.
	 */
	private String userId;
	/**
	 * Kept so a test can drive the lifecycle, such as pausing the screen.
	 */
	private ActivityController<KonotorFeedbackActivity> controller;
	private KonotorFeedbackActivity screen;

	public KonotorFeedbackActivityTest() {
		super("6002");
	}

	/** The host's own screen, from which it opens the feedback screen. */
	public static class HostActivity extends Activity {
	}

	@Before
	public void createUser() throws Exception {
		// Waits for the SDK's own user create on the server and returns that user's id.
		userId = startNewUser();
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
	}

	@Test
	public void launchShowsTheStoredConversationAndWhatTheServerHolds() throws Exception {
		// Title, support name, welcome row, and a pattern whose matches become links under the
		// given prefix.
		konotor.withFeedbackScreenTitle("Talk to us").withSupportName("Ana from support")
				.withWelcomeMessage("Hi! Ask us anything.").withLinking("ORD-[0-9]+", "shop://order/");
		// A stored message from "support" that counts as unread.
		new MessageStore(app).saveMessage(new Message.Builder().alias("stored-1").messageUserAlias("support")
				.messageType(1).text("Your ORD-42 has shipped").createdMillis(System.currentTimeMillis()).build());
		assertEquals(1, konotor.getUnreadMessageCount());
		// An agent reply that exists only on the server, so it can appear on screen only after the
		// screen fetches it.
		Map<String, Object> reply = server.postAgentReply(appId, userId, "Which version do you use?");

		open();
		// Waits until the server's reply is a row in the adapter.
		waitForRow((String) reply.get("text"));

		assertEquals("Talk to us", ((TextView) screen.findViewById(R.id.conv_heading)).getText().toString());
		// The welcome message is the first row.
		assertEquals("Hi! Ask us anything.", message(0).getText());
		// Builds the row view of the stored message to read its sender name and text.
		View stored = row(indexOf("Your ORD-42 has shipped"));
		assertEquals("Ana from support", ((TextView) stored.findViewById(R.id.user_m_name)).getText().toString());
		URLSpan[] links = ((Spanned) ((TextView) stored.findViewById(R.id.messageText)).getText())
				.getSpans(0, 100, URLSpan.class);
		assertEquals("shop://order/ORD-42", links[0].getURL());
		// Pausing the screen sets the unread count back to 0.
		controller.pause();
		assertEquals("the visit marks the conversation read", 0, konotor.getUnreadMessageCount());
	}

	@Test
	public void anUnreadMarketingMessageShownOnTheScreenReachesTheServerAsDeliveredAndSeen() throws Exception {
		// An unread message carrying marketing id 902.
		new MessageStore(app).saveMessage(new Message.Builder().alias("campaign-902").messageUserAlias("support")
				.messageType(1).text("New plans").createdMillis(2000L).marketingId(902L).read(false).build());
		open();

		// Status is sent in the background, so the server is polled until it has an entry for this
		// id.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getMarketingStatus(appId, userId, 902L) != null;
			}
		});
		Map<String, Object> status = server.getMarketingStatus(appId, userId, 902L);
		// Opening the screen counts as delivered and seen, but not clicked.
		assertEquals(1, status.get("delivered"));
		assertEquals(1, status.get("seen"));
		assertEquals(0, status.get("clicked"));
	}

	@Test
	public void textReplyIsShownStoredUploadedAndMarkedSent() throws Exception {
		open();
		((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).setText("The app logs me out.");
		// A press, then a release.
		tap(screen.findViewById(R.id.m_message_send_bt));

		// Read without waiting, so the row is added before the upload is done.
		final Message shown = message(indexOf("The app logs me out."));
		assertEquals(userId, shown.getMessageUserAlias());
		// Polls until the stored row's upload state is 1, then checks the server's copy.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new MessageStore(app).findByAlias(shown.getAlias()).getUploadState() == 1;
			}
		});
		List<Map<String, Object>> received = server.getMessages(appId, userId);
		assertEquals("The app logs me out.", received.get(0).get("text"));
		// The reply field is cleared after sending.
		assertEquals("", ((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).getText().toString());
	}

	@Test
	public void aReplyUploadedWithoutItsSendersAliasIsMarkedSentUnderItsStoredAlias() throws Exception {
		// No sender alias is set on this message.
		Message reply = new Message.Builder().alias("local-1").messageType(1).text("Hi").build();
		new MessageStore(app).saveMessage(reply);
		Conversation conversation = new Conversation();
		conversation.setMessages(Arrays.asList(reply));

		// call runs the upload in this thread, so no wait is needed before the checks.
		new MessageUploadTask.MessageUploadTaskBuilder().setContext(app).setConversation(conversation).build().call();

		// The server files the message under the current user.
		assertEquals("Hi", server.getMessages(appId, userId).get(0).get("text"));
		// The local row, found by its stored alias, is marked with state 1.
		assertEquals(1, new MessageStore(app).findByAlias("local-1").getUploadState());
	}

	@Test
	public void voiceReplyIsRecordedToAFileStoredAndUploadedWithIt() throws Exception {
		open();
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);
		// A press starts the recording.
		press(voice, MotionEvent.ACTION_DOWN);
		press(voice, MotionEvent.ACTION_UP); // a tap keeps recording until the next release
		// Reads the listener's private recorder to learn the file it writes.
		VoiceRecorder recorder = recorder(voice);
		// File path: the recorder's conversation alias names the store, its audio file name the
		// file.
		File file = new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName());
		// The second release stops the recording.
		press(voice, MotionEvent.ACTION_UP);
		writeAudio(file); // what the device's recorder writes
		// Under a second: the screen asks before sending.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm button posted to the main looper.
		ShadowLooper.idleMainLooper();

		// The stored voice message's alias is the audio file's name.
		Message stored = new MessageStore(app).findByAlias(file.getName());
		// Voice messages are stored with type 2.
		assertEquals(2, stored.getMessageType());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getMessages(appId, userId).isEmpty();
			}
		});
		Map<String, Object> received = server.getMessages(appId, userId).get(0);
		// Read as a Number, since the server's map may hold it as Integer or Long.
		assertEquals(2, ((Number) received.get("messageType")).intValue());
		// The server's file holds the 4 bytes that writeAudio wrote.
		assertEquals(4, server.getFile((String) received.get("binaryUrl")).length);
	}

	@Test
	public void fullScreenAndNoAudioOptionsShapeTheScreen() throws Exception {
		// Both options are set before the screen opens.
		konotor.withFeedbackFullScreen(true).withNoAudioRecording(true);
		open();

		int flags = screen.getWindow().getAttributes().flags;
		// Checks the full-screen bit in the window flags.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);
		// The voice button is kept in the layout but shrunk to 0 by 0.
		assertEquals(0, voice.getLayoutParams().width);
		assertEquals(0, voice.getLayoutParams().height);
		assertEquals("006 has no picture reply", View.GONE,
				screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
	}

	@Test
	public void theSavedSpeakerChoiceIsLoadedAndTheToggleSavesIt() throws Exception {
		// A saved choice of off, loaded when the screen opens.
		KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false, app);
		open();

		// The static flag holds the loaded choice.
		assertFalse(KonotorPrefs.speakerPhoneEnabled);
		ImageView toggle = (ImageView) screen.findViewById(R.id.speakerToggle_img);
		// The toggle shows the speaker-off drawable.
		assertEquals(R.drawable.speakeroff, shadowOf(toggle.getDrawable()).getCreatedFromResId());
		// A click flips the flag to on.
		toggle.performClick();
		assertTrue(KonotorPrefs.speakerPhoneEnabled);
		// Clears the static flag, then reloads prefs, so only a saved value can turn it back on.
		KonotorPrefs.speakerPhoneEnabled = false;
		KonotorPrefs.loadSettings(app);
		assertTrue("saved", KonotorPrefs.speakerPhoneEnabled);
	}

	@Test
	public void closingLaunchesTheMainActivityOnlyWhenNotOpenedFromAnActivity() throws Exception {
		// Asks the screen to start the host's main activity when it closes.
		konotor.withLaunchMainActivityOnFinish(true);
		// Registers HostActivity as the app's launcher activity in Robolectric's package manager,
		// so the screen can find a main activity.
		ComponentName main = new ComponentName(app, HostActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		open();
		// Opened from an activity, so going back starts nothing.
		screen.onBackPressed();
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Opened from a notification, without the launched-from-activity extra.
		screen = Robolectric.buildActivity(KonotorFeedbackActivity.class, new Intent(app, KonotorFeedbackActivity.class))
				.setup().get();
		// Without the launched-from-activity extra, the back button starts the launcher activity
		// and finishes the screen.
		screen.findViewById(R.id.message_back_bt).performClick();
		assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());
		assertTrue(screen.isFinishing());
	}

	private void open() {
		// launchFeedbackScreen only records the intent here; the screen is built from that intent,
		// so its extras are the ones the SDK set.
		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		konotor.launchFeedbackScreen(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(KonotorFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		// Runs create, start and resume, then makes the screen visible.
		controller = Robolectric.buildActivity(KonotorFeedbackActivity.class, intent).setup();
		screen = controller.get();
	}

	private void waitForRow(final String text) throws Exception {
		// Polls through the shared waitFor, which also idles the main looper.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(text) >= 0;
			}
		});
	}

	private int indexOf(String text) {
		// Linear scan of the adapter; the first row whose text equals the given text wins.
		for (int i = 0; i < screen.getAdapter().getCount(); i++) {
			if (text.equals(message(i).getText())) {
				return i;
			}
		}
		// No row has this text.
		return -1;
	}

	private Message message(int position) {
		return screen.getAdapter().getItem(position);
	}

	private View row(int position) {
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// Builds a fresh row view, passing null as the view to reuse, with the list as parent.
		return screen.getAdapter().getView(position, null, list);
	}

	private static void tap(View view) {
		press(view, MotionEvent.ACTION_DOWN);
		press(view, MotionEvent.ACTION_UP);
	}

	private static void press(View view, int action) {
		// The event carries the current uptime as its down and event times.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private static VoiceRecorder recorder(View voice) throws Exception {
		// The listener set on the voice button, read through Robolectric's shadow.
		Object listener = shadowOf(voice).getOnTouchListener();
		// The recorder field is declared on the listener's superclass, not on its own class.
		Field field = listener.getClass().getSuperclass().getDeclaredField("recorder");
		field.setAccessible(true);
		return (VoiceRecorder) field.get(listener);
	}

	private static void writeAudio(File file) throws Exception {
		// Writes four bytes, the size the voice upload test expects on the server.
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {0, 0, 0, 24});
		out.close();
	}
}
