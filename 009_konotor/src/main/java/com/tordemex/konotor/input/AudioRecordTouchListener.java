/*
 * Records a voice message while a view is pressed and sends it. BaseTouchRecorder.handleTouch
 * decides when to start, stop or cancel. startRecording takes the conversation id from the view's
 * tag, installs a new RecordFinishCallback on the VoiceRecorder and starts recording.
 * stopRecording calls that callback with a null message, which stops the recorder and passes the
 * file to onRecordingFinished. onAudioRecorded then stores the voice Message, notifies
 * progressCallback and submits a MessageSendTask.
 */
package com.tordemex.konotor.input;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.MessageSendTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.VoiceRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Touch listener that records an audio message while the view is held and sends it.
 * 
 */
public class AudioRecordTouchListener extends BaseTouchRecorder implements View.OnTouchListener {

  public static final String TAG = AudioRecordTouchListener.class.getName();

  private Context context;
  private Activity activity;
  private Handler.Callback completionCallback; // invoked after the message has been handed to the send task
  private Handler.Callback finishCallback; // handles the end of the current recording
  /**
   * Holds the constructor's callback. After the message is saved locally it receives a bundle
   * built from "kon_m_p" and 1.
   */
  private Handler.Callback progressCallback;

  public AudioRecordTouchListener(VoiceRecorder recorder, Handler.Callback callback, Context context,
      Activity activity) {
    super();
    this.recorder = recorder;
    this.progressCallback = callback;
    this.context = context;
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return super.handleTouch(v, event);
  }

  @Override
  protected void startRecording(View v, MotionEvent event) {
    // A fresh callback per press means stopRecording always ends the recording started by the
    // latest ACTION_DOWN.
    finishCallback = new RecordFinishCallback(v, event);
    recorder.setCallback(finishCallback);
    // The view must carry the conversation ID as a String tag under R.string.conv_id.
    String convId = (String) v.getTag(R.string.conv_id);
    new StringBuilder("Got conversation ID on click ").append(convId);
    recorder.setConversationAlias(convId);
    recorder.start();
  }

  @Override
  protected void stopRecording() {
    // A null message skips the "kon_a" check in the callback and takes the stop-and-finish path.
    finishCallback.handleMessage(null);
  }

  /**
   * A handler callback which will be called when a recording is finished. Once this is done, send the
   * message to the API
   * 
   */
  final class RecordFinishCallback implements Handler.Callback {
    @SuppressWarnings("unused")
    private View view;
    @SuppressWarnings("unused")
    private MotionEvent event;

    public RecordFinishCallback(View v, MotionEvent e) {
    }

    @Override
    public boolean handleMessage(android.os.Message m) {
      // Cleared first so the next ACTION_DOWN starts a new recording instead of being swallowed by
      // handleTouch.
      tapPending = false;
      if (m != null) {
        Bundle args = m.getData();
        if (args != null) {
          // Any message carrying "kon_a" returns without reaching onRecordingFinished. Only
          // "kon_m_i_r" also stops the recorder; other values leave it running.
          String type = args.getString("kon_a");
          if (type != null) {
            if (type.equals("kon_m_i_r")) {
              recorder.stop();
              return true;
            } else {
              return true;
            }
          }
        }
      }
      // Reached for a null message, a message without data, or data without "kon_a".
      try {
        File audioFile = recorder.stop();
        onRecordingFinished(activity, audioFile);
      } catch (Exception e) {
        CommonUtils.logException(e);
      }
      return true;
    }
  }

  @Override
  protected void onAudioRecorded(File file, VoiceRecorder recorder) {
    try {
      new StringBuilder("Audio file recorded to ").append(file);
      String conversationAlias = recorder.getConversationAlias();
      String audioFileName = recorder.getAudioFileName();
      String userAlias = recorder.getUserId();
      Message audioMessage = new Message();
      audioMessage.setDurationInSecs(recorder.getElapsedSeconds());
      audioMessage.setHostConversationAlias(conversationAlias);
      // The recorder's audio file name serves as the message alias.
      audioMessage.setAlias(audioFileName);
      audioMessage.setMessageUserAlias(userAlias);
      audioMessage.setRead(true);
      audioMessage.setMessageType(Message.MESSAGE_TYPE_VOICE);
      audioMessage.setCreatedMillis(CommonUtils.getCorrectedTime());
      MessageStore messageStore = new MessageStore(context);
      messageStore.saveMessage(audioMessage);
      android.os.Message finishMessage = new android.os.Message();
      // The progress callback is notified after the local save and before the send task is
      // submitted.
      Bundle bundle = BundleFactory.create("kon_m_p", 1);
      finishMessage.setData(bundle);
      progressCallback.handleMessage(finishMessage);
      List<Message> messages = new ArrayList<Message>();
      messages.add(audioMessage);
      String appAlias = KonotorPrefs.getAppId(context);
      Conversation conversation = new Conversation.Builder().alias(conversationAlias)
          .conversationHostUserAlias(userAlias).appAlias(appAlias).messages(messages).build();
      // The recorded file's absolute path is given to the send task.
      MessageSendTask messageTask = new MessageSendTask.Builder().setFilePath(file.getAbsolutePath()).setContext(context)
          .setConversation(conversation).setActivity(activity).build();
      CommonUtils.submitTask(messageTask);
      // Called only when a completion callback has been set; otherwise this step is skipped.
      if (completionCallback != null) {
        completionCallback.handleMessage(null);
      }
    } catch (Exception e) {
      CommonUtils.logException(e);
    }
  }

  private Handler.Callback getCompletionCallback() {
    return completionCallback;
  }

  private void setCompletionCallback(Handler.Callback completionCallback) {
    this.completionCallback = completionCallback;
  }
}
