package com.tordemex.konotor.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MessageBroadcastReceiverTest {

	private static final String APP = "80081";
	private static final String ACTION = "com.tordemex.konotor.message.received";

	private Application app;
	private KonotorFeedbackActivity screen;

	@Before
	public void createUser() throws Exception {
		ReplacementServer.shared().addApp(APP, "key80081");
		app = RuntimeEnvironment.getApplication();
		KonotorPrefs.setAppId(app, APP);
		KonotorPrefs.setAppKey(app, "key80081");
		KonotorPrefs.validateAppKey(app);
		KonotorPrefs.createUser(app).get();
		new MessageStore(app);
		// DatabaseHelper keeps konotor.db open for the whole run, so earlier tests' rows are removed here.
		DatabaseHelper.getDatabase().delete("message", null, null);
	}

	@Test
	public void messageBroadcastReloadsTheOpenScreensList() {
		open();
		int shown = screen.getAdapter().getCount();
		new MessageStore(app).saveMessage(new Message.Builder().alias("push1").text("Hi from support")
				.createdMillis(System.currentTimeMillis()).build());

		// A receiver handed another context, as a manifest-declared one would be, leaves the screen alone.
		new MessageBroadcastReceiver().onReceive(app, new Intent(ACTION));
		assertEquals(shown, screen.getAdapter().getCount());

		deliver(new Intent(ACTION).putExtra("reload", true));

		assertEquals(shown + 1, screen.getAdapter().getCount());
		assertEquals("push1", screen.getAdapter().getItem(shown).getAlias());
	}

	@Test
	public void inTextModeOnlyForceFocusMovesFocusToTheList() {
		// Without the picture button, the focused reply box hides the voice button too: text mode.
		KonotorPrefs.setNoPictureMessaging(app, true);
		open();
		EditText reply = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		reply.requestFocus();

		broadcast(false);
		assertTrue(reply.isFocused());

		broadcast(true);
		assertTrue(screen.findViewById(R.id.conversation_haed_list).isFocused());
	}

	@Test
	public void withThePictureButtonShownFocusMovesUnlessAReplyIsTyped() {
		open();
		EditText reply = (EditText) screen.findViewById(R.id.m_message_reply_text_bt);
		reply.requestFocus();
		reply.setText("Half a sentence");

		broadcast(true);
		assertTrue(reply.isFocused());

		reply.setText("");
		broadcast(false);
		assertTrue(screen.findViewById(R.id.conversation_haed_list).isFocused());
	}

	private void open() {
		screen = Robolectric.buildActivity(KonotorFeedbackActivity.class).setup().get();
		// onResume started UpdateFeedbackScreenTask; its end sets the heading from "Loading..." and moves focus.
		TextView heading = (TextView) screen.findViewById(R.id.conv_heading);
		long end = System.currentTimeMillis() + 5000;
		while ("Loading...".contentEquals(heading.getText()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals("", heading.getText().toString());
	}

	private void broadcast(boolean forceFocus) {
		deliver(new Intent(ACTION).putExtra("reload", true).putExtra("force_focus", forceFocus));
	}

	/**
	 * Hands the broadcast to the receiver the screen registered, with the screen as its context as Android does
	 * (Robolectric's own delivery would pass the screen's base context, which the receiver ignores).
	 */
	private void deliver(Intent intent) {
		int delivered = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			if (registered.getIntentFilter().hasAction(intent.getAction())) {
				assertSame(screen.getBaseContext(), registered.getContext());
				registered.getBroadcastReceiver().onReceive(screen, intent);
				delivered++;
			}
		}
		assertEquals(1, delivered);
	}
}
