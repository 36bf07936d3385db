/*
 * Handles taps on an audio message's play button. Each tap marks the message read, and the view's
 * Boolean tag records whether it is playing. A tap while playing restores the play icon and calls
 * PlayerHolder.stopAll. A tap while stopped builds a PlayerHolder task, calls stopAll, then starts
 * a new thread that runs downloadIfMissing and, if a playable file is there, runs the task. Work
 * on that thread reaches the views only through activity.runOnUiThread.
 */
package com.tordemex.konotor.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.FileDownloader;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.CommonUtils;

import java.io.File;
import java.util.Map;

public final class AudioPlayClickListener implements View.OnClickListener {

  private File audioFile;
  private ProgressBar progressBar;
  private SeekBar seekBar;
  /**
   * Unrelated to the Boolean view tag that onClick reads; its value, set through setPlaying, is
   * passed to each PlayerHolder built.
   */
  private boolean playing;
  private String conversationAlias;
  private String messageAlias;
  private Context context;
  private String binaryUrl;
  private Activity activity;
  private PlayerHolder playTask;
  private TextView timeView;
  private ArrayAdapter<Message> adapter;
  /**
   * When true, the unread-to-read background fade is skipped even if the message itself is still
   * unread.
   */
  private boolean read;
  private View playButton;

  private Message message;
  /**
   * Filled on every tap with the message alias as key and an empty value, so the caller must pass
   * a non-null map that accepts puts.
   */
  private Map<String, String> readFlags = null;

  public AudioPlayClickListener(File audioFile, SeekBar seekBar, Context context, String conversationAlias, String messageAlias,
      String binaryUrl, Activity activity, TextView timeView, ProgressBar progressBar, ArrayAdapter<Message> adapter,
      View playButton, Message message, Map<String, String> readFlags) {
    this.audioFile = audioFile;
    this.seekBar = seekBar;
    this.conversationAlias = conversationAlias;
    this.messageAlias = messageAlias;
    this.context = context;
    this.binaryUrl = binaryUrl;
    this.activity = activity;
    this.timeView = timeView;
    this.progressBar = progressBar;
    this.adapter = adapter;
    this.playButton = playButton;
    this.message = message;
    this.readFlags = readFlags;
  }

  @Override
  public void onClick(View v) {
    // The fade runs only while neither this listener nor the message counts as read. The drawable
    // must be a TransitionDrawable or the cast on the next lines fails.
    if (!read && !message.isRead()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          playButton.setBackgroundResource(R.drawable.message_read_transition);
          TransitionDrawable drawable = (TransitionDrawable) playButton.getBackground();
          drawable.startTransition(5000);
        }
      });
    }
    message.setRead(true);
    readFlags.put(messageAlias, "");
    // A view that has never been tapped has no tag, which counts as not playing.
    Boolean playing = (Boolean) v.getTag();
    if (playing == null) {
      playing = Boolean.valueOf(false);
    }
    if (playing) {
      try {
        v.setTag(Boolean.FALSE);
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(R.drawable.play_green);
        PlayerHolder.stopAll();
      } catch (Exception e) {
        CommonUtils.logException(e);
      }
    } else {
      try {
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(R.drawable.stop_yellow);
        playTask = new PlayerHolder.Builder().setAudioFile(audioFile).setSeekBar((MediaProgressBar) seekBar)
            .setContext(context).setUserAlias(message.getMessageUserAlias()).setActivity(activity).setView(v).setTimeView(timeView)
            .setProgressBar(progressBar).setAdapter(adapter).setConversationAlias(conversationAlias)
            .setMessageAlias(messageAlias).setPlaying(this.playing).setMessage(message)
            .build();
        // stopAll is called before the new task's thread starts, so it does not reach the task
        // built just above.
        PlayerHolder.stopAll();
      } catch (Exception e) {
        CommonUtils.logException(e);
      }
      // Playback runs on its own thread. If building threw, playTask keeps whatever an earlier
      // click left, or null, and without a task the button goes back to play.
      final PlayerHolder task = playTask;
      Thread playThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // A message not yet on this device is downloaded first, then played.
          if (task != null && downloadIfMissing()) {
            task.run();
          } else {
            // Nothing to play: the button goes back to play.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                v.setTag(Boolean.FALSE);
                ((ImageView) v).setImageResource(R.drawable.play_green);
              }
            });
          }
        }
      });
      playThread.start();
      // This runs on the UI thread before any reset posted by the play thread. A later reset to
      // FALSE therefore overwrites this TRUE.
      v.setTag(Boolean.TRUE);
    }
  }

  /**
   * Runs on the play thread. Shows the download views while the binary url is fetched into
   * audioFile. Returns false when there is nothing to play.
   */
  private boolean downloadIfMissing() {
    // An existing file longer than zero bytes counts as downloaded. A zero-length file is fetched
    // again.
    if (audioFile.exists() && audioFile.length() > 0) {
      return true;
    }
    if (binaryUrl == null) {
      return false;
    }
    showDownloading(View.VISIBLE);
    try {
      // get() blocks the play thread until the download ends. Only a result of 1 lets playback go
      // ahead; null or any other value means nothing plays.
      Integer result = FileDownloader.downloadFile(audioFile, messageAlias, binaryUrl).get();
      return result != null && result == 1;
    } catch (Exception e) {
      CommonUtils.logException(e);
      return false;
    } finally {
      // Hides the download views whether the download succeeded, returned false or threw.
      showDownloading(View.GONE);
    }
  }

  private void showDownloading(final int visibility) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        timeView.setVisibility(visibility);
        progressBar.setVisibility(visibility);
      }
    });
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  private boolean getPlaying() {
    return playing;
  }

  /**
   * Affects only PlayerHolder tasks built after this call; the play button's tag is left
   * unchanged.
   */
  public void setPlaying(boolean playing) {
    this.playing = playing;
  }
}
