package com.tordemex.konotor.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordemex.konotor.access.K;
import com.tordemex.konotor.adapter.MessageListAdapter;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.layout.MediaProgressBar;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.util.ErrorLogger;

import java.io.File;
import java.util.Map;

/**
 * Toggles playback of one audio message. The playing state the toggle uses is the Boolean tag on
 * the clicked view, not the playing field.
 */
public final class AudioPlayClickListener implements View.OnClickListener {

  private File audioFile;
  private ProgressBar progressBar;
  private SeekBar seekBar;
  private boolean playing;
  private String conversationAlias;
  private String messageAlias;
  private Context context;
  private String userAlias;
  private Activity activity;
  private PlayerHolder playTask;
  private TextView timeView;
  private MessageListAdapter holder;
  private View playButton;

  private Message message;
  private Map<String, String> readFlags = null;

  public AudioPlayClickListener(File audioFile, SeekBar seekBar, Context context, String alias, String messageAlias,
      String userAlias, Activity activity, TextView timeView, ProgressBar progressBar, MessageListAdapter holder,
      View playButton, Message message, Map<String, String> readFlags) {
    this.audioFile = audioFile;
    this.seekBar = seekBar;
    this.conversationAlias = alias;
    this.messageAlias = messageAlias;
    this.context = context;
    this.userAlias = userAlias;
    this.activity = activity;
    this.timeView = timeView;
    this.progressBar = progressBar;
    this.holder = holder;
    this.playButton = playButton;
    this.message = message;
    this.readFlags = readFlags;
  }

  @Override
  public void onClick(View v) {
    // An unread message gets a 5000 ms background transition once. Every click, whether starting
    // or stopping, marks the message read and records its alias in readFlags with an empty value.
    if (!message.isRead()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          playButton.setBackgroundResource(K.drawable.message_read_transition);
          TransitionDrawable drawable = (TransitionDrawable) playButton.getBackground();
          drawable.startTransition(5000);
        }
      });
    }
    message.setRead(true);
    readFlags.put(messageAlias, "");
    // With no tag, the view counts as not playing, so the first click starts playback.
    Boolean playing = (Boolean) v.getTag();
    if (playing == null) {
      playing = Boolean.valueOf(false);
    }
    if (playing) {
      try {
        v.setTag(Boolean.FALSE);
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(K.drawable.play_green);
        PlayerHolder.stopPlayback();
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    } else {
      try {
        ImageView imageView = (ImageView) v;
        imageView.setImageResource(K.drawable.stop_yellow);
        // setPlaying receives the field set through setPlaying, not the tag value read above.
        playTask = new PlayerHolder.Builder().setAudioFile(audioFile).setSeekBar((MediaProgressBar) seekBar)
            .setContext(context).setUserAlias(userAlias).setActivity(activity).setView(v).setTimeView(timeView)
            .setProgressBar(progressBar).setAdapter(holder).setConversationAlias(conversationAlias)
            .setMessageAlias(messageAlias).setPlaying(this.playing).setMessage(message)
            .build();
        // Any earlier playback is stopped after the new task is built and before its thread
        // starts.
        PlayerHolder.stopPlayback();
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
      // Playback runs on its own thread. If building threw, playTask keeps whatever an earlier
      // click left, or null, and a null task makes the thread do nothing.
      Thread playThread = new Thread(playTask);
      playThread.start();
      // The tag becomes TRUE whether or not the task was built, so the next click takes the stop
      // path.
      v.setTag(Boolean.TRUE);
    }
  }

  private boolean getPlaying() {
    return playing;
  }

  public void setPlaying(boolean playing) {
    this.playing = playing;
  }
}
