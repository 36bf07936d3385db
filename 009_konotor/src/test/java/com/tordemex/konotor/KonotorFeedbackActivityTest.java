/*
 * Robolectric tests of the feedback screen as a host opens it, built on HostFixture's fresh
 * process, replacement server and app "9002". Each test sets up state through the SDK, the
 * MessageStore or the server, then drives real views with clicks, touches and activity results.
 * waitFor drives the main looper until background uploads, fetches or playback show up. Results
 * are checked in the list adapter's Message rows, the local MessageStore and what the server
 * recorded. The helpers at the end locate rows by text or alias, dispatch raw touch events, read
 * the touch listener's VoiceRecorder through reflection and pick items from the action popup.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.asynctask.cache.ImageCache;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.FeedbackRequest;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.input.BaseTouchRecorder;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The feedback screen as the host opens it, with its text, voice and picture replies and its options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KonotorFeedbackActivityTest extends HostFixture {

	public KonotorFeedbackActivityTest() {
		// The fixture derives the key "key-9002" from this id.
		super("9002");
	}

	@Test
	public void launch_showsTheWelcomeRowFirst_thenTheStoredAndTheServersMessages() throws Exception {
		konotor().withFeedbackScreenTitle("Talk to us").withSupportName("Ana").withWelcomeMessage("Hi! Ask away.")
				.withLinking("order-\\d+", "host://");
		String userId = initNewUser();
		// Saved straight into the store, so it shows without any server round trip; it is expected
		// at index 1, after the welcome row at 0.
		new MessageStore(app).saveMessage(new Message.Builder().alias("kept-1").messageUserAlias(userId)
				.messageType(1).text("Stored before").createdMillis(1000L).build());
		// The agent reply exists only on the server, so the screen must fetch it.
		server.postAgentReply(appId, userId, "About order-12");

		KonotorFeedbackActivity screen = openScreen().get();
		final ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// The server reply arrives from background work, so the test waits for its row before
		// asserting.
		waitFor(() -> rowWithText(list, "About order-12") >= 0);

		assertEquals("Talk to us", ((TextView) screen.findViewById(R.id.conv_heading)).getText().toString());
		assertEquals("Hi! Ask away.", ((Message) list.getAdapter().getItem(0)).getText());
		assertEquals(1, rowWithText(list, "Stored before"));
		// getView binds a fresh row for that position, so its child views can be read without
		// scrolling.
		View supportRow = list.getAdapter().getView(rowWithText(list, "About order-12"), null, list);
		assertEquals("Ana", ((TextView) supportRow.findViewById(R.id.user_m_name)).getText().toString());
		URLSpan[] links = ((Spanned) ((TextView) supportRow.findViewById(R.id.messageText)).getText())
				.getSpans(0, "About order-12".length(), URLSpan.class);
		// Checks the last URLSpan found over the reply text.
		assertEquals("host://order-12", links[links.length - 1].getURL());
	}

	@Test
	public void textReply_isShownStoredUploadedAndMarkedSent() throws Exception {
		final String userId = initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		final ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		EditText reply = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);

		reply.setText("The app logs me out.");
		// tap sends DOWN then UP at y = 1.
		tap(screen.findViewById(R.id.m_message_send_bt));
		// Runs the UI work the send posted before the box is checked.
		ShadowLooper.idleMainLooper();

		assertEquals("", reply.getText().toString());
		final Message shown = (Message) list.getAdapter().getItem(rowWithText(list, "The app logs me out."));
		// Waits for upload state 1, the state this test's name calls sent.
		waitFor(() -> new MessageStore(app).findByAlias(shown.getAlias()).getUploadState() == 1);
		List<Map<String, Object>> onServer = server.getMessages(appId, userId);
		assertEquals("The app logs me out.", onServer.get(0).get("text"));
		assertEquals(shown.getAlias(), onServer.get(0).get("alias"));
	}

	@Test
	public void voiceReply_isRecordedStoredAndUploadedWithItsFile() throws Exception {
		final String userId = initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		View voiceButton = screen.findViewById(R.id.m_message_reply_voice_bt);
		int[] at = new int[2];
		// The raw Y at[1] + 1 is one pixel inside the button's top edge, so the touch falls within
		// it.
		voiceButton.getLocationOnScreen(at);

		touch(voiceButton, MotionEvent.ACTION_DOWN, at[1] + 1);
		// Read after the press, because recording starts on ACTION_DOWN.
		VoiceRecorder recorder = recorderOf(voiceButton);
		// Robolectric's recorder writes nothing, so the recording's bytes are put in its file here.
		byte[] recorded = "recorded voice".getBytes("UTF-8");
		File file = new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName());
		Files.write(file.toPath(), recorded);
		// Holds the press for over a second, so the message is kept and reported with
		// durationInSecs 1, unlike the under-a-second test below.
		Thread.sleep(1100);
		touch(voiceButton, MotionEvent.ACTION_UP, at[1] + 1);

		// The recorder's file name also serves as the message alias.
		final String alias = recorder.getAudioFileName();
		waitFor(() -> new MessageStore(app).findByAlias(alias) != null
				&& new MessageStore(app).findByAlias(alias).getUploadState() == 1);
		assertEquals(2, new MessageStore(app).findByAlias(alias).getMessageType());
		Map<String, Object> onServer = server.getMessages(appId, userId).get(0);
		assertEquals(2, ((Number) onServer.get("messageType")).intValue());
		assertEquals(1, ((Number) onServer.get("durationInSecs")).intValue());
		// The server's file behind binaryUrl must hold exactly the bytes put in the recording.
		assertArrayEquals(recorded, server.getFile((String) onServer.get("binaryUrl")));
	}

	@Test
	public void voiceMessageNotOnTheDevice_isFetchedFirst_thenPlayedWithItsProgress() throws Exception {
		String userId = initNewUser();
		// The user's voice message sent from another device: on the server, not on this one.
		byte[] voice = "voice from elsewhere".getBytes("UTF-8");
		// For example, app "9002" gives "9002_<userId>_feedback".
		String conversation = appId + "_" + userId + "_feedback";
		// Sent through ApiClient directly, so the server holds the message and its bytes while the
		// device's file store has no file for it.
		ApiClient.sendFeedbackByUserId(new FeedbackRequest.Builder().setAppId(appId).setUserAlias(userId)
				.setMessage(new Message.Builder().alias("v-1").messageType(2).messageUserAlias(userId)
						.hostConversationAlias(conversation).durationInSecs(3).build())
				.setFileStream(new ByteArrayInputStream(voice)).build());
		File local = new KonotorFileStore(app, conversation).getFile("v-1");
		// Lets Robolectric's player open the file at its expected local path once it is fetched:
		// 3000 ms long, with 0 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));

		KonotorFeedbackActivity screen = openScreen().get();
		final ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		waitFor(() -> rowWithAlias(list, "v-1") >= 0);
		View row = list.getAdapter().getView(rowWithAlias(list, "v-1"), null, list);
		row.findViewById(R.id.message_play_bt).performClick();

		// The alias is published by PlayerHolder.run only after the player has started.
		waitFor(() -> "v-1".equals(KonotorPrefs.playingMessageAlias));
		// Playback happens only after the fetched file holds the server's bytes.
		assertArrayEquals(voice, Files.readAllBytes(local.toPath()));
		assertTrue(PlayerHolder.mediaPlayer.isPlaying());
		// Binds the row again after playback started, so the bar is the one the adapter animates.
		final MediaProgressBar bar = (MediaProgressBar) list.getAdapter()
				.getView(rowWithAlias(list, "v-1"), null, list).findViewById(R.id.message_play_progress);
		waitFor(() -> bar.getMax() == 3000);
		// Advances the main looper clock one second, so the shadow player's position moves past
		// zero.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> bar.getProgress() > 0);
		// The player is a static shared across tests and the fixture does not reset it, so
		// playback is stopped here.
		PlayerHolder.stopAll();
	}

	@Test
	public void pictureReply_fromTheCamera_isDownscaledPreviewedStoredUploaded_andItsRowOpensThePhotoView()
			throws Exception {
		final String userId = initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		// Registers the stub provider under the media store authority before the camera intent is
		// built.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		chooseAction("Take a picture");
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes to EXTRA_OUTPUT, so the test writes its JPEG to that path.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream shot = new FileOutputStream(output.getPath());
		// A 1300 × 900 shot; the preview below is 650 wide.
		Bitmap.createBitmap(1300, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
		shot.close();
		// The result carries an empty intent because the picture is already in the output file.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

		Dialog preview = ShadowDialog.getLatestDialog();
		Bitmap previewed = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pic_selection_image))
				.getDrawable()).getBitmap();
		assertEquals(650, previewed.getWidth());
		// Sends the picture without a voice note.
		preview.findViewById(R.id.pic_send_without_voice).performClick();

		waitFor(() -> !server.getMessages(appId, userId).isEmpty());
		Map<String, Object> onServer = server.getMessages(appId, userId).get(0);
		// Type 3 is the picture message; both the full picture and the thumbnail must be on the
		// server.
		assertEquals(3, ((Number) onServer.get("messageType")).intValue());
		assertNotNull(server.getFile((String) onServer.get("picUrl")));
		assertNotNull(server.getFile((String) onServer.get("picThumbUrl")));
		final Message stored = new MessageStore(app).findByAlias((String) onServer.get("alias"));
		// The stored width matches the downscaled preview, not the 1300-pixel shot.
		assertEquals(650, stored.getPicWidth());
		waitFor(() -> new MessageStore(app).findByAlias(stored.getAlias()).getUploadState() == 1);

		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// Tapping the row's photo opens the photo view with the picture URL in the "kon_m" extra.
		list.getAdapter().getView(rowWithAlias(list, stored.getAlias()), null, list)
				.findViewById(R.id.photo_imageview).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(KonotorPhotoViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(stored.getPicUrl(), open.getStringExtra("kon_m"));
		KonotorPhotoViewActivity photo = Robolectric.buildActivity(KonotorPhotoViewActivity.class, open).setup().get();
		final ImageView photoView = (ImageView) photo.findViewById(R.id.photo_view);
		// The photo loads in the background, so the test waits for a 650-wide bitmap.
		waitFor(() -> photoView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth() == 650);
		photo.findViewById(R.id.message_p_back_bt).performClick();
		assertTrue(photo.isFinishing());
	}

	@Test
	public void pictureFromTheGallery_underTheDownscaleWidth_isPreviewedAtItsSize() throws Exception {
		initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		final Uri picked = Uri.parse("content://host.gallery/images/7");
		// The supplier builds a new stream for each open of the Uri.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
			// 500 × 300 is under the downscale width, so the preview keeps 500.
			Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			return new ByteArrayInputStream(jpeg.toByteArray());
		});

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		chooseAction("Upload from gallery");
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// The chosen picture comes back as the result intent's data Uri.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

		ImageView previewed = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.pic_selection_image);
		assertEquals(500, ((BitmapDrawable) previewed.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void options_hideTheControlsTheyTurnOff() throws Exception {
		// No user is created here, because only the layout is checked.
		konotor().withFeedbackFullScreen(true).withNoAudioRecording(true).withNoPictureMessaging(true);
		KonotorFeedbackActivity screen = openScreen().get();

		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The voice controls become INVISIBLE and keep their space, while the picture button is
		// GONE.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_layout_reply).getVisibility());

		// One-way inbox hides the whole reply bar, seen on a newly opened screen.
		konotor().withOneWayInbox(true);
		assertEquals(View.GONE, openScreen().get().findViewById(R.id.relative_layout_reply).getVisibility());
	}

	@Test
	public void launchMainActivityOnFinish_opensTheApp_onlyWhenTheHostDidNotOpenTheScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.getPackageName();
		launcher.activityInfo.name = "com.host.MainActivity";
		// Makes the package manager resolve the host's launcher intent to com.host.MainActivity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
		konotor().withLaunchMainActivityOnFinish(true);

		// Built straight from an intent, not through launchFeedbackScreen, as when a notification
		// opens it.
		KonotorFeedbackActivity fromNotification = Robolectric.buildActivity(KonotorFeedbackActivity.class,
				new Intent(app, KonotorFeedbackActivity.class)).setup().get();
		fromNotification.findViewById(R.id.message_back_bt).performClick();
		assertTrue(fromNotification.isFinishing());
		assertEquals("com.host.MainActivity", shadowOf(fromNotification).getNextStartedActivity().getComponent().getClassName());

		// Opened through launchFeedbackScreen, so finishing starts nothing.
		KonotorFeedbackActivity fromHost = openScreen().get();
		fromHost.findViewById(R.id.message_back_bt).performClick();
		assertTrue(fromHost.isFinishing());
		assertNull(shadowOf(fromHost).getNextStartedActivity());
	}

	@Test
	public void openingTheScreen_reportsUnreadMarketingMessagesDeliveredAndSeen() throws Exception {
		final String userId = initNewUser();
		// An unread marketing message with id 55, stored before the screen opens.
		new MessageStore(app).saveMessage(new Message.Builder().alias("m-55").messageUserAlias("support")
				.messageType(1).text("New plans").createdMillis(2000L).marketingId(55L).build());

		// Only opening the screen, with no tap, must report the message.
		openScreen();

		waitFor(() -> server.getMarketingStatus(appId, userId, 55) != null);
		Map<String, Object> status = server.getMarketingStatus(appId, userId, 55);
		// Opening reports delivered and seen as 1 and clicked as 0.
		assertEquals(1, status.get("delivered"));
		assertEquals(1, status.get("seen"));
		assertEquals(0, status.get("clicked"));
		// The reported message no longer counts as unread.
		assertTrue(new MessageStore(app).getUnreadMarketingIds().isEmpty());
	}

	@Test
	public void recordingUnderASecond_isDroppedWhenTheUserSaysNo() throws Exception {
		initNewUser();
		KonotorFeedbackActivity screen = openScreen().get();
		View voiceButton = screen.findViewById(R.id.m_message_reply_voice_bt);
		int[] at = new int[2];
		voiceButton.getLocationOnScreen(at);

		// A quick tap keeps recording until the next release.
		touch(voiceButton, MotionEvent.ACTION_DOWN, at[1] + 1);
		touch(voiceButton, MotionEvent.ACTION_UP, at[1] + 1);
		VoiceRecorder recorder = recorderOf(voiceButton);
		File file = new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName());
		// A one-byte file for the recording.
		Files.write(file.toPath(), new byte[] {1});
		// This second release ends a recording shorter than a second, which brings up the dialog.
		touch(voiceButton, MotionEvent.ACTION_UP, at[1] + 1);
		ShadowLooper.idleMainLooper();

		AlertDialog tooShort = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message Too Short", ((ShadowAlertDialog) Shadow.extract(tooShort)).getTitle().toString());
		// The negative answer drops the recording.
		tooShort.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Both the file and the stored message are gone.
		assertFalse(file.exists());
		assertNull(new MessageStore(app).findByAlias(recorder.getAudioFileName()));
	}

	@Test
	public void recordingWhoseGestureAParentTakes_isCancelled() throws Exception {
		initNewUser();
		View voiceButton = openScreen().get().findViewById(R.id.m_message_reply_voice_bt);
		touch(voiceButton, MotionEvent.ACTION_DOWN, 1);
		VoiceRecorder recorder = recorderOf(voiceButton);
		assertTrue(recorder.isRecording());

		// ACTION_CANCEL is what a view receives when a parent intercepts the gesture.
		touch(voiceButton, MotionEvent.ACTION_CANCEL, 1);
		assertFalse(recorder.isRecording());
		assertNull(new MessageStore(app).findByAlias(recorder.getAudioFileName()));
	}

	@Test
	public void clearingThePictureCache_whileItsDiskCacheIsClosed_leavesDiskReadsAnswering() throws Exception {
		ImageCache cache = ImageCache.getInstance(new ImageCache.ImageCacheParams(app, "k_cache"));
		// The disk cache is closed before the clear, which is the case under test.
		ImageCache.closeDiskCache();
		cache.clearCache();

		// A daemon thread, so a read that never returns fails the test by timeout and cannot keep
		// the JVM alive.
		FutureTask<Bitmap> read = new FutureTask<Bitmap>(() -> ImageCache.getBitmapFromDiskCache("not-cached"));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		// get throws TimeoutException if the read has not answered within 5 s; an uncached key
		// must give null.
		assertNull(read.get(5, TimeUnit.SECONDS));
	}

	/** Robolectric has no media provider: Android asks it for a content Uri for the camera's output file. */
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

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The test relies only on call; the other operations return null or 0.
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

	private void chooseAction(String title) {
		// The action sheet is the latest popup window the app shows.
		PopupWindow sheet = shadowOf(app).getLatestPopupWindow();
		View item = findText(sheet.getContentView(), title);
		((View) item.getParent()).performClick();
	}

	/**
	 * Depth-first in child order; returns the first TextView with that exact text, or null.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static VoiceRecorder recorderOf(View voiceButton) throws Exception {
		Field recorder = BaseTouchRecorder.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		// The recorder lives in the BaseTouchRecorder that the voice button uses as its touch
		// listener.
		return (VoiceRecorder) recorder.get(shadowOf(voiceButton).getOnTouchListener());
	}

	private static void touch(View view, int action, int rawY) {
		long now = SystemClock.uptimeMillis();
		// x is always 1 and y is the given value, with no meta state; down time and event time are
		// both now.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, rawY, 0));
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 1);
		touch(view, MotionEvent.ACTION_UP, 1);
	}

	/**
	 * Returns the first matching index or -1; text.equals tolerates rows with null text.
	 */
	private static int rowWithText(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(((Message) list.getAdapter().getItem(i)).getText())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first matching index or -1; alias.equals tolerates rows with a null alias.
	 */
	private static int rowWithAlias(ListView list, String alias) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (alias.equals(((Message) list.getAdapter().getItem(i)).getAlias())) {
				return i;
			}
		}
		return -1;
	}
}
