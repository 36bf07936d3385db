/*
 * Turns a press-and-release on a view into a voice message. A press starts the VoiceFeedbackDialog
 * recording for the conversation named by the view's tag and registers a RecordFinishCallback; the
 * release, or the dialog itself through that callback, stops it. Recordings shorter than a second
 * ask the user first. onAudioRecorded then stores the message locally, notifies the handler and
 * submits a SendMessageTask with the audio file. The recording flag and recordCallback are the
 * shared state that links a press to its release.
 */
package com.tordemex.konotor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.voicefeedback.VoiceFeedbackDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioRecordTouchListener implements
		View.OnTouchListener
{
	public final static String TAG = AudioRecordTouchListener.class.getName();
	private VoiceFeedbackDialog recorder;
	/**
	 * True from a press until the finish callback runs; it keeps a second press from restarting
	 * the recorder and a stray release from stopping a recording that never began.
	 */
	boolean recording;
	private Handler.Callback handler;
	private Activity activity;
	private Handler.Callback getFinishCallback()	{		return finishCallback;	}
	private void setFinishCallback(Handler.Callback finishCallback)	{		this.finishCallback = finishCallback;	}
	private Handler.Callback finishCallback;
	private Context context;
	public AudioRecordTouchListener(final VoiceFeedbackDialog recorder, Handler.Callback handler, Context context, Activity activity)
	{
		super();
		this.recorder = recorder;
		this.handler = handler;
		this.context = context;
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent m)
	{
		// A press starts a recording with the dialog at the finger's height; the release sends it,
		// unless the dialog's own buttons have already ended it.
		if (m.getAction() == MotionEvent.ACTION_DOWN && !recording)
		{
			recording = true;
			// Raw Y is relative to the screen, unlike getY, so the dialog lines up with the finger
			// whatever view was touched.
			recorder.setYOffset((int) m.getRawY());
			startRecording(v, m);
		}
		else if (m.getAction() == MotionEvent.ACTION_UP && recording)
			stopRecording();
		// Every event is consumed, including moves and cancels, which leave a recording running
		// until an up event arrives or the dialog ends it.
		return true;
	}

	protected final void startRecording(View v, MotionEvent m)
	{
		recordCallback = new RecordFinishCallback(v, m);
		recorder.setCallback(recordCallback);
		// The conversation id is the touched view's tag under R.string.conv_id; an unset tag gives
		// null, a tag of another type throws ClassCastException.
		String conversationId = (String)v.getTag(R.string.conv_id);
		recorder.setConversationId(conversationId);
		recorder.startRecording();
	}
	protected final void stopRecording() 
	{
		// Runs the finish path with no message, which stops and sends the recording. It needs
		// startRecording to have set recordCallback first, which the recording flag in onTouch
		// ensures.
		recordCallback.handleMessage(null);
	}
	Handler.Callback recordCallback;
	final class RecordFinishCallback implements Handler.Callback
	{
		public RecordFinishCallback(View v, MotionEvent m)
		{
		}
		@Override
		public final boolean handleMessage(android.os.Message msg) 
		{
			// Cleared first, so the next press can start a new recording even if stopping or
			// sending below throws.
			AudioRecordTouchListener.this.recording = false;
			// A message carrying an action only ends the recording; without one the recording is sent
			if(msg!=null)
			{
				android.os.Bundle data = msg.getData();
				if(data!=null)
				{
					String action = data.getString("kon_a");
					if(action!=null)
					{
						// "kon_m_i_r" stops the recorder and deletes the file without sending; any
						// other action returns without stopping it.
						if(action.equals("kon_m_i_r"))
						{
							recorder.stopRecording().delete();
							return true;
						}
						else
							return true;
					}
					
				}
			}
			// Exceptions from stopping the recorder or handling the file are logged and swallowed,
			// and true is still returned.
			try 
			{
				File audio = recorder.stopRecording();
				AudioRecordTouchListener.this.onRecordingFinished(activity, audio);
				return true;
			} 
			catch (Exception e)
			{
				CommonUtils.logException(e);
				return true;
			}	
		}
	}
	/**
	 * A recording under a second is sent only after the user confirms it; No deletes the file.
	 */
	protected final void onRecordingFinished(Activity activity, final File audio)
	{
		// Exactly 1000 ms or more sends at once; 999 ms shows the confirmation dialog.
		if (recorder.getElapsedMillis() >= 1000)
		{
			onAudioRecorded(audio, recorder);
			return;
		}
		new AlertDialog.Builder(activity).setTitle("Message Too Short")
				.setMessage("The message you are trying to send spans less than a second. "
						+ "Are you sure you want to send it ?")
				.setIcon(R.drawable.info)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onAudioRecorded(audio, recorder);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						audio.delete();
					}
				})
				.show();
	}
	protected final void onAudioRecorded(File audio, VoiceFeedbackDialog dialog) 
	{
		try
		{
			// dialog is the recorder; this.context is the Android context used for storage and
			// settings.
			String conversationAlias = dialog.getConversationId();
			String messageAlias = dialog.getRecordingName();
			String messageUserAlias = dialog.getSessionId();
			Message m = new Message();
			m.setDurationInSecs(dialog.getElapsedSeconds());
			m.setHostConversationAlias(conversationAlias);
			m.setAlias(messageAlias);
			m.setMessageUserAlias(messageUserAlias);
			m.setRead(true);
			m.setMessageType(Message.MESSAGE_TYPE_VOICE);
			m.setCreatedMillis(CommonUtils.getCorrectedTime());
			MessageStore messageStore = new MessageStore(this.context);
			// Saved locally before the send task is even built, and the handler is told right
			// after, so the message is stored whether or not the later steps succeed.
			messageStore.saveMessage(m);
			android.os.Message message = new android.os.Message();
			message.setData(BundleFactory.create("kon_m_p", 1));
			handler.handleMessage(message);
			List<Message> l = new ArrayList<Message>();
			l.add(m);
			String appAlias = KonotorPrefs.getAppId(this.context);
			// A one-message Conversation, carrying the app id from preferences, goes to
			// SendMessageTask along with the recorded file's absolute path.
			Conversation con = new Conversation.Builder().alias(conversationAlias)
					.conversationHostUserAlias(messageUserAlias).appAlias(appAlias).messages(l).build();
			SendMessageTask task = new SendMessageTask.Builder().setFilePath(audio.getAbsolutePath()).setContext(this.context).setConversation(con).setActivity(activity).build();
			CommonUtils.submitTask(task);
			if(finishCallback != null)
			{	
				finishCallback.handleMessage(null);
			}	
			
		}
		catch (Exception e )
		{
			// Any failure is only logged. Steps after the one that throws are skipped, so a failed
			// save sends nothing and leaves the audio file on disk.
			CommonUtils.logException(e);
		}
		
	}

}
