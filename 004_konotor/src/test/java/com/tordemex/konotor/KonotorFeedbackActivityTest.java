/*
 * Drives the feedback screen in Robolectric against the replacement server. Each test inits the
 * SDK through initAndWait, opens the screen with open (mostly on the intent that launchedByHost
 * captures from Konotor.launchFeedbackScreen), and works its views with clicks and synthetic touch
 * events. It then waits on the server, the message store or the list adapter. open stores the
 * built activity in screen, which list, row, item, indexOf and text read, and userId is the key
 * under which the server's messages, push ids and marketing statuses are looked up. Uploads and
 * fetches finish after the triggering call returns, so results are awaited with waitFor rather
 * than asserted at once.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.camera.PictureSaver;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.input.BaseTouchRecorder;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The feedback screen as a host opens it: what it shows, the options it honours, and the three kinds of reply. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KonotorFeedbackActivityTest extends HostTestBase {

	/**
	 * The SDK user id returned by initAndWait, used to query what the server received for this
	 * user.
	 */
	private String userId;
	/**
	 * Set by each open call, so helpers always look at the screen opened most recently.
	 */
	private KonotorFeedbackActivity screen;

	@Override
	protected String appId() {
		// The base class derives the app key from this, giving "key-4402".
		return "4402";
	}

	/**
	 * JUnit runs the base class's freshProcess first, so this adds to a fresh app: an icon for the
	 * host package and MediaScanner registered under the media store authority.
	 */
	@Before
	public void hostAppWithIconAndMediaStore() {
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The device's media store, as far as a camera intent needs it: it scans a file into a Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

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

	@Test
	public void launchFeedbackScreen_showsWelcomeFirstThenTheServersConversation_andSendsThePushId() throws Exception {
		konotor.withFeedbackScreenTitle("Talk to us").withSupportName("Ana").withWelcomeMessage("Hi! Ask us.")
				.withLinking("order-\\d+", "shop://orders/");
		userId = initAndWait();
		server.postAgentReply(appId(), userId, "Your order-42 ships today");
		// The registration id must exist before the screen opens, so that the upload awaited at
		// the end has an id to send.
		waitFor(() -> !GCMRegistrar.getRegistrationId(app).isEmpty()); // the SDK's own registration

		open(launchedByHost());
		// Two rows are expected: the welcome message, then the agent's reply fetched from the
		// server.
		waitForRows(2);

		assertEquals("Talk to us", text(R.id.conv_heading));
		View welcome = row(0);
		assertEquals("Hi! Ask us.", ((TextView) welcome.findViewById(R.id.messageText)).getText().toString());
		assertEquals("Ana", ((TextView) welcome.findViewById(R.id.user_m_name)).getText().toString());
		Spanned reply = (Spanned) ((TextView) row(1).findViewById(R.id.messageText)).getText();
		URLSpan[] links = reply.getSpans(0, reply.length(), URLSpan.class);
		// The custom link is expected as the last URL span of the reply text.
		assertEquals("shop://orders/order-42", links[links.length - 1].getURL());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
		waitFor(() -> server.getPushIds(appId(), userId).contains(GCMRegistrar.getRegistrationId(app)));
	}

	@Test
	public void options_hideTheVoicePictureAndReplyControls_andGoFullScreen() throws Exception {
		konotor.withNoAudioRecording(true).withNoPictureMessaging(true).withOneWayInbox(true)
				.withFeedbackFullScreen(true);
		userId = initAndWait();
		open(launchedByHost());

		// The voice controls are INVISIBLE, so they keep their place in the layout, while the
		// picture button and the reply bar are GONE and take no space.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_send_bt).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
		// Full screen is read as one bit of the window's flags.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void launchMainActivityOnFinish_opensTheAppOnlyWhenTheScreenWasNotOpenedFromIt() throws Exception {
		konotor.withLaunchMainActivityOnFinish(true);
		userId = initAndWait();
		// A plain Activity is registered as the package's MAIN/LAUNCHER entry, so there is a main
		// activity for the SDK to start.
		ComponentName main = new ComponentName(app, Activity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		// This intent lacks the konotor_launched_from_activity extra, so pressing back must start
		// the launcher activity.
		open(new Intent(app, KonotorFeedbackActivity.class)); // as from a notification
		screen.findViewById(R.id.message_back_bt).performClick();
		assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());

		// launchedByHost's intent carries the extra, so this time back starts nothing.
		open(launchedByHost());
		screen.findViewById(R.id.message_back_bt).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void textReply_isShownStoredUploadedAndMarkedSent() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		EditText box = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		box.setText("The app logs me out");
		// tap sends a real down/up pair rather than performClick, so the button's touch handling
		// runs.
		tap(screen.findViewById(R.id.m_message_send_bt));

		// Sending clears the reply box.
		assertEquals("", box.getText().toString());
		// item waits until the adapter has at least two rows and returns the second.
		Message shown = item(1);
		assertEquals("The app logs me out", shown.getText());
		waitFor(() -> server.getMessages(appId(), userId).size() == 1);
		assertEquals("The app logs me out", server.getMessages(appId(), userId).get(0).get("text"));
		// The test waits for upload state 1, the stored mark of a sent message.
		waitFor(() -> new MessageStore(app).findByAlias(shown.getAlias()).getUploadState() == 1);
	}

	@Test
	public void voiceReply_isRecordedStoredAndUploaded_andAVoiceMessageIsFetchedAndPlayedWithProgress() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);
		int[] at = new int[2];
		voice.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		// A press at the button's on-screen location reaches its touch listener, which starts a
		// recording.
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		// The recorder is read by reflection from BaseTouchRecorder's private field, to learn the
		// conversation alias and file name it chose.
		VoiceRecorder recorder = (VoiceRecorder) field(BaseTouchRecorder.class, "recorder")
				.get(shadowOf(voice).getOnTouchListener());
		File recording = new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName());
		byte[] clip = "aac clip".getBytes("UTF-8");
		write(recording, clip); // what the microphone would have written
		// Holding for more than a second makes the recorded duration at least 1 second, as
		// asserted below.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, at[0], at[1] + 1, 0));

		Message recorded = new MessageStore(app).findByAlias(recorder.getAudioFileName());
		// Type 2 is the voice type, the same value the push below sends as kon_message_type.
		assertEquals(2, recorded.getMessageType());
		assertTrue(recorded.getDurationInSecs() >= 1);
		waitFor(() -> server.getMessages(appId(), userId).size() == 1);
		String binaryUrl = (String) server.getMessages(appId(), userId).get(0).get("binaryUrl");
		// The server must hold exactly the bytes written to the recording file.
		assertArrayEquals(clip, server.getFile(binaryUrl));
		waitFor(() -> new MessageStore(app).findByAlias(recorded.getAlias()).getUploadState() == 1);

		// Support answers by voice; the clip is not on the device until it is played.
		String conversation = appId() + "_" + userId + "_feedback";
		// The conversation alias is appId, user id and "feedback" joined by underscores, e.g.
		// "4402_<userId>_feedback".
		File answer = new KonotorFileStore(app, conversation).getFile("voice-answer");
		// The shadow player is told this path lasts 3000 ms with no preparation delay, so playback
		// of the answer can start and report that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(answer.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The push reuses the uploaded clip's binaryUrl as the answer's file, so playing the
		// answer fetches the same bytes.
		konotor.handleGcmOnMessage(new Intent().putExtra("source", "konotor").putExtra("kon_c", conversation)
				.putExtra("kon_m", "voice-answer").putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", "2").putExtra("kon_m_bin_url", binaryUrl)
				.putExtra("kon_m_duration", "3").putExtra("kon_created_mill", "5000"));
		deliverReloadToScreen();
		// The static player is cleared before the click, so the player checked afterwards was made
		// by this playback.
		PlayerHolder.mediaPlayer = null;
		int index = indexOf("voice-answer");
		row(index).findViewById(R.id.message_play_bt).performClick();

		waitFor(() -> "voice-answer".equals(KonotorPrefs.playingMessageAlias));
		// Playing fetched the clip into the answer file.
		assertArrayEquals(clip, Files.readAllBytes(answer.toPath()));
		assertTrue(PlayerHolder.mediaPlayer.isPlaying());
		MediaProgressBar progress = (MediaProgressBar) row(index).findViewById(R.id.message_play_progress);
		// The progress bar's maximum follows the 3000 ms duration given to the shadow player.
		waitFor(() -> progress.getMax() == 3000);
	}

	@Test
	public void voiceReply_tappedAndSentWithTheDialogsButton_leavesTheNextPressAndHoldRecording() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);
		VoiceRecorder recorder = (VoiceRecorder) field(BaseTouchRecorder.class, "recorder")
				.get(shadowOf(voice).getOnTouchListener());
		// This down and up come 50 ms apart.
		tap(voice); // a short tap records until the next release
		write(new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName()),
				"tapped".getBytes("UTF-8"));
		Thread.sleep(1100);
		// This presses send in the recording dialog, the latest dialog shown.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.v_send_bt)); // the recording dialog's send
		waitFor(() -> server.getMessages(appId(), userId).size() == 1);
		String tapped = recorder.getAudioFileName();

		int[] at = new int[2];
		voice.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		// Each new press must pick a new file name, so the held clip cannot overwrite the tapped
		// one.
		assertNotEquals("the press starts a new recording", tapped, recorder.getAudioFileName());
		byte[] held = "held".getBytes("UTF-8");
		write(new KonotorFileStore(app, recorder.getConversationAlias()).getFile(recorder.getAudioFileName()), held);
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, at[0], at[1] + 1, 0));

		waitFor(() -> server.getMessages(appId(), userId).size() == 2);
		// The second upload must carry the held bytes, not those of the tapped recording.
		assertArrayEquals(held, server.getFile((String) server.getMessages(appId(), userId).get(1).get("binaryUrl")));
	}

	@Test
	public void pictureReply_fromTheGallery_isDownscaledPreviewedStoredAndUploadedWithItsThumbnail() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		Uri picked = Uri.parse("content://gallery/photo/1");
		// The gallery picture is 1300 by 200 pixels.
		byte[] jpeg = jpeg(1300, 200);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Upload from gallery"
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The picked Uri comes back to the screen as the picker's result.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Dialog preview = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) preview.findViewById(R.id.pic_selection_image);
		// The 1300-pixel-wide picture is shown at 650, half its width, and the stored copy below
		// has the same width.
		assertEquals(650, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		preview.findViewById(R.id.pic_send_without_voice).performClick();

		Message sent = item(1);
		assertEquals(3, sent.getMessageType());
		// picUrl is a file Uri string; its path gives the stored picture.
		byte[] stored = Files.readAllBytes(new File(Uri.parse(sent.getPicUrl()).getPath()).toPath());
		assertEquals(650, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
		waitFor(() -> server.getMessages(appId(), userId).size() == 1);
		Map<String, Object> uploaded = server.getMessages(appId(), userId).get(0);
		assertNotNull(server.getFile((String) uploaded.get("picUrl")));
		// The full picture and its thumbnail are uploaded as two separate files.
		assertNotNull(server.getFile((String) uploaded.get("picThumbUrl")));
		waitFor(() -> new MessageStore(app).findByAlias(sent.getAlias()).getUploadState() == 1);

		// Row 1 is the picture; clicking it opens the photo viewer with the message's picUrl in
		// the kon_m extra.
		row(1).findViewById(R.id.photo_imageview).performClick();
		Intent photo = shadowOf(screen).getNextStartedActivity();
		assertEquals(KonotorPhotoViewActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(sent.getPicUrl(), photo.getStringExtra("kon_m"));
	}

	@Test
	public void pictureSources_cameraCapturesIntoThePhotosDir_noPhotoOptionGoesStraightToTheGallery() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take a picture"
		ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// EXTRA_OUTPUT tells the camera where to write, and that file must be in the SDK's photos
		// folder.
		File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(KonotorPrefs.getPhotosDir(app), photo.getParentFile());
		write(photo, jpeg(400, 300));
		// The result carries no data; the picture is read from the EXTRA_OUTPUT file.
		shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.pic_selection_image);
		// A 400-pixel-wide picture is previewed at its own width.
		assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		konotor.withNoPhotoOption(true);
		// The reset drops the earlier dialog, so the null check sees only what this click shows.
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void takeAPicture_whenNoPhotoFileCanBeMade_startsNoCamera() throws Exception {
		userId = initAndWait();
		open(launchedByHost());
		File photos = KonotorPrefs.getPhotosDir(app);
		// Replacing the photos folder with a file makes creating a photo file fail.
		assertTrue(photos.delete());
		write(photos, new byte[0]); // a file where the photos folder should be
		// Starts left over from earlier steps are cleared, so the null check covers only this
		// click.
		shadowOf(screen).clearNextStartedActivities();
		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Take a picture"
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
	}

	@Test
	public void pictureSaver_keepsTheCamerasPicture_andHandsItsFileToTheCallback() throws Exception {
		final Bundle[] got = new Bundle[1];
		byte[] jpeg = jpeg(10, 10);
		// The callback keeps the message's data bundle and returns true once it is set.
		new PictureSaver(app, m -> (got[0] = m.getData()) != null).onPictureTaken(jpeg, null);
		// The "p_f_p" entry is a file Uri whose file holds exactly the camera's bytes.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(Uri.parse(got[0].getString("p_f_p")).getPath()).toPath()));
	}

	@Test
	public void aClickedMarketingNotification_isReportedOnce_notAgainOnTheNextResume() throws Exception {
		userId = initAndWait();
		// Opened as a clicked marketing notification with id 43, with no host extra.
		ActivityController<KonotorFeedbackActivity> controller = Robolectric.buildActivity(KonotorFeedbackActivity.class,
				new Intent(app, KonotorFeedbackActivity.class).putExtra("kon_clicked", "true")
						.putExtra("konotor_marketing_id", 43L)).setup();
		waitFor(() -> server.getMarketingStatus(appId(), userId, 43L) != null);
		assertEquals(1, server.getMarketingStatus(appId(), userId, 43L).get("clicked"));

		// Pausing and resuming runs onResume again, as returning from another activity does.
		controller.pause().resume(); // e.g. back from the camera
		// There is no event to wait for when nothing should happen, so a fixed pause gives any
		// second report time to arrive.
		Thread.sleep(500);
		assertEquals(1, server.getMarketingStatus(appId(), userId, 43L).get("reports"));
	}

	private Intent launchedByHost() {
		// A host activity is built so that its outgoing intent can be captured instead of the
		// screen being started.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		konotor.launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		// Every intent this helper returns must carry this extra.
		assertTrue(open.getBooleanExtra("konotor_launched_from_activity", false));
		return open;
	}

	private void open(Intent intent) {
		// setup takes the activity through create, start and resume.
		ActivityController<KonotorFeedbackActivity> controller =
				Robolectric.buildActivity(KonotorFeedbackActivity.class, intent).setup();
		screen = controller.get();
	}

	/**
	 * Hands the last reload broadcast to the screen's receiver as Android does, with the activity that registered
	 * it as the context (Robolectric passes the activity's base context, which the receiver ignores).
	 */
	private void deliverReloadToScreen() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent reload = null;
		// If several reload broadcasts were sent, the last one is kept.
		for (Intent i : sent) {
			if ("com.tordemex.konotor.message.received".equals(i.getAction())) {
				reload = i;
			}
		}
		// Each receiver registered for the intent is called directly, with the screen as its
		// context.
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(reload)) {
			receiver.onReceive(screen, reload);
		}
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.conversation_haed_list);
	}

	private void waitForRows(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The check is at least count, so extra rows do not block the wait.
				return list().getAdapter().getCount() >= count;
			}
		});
	}

	private Message item(int position) throws Exception {
		// A position needs position + 1 rows, e.g. item(1) waits for two.
		waitForRows(position + 1);
		return (Message) list().getAdapter().getItem(position);
	}

	private int indexOf(final String alias) throws Exception {
		// One-element array so the lambda can write the index; a match seen later in the loop
		// overwrites an earlier one.
		final int[] found = {-1};
		waitFor(() -> {
			for (int i = 0; i < list().getAdapter().getCount(); i++) {
				if (alias.equals(((Message) list().getAdapter().getItem(i)).getAlias())) {
					found[0] = i;
				}
			}
			return found[0] >= 0;
		});
		return found[0];
	}

	/** The row as the list binds it. */
	private View row(int position) throws Exception {
		waitForRows(position + 1);
		// A null convertView makes the adapter bind a fresh row, separate from any row the list
		// has laid out.
		return list().getAdapter().getView(position, null, list());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Coordinates (1, 1) are local to the view, so the touch lands inside it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A single solid colour, compressed at JPEG quality 90.
		new Canvas(bitmap).drawColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		// Any existing file is overwritten.
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
