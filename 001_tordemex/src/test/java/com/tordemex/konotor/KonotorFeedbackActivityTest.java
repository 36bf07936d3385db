/*
 * Drives the feedback screen end to end against the replacement server. Each test sets Konotor
 * options, runs initUser, opens the screen through a host activity and waits in loaded until the
 * screen's first server fetch has ended. Checks read the adapter's Message rows, the inflated row
 * views and the screen's controls. Reply tests then poll the server for the user's last message
 * and the local MessageStore until that row's upload state reaches 1. The helpers at the end read
 * texts and rows, find a row's view by its text, and hand broadcasts to the screen's receiver by
 * hand.
 */
package com.tordemex.konotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.popup.ActionItem;
import com.tordemex.popup.ActionPopup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The feedback screen as 001's Konotor opens it: what it shows, the options it honours, the three replies. */
public class KonotorFeedbackActivityTest extends HostApp {

	/**
	 * The app id registered with the server in newProcess, with the key "key-1012". This keeps
	 * this class's users and messages apart from those of the other test classes.
	 */
	public KonotorFeedbackActivityTest() {
		super("1012");
	}

	@Test
	public void launch_showsTheWelcomeRowTheStoredConversationAndWhatTheServerHolds() throws Exception {
		// Options are set before init and before the screen opens, so the screen reads them when
		// it is created.
		Konotor.getInstance(app).withFeedbackScreenTitle("Talk to us").withWelcomeMessage("Hi! Ask us anything.");
		String user = initUser();
		// The first reply reaches the device by push and is stored before the screen opens. The
		// second exists only on the server, so the screen can show it only after its fetch.
		Konotor.getInstance(app).handleGcmOnMessage(push(server.postAgentReply(appId, user, "Pushed earlier")));
		server.postAgentReply(appId, user, "Only on the server");

		KonotorFeedbackActivity screen = loaded(openScreen().get());

		// launchFeedbackScreen marks its intent with this extra, and the back-press test depends
		// on that mark.
		assertTrue(screen.getIntent().getBooleanExtra("konotor_launched_from_activity", false));
		assertEquals("Talk to us", text(screen, R.id.conv_heading));
		// The welcome row comes first, then the replies in the order they were posted.
		assertEquals(Arrays.asList("Hi! Ask us anything.", "Pushed earlier", "Only on the server"), rows(screen));
		// Without the custom support image option, a support row shows the very Drawable that
		// newProcess set as the host app icon.
		assertSame(appIcon(), ((ImageView) row(screen, "Only on the server").findViewById(R.id.contactimage)).getDrawable());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
	}

	@Test
	public void options_fullScreenAndHiddenControls() throws Exception {
		// All four options are set together, so one screen shows every hidden or changed control.
		Konotor.getInstance(app).withFeedbackFullScreen(true).withNoAudioRecording(true).withNoPictureMessaging(true)
				.withOneWayInbox(true);
		initUser();

		KonotorFeedbackActivity screen = loaded(openScreen().get());

		// FLAG_FULLSCREEN is one bit among the window flags, so it is masked out rather than
		// compared.
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The audio controls stay in the layout as INVISIBLE, while the picture button and the
		// reply bar are removed as GONE.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.speakerToggle_img).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.m_message_reply_voice_bt).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.konotor_m_message_reply_pic).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.relative_layout_reply).getVisibility());
	}

	@Test
	public void options_supportNameAndImage_links_andGalleryOnlyPictures() throws Exception {
		Konotor.getInstance(app).withSupportName("Ana from support").withUsesCustomSupportImage(true)
				.withLinking("ORDER-\\d+", "shop://").withNoPhotoOption(true);
		String user = initUser();
		server.postAgentReply(appId, user, "Your ORDER-42 ships today");

		KonotorFeedbackActivity screen = loaded(openScreen().get());

		View row = row(screen, "Your ORDER-42 ships today");
		assertEquals("Ana from support", ((TextView) row.findViewById(R.id.user_m_name)).getText().toString());
		// With the custom image option the row shows some drawable other than the app icon; only
		// the inequality is checked.
		assertNotSame(appIcon(), ((ImageView) row.findViewById(R.id.contactimage)).getDrawable());
		CharSequence shown = ((TextView) row.findViewById(R.id.messageText)).getText();
		URLSpan[] links = ((Spanned) shown).getSpans(0, shown.length(), URLSpan.class);
		// The last span is the one taken, so any other links the text view adds before it do not
		// affect the check.
		assertEquals("shop://ORDER-42", links[links.length - 1].getURL());
		// With the no-photo option, tapping the picture button offers no choice dialog.
		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no camera choice
		// Instead, the gallery picker is started for a result straight away.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void actionPopup_horizontal_putsItsItemsInARowWithASeparatorBetween() throws Exception {
		// The popup is built from the application context alone, with no screen or server
		// involved.
		ActionPopup popup = new ActionPopup(app, 0);
		popup.addActionItem(new ActionItem(1, "Take a picture", null));
		popup.addActionItem(new ActionItem(2, "Upload from gallery", null));

		// tracks is private, so it is read through HostApp.field.
		LinearLayout tracks = (LinearLayout) field(ActionPopup.class, "tracks").get(popup);
		assertEquals(LinearLayout.HORIZONTAL, tracks.getOrientation());
		// Two items plus the one separator between them make three children.
		assertEquals(3, tracks.getChildCount());
	}

	@Test
	public void launchMainActivityOnFinish_startsTheAppOnlyWhenTheScreenWasNotOpenedFromIt() throws Exception {
		Konotor.getInstance(app).withLaunchMainActivityOnFinish(true);
		initUser();
		// This is the launcher intent for the host package. Registering a ResolveInfo for it gives
		// the package manager a main activity to find, named com.host.MainActivity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo main = new ResolveInfo();
		main.activityInfo = new ActivityInfo();
		main.activityInfo.packageName = app.getPackageName();
		main.activityInfo.name = "com.host.MainActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);

		// This screen is opened through openScreen, so its intent carries
		// konotor_launched_from_activity, and back starts nothing.
		KonotorFeedbackActivity fromHost = openScreen().get();
		fromHost.onBackPressed();
		assertNull(shadowOf(fromHost).getNextStartedActivity());

		// A bare intent lacks that extra, so back on this screen starts the resolved main
		// activity.
		KonotorFeedbackActivity fromNotification = Robolectric
				.buildActivity(KonotorFeedbackActivity.class, new Intent(app, KonotorFeedbackActivity.class)).setup().get();
		fromNotification.onBackPressed();
		assertEquals("com.host.MainActivity", shadowOf(fromNotification).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void textReply_isShownStoredUploadedAndMarkedSent() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = loaded(openScreen().get());

		((EditText) screen.findViewById(R.id.m_message_reply_text_bt)).setText("The app logs me out");
		// tap sends a down and an up event at the same point, as a finger press would.
		tap(screen.findViewById(R.id.m_message_send_bt));

		assertTrue(rows(screen).contains("The app logs me out")); // shown before the upload ends
		// The reply field is emptied as soon as the message is sent.
		assertEquals("", text(screen, R.id.m_message_reply_text_bt));
		// The check accepts any value. lastMessage returns null until the server holds at least
		// one message, so waitFor keeps polling until the first upload arrives.
		Map<String, Object> sent = waitFor(() -> lastMessage(user), m -> true);
		assertEquals("The app logs me out", sent.get("text"));
		// The server's alias ties the upload to the local row, which is then polled until its
		// upload state is 1.
		String alias = String.valueOf(sent.get("alias"));
		waitFor(() -> new MessageStore(app).findByAlias(alias).getUploadState(), state -> state == 1);
	}

	@Test
	public void voiceReply_isRecordedStoredAndUploadedWithItsFile() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = loaded(openScreen().get());
		View voice = screen.findViewById(R.id.m_message_reply_voice_bt);
		// This is the button's position on screen; the touches go one pixel inside it.
		int[] at = new int[2];
		voice.getLocationOnScreen(at);

		long down = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the recording dialog
		Thread.sleep(1200); // hold the button for more than a second
		// The up event ends the recording. Microphone.stop then writes the VOICE bytes into the
		// output file, which is what the server later holds.
		voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 1200, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));

		// The reply just sent is the adapter's last item.
		Message row = screen.getAdapter().getItem(screen.getAdapter().getCount() - 1);
		assertEquals(2, row.getMessageType()); // shown before the upload ends
		// The duration must be at least one second, which the real 1200 ms sleep supplies.
		assertTrue(row.getDurationInSecs() >= 1);
		Map<String, Object> sent = waitFor(() -> lastMessage(user), m -> true);
		assertEquals(2, ((Number) sent.get("messageType")).intValue());
		// binaryUrl names the uploaded file on the server, and its bytes must be exactly what the
		// Microphone shadow wrote.
		assertArrayEquals(VOICE, server.getFile(String.valueOf(sent.get("binaryUrl"))));
		waitFor(() -> new MessageStore(app).findByAlias(row.getAlias()).getUploadState(), state -> state == 1);
	}

	@Test
	public void pictureReply_isDownscaledPreviewedStoredAndUploadedWithItsThumbnail() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = loaded(openScreen().get());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A 1900 by 1200 JPEG made by the jpeg helper.
		byte[] photo = jpeg(1900, 1200);
		// The content resolver returns these bytes for the picked URI, with a new stream on each
		// open.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));

		screen.findViewById(R.id.konotor_m_message_reply_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Upload from gallery"
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// This hands the picker's OK result, carrying the URI, back to the screen as if the user
		// had chosen the picture.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		// The preview is the latest dialog shown.
		Dialog preview = ShadowDialog.getLatestDialog();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.pic_selection_image)).getDrawable()).getBitmap();
		// Integer division gives 1900 / 3 = 633. The same value is expected as picWidth on the
		// server, so the uploaded picture has the preview's width.
		assertEquals(1900 / 3, shown.getWidth()); // downscaled to about 600 px wide
		// Sends the picture without adding a voice note.
		preview.findViewById(R.id.pic_send_without_voice).performClick();

		Message row = screen.getAdapter().getItem(screen.getAdapter().getCount() - 1);
		assertEquals(3, row.getMessageType()); // shown before the upload ends
		Map<String, Object> sent = waitFor(() -> lastMessage(user), m -> true);
		assertEquals(1900 / 3, ((Number) sent.get("picWidth")).intValue());
		assertEquals("image/jpeg", sent.get("picMimeFormat"));
		// Both the picture and its thumbnail must exist on the server and be non-empty.
		assertTrue(server.getFile(String.valueOf(sent.get("picUrl"))).length > 0);
		assertTrue(server.getFile(String.valueOf(sent.get("picThumbUrl"))).length > 0);
		waitFor(() -> new MessageStore(app).findByAlias(row.getAlias()).getUploadState(), state -> state == 1);
	}

	@Test
	public void pushWhileTheScreenIsOpen_postsNoNotification_andTheScreensReceiverReloadsKeepingFocus() throws Exception {
		String user = initUser();
		KonotorFeedbackActivity screen = loaded(openScreen().get());
		EditText reply = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		// Focus is placed in the reply field before the push, so the test can check that the
		// reload keeps it.
		reply.requestFocus();

		// handleGcmOnMessage stores the reply and sends the app broadcast, but the screen's
		// receiver is invoked by hand on the next line.
		Konotor.getInstance(app).handleGcmOnMessage(push(server.postAgentReply(appId, user, "Still there?")));
		deliverLastMessageBroadcast(screen);

		// While the screen is open, a push posts no notification at all.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
		assertTrue(rows(screen).contains("Still there?"));
		assertTrue(reply.isFocused());

		// The second round moves focus to the list, to show that the reload keeps whichever view
		// has focus, not just the text field.
		screen.findViewById(R.id.conversation_haed_list).requestFocus();
		Konotor.getInstance(app).handleGcmOnMessage(push(server.postAgentReply(appId, user, "Hello?")));
		deliverLastMessageBroadcast(screen);
		assertTrue(rows(screen).contains("Hello?"));
		assertTrue(screen.findViewById(R.id.conversation_haed_list).isFocused());
	}

	/** Waits until the screen's first fetch from the server has ended (its title no longer reads "Loading..."). */
	private static KonotorFeedbackActivity loaded(KonotorFeedbackActivity screen) throws Exception {
		// HostApp.waitFor runs the main looper between polls so the fetch's result can reach the
		// title. It fails after ten seconds.
		waitFor(() -> text(screen, R.id.conv_heading), title -> !"Loading...".equals(title));
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Texts come from the adapter's Message items, not from views, so rows that are off screen and
	 * the welcome row all count.
	 */
	private static List<String> rows(KonotorFeedbackActivity screen) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < screen.getAdapter().getCount(); i++) {
			texts.add(screen.getAdapter().getItem(i).getText());
		}
		return texts;
	}

	private static View row(KonotorFeedbackActivity screen, String text) {
		ListView list = (ListView) screen.findViewById(R.id.conversation_haed_list);
		// Finds the row's index by its text and asks the list's adapter for a fresh view; if two
		// rows share a text, the first one is used.
		return list.getAdapter().getView(rows(screen).indexOf(text), null, list);
	}

	private Drawable appIcon() throws Exception {
		// This is the same lookup through which newProcess set the icon, so assertSame compares
		// against that drawable.
		return app.getPackageManager().getApplicationIcon(app.getPackageName());
	}

	private Map<String, Object> lastMessage(String user) {
		List<Map<String, Object>> messages = server.getMessages(appId, user);
		// Null while the server has no message yet, which keeps waitFor polling.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/**
	 * Hands the last message broadcast to the receiver the screen registered, with the screen as its context as
	 * Android does (Robolectric's own delivery passes the screen's base context).
	 */
	private void deliverLastMessageBroadcast(KonotorFeedbackActivity screen) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = null;
		// Keeps the latest matching broadcast, because earlier pushes in the same test left theirs
		// in the list too.
		for (Intent i : sent) {
			if ("com.tordemex.konotor.message.received".equals(i.getAction())) last = i;
		}
		int delivered = 0;
		// Every registered receiver whose filter has the action gets the broadcast. Because
		// delivered must equal 1, only the screen's receiver may be listening.
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			if (registered.getIntentFilter().hasAction(last.getAction())) {
				registered.getBroadcastReceiver().onReceive(screen, last);
				delivered++;
			}
		}
		assertEquals(1, delivered);
	}

	private static byte[] jpeg(int width, int height) {
		// A solid-colour bitmap compressed at quality 90; its bytes are what the content resolver
		// returns for the picked URI.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
