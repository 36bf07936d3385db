/*
 * Checks how MessageAdapter builds conversation rows inside a Robolectric activity. It covers row
 * type and sender name for own and support messages, text with links or rendered HTML, the upload
 * tick and time, audio duration and playback, picture thumbnails and the photo view they open, row
 * recycling and the fallback for an unknown type. message builds each test message with a
 * conversation and the current time filled in, and adapter wraps the messages; rows come from
 * getView with the list as parent. The user id in preferences decides which sender counts as own,
 * and the static player is stopped after every test.
 */
package com.tordemex.konotor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.KonotorPhotoViewActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Rows of the conversation list, the play button and the photo view. */
@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {
	private Activity activity;
	private ListView list;
	/**
	 * One timestamp shared by every message and by the expected time text.
	 */
	private final long now = System.currentTimeMillis();
	/**
	 * A plain color drawable set as the app icon, so the support row's contact image can be
	 * compared with it.
	 */
	private final Drawable appIcon = new ColorDrawable(Color.RED);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new ListView(activity);
		// Messages whose sender is me are then treated as the user's own.
		KonotorPrefs.setUserId(activity, "me");
		shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), appIcon);
	}

	@After
	public void stopPlayer() {
		// The player state is static, so a voice message started in one test would otherwise still
		// be playing in the next.
		PlayerHolder.stopAll();
	}

	@Test
	public void ownTextRow_showsTextWithLinks_timeAndTick() {
		// Upload state 1 on an own message makes the upload tick visible.
		MessageAdapter adapter = adapter(message("t1", "me", 1).text("See http://example.org").uploadState(1));

		View row = adapter.getView(0, null, list);

		// Own rows use view type 0 and support rows view type 1, as the next test checks.
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals("You", text(row, R.id.user_m_name));
		assertEquals(View.VISIBLE, row.findViewById(R.id.upload_status).getVisibility());
		TextView body = row.findViewById(R.id.messageText);
		assertEquals("See http://example.org", body.getText().toString());
		// The URL inside the text becomes a link span, which links collects.
		assertEquals(Arrays.asList("http://example.org"), links(body));
		assertEquals(CommonUtils.formatTime(now), text(row, R.id.message_m_time));
	}

	@Test
	public void supportHtmlRow_isOnTheRightWithSupportNameIconAndRenderedText() {
		// The support name shown on the row comes from preferences.
		KonotorPrefs.setSupportName(activity, "Helpdesk");
		MessageAdapter adapter = adapter(message("h1", "support", 4).text("<b>FAQ</b> here"));

		View row = adapter.getView(0, null, list);

		assertEquals(1, adapter.getItemViewType(0));
		assertEquals("Helpdesk", text(row, R.id.user_m_name));
		assertEquals(View.GONE, row.findViewById(R.id.upload_status).getVisibility());
		assertEquals(appIcon, ((ImageView) row.findViewById(R.id.contactimage)).getDrawable());
		// Trimmed, so whitespace left over from rendering does not matter.
		assertEquals("FAQ here", text(row, R.id.messageText).trim());
	}

	@Test
	public void audioRow_showsDuration_andItsButtonPlaysTheVoiceMessage() throws Exception {
		// The voice file is stored under the alias v1 in the file store for conv-a, matching the
		// message built below.
		File voice = new KonotorFileStore(activity, "conv-a").getFile("v1");
		write(voice, new byte[] {1, 2, 3});
		// Tells the shadow media player that this path is a 65000 ms clip, so it can prepare and
		// play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
		MessageAdapter adapter = adapter(message("v1", "support", 2).durationInSecs(65).hostConversationAlias("conv-a"));

		View row = adapter.getView(0, null, list);
		// 65 seconds are shown as one minute and five seconds.
		assertEquals("1 min 5 secs", text(row, R.id.message_m_duration));
		assertEquals(View.GONE, row.findViewById(R.id.messageText).getVisibility());
		View play = row.findViewById(R.id.message_play_bt);
		assertEquals(View.VISIBLE, play.getVisibility());

		play.performClick();
		// Playback starts asynchronously, so this polls up to 100 times, 50 ms apart, for the
		// playing alias.
		for (int i = 0; i < 100 && !"v1".equals(KonotorPrefs.playingMessageAlias); i++) Thread.sleep(50);

		assertEquals("v1", KonotorPrefs.playingMessageAlias);
		assertTrue(PlayerHolder.mediaPlayer.isPlaying());
		// Playing a voice message marks it read.
		assertTrue(adapter.getItem(0).isRead());
	}

	@Test
	public void pictureRow_showsItsThumbnail_andOpensThePhotoViewOnce() throws Exception {
		// The thumbnail and the full picture are separate PNG files given as file URIs, with
		// different sizes so the loaded one can be told apart.
		String thumb = pngUrl("thumb", 4, 3);
		String full = pngUrl("full", 16, 12);
		MessageAdapter adapter = adapter(message("p1", "support", 3).picThumbUrl(thumb).picThumbWidth(4).picThumbHeight(3).picUrl(full));

		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.photo_rel_container).getVisibility());
		ImageView photo = row.findViewById(R.id.photo_imageview);
		// The thumbnail loads in the background. Each pass sleeps and then runs main-looper tasks,
		// until the drawable is a bitmap 4 pixels wide or about 5 seconds have passed.
		for (int i = 0; i < 100 && width(photo.getDrawable()) != 4; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(4, width(photo.getDrawable()));

		photo.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(KonotorPhotoViewActivity.class.getName(), opened.getComponent().getClassName());
		// The photo view gets the full picture URL in kon_m, not the thumbnail URL.
		assertEquals(full, opened.getStringExtra("kon_m"));
		// The single click started no second activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pictureRowWithoutUrls_showsItsText() {
		// With no picture URLs, the message text is shown instead.
		View row = adapter(message("p2", "support", 5).text("caption")).getView(0, null, list);

		assertEquals(View.GONE, row.findViewById(R.id.photo_rel_container).getVisibility());
		assertEquals("caption", text(row, R.id.messageText));
	}

	@Test
	public void recycledPictureRow_showsTheNextTextWithoutThePicture() throws Exception {
		// Both messages come from me, so they share a view type and the first row can be reused
		// for the second.
		MessageAdapter adapter = adapter(message("p3", "me", 3).picThumbUrl(pngUrl("t3", 2, 2)).picThumbWidth(2).picThumbHeight(2),
				message("t3", "me", 1).text("plain"));
		View row = adapter.getView(0, null, list);

		// getView hands back the recycled row itself, so the checks below read its refreshed
		// state.
		assertEquals(row, adapter.getView(1, row, list));
		assertEquals(View.GONE, row.findViewById(R.id.photo_rel_container).getVisibility());
		assertEquals("plain", text(row, R.id.messageText));
	}

	@Test
	public void unknownTypeWithoutTextOrTime_showsTheUpgradeNoticeAndNoTime() {
		// A creation time of 0 hides the time view.
		View row = adapter(message("x1", "support", 9).createdMillis(0)).getView(0, null, list);

		assertEquals("Message cannot be displayed. Please upgrade your app to view this message", text(row, R.id.messageText));
		assertEquals(View.GONE, row.findViewById(R.id.message_m_time).getVisibility());
	}

	private Message.Builder message(String alias, String sender, int type) {
		// Every test message defaults to conversation conv and the shared timestamp; a test
		// overrides a value by calling the same builder method again.
		return new Message.Builder().alias(alias).messageUserAlias(sender).messageType(type)
				.hostConversationAlias("conv").createdMillis(now);
	}

	private MessageAdapter adapter(Message.Builder... messages) {
		List<Message> items = new ArrayList<Message>();
		for (Message.Builder m : messages) items.add(m.build());
		return new MessageAdapter(activity, 0, items, activity);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> links(TextView view) {
		// The cast works only when the text holds spans, as it does once links were applied.
		Spanned text = (Spanned) view.getText();
		List<String> urls = new ArrayList<String>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) urls.add(span.getURL());
		return urls;
	}

	private static int width(Drawable drawable) {
		// Gives -1 for anything but a bitmap, such as a placeholder, so the wait loop keeps going.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private String pngUrl(String name, int width, int height) throws Exception {
		// Images are written under the cache directory and addressed by their file URI.
		File file = new File(activity.getCacheDir(), name + ".png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.toURI().toString();
	}

	private static void write(File file, byte[] data) throws Exception {
		// Writes the bytes as the file's whole content.
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
