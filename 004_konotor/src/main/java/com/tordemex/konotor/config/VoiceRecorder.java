package com.tordemex.konotor.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a MediaRecorder with a non-modal progress dialog. One instance can record more than once,
 * because the recorder is rebuilt after every stop() and after every failed start().
 */
public class VoiceRecorder
{
    /**
     * Logging tag
     */
    public static final String TAG = VoiceRecorder.class.getName();
    /**
     * Show the progress while recording
     */
    Dialog dialog;

    /**
     * Provides the progress amplitude
     */
    ProgressBar progressBar;
    /**
     * Button to cancel while recording
     */
    private ImageView cancelButton;

    /**
     * Button to send while recording
     */
    private ImageView sendButton;

    /**
     * Store user press of cancel button and send button
     */
    AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * The cancel button calls cancel() and the send button finish(), on the UI thread; cancel()
     * clears cancelRequested and finish() clears sendRequested.
     */
    AtomicBoolean sendRequested = new AtomicBoolean(false);

    /**
     * Time elapsed display
     */
    TextView elapsedText;

    /**
     * Host activity
     */
    Activity activity;

    /**
     * Media recorder that actually records. Also provides amplitudes to update the progress bar
     */
    MediaRecorder recorder;

    /**
     * Context of the app to get pref
     */
    private Context context;

    /**
     * Telephony manager fetched when the recording starts
     */
    TelephonyManager telephonyManager;

    /**
     * To send the acquired voice file for sending.
     */
    Handler.Callback callback;

    /**
     * Window of the dialog
     */
    private Window dialogWindow;

    /**
     * Shared flag, set while the recording dialog is showing
     */
    static AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Ensures that currently recording is in progress
     */
    private AtomicBoolean recording = new AtomicBoolean(false);

    /**
     * Source to record audio from. {@link MediaRecorder.AudioSource}
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;

    private String conversationId;

    private String audioFileName;

    private String userId;

    /**
     * Audio file acquired
     */
    private File audioFile;

    /**
     * Recording screen shows up from the last touched point
     */
    private int anchorY;

    /**
     * X position of the last touch. The dialog spans the screen width, so only anchorY places it.
     */
    private int anchorX;

    /**
     * Time when recorder started in milliseconds
     */
    private long startTime;

    /**
     * Time when recording stopped
     */
    long endTime;

    /**
     * Builds the recording dialog and prepares the media recorder
     */
    public VoiceRecorder(String userId, Context context, Activity activity)
    {
        this.userId = userId;
        this.context = context;
        this.activity = activity;

        // Not cancelable, so the back key does not close it; the cancel listener below runs only
        // when cancel() is called on the dialog itself.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.voice_feedback);
        dialog.setCancelable(false);

        dialogWindow = dialog.getWindow();
        // Touches outside the dialog window pass through to the activity behind, so the screen
        // underneath stays usable while recording.
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        progressBar = (ProgressBar) dialog.findViewById(R.id.voice_feedback_progress);
        cancelButton = (ImageView) dialog.findViewById(R.id.cancel_recording_bt);
        sendButton = (ImageView) dialog.findViewById(R.id.v_send_bt);
        elapsedText = (TextView) dialog.findViewById(R.id.time_elapsed);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                cancelRequested.set(true);
                VoiceRecorder.active.set(false);
            }
        });

        // MediaRecorder requires this order: source, then output format, then encoder. Any other
        // order throws IllegalStateException. The output file and prepare() follow later in
        // start().
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancel();
            }

        });

        // Returning true for every event keeps this view receiving the whole gesture, so the send
        // request fires on release (ACTION_UP) and not on press.
        sendButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, final MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A failing click sound must not stop the send request below from being
                    // recorded.
                    try
                    {
                        // Play the click feedback sound
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Start the media recorder and show the user a dialog for recording with a progress.
     *
     * @return The audio file with the recording in aac format
     */
    public File start()
    {
        try
        {
            startTime = System.currentTimeMillis();

            //Position the dialog relative to the last touched point
            WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
            wlp.gravity = Gravity.TOP;
            wlp.x = 0;
            // With TOP gravity, y is an offset from the top of the screen. For example, anchorY
            // 1500 on a 1920 px screen gives y = 1500 - 960 = 540.
            wlp.y = anchorY - (CommonUtils.screenHeight / 2);
            wlp.width = CommonUtils.screenWidth;
            dialogWindow.setAttributes(wlp);

            telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final long prerecord = System.currentTimeMillis();

            //Prepare the outputfile using the audiofile factory
            String appId = KonotorPrefs.getAppId(context);

            // The default id is built only when none was set, and it is kept for later recordings
            // on this instance.
            if (conversationId == null)
            {
                conversationId = appId + "_" + userId + "_feedback";
            }

            // One file per recording, named from the user id and the start millis; user "u7" at
            // 123456 gives "u7_123456".
            audioFileName = userId + "_" + prerecord;
            audioFile = new KonotorFileStore(context, conversationId).getFile(audioFileName);

            // The output file must be set before prepare(), and prepare() must finish before
            // start(); otherwise MediaRecorder throws IllegalStateException.
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested only once recording has started. The null listener means later
            // focus changes are not reported back here.
            audioManager.requestAudioFocus(null,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // This must be true before the monitor thread starts. Otherwise its loop exits at once
            // and dismisses the dialog.
            recording.set(true);
            dialog.show();
            active.set(true);

            AmplitudeMonitor monitor = new AmplitudeMonitor();
            // The monitor runs until stop() clears the recording flag, then dismisses the dialog
            // and clears active.
            new Thread(monitor).start();

            return audioFile;
        }
        catch (Exception e)
        {
            // Any failure in the steps above lands here. The recorder may then be in a state it
            // cannot leave, so it is rebuilt and null is returned; callers must handle null.
            CommonUtils.logException(e);
        }
        recorder.release();
        resetRecorder();
        return null;
    }

    /**
     * Do not save anything and stop the recorder
     */
    public void cancel()
    {
        // callback must have been set with setCallback() before this runs, or handleMessage fails.
        cancelRequested.set(false);
        dialog.dismiss();
        active.set(false);//Notify of ending
        Message message = new Message();
        // This message carries the bundle built from the key and -1, while finish() sends an empty
        // Bundle, so the receiver can tell the two endings apart.
        message.setData(BundleFactory.create("kon_m_i_r", -1));
        callback.handleMessage(message);
        // The callback has stopped the recorder; the cancelled recording is not kept.
        audioFile.delete();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
    }

    /**
     * Save the file and do the callback to send it
     */
    private void finish()
    {
        // endTime is used by getDurationMillis() and getElapsedSeconds().
        endTime = System.currentTimeMillis();
        sendRequested.set(false);
        dialog.dismiss();
        active.set(false);//Notify of ending

        Message message = new Message();
        message.setData(new Bundle());
        // callback must have been set before this runs.
        callback.handleMessage(message);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);

    }

    /**
     * Checks if the recording is in progress
     *
     * @return True if recorder is running a background thread to record.
     */
    public boolean isRecording()
    {
        return recording.get();
    }

    /**
     * Stop the recording and sends the output file back
     */
    public synchronized File stop()
    {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        endTime = System.currentTimeMillis();
        // Cleared first so the amplitude loop ends and stops querying the recorder that is about
        // to be released.
        recording.set(false);
        try
        {
            // Throws when no valid audio was recorded yet; the recorder is released all the same.
            recorder.stop();
        }
        finally
        {
            recorder.release();
            // A released MediaRecorder cannot be reused, so a fresh one is set up for the next
            // start().
            resetRecorder();
        }

        return audioFile;
    }

    /**
     * Recorder has a lifecycle that cannot be reused. So internal recorder object is reset with the appropriate fields
     */
    private void resetRecorder()
    {
        recorder = new MediaRecorder();
        recorder.setAudioSource(audioSource);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    /**
     * Gets the conversationID under which this recording is saved.
     */
    public String getConversationAlias()
    {
        return conversationId;
    }

    /**
     * Sets the conversationID
     *
     * @param conversationId Conversation id under which this recording is to be saved.
     */
    public void setConversationAlias(String conversationId)
    {
        this.conversationId = conversationId;
    }

    /**
     * Gets the name which is to be saved.
     */
    public String getAudioFileName()
    {
        return audioFileName;
    }

    private void setAudioFileName(String audioFileName)
    {
        this.audioFileName = audioFileName;
    }

    /**
     * Get the user id whose recording this is
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * Set the user id whose voice this is
     */
    private void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Get the callback handler which gets called after the voice is recorded
     */
    private Handler.Callback getCallback()
    {
        return callback;
    }

    /**
     * Set the callback handler
     */
    public void setCallback(Handler.Callback callback)
    {
        this.callback = callback;
    }

    /**
     * Get the type of audio source.
     *
     * @return {@link MediaRecorder.AudioSource}
     */
    private int getAudioSource()
    {
        return audioSource;
    }

    public void setAudioSource(int audioSource)
    {
        this.audioSource = audioSource;
        // The source is set only on a fresh recorder, so the idle one is rebuilt with it.
        recorder.release();
        resetRecorder();
    }

    private int getAnchorY()
    {
        return anchorY;
    }

    /**
     * Set the last touched point on the view(let the dialog come from this y-position)
     *
     * @param anchorY Y position of the last touch event on the screen
     */
    public void setLocationY(int anchorY)
    {
        this.anchorY = anchorY;
    }

    /**
     * Set the x position of the last touch on the screen
     */
    public void setLocationX(int anchorX)
    {
        this.anchorX = anchorX;
    }

    /**
     * Integer division truncates: 2999 ms gives 2. Before stop() or finish() has set endTime,
     * endTime is 0 and the result is negative.
     */
    public int getElapsedSeconds()
    {
        return (int) ((endTime - startTime) / 1000);
    }

    public long getDurationMillis()
    {
        return (endTime - startTime);
    }

    private static boolean isActive()
    {
        return active.get();
    }

    /**
     * A background thread that listens to microphone amplitudes
     *
     * @see #isRecording
     */
    final class AmplitudeMonitor implements Runnable
    {
        private VoiceRecorder owner;

        private AmplitudeMonitor()
        {
            this.owner = VoiceRecorder.this;
        }


        @Override
        public void run()
        {
            // getMaxAmplitude() returns the peak since the previous call, so each pass shows the
            // loudest level since the last update.
            while (owner.isRecording())
            {
                final int maxAmplitude;
                // stop() holds the same lock while it clears the flag and releases the recorder.
                synchronized (owner)
                {
                    if (!owner.isRecording())
                    {
                        break;
                    }
                    maxAmplitude = owner.recorder.getMaxAmplitude();
                }
                owner.progressBar.setProgress(maxAmplitude);
                android.os.SystemClock.sleep(100);
            }
            owner.dialog.dismiss();
            VoiceRecorder.active.set(false);
        }
    }

}
