/*
 * Plays one audio file through a single process-wide MediaPlayer, then updates the screen that
 * asked for it. Builder gathers the file, the views and the message alias into a holder; run() is
 * called on a worker thread. Under the PlayerHolder.class lock, run() resets or creates the
 * player, prepares and starts it, and publishes the alias. It then leaves the lock and posts
 * showProgress to the UI thread. stopAll takes the same lock, so a stop never lands between
 * another holder's reset and start.
 */
package com.tordemex.konotor.asynctask;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;

import java.io.File;

/**
 * Plays one voice message through the shared player. Run it on a worker thread: it stops whatever
 * is playing, plays the file on the speaker or the earpiece (KonotorPrefs.speakerPhoneEnabled), and records
 * the message alias in KonotorPrefs.playingMessageAlias while it plays.
 *
 * There is one MediaPlayer for the whole process. It is reset between messages and never
 * released, because the progress threads poll it by this static field.
 */
public class PlayerHolder implements Runnable {

    public static final String TAG = PlayerHolder.class.getName();

    /**
     * Created lazily by the first run() and replaced only there. Writes happen under the
     * PlayerHolder.class lock, but MediaProgressPollingThread reads it directly without that lock.
     */
    public static MediaPlayer mediaPlayer;

    private File audioFile;
    private MediaProgressBar seekBar;
    private Context context;
    private String userAlias;
    private Activity activity;
    private View view;
    private TextView timeView;
    private ProgressBar progressBar;
    private ArrayAdapter<Message> adapter;
    private String conversationAlias;
    private String messageAlias;
    /**
     * run() always overwrites this in both branches before showProgress reads it, so the value
     * given to the builder never reaches the UI step.
     */
    private boolean playing;
    private Message message;

    /**
     * Instances come only from Builder.build().
     */
    private PlayerHolder() {
    }

    /**
     * Stops playback and clears the playing alias. The progress threads see the player stop and
     * put the play icons back.
     */
    public static void stopAll() {
        synchronized (PlayerHolder.class) {
            // Cleared before the null check, so the alias is dropped even when no player was ever
            // created.
            KonotorPrefs.playingMessageAlias = null;
            if (mediaPlayer == null) {
                return;
            }
            try {
                // isPlaying() itself can throw IllegalStateException in the error state, hence the
                // try around the whole check.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                CommonUtils.logException(e);
            }
        }
    }

    @Override
    public void run() {
        synchronized (PlayerHolder.class) {
            try {
                // The first holder to run in the process creates the player; later ones reuse it.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // reset also stops playback, and works from any state.
                    mediaPlayer.reset();
                }
                // The music stream goes to the speaker; the voice call stream to the earpiece.
                mediaPlayer.setAudioStreamType(KonotorPrefs.speakerPhoneEnabled ? AudioManager.STREAM_MUSIC
                        : AudioManager.STREAM_VOICE_CALL);
                // A null audioFile throws here; the catch below clears the alias and reports
                // failure.
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                // prepare() blocks until the file is ready, which is why run() belongs on a worker
                // thread.
                mediaPlayer.prepare();
                // A final copy for the listener, so completion compares against this holder's
                // message and not a later one.
                final String playingAlias = messageAlias;
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Clears the alias only if it still names this message. If another
                        // message's alias was published in the meantime, it is left in place.
                        if (playingAlias != null && playingAlias.equals(KonotorPrefs.playingMessageAlias)) {
                            KonotorPrefs.playingMessageAlias = null;
                        }
                    }
                });
                // Published only after prepare() succeeded, so a row never shows as playing for a
                // file that could not be opened.
                KonotorPrefs.playingMessageAlias = messageAlias;
                mediaPlayer.start();
                playing = true;
            } catch (Exception e) {
                CommonUtils.logException(e);
                KonotorPrefs.playingMessageAlias = null;
                playing = false;
                // Leaves the error state, so isPlaying() stays safe for the progress threads.
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                }
            }
        }
        // Called outside the lock, so the UI post does not hold up stopAll or the next run().
        showProgress();
    }

    /**
     * The list adapter animates the bar of the row whose alias is playingMessageAlias, so the rows are
     * bound again. Without an adapter the bar given to the builder is animated here.
     */
    private void showProgress() {
        // With no activity there is no UI thread to post to, so nothing on screen changes.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The time label and the spinner are hidden on success and on failure alike.
                    if (timeView != null) {
                        timeView.setVisibility(View.GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (!playing) {
                        if (view instanceof ImageView) {
                            // FALSE matches the tag the polling thread leaves when it is not
                            // running, so the button reads as idle again.
                            view.setTag(Boolean.FALSE);
                            ((ImageView) view).setImageResource(R.drawable.play_green);
                        }
                        return;
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else if (seekBar != null && view instanceof ImageView) {
                        // The polling thread uses the bar's playButton and activity, so both must
                        // be set before animateProgressBar.
                        seekBar.playButton = (ImageView) view;
                        seekBar.activity = activity;
                        seekBar.animateProgressBar();
                    }
                } catch (Exception e) {
                    // UI errors are logged rather than thrown on the main thread.
                    CommonUtils.logException(e);
                }
            }
        });
    }

    /**
     * Every setter is optional; unset fields reach the holder as null, or false for playing.
     */
    public static class Builder {
        private File audioFile;
        private MediaProgressBar seekBar;
        private Context context;
        private String userAlias;
        private Activity activity;
        private View view;
        private TextView timeView;
        private ProgressBar progressBar;
        private ArrayAdapter<Message> adapter;
        private String conversationAlias;
        private String messageAlias;
        private boolean playing;
        private Message message;

        public Builder setAudioFile(File audioFile) {
            this.audioFile = audioFile;
            return this;
        }

        public Builder setSeekBar(MediaProgressBar seekBar) {
            this.seekBar = seekBar;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setUserAlias(String userAlias) {
            this.userAlias = userAlias;
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setTimeView(TextView timeView) {
            this.timeView = timeView;
            return this;
        }

        public Builder setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
        }

        public Builder setAdapter(ArrayAdapter<Message> adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setConversationAlias(String conversationAlias) {
            this.conversationAlias = conversationAlias;
            return this;
        }

        public Builder setMessageAlias(String messageAlias) {
            this.messageAlias = messageAlias;
            return this;
        }

        public Builder setPlaying(boolean playing) {
            this.playing = playing;
            return this;
        }

        public Builder setMessage(Message message) {
            this.message = message;
            return this;
        }

        /**
         * Each call makes a new holder from the current values, so one builder can produce several
         * holders that share the same views.
         */
        public PlayerHolder build() {
            PlayerHolder holder = new PlayerHolder();
            holder.audioFile = audioFile;
            holder.seekBar = seekBar;
            holder.context = context;
            holder.userAlias = userAlias;
            holder.activity = activity;
            holder.view = view;
            holder.timeView = timeView;
            holder.progressBar = progressBar;
            holder.adapter = adapter;
            holder.conversationAlias = conversationAlias;
            holder.messageAlias = messageAlias;
            holder.playing = playing;
            holder.message = message;
            return holder;
        }
    }
}
