/*
 * Builds a one-view feedback screen: an ImageView tagged with the conversation alias. Its touch
 * listener is an AudioRecordTouchListener over a VoiceFeedbackDialog and a handler that collects
 * the data bundle of every refresh message. Tests send raw down and up events to the view and fill
 * the recording file by hand after each press. A recording held past a second becomes a stored
 * voice message, a refresh and a post with the file. A shorter one raises a "Message Too Short"
 * alert whose negative button discards it, and the dialog's cancel button drops the recording.
 */
package com.tordemex.konotor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.konotor.voicefeedback.VoiceFeedbackDialog;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The voice button of a feedback screen with AudioRecordTouchListener and its VoiceFeedbackDialog. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTouchListenerTest {
    private static final String APP = "5105";
    private static final String KEY = "key5105";
    private static final byte[] AUDIO = {7, 7, 7, 7};
    private static ReplacementServer server;

    private final List<Bundle> refreshes = new ArrayList<>();
    private Context context;
    private String user;
    private String conversation;
    private VoiceFeedbackDialog recorder;
    private View voice;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.shared(); // before the SDK's URL class is read
        server.addApp(APP, KEY);
    }

    @Before
    public void openFeedbackScreen() {
        context = RuntimeEnvironment.getApplication();
        // A fresh random user and its feedback conversation for each test keep the shared server's
        // message lists apart.
        user = UUID.randomUUID().toString();
        conversation = APP + "_" + user + "_feedback";
        KonotorPrefs.setAppId(context, APP);
        KonotorPrefs.setAppKey(context, KEY);
        KonotorPrefs.setUserId(context, user);
        KonotorPrefs.setUserCreated(context, "yes");
        ApiClient.setAccessToken(KEY); // as the SDK's init does with the app key
        CreateUserRequest request = new CreateUserRequest();
        request.setUser(new User.Builder().alias(user).build());
        ApiClient.createUser(request, APP);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        voice = new ImageView(activity);
        // The conversation alias rides on the view's tag under R.string.conv_id, and the stored
        // message's host alias is checked against it.
        voice.setTag(R.string.conv_id, conversation);
        activity.setContentView(voice);
        recorder = new VoiceFeedbackDialog(user, context, activity);
        // Each refresh appends its data bundle, so the list length counts refreshes.
        voice.setOnTouchListener(new AudioRecordTouchListener(recorder, msg -> refreshes.add(msg.getData()),
                context, activity));
    }

    @Test
    public void finishedRecording_becomesStoredVoiceMessage_refreshesList_andPostsTheFile() throws Exception {
        press();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Holds the press past one second so the release is not treated as too short; the stored
        // duration is checked to be at least one.
        Thread.sleep(1100);

        touch(MotionEvent.ACTION_UP);

        assertFalse(shown.isShowing());
        assertEquals(1, refreshes.size());
        assertEquals("kon_m_p", refreshes.get(0).getString("kon_a"));
        // The local message is found by the recording's name, used as its alias.
        Message local = new MessageStore(context).findByAlias(recorder.getRecordingName());
        assertEquals(Message.MESSAGE_TYPE_VOICE, local.getMessageType());
        assertEquals(user, local.getMessageUserAlias());
        assertEquals(conversation, local.getHostConversationAlias());
        assertTrue(local.getDurationInSecs() >= 1);
        // Polled every 20 ms until the post arrives or five seconds pass.
        long end = System.currentTimeMillis() + 5000; // posted in the background
        while (server.getMessages(APP, user).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Map<String, Object> posted = server.getMessages(APP, user).get(0);
        assertEquals(2L, posted.get("messageType"));
        // The server keeps exactly the bytes that press wrote.
        assertArrayEquals(AUDIO, server.getFile((String) posted.get("binaryUrl")));
    }

    @Test
    public void recordingUnderASecond_asksFirst_andNoDeletesIt() throws Exception {
        press(); // a first recording in a fresh sandbox loads classes for about a second: cancel it
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_recording_bt).performClick();
        // Advances the main looper so that work the cancel posted runs before the next press.
        idle(100);
        File audio = press();

        // Released at once, well under a second after the press.
        touch(MotionEvent.ACTION_UP);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Message Too Short", shadowOf(ask).getTitle().toString());
        assertTrue(refreshes.isEmpty());
        // The negative button discards the recording.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs tasks already due on the main looper without moving its clock on.
        idle(0);
        assertFalse(audio.exists());
        assertTrue(refreshes.isEmpty());
        assertNull(new MessageStore(context).findByAlias(recorder.getRecordingName()));
        // A fixed wait, since nothing arrives to poll for, gives any background post time to show
        // up before the server is checked.
        Thread.sleep(300);
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    @Test
    public void cancelInTheDialog_stopsWithoutMessageOrFile() throws Exception {
        File audio = press();
        Dialog shown = ShadowDialog.getLatestDialog();

        shown.findViewById(R.id.cancel_recording_bt).performClick();
        idle(100);

        assertFalse(shown.isShowing());
        assertFalse(recorder.isRecording());
        assertFalse(audio.exists());
        touch(MotionEvent.ACTION_UP); // the release after a cancel sends nothing
        assertTrue(refreshes.isEmpty());
        assertNull(new MessageStore(context).findByAlias(recorder.getRecordingName()));
        Thread.sleep(300);
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    /** Presses the voice button and puts some sound into the file (the shadowed recorder writes none). */
    private File press() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // Looked up after the press, so the name is that of the recording the press started.
        File audio = new KonotorFileStore(context, conversation).getFile(recorder.getRecordingName());
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(AUDIO);
        }
        return audio;
    }

    private void touch(int action) {
        // Down time, event time, x, y and meta state are all zero; the tests vary only the action.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward by the given time and runs every
        // task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
