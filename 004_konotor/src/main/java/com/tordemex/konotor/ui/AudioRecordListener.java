/*
 * Turns touches on a view into voice messages. Touches are passed to the inherited handleTouch,
 * and startRecording and stopRecording are the hooks this class supplies. startRecording installs
 * a fresh RecordCompleteCallback on the VoiceRecorder, tags the recorder with the view's
 * conversation id and starts it. That callback either ends a recording on request or stops the
 * recorder and passes the file to onRecordingFinished. onAudioRecorded saves the recording as a
 * type-2 message, notifies the UI callback and submits a SendMessageTask that carries the audio
 * file.
 */
package com.tordemex.konotor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.input.BaseTouchRecorder;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioRecordListener extends BaseTouchRecorder implements View.OnTouchListener {
	private Handler.Callback onRecordedCallback;
	private Handler.Callback onStopCallback;
	private Handler.Callback onSentCallback;
	private Activity hostActivity;
	private Context context;

	public AudioRecordListener(VoiceRecorder rec, Handler.Callback onRecordedCallback, Context application, Activity activity) {
		super();
		this.recorder = rec;
		this.onRecordedCallback   = onRecordedCallback;
		this.context = application;
		this.hostActivity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return super.handleTouch(view, event);
	}

	@Override
	final protected void startRecording(View v, MotionEvent event) {
		// onStopCallback is set only here, so stopRecording requires a prior startRecording,
		// otherwise it fails on null.
		onStopCallback = new RecordCompleteCallback(v, event);
		recorder.setCallback(onStopCallback);

		// The conversation alias comes from the view's tag under the R.string.conv_id key, so the
		// view must carry that tag before recording starts.
		String convId = (String)v.getTag(R.string.conv_id);

		recorder.setConversationAlias(convId);

		recorder.start();
	}

	@Override
	final protected void stopRecording() {
		// Passing null takes the normal path in handleMessage, which stops the recorder and
		// delivers the file.
		onStopCallback.handleMessage(null);
	}

	final class RecordCompleteCallback implements Handler.Callback {
		private View v;
		private MotionEvent event;

		private AudioRecordListener parent;
		/**
		 * The view and event arguments are not stored. Only the enclosing listener is kept.
		 */
		public RecordCompleteCallback(View v, MotionEvent event) {
			parent = AudioRecordListener.this;
		}

		/**
		 * This clears the recording and tap flags first, whatever the outcome, so a recording the
		 * dialog ended leaves no tap pending.
		 */
		@Override
		public final boolean handleMessage(android.os.Message message) {

			parent.recording = false;
			parent.tapPending = false;

			if (message != null) {
				Bundle messageData = message.getData();
				if (messageData != null) {
					String action = messageData.getString("kon_a");
					// A message with a "kon_a" action ends the recording without delivering a
					// file. The action "kon_m_i_r" also stops the recorder, and any other action
					// only clears the flags.
					if (action != null) {
						if (action.equals("kon_m_i_r")) {
							parent.recorder.stop();
						}
						return true;
					}
				}
			}

			try {
				// Reached for a null message, for a message with no data, or for one without a
				// "kon_a" action.
				File recordedFile = parent.recorder.stop();
				parent.onRecordingFinished(parent.hostActivity, recordedFile);
			} catch(Exception e) {
				CommonUtils.logException(e);
			}
			return true;
		}
	}


    @Override
	final protected void onAudioRecorded(File recordedFile, VoiceRecorder rec) {
		try {
			String convAlias = rec.getConversationAlias();
			String msgAlias = rec.getAudioFileName();
			String userAlias = rec.getUserId();

			Message message = new Message();
			message.setDurationInSecs(rec.getElapsedSeconds());
			message.setHostConversationAlias(convAlias);
			message.setAlias(msgAlias);
			message.setMessageUserAlias(userAlias);
			message.setRead(true);
			// Recordings use type 2, while typed replies in ReplySendListener use type 1.
			message.setMessageType(2);
			message.setCreatedMillis(CommonUtils.getCorrectedTime());

			MessageStore mStore = new MessageStore(context);
			// The message is saved and the UI callback is told "kon_m_p" = 1 before the upload
			// task is built and submitted.
			mStore.saveMessage(message);

			android.os.Message dbMessage = new android.os.Message();
			Bundle resultBundle = BundleFactory.create("kon_m_p", 1);
			dbMessage.setData(resultBundle);
			this.onRecordedCallback.handleMessage(dbMessage);

			List<Message> messages = new ArrayList<Message>();
			messages.add(message);
			String appId = KonotorPrefs.getAppId(context);

			Conversation conversation = new Conversation.Builder()
					.alias(convAlias)
					.conversationHostUserAlias(userAlias)
					.appAlias(appId)
					.messages(messages)
					.build();
			SendMessageTask createMsgAndUploadAudio = new SendMessageTask.Builder()
                    .setFilePath(recordedFile.getAbsolutePath())
                    .setContext(context)
                    .setConversation(conversation)
                    .setActivity(hostActivity)
                    .build();

			// The conversation sent contains only this one message, addressed by the alias the
			// recorder was tagged with.
			CommonUtils.submitTask(createMsgAndUploadAudio);

			// This callback runs only if onSentCallback was set. The constructor does not set it.
			if(onSentCallback != null) {
				onSentCallback.handleMessage(null);
			}
		} catch(Exception e) {
			CommonUtils.logException(e);
		}
	}

	public static final String LOG_TAG = AudioRecordListener.class.getName();

	private Handler.Callback getOnSentCallback() {
		return onSentCallback;
	}

	private void setOnSentCallback(Handler.Callback onSentCallback) {
		this.onSentCallback = onSentCallback;
	}
	
}
