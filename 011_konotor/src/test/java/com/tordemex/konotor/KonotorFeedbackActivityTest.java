/*
 * Tests flavour 011's KonotorFeedbackActivity directly, with no Konotor facade. startServer
 * registers app 1101 once per class, and initSdk repeats before each test what an init does: it
 * sets the token, app id and key, empties the message table and creates the user on the server.
 * Each test sets KonotorPrefs options or stores messages, opens the screen through open(), and
 * drives it with views, touch events, activity results or lifecycle calls. It then checks the list
 * rows, the store, the notifications and what reached the server. The Microphone and Keyboard
 * shadows from @Config supply recording output and keyboard state, and native graphics give real
 * bitmap sizes.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 011's feedback screen as a host app opens it, with the SDK set up as init does, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KonotorFeedbackActivityTest.Microphone.class, KonotorFeedbackActivityTest.Keyboard.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KonotorFeedbackActivityTest {
	private static final String APP = "1101";
	// KEY serves both as the API access token and as the stored app key.
	private static final String KEY = "key1101";
	// The bytes that Microphone writes as the recording; the voice test compares the uploaded file
	// against them.
	private static final byte[] VOICE = "voice-bytes".getBytes();
	private static ReplacementServer server;

	private Application app;
	private String user;
	private MessageStore store;

	/** The microphone: what MediaRecorder "records" is written to its output file when it stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			// getOutputPath is the file that the screen gave the recorder; writing to it after
			// stop leaves a non-empty recording for the upload.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(VOICE);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The keyboard: it serves the focused view while it is shown (Robolectric's is never active). */
	@Implements(InputMethodManager.class)
	public static class Keyboard extends ShadowInputMethodManager {
		@Implementation
		@Override
		protected boolean isActive(View view) {
			// Reports the input method as active only while the soft keyboard is shown, which is
			// how the screen's back handling sees an open keyboard.
			return isSoftInputVisible();
		}
	}

	/** The media scanner the platform asks about a camera's file URI (targetSdk under 30): it answers that file's URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The camera test uses no other provider method, so each of them returns an empty result.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL class is read
		server.addApp(APP, KEY);
	}

	/** What init does (011 has no Konotor of its own): key, app id, database, a user on the server. */
	@Before
	public void initSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The token is set first so that the user creation below is authorised.
		ApiClient.setAccessToken(KEY);
		KonotorPrefs.setAppId(app, APP);
		KonotorPrefs.setAppKey(app, KEY);
		store = new MessageStore(app);
		DatabaseHelper.getDatabase().delete("message", null, null); // the database stays open across tests
		// get() blocks until the create call ends; the test requires a result of 1 before reading
		// the user id.
		assertEquals(Integer.valueOf(1), KonotorPrefs.createUser(app).get());
		user = KonotorPrefs.getUserId(app);
		// The manifest's targetSdkVersion 22 has RECORD_AUDIO granted at install.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Rows for support's messages show the host app's icon, and Robolectric apps have none, so
		// one is set here.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
	}

	// 1. opening

	@Test
	public void opensWithTheStoredConversationThenWhatTheServerHolds() throws Exception {
		// The stored message has createdMillis 1000 and the server's reply is created later, so
		// the stored one comes first.
		store.saveMessage(text("mine", "Stored before", 1000L));
		server.postAgentReply(APP, user, "Held by the server");
		KonotorPrefs.setFeedbackScreenTitle(app, "Talk to us");

		KonotorFeedbackActivity screen = open(new Intent()).get();

		// The server's reply shows up only after the screen's fetch, so the test polls for the
		// second row.
		waitForRows(screen, 2);
		assertEquals(Arrays.asList("Stored before", "Held by the server"), rows(screen));
		assertEquals("Talk to us", ((TextView) screen.findViewById(R.id.conv_heading)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
	}

	@Test
	public void settingsHideTheReplyBarSpeakerAndPictureButtonAndFillTheScreen() {
		KonotorPrefs.setOneWayInbox(app, true);
		KonotorPrefs.setNoAudioRecording(app, true);
		KonotorPrefs.setNoPictureMessaging(app, true);
		KonotorPrefs.setFeedbackFullScreen(app, true);

		KonotorFeedbackActivity screen = open(new Intent()).get();

		assertEquals(View.GONE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void reversedOrderShowsTheNewestFirstAlsoAfterTheServerReload() throws Exception {
		// Reverse order is written straight into the prefs file under its key.
		app.getSharedPreferences(KonotorPrefs.class.getName(), 0).edit().putString("k_reverse_order", "true").commit();
		store.saveMessage(text("old", "Older", 1000L));
		store.saveMessage(text("new", "Newer", 2000L));
		server.postAgentReply(APP, user, "Newest, from the server");

		KonotorFeedbackActivity screen = open(new Intent()).get();

		waitForRows(screen, 3);
		// Newest first: the server reply, created now, then 2000 ("Newer"), then 1000 ("Older").
		assertEquals(Arrays.asList("Newest, from the server", "Newer", "Older"), rows(screen));
	}

	@Test
	public void theMessageReceiverIsRegisteredOnceWhileTheScreenIsShown() {
		// The receiver for message.received is registered while the screen is resumed and removed
		// on pause, and isInboxVisible follows the same lifecycle.
		ActivityController<KonotorFeedbackActivity> controller = open(new Intent());
		assertEquals(1, messageReceivers());
		assertTrue(KonotorFeedbackActivity.isInboxVisible());

		controller.pause();
		assertEquals(0, messageReceivers());
		assertFalse(KonotorFeedbackActivity.isInboxVisible());
	}

	// 2. text reply

	@Test
	public void aTextReplyIsShownStoredUploadedAndMarkedSent() throws Exception {
		KonotorFeedbackActivity screen = open(new Intent()).get();
		((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).setText("The app logs me out");

		// tap() sends touch events because the send button acts on touch.
		tap(screen.findViewById(R.id.m_message_send_bt));

		// The row shows at once, before any upload; type 1 marks a text message.
		assertEquals(Arrays.asList("The app logs me out"), rows(screen));
		final Message stored = store.getMessages().get(0);
		assertEquals(user, stored.getMessageUserAlias());
		assertEquals(1, stored.getMessageType());
		// Upload state 1 means the server has taken the message, so the test polls until it is
		// set.
		waitFor(() -> store.findByAlias(stored.getAlias()).getUploadState() == 1);
		Map<String, Object> sent = server.getMessages(APP, user).get(0);
		assertEquals("The app logs me out", sent.get("text"));
		assertEquals(stored.getAlias(), sent.get("alias"));
	}

	// 3. voice reply

	@Test
	public void aVoiceReplyIsRecordedStoredAndUploaded() throws Exception {
		KonotorFeedbackActivity screen = open(new Intent()).get();
		// RECORD_AUDIO was granted in initSdk, so opening the screen asks for nothing.
		assertNull(shadowOf(screen).getLastRequestedPermission());
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);

		tap(voice); // a short tap starts recording until the next release
		// The second tap releases and ends a recording too short to pass, which brings up the
		// "Message Too Short" dialog.
		tap(voice);
		ShadowLooper.idleMainLooper();
		AlertDialog tooShort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message Too Short", shadowOf(tooShort).getTitle());
		// After the dialog's positive button is clicked, the voice message (type 2) is stored and
		// sent, as the asserts below show.
		tooShort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		final Message stored = store.getMessages().get(0);
		assertEquals(2, stored.getMessageType());
		assertEquals(user, stored.getMessageUserAlias());
		waitFor(() -> !server.getMessages(APP, user).isEmpty());
		Map<String, Object> sent = server.getMessages(APP, user).get(0);
		assertEquals(stored.getAlias(), sent.get("alias"));
		// The uploaded file's content must equal what Microphone wrote.
		assertEquals(new String(VOICE), new String(server.getFile((String) sent.get("binaryUrl"))));
	}

	@Test
	public void theAudioPermissionIsAskedForAndAGrantSetsUpRecording() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO); // as for a host app targeting 23 or more
		KonotorFeedbackActivity screen = open(new Intent()).get();
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);

		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		// The screen asks for the permission with request code 100 and leaves the voice button
		// with no touch listener until it is granted.
		assertEquals(100, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
		assertNull(shadowOf(voice).getOnTouchListener());

		// A grant passed to onRequestPermissionsResult is what installs the voice button's touch
		// listener.
		screen.onRequestPermissionsResult(100, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});

		assertNotNull(shadowOf(voice).getOnTouchListener());
	}

	@Test
	public void withNoAudioTheScreenOpensWithTheSendButtonAndNoRecorder() {
		KonotorPrefs.setNoAudioRecording(app, true);
		KonotorFeedbackActivity screen = open(new Intent()).get();
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);

		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());
		// With audio off, the send button shows in place of the voice button, and the voice button
		// has no listener.
		assertEquals(View.INVISIBLE, voice.getVisibility());
		assertNull(shadowOf(voice).getOnTouchListener());
	}

	@Test
	public void aDeniedAudioPermissionTurnsVoiceOffForLaterScreens() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		KonotorFeedbackActivity screen = open(new Intent()).get();
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

		screen.onRequestPermissionsResult(100, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});

		// A denial is stored, so the next screen asks for nothing and opens with the send button.
		assertTrue(KonotorPrefs.isVoiceForcedOff(app));
		KonotorFeedbackActivity next = open(new Intent()).get();
		assertNull(shadowOf(next).getLastRequestedPermission());
		assertEquals(View.VISIBLE, next.findViewById(R.id.m_message_send_bt).getVisibility());
		assertEquals(View.INVISIBLE, next.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
	}

	// 4. picture reply

	@Test
	public void aGalleryPictureIsDownscaledPreviewedStoredAndUploadedWithItsThumbnail() throws Exception {
		KonotorPrefs.setNoPhotoOption(app, "true"); // gallery only: no chooser
		KonotorFeedbackActivity screen = open(new Intent()).get();
		// A 1200-wide source is shown and stored at width 600.
		final byte[] jpeg = jpeg(1200, 900);
		Uri picked = Uri.parse("content://gallery/photo/1");
		// Each opening of the picked URI gets a fresh stream over the same JPEG bytes.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked,
				() -> new ByteArrayInputStream(jpeg));

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		// The gallery result delivers the picked URI to the screen, which then shows the preview
		// dialog.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Dialog preview = ShadowDialog.getLatestDialog();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pic_selection_image)).getDrawable())
				.getBitmap();
		assertEquals(600, shown.getWidth());
		// Sending from the preview stores a picture message (type 3) that has a thumbnail file on
		// disk.
		preview.findViewById(R.id.pic_send_without_voice).performClick();

		final Message stored = store.getMessages().get(0);
		assertEquals(3, stored.getMessageType());
		assertEquals(600, stored.getPicWidth());
		assertTrue(new File(Uri.parse(stored.getPicThumbUrl()).getPath()).length() > 0);
		waitFor(() -> store.findByAlias(stored.getAlias()).getUploadState() == 1);
		Map<String, Object> sent = server.getMessages(APP, user).get(0);
		assertEquals(600, BitmapFactory.decodeStream(new ByteArrayInputStream(
				server.getFile((String) sent.get("picUrl")))).getWidth());
		// Both the full picture and its thumbnail reach the server.
		assertTrue(server.getFile((String) sent.get("picThumbUrl")).length > 0);
	}

	@Test
	public void aPickedPictureLeavesNoStreamOpen() throws Exception {
		KonotorPrefs.setNoPhotoOption(app, "true");
		KonotorFeedbackActivity screen = open(new Intent()).get();
		final byte[] jpeg = jpeg(800, 600);
		final List<String> closed = new ArrayList<>();
		Uri picked = Uri.parse("content://gallery/photo/2");
		// The stream records each close; a count of 2 means the screen opened the URI twice and
		// closed each stream.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg) {
			@Override
			public void close() {
				closed.add("in");
			}
		});
		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(picked));

		assertEquals(2, closed.size());
		String pictures = KonotorPrefs.getCacheImageDir(app).getCanonicalPath();
		// /proc/self/fd lists this process's open descriptors; none may point into the image cache
		// folder.
		for (File fd : new File("/proc/self/fd").listFiles()) assertFalse(fd.getCanonicalPath().startsWith(pictures));
	}

	@Test
	public void theCameraWritesIntoAPhotoFileThatIsPreviewed() throws Exception {
		// Registers MediaScanner under the MediaStore authority so the platform's query about the
		// camera's file gets an answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		KonotorFeedbackActivity screen = open(new Intent()).get();

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take a picture"
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is asked to write into a file in the photos folder.
		assertEquals(KonotorPrefs.getPhotosDir(app), new File(output.getPath()).getParentFile());
		// The test writes the photo that a camera would; the result carries no data because the
		// output file already holds the picture.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(jpeg(640, 480));
		}
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Dialog preview = ShadowDialog.getLatestDialog();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pic_selection_image)).getDrawable())
				.getBitmap();
		// A 640-wide photo keeps its width of 640 in the preview.
		assertEquals(640, shown.getWidth());
	}

	@Test
	public void noCameraOpensWhenItsFileCannotBeMade() throws Exception {
		File photos = KonotorPrefs.getPhotosDir(app);
		assertTrue(photos.delete() && photos.createNewFile()); // a plain file where the folder should be
		KonotorFeedbackActivity screen = open(new Intent()).get();

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// With no file to write to, no camera is started and the screen stays open.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertFalse(screen.isFinishing());
	}

	// 5. marketing status

	@Test
	public void unreadMarketingMessagesAreDeliveredAndSeenAndTheirNotificationsCleared() throws Exception {
		// The SDK's notification ids are hashString of the conversation id, plus "_" and the
		// marketing id for a marketing message.
		String conversation = APP + "_" + user + "_feedback";
		store.saveMessage(marketing(41L));
		store.saveMessage(marketing(42L));
		// As NotificationHelper posts them: one per marketing message, one for the conversation.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(CommonUtils.hashString(conversation + "_41"), new Notification());
		notifications.notify(CommonUtils.hashString(conversation + "_42"), new Notification());
		notifications.notify(CommonUtils.hashString(conversation), new Notification());
		notifications.notify(7, new Notification()); // not the SDK's

		open(new Intent());

		// Opening the screen cancels the three notifications of the SDK and leaves only id 7.
		assertEquals(1, shadowOf(notifications).size());
		assertNotNull(shadowOf(notifications).getNotification(7));
		assertTrue(store.getUnreadMarketingIds().isEmpty());
		for (long id : new long[] {41L, 42L}) {
			// Each unread marketing message is reported delivered and seen but not clicked.
			Map<String, Object> status = waitForMarketingStatus(id);
			assertEquals(1, status.get("delivered"));
			assertEquals(1, status.get("seen"));
			assertEquals(0, status.get("clicked"));
		}
	}

	@Test
	public void aMarketingMessageArrivingWhileTheScreenIsShownIsSeenWhenItCloses() throws Exception {
		ActivityController<KonotorFeedbackActivity> controller = open(new Intent());
		// This message is stored after the screen opened, so only the pause reports it as seen.
		store.saveMessage(marketing(44L));

		controller.pause();

		assertEquals(1, waitForMarketingStatus(44L).get("seen"));
		assertTrue(store.getUnreadMarketingIds().isEmpty());
	}

	@Test
	public void openedFromAClickedNotificationTheClickIsReportedOnce() throws Exception {
		// kon_clicked is passed as the string "true", and the marketing id as a long.
		Intent clicked = new Intent().putExtra("kon_clicked", "true").putExtra("konotor_marketing_id", 43L);

		ActivityController<KonotorFeedbackActivity> controller = open(clicked);
		Map<String, Object> status = waitForMarketingStatus(43L);
		assertEquals(1, status.get("clicked"));
		assertEquals(1, status.get("delivered"));
		assertEquals(1, status.get("seen"));

		controller.pause().resume(); // e.g. back from the camera
		// The pause gives a second report time to arrive; the server must count only one.
		Thread.sleep(500);
		assertEquals(1, server.getMarketingStatus(APP, user, 43L).get("reports"));
	}

	// 6. back

	@Test
	public void backWithTheKeyboardOpenOnlyClosesIt() {
		KonotorFeedbackActivity screen = open(new Intent()).get();
		EditText field = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		// With the field focused and the keyboard shown, the send button takes the voice button's
		// place.
		field.requestFocus();
		InputMethodManager keyboard = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(field, 0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());

		// Back only closes the keyboard: the screen stays, and the voice button comes back.
		screen.onBackPressed();

		assertFalse(screen.isFinishing());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
	}

	@Test
	public void backStopsPlaybackAndOpensTheAppsMainActivityWhenTheSettingsAsk() throws Exception {
		KonotorPrefs.setLaunchMainActivityOnFinish(app, "true");
		// Only name resolution is checked, so the main activity needs a registered component but
		// no class.
		ComponentName main = new ComponentName(app.getPackageName(), "com.host.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		KonotorFeedbackActivity screen = open(new Intent()).get(); // e.g. from a notification
		// Starts the shared player, which back must stop.
		play(screen);

		screen.onBackPressed();

		assertTrue(screen.isFinishing());
		assertFalse(PlayerHolder.mediaPlayer.isPlaying());
		// The main activity is started through the application context, so it is read from the
		// app's shadow.
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}

	@Test
	public void theBackButtonOfAScreenOpenedByTheAppOnlyClosesIt() {
		KonotorPrefs.setLaunchMainActivityOnFinish(app, "true");
		// A screen that the app itself opened closes without starting the main activity, even with
		// the option on.
		KonotorFeedbackActivity screen = open(new Intent().putExtra("konotor_launched_from_activity", true)).get();

		screen.findViewById(R.id.message_back_bt).performClick();

		assertTrue(screen.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// helpers

	private ActivityController<KonotorFeedbackActivity> open(Intent extras) {
		// Copies the given intent's extras onto an explicit intent for the screen; setup() runs
		// create, start and resume.
		Intent intent = new Intent(app, KonotorFeedbackActivity.class).putExtras(extras);
		return Robolectric.buildActivity(KonotorFeedbackActivity.class, intent).setup();
	}

	private static List<String> rows(KonotorFeedbackActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((Message) list.getAdapter().getItem(i)).getText());
		}
		return texts;
	}

	private static void waitForRows(final KonotorFeedbackActivity screen, final int count) throws Exception {
		waitFor(() -> rows(screen).size() == count);
	}

	private Map<String, Object> waitForMarketingStatus(final long id) throws Exception {
		waitFor(() -> server.getMarketingStatus(APP, user, id) != null);
		return server.getMarketingStatus(APP, user, id);
	}

	private int messageReceivers() {
		// Counts the app's registered receivers that match the message.received action.
		return shadowOf(app).getReceiversForIntent(new Intent("com.tordemex.konotor.message.received")).size();
	}

	private Message text(String alias, String text, long created) {
		// Messages are stored as read so that they are not counted as unread.
		return new Message.Builder().alias(alias).messageUserAlias(user).text(text).messageType(1)
				.createdMillis(created).read(true).build();
	}

	private Message marketing(long id) {
		// Unread messages from "support" whose createdMillis and alias suffix both equal the
		// marketing id.
		return new Message.Builder().alias("m" + id).messageUserAlias("support").text("Offer " + id)
				.messageType(1).createdMillis(id).marketingId(id).read(false).build();
	}

	/** Plays a voice file through the shared player, as a tap on a voice row does. */
	private void play(Activity screen) throws Exception {
		File audio = File.createTempFile("voice", ".m4a");
		// ShadowMediaPlayer plays only sources that have media info: here a 5000 ms duration and
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		new PlayerHolder.Builder().setAudioFile(audio).setActivity(screen).setMessageAlias("v1").build().run();
		assertTrue(PlayerHolder.mediaPlayer.isPlaying());
	}

	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank ARGB_8888 bitmap of the given size, compressed to JPEG at quality 90.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A down event and an up event at the same point, 50 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Runs the main looper until the SDK's background work makes the condition true (10 s at most). */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and idles the main looper between checks so that posted callbacks run;
		// it fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
