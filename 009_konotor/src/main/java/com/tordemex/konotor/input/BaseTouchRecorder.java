package com.tordemex.konotor.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.VoiceRecorder;

import java.io.File;

/**
 * Basic base class for all message recording touches. All touch listeners
 * requiring to record a message should derive from this class.
 * 
 */
public abstract class BaseTouchRecorder {

  protected boolean tapPending;
  protected boolean recording;
  protected VoiceRecorder recorder;
  private long downTime;
  private int downX;
  private int downY;

  /**
   * A press starts recording. A release within 400 ms sets tapPending, so recording continues
   * until the next release. A longer hold stops on release. While a tap is pending, a further
   * press is swallowed so no second recording starts. Every event returns true so the view keeps
   * getting the rest of the gesture.
   */
  public boolean handleTouch(View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (tapPending) {
        return true;
      }
      int[] position = new int[2];
      view.getLocationOnScreen(position);
      this.downX = position[0];
      this.downY = position[1];
      recorder.setLocationX(downX);
      recorder.setLocationY(downY);
      startRecording(view, event);
      // This is taken after startRecording, so the 400 ms window starts when recording begins, not
      // at the touch.
      downTime = System.currentTimeMillis();
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      if (tapPending) {
        tapPending = false;
        stopRecording();
      } else {
        long clickTime = System.currentTimeMillis();
        boolean isShortTap = clickTime - downTime < 400;
        if (isShortTap) {
          // a short tap keeps recording until the next release
          tapPending = true;
          return true;
        }
        event.getRawX();
        float absUpY = event.getRawY();
        // releasing outside the vertical extent of the view cancels the recording
        if (absUpY < downY || absUpY > (downY + CommonUtils.releaseAreaHeight)) {
          tapPending = false;
          recorder.cancel();
          return true;
        }
        tapPending = false;
        stopRecording();
      }
    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
      // a parent took the gesture, so there is no release to end the recording: it is cancelled
      tapPending = false;
      recorder.cancel();
    }
    return true;
  }

  protected abstract void startRecording(View view, MotionEvent event);

  protected abstract void stopRecording();

  /**
   * Recordings under 1000 ms need confirmation: Yes hands the file on and No deletes it. The
   * dialog is built on the UI thread. Longer recordings go to onAudioRecorded on the calling
   * thread. Exceptions are logged, not rethrown.
   */
  protected final void onRecordingFinished(final Activity activity, final File file) {
    try {
      long recordingLength = recorder.getDurationMillis();
      if (recordingLength < 1000) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Message Too Short");
            builder.setMessage("The message you are trying to send spans less than a second. "
                               + "Are you sure you want to send it ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onAudioRecorded(file, recorder);
              }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                file.delete();
              }
            });
            builder.setIcon(R.drawable.info);
            builder.show();
          }
        });
      } else {
        onAudioRecorded(file, recorder);
      }
    } catch (Exception e) {
      CommonUtils.logException(e);
    }
  }

  protected abstract void onAudioRecorded(File file, VoiceRecorder recorder);
}
