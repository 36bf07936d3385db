/*
 * Checks the voice-feedback dialog under Robolectric. LoudRecorder replaces the media recorder's
 * shadow, so the level bar has a known value. The single test starts a recording and checks where
 * the file goes in the conversation's file store. It then idles the main looper to let the level
 * and time updates run, touches send, and stops the recording itself. The shown time advances only
 * across a real sleep of more than a second, followed by looper idling.
 */
package com.tordemex.konotor.voicefeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.config.KonotorPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The recording dialog: level and time while recording, the send button, the stop into a file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceFeedbackDialogTest.LoudRecorder.class)
public class VoiceFeedbackDialogTest {

    /** The shadowed recorder hears nothing; this one reports a fixed level. */
    @Implements(MediaRecorder.class)
    public static class LoudRecorder extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            // A constant 12000 on every poll, so the progress bar must show exactly that value.
            return 12000;
        }
    }

    @Test
    public void recording_showsLevelAndTime_sendHandsOverToCallback_stopGivesTheFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With user "u1" this app id gives the file store name the test expects,
        // "5104_u1_feedback".
        KonotorPrefs.setAppId(context, "5104");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceFeedbackDialog recorder = new VoiceFeedbackDialog("u1", context, activity);
        List<Message> results = new ArrayList<>();
        // Messages delivered by the send button collect here.
        recorder.setCallback(msg -> results.add(msg));

        // Starts recording, returns the target file and shows the dialog.
        File file = recorder.startRecording();

        // File lives in the conversation's store under the recording's name.
        assertEquals(new KonotorFileStore(context, "5104_u1_feedback").getFile(recorder.getRecordingName()), file);
        assertTrue(recorder.getRecordingName().startsWith("u1_"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        TextView time = (TextView) shown.findViewById(R.id.time_elapsed);
        // Runs the looper's tasks due within the next 100 ms, so the level update reaches the bar.
        idle(100);
        assertEquals(12000, ((ProgressBar) shown.findViewById(R.id.voice_feedback_progress)).getProgress());
        int before = seconds(time);
        // Real time passes here, and the idle after it lets the time label pick it up.
        Thread.sleep(1100);
        idle(100);
        assertTrue(seconds(time) > before);

        // A release on the send button, with no press before it.
        shown.findViewById(R.id.v_send_bt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(100);

        assertEquals(1, results.size());
        // Unlike a text reply's refresh, the handed-over message has no "kon_a" entry.
        assertNull("a send carries no action", results.get(0).getData().getString("kon_a"));
        assertFalse(shown.isShowing());
        // Send closes the dialog but leaves the recorder running; stopping it is up to the
        // callback's owner.
        assertTrue("recording until the callback's owner stops it", recorder.isRecording());
        // Stopping returns the same file that start returned.
        assertEquals(file, recorder.stopRecording());
        assertFalse(recorder.isRecording());
        // At least one second, since more than 1100 ms passed in real time.
        assertTrue(recorder.getElapsedSeconds() >= 1);
    }

    /** The shown time, "m:ss", in seconds. */
    private static int seconds(TextView time) {
        // For "1:05": "1" and "05", giving 60 + 5 = 65.
        String[] minutesSeconds = time.getText().toString().split(":");
        // Seconds must be zero-padded to two digits.
        assertEquals(2, minutesSeconds[1].length());
        return Integer.parseInt(minutesSeconds[0]) * 60 + Integer.parseInt(minutesSeconds[1]);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given span and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
