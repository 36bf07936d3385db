/*
 * Records a voice clip from the microphone into an AAC/MPEG-4 file and shows a small non-modal
 * panel with a level bar, elapsed time, and cancel and send buttons. The constructor builds the
 * panel and a configured MediaRecorder. startRecording picks the output file, starts the recorder,
 * shows the panel and posts a UI-thread monitor that polls the button flags. A cancel leads to
 * abortRecording and a send leads to sendRecording, and each reports to the callback. The caller
 * must still call stopRecording to stop and release the recorder. The atomic flags are the state
 * shared by the listeners, the monitor and these methods.
 */
package com.tordemex.konotor.voicefeedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance can record several clips, because stopRecording and the failure path in
 * startRecording both swap in a new MediaRecorder, and a released recorder cannot be reused.
 */
public class VoiceFeedbackDialog {

    public static final String TAG = VoiceFeedbackDialog.class.getName();
    private String sessionId;
    private File audioFile;
    private Context context;
    private String conversationId;
    private String recordingName;
    Dialog dialog;
    MediaRecorder recorder;
    Activity activity;
    Handler.Callback callback;
    private int level;
    private int yOffset;
    TelephonyManager telephonyManager;
    ProgressBar progressBar;
    TextView elapsedText;
    private long startTime;
    long stopTime;
    /**
     * Set once the recorder has started and cleared in stopRecording; the monitor reschedules
     * itself only while this is true.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Set by the cancel button or a dialog cancel and cleared in abortRecording, so a later
     * recording does not abort on its first tick.
     */
    AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set on a send touch-up and cleared in sendRecording, for the same reason as cancelled.
     */
    AtomicBoolean sendPressed = new AtomicBoolean(false);
    private Window window;
    private ImageView cancelButton;
    private ImageView sendButton;
    /**
     * Static, so it is shared by every instance: true while a panel is showing, and cleared on
     * cancel, abort, send and stop.
     */
    static AtomicBoolean recordingActive = new AtomicBoolean(false);

    public VoiceFeedbackDialog(String sessionId, Context context, Activity activity) {
        super();
        this.sessionId = sessionId;
        this.context = context;
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.voice_feedback);
        // The back key cannot cancel the panel, so onCancel runs only on an explicit cancel call.
        dialog.setCancelable(false);
        window = dialog.getWindow();
        // Touches outside the panel go to the window behind it, and clearing the dim keeps that
        // window fully visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progressBar = dialog.findViewById(R.id.voice_feedback_progress);
        cancelButton = dialog.findViewById(R.id.cancel_recording_bt);
        sendButton = dialog.findViewById(R.id.v_send_bt);
        elapsedText = dialog.findViewById(R.id.time_elapsed);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled.set(true);
                recordingActive.set(false);
            }
        });
        // The output file is not set here, because its name depends on the start time in
        // startRecording.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelled.set(true);
            }
        });

        // Acts only on ACTION_UP and returns true for every event, so it consumes the whole
        // gesture; the click sound is played by hand because consuming the touch skips the normal
        // click handling.
        sendButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_UP) {
                    // A failure to play the sound is only logged, and the send flag is still set.
                    try {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendPressed.set(true);
                }
                return true;
            }
        });

    }

    /**
     * Returns the file being written, or null if any step throws. On failure the recorder is
     * released and replaced, so a later call can try again.
     */
    public final File startRecording() {
        try {
            startTime = System.currentTimeMillis();
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP;
            params.x = 0;
            // With TOP gravity, y is measured from the top. For example, a yOffset of 1500 on a
            // 1920 px screen gives y = 1500 - 960 = 540.
            params.y = yOffset - CommonUtils.screenHeight/2;
            params.width=CommonUtils.screenWidth;

            window.setAttributes(params);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            long startMillis = System.currentTimeMillis();
            String prefix = KonotorPrefs.getAppId(context);
            // Kept once set, so later clips and any id given through setConversationId reuse the
            // same store. For example, app id A and session S give A_S_feedback.
            if (conversationId == null) {
                conversationId = prefix + "_" + sessionId + "_feedback";
            }
            // For example, session abc started at millis 5000 is saved as abc_5000.
            String name = getSessionId() + "_" + startMillis;
            KonotorFileStore fileStore = new KonotorFileStore(context,
                    conversationId);
            setRecordingName(name);
            audioFile = fileStore.getFile(name);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            // MediaRecorder needs setOutputFile, then prepare, then start, in that order.
            recorder.prepare();
            recorder.start();
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Transient focus with no listener; abort, send and stop each abandon it.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Set only after start succeeds, so the monitor's first tick sees an active recorder.
            recording.set(true);
            dialog.show();
            recordingActive.set(true);
            // Watches the buttons while recording and reports a cancel or a send
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            Runnable monitor = new Runnable() {
                @Override
                public void run() {
                    // Runs every 100 ms on the UI thread until stopRecording clears the flag. A cancel
                    // or a send ends it after a single callback, but the recorder keeps running
                    // until stopRecording is called.
                    if (isRecording()) {
                        if (cancelled.get()) {
                            abortRecording();
                            return;
                        }
                        if (sendPressed.get()) {
                            sendRecording();
                            return;
                        }
                        // getMaxAmplitude gives the peak since its last call, so each tick shows
                        // the loudest sample of roughly the last 100 ms.
                        progressBar.setProgress(recorder.getMaxAmplitude());
                        // For example, 75,400 ms elapsed gives 75 seconds, which is shown as 1:15.
                        long seconds = (System.currentTimeMillis() - startTime) / 1000;
                        elapsedText.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
                        uiHandler.postDelayed(this, 100);
                    }
                }
            };
            uiHandler.post(monitor);
            return audioFile;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            recorder.release();
            resetRecorder();
        }
        return null;
    }

    /**
     * Clears the cancel flag, closes the panel and sends the callback a bundle built from key
     * kon_m_i_r and -1. The recorder keeps running until stopRecording is called. The callback
     * must already be set.
     */
    public final void abortRecording() {
        cancelled.set(false);
        dialog.dismiss();
        recordingActive.set(false);
        Message msg = new Message();
        msg.setData(BundleFactory.create("kon_m_i_r",
                -1));
        callback.handleMessage(msg);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Stamps stopTime so elapsed values can be read in the callback, then reports an empty bundle.
     * A later stopRecording overwrites stopTime.
     */
    private void sendRecording() {
        stopTime = System.currentTimeMillis();
        sendPressed.set(false);
        dialog.dismiss();
        recordingActive.set(false);
        Message msg = new Message();
        msg.setData(new Bundle());
        callback.handleMessage(msg);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);

    }

    /**
     * Blocking alternative to the posted monitor: it updates the bar until recording is cleared,
     * then closes the panel and clears recordingActive.
     */
    final class AmplitudeMonitor implements Runnable {
        private VoiceFeedbackDialog owner = VoiceFeedbackDialog.this;

        private AmplitudeMonitor() {
        }

        @Override
        public final void run() {
            while (owner.isRecording()) {
                owner.progressBar.setProgress(owner.recorder.getMaxAmplitude());
            }
            owner.dialog.dismiss();
            recordingActive.set(false);

        }
    }

    public final boolean isRecording() {
        return recording.get();
    }

    /**
     * Clears recording before stopping, so the monitor stops rescheduling on its next tick. It
     * then stops, releases and replaces the recorder and returns the file from startRecording.
     */
    public final File stopRecording() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        stopTime = System.currentTimeMillis();
        recording.set(false);
        // Closes the dialog also after a plain release, where none of its buttons ended it.
        dialog.dismiss();
        recordingActive.set(false);
        recorder.stop();
        recorder.release();
        resetRecorder();
        return audioFile;
    }

    /**
     * Repeats the constructor's source, format and encoder setup. The new recorder still needs an
     * output file before it is prepared.
     */
    private void resetRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    public final String getConversationId() {
        return conversationId;
    }

    /**
     * Must be called before startRecording to replace the default id built there.
     */
    public final void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public final String getRecordingName() {
        return recordingName;
    }

    private void setRecordingName(String recordingName) {
        this.recordingName = recordingName;
    }

    public final String getSessionId() {
        return sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private Handler.Callback getCallback() {
        return callback;
    }

    /**
     * Must be set before a cancel or send is reported, since both call it directly.
     */
    public final void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    private int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    private int getYOffset() {
        return yOffset;
    }

    /**
     * Read only in startRecording, so it must be set before that call to place the panel.
     */
    public final void setYOffset(int offset) {
        yOffset = offset;
    }

    /**
     * Truncates toward zero: a span of 2,999 ms gives 2. It is meaningful only after sendRecording
     * or stopRecording has set stopTime.
     */
    public final int getElapsedSeconds() {
        return (int) ((stopTime - startTime) / 1000);

    }

    public final long getElapsedMillis() {
        return stopTime - startTime;
    }

    private static boolean isActive() {
        return recordingActive.get();
    }
}
