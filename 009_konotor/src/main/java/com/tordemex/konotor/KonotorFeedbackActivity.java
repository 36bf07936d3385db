/*
 * Runs the feedback conversation screen. On create it applies display settings, stores a welcome
 * message, fills a list from the stored messages and sets up the text, voice and picture inputs
 * according to the audio, picture and one-way settings. On each resume and pause it reports
 * pending marketing ids as delivered and seen, and on resume it reports a click carried by the
 * launch intent. A picture goes from a popup choice (camera or gallery) through onActivityResult
 * to a down-sampled decode, two JPEG files, a preview dialog and finally a saved, uploaded
 * message. The static camera path links createImageFile to the camera result.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler.Callback;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.popup.ActionPopup;
import com.tordemex.popup.ActionItem;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.asynctask.MessageSendTask;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.callback.ReplyFocusHandler;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.input.AudioRecordTouchListener;
import com.tordemex.konotor.input.TextReplyTouchListener;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.VoiceRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Screen shared by the reply inputs: the adapter and the broadcast receiver created here are
 * reached by listeners and tasks through this activity.
 */
public class KonotorFeedbackActivity extends Activity {

	/**
	 * Built in loadView and null until then; getAdapter and reloadData hand out or use this same
	 * instance.
	 */
	private ConversationAdapter adapter;
	/**
	 * Registered in loadView and in onResume, and unregistered in onPause.
	 */
	private MessageBroadcastReceiver mReceiver = new MessageBroadcastReceiver();
	private static Callback sharedHandlerCallback;
	
	/**
	 * Path of the file the camera was told to write, set by createImageFile and cleared once the
	 * result is handled. Being static, it is shared by every instance in the process, so a new
	 * instance that receives the camera result still sees it.
	 */
	private static String pendingCameraImagePath;
	/**
	 * Request codes that tell the gallery result apart from the camera result in onActivityResult.
	 */
	private static final int REQUEST_GALLERY= 125;
	private static final int REQUEST_CAMERA= 126;
	private static String LOG_TAG = KonotorFeedbackActivity.class.getName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Full-screen mode must be requested before setContentView below, as window features
			// cannot be added after content is set.
			if (KonotorPrefs.isFeedbackFullScreen(getApplicationContext())) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			KonotorPrefs.applyActivitySettings(this);
			KonotorPrefs.loadSettings(getApplicationContext());
			// The welcome row is stored before loadView reads the messages, so it shows first.
			KonotorPrefs.createWelcomeMessage(getApplicationContext());
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.message_screen_layout);
			// The same registration is repeated in onResume, so a resumed instance is the one the
			// layout refers to.
			MessageRelativeLayout.setMessageActivity(this);
			//use the music stream when the app is invoked, for volume
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			final ImageView speakerToggleImg = (ImageView) findViewById(R.id.speakerToggle_img);
			// Only the off state swaps the icon; the on icon comes from the layout.
			if(KonotorPrefs.speakerPhoneEnabled == false){
				speakerToggleImg.setImageResource(R.drawable.speakeroff);
			}
			speakerToggleImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageView thisImageView = (ImageView)v;
                    // Both the stored preference and the in-memory flag are flipped, so playback
                    // in this session and the next launch agree.
                    if (KonotorPrefs.speakerPhoneEnabled) {
                    	
                    	KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false ,getApplicationContext());
                    	KonotorPrefs.speakerPhoneEnabled = false;
                    	thisImageView.setImageResource(R.drawable.speakeroff);
                    	CommonUtils.showToast("Audio will play through your ear piece", getApplicationContext());
                    } else {
                    	KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", true ,getApplicationContext());
                    	KonotorPrefs.speakerPhoneEnabled = true;
                    	thisImageView.setImageResource(R.drawable.speakeron);
                    	CommonUtils.showToast("Audio will play through your phone's speaker", getApplicationContext());
                    	
                    }
				}
			});
			
			// With audio off the speaker toggle is hidden and no voice recorder is attached (see
			// loadView).
			boolean isAudioDisabled = KonotorPrefs.getNoAudio(this.getApplicationContext());
			// With audio off the speaker toggle is hidden and no voice recorder is attached (see
			// loadView). stopAllVoiceMedia also skips stopping players in that mode.
			if (isAudioDisabled) {
				speakerToggleImg.setVisibility(View.INVISIBLE);
			}
			
			View container = findViewById(R.id.relative_layout_reply);
			// A one-way inbox hides the whole reply area, so none of the inputs wired in loadView
			// can be reached.
			boolean mTextInputDisabled = KonotorPrefs.getOnewayInbox(getApplicationContext());
			if (mTextInputDisabled) {
				container.setVisibility(View.GONE);
			} else {
				container.setVisibility(View.VISIBLE);
			}
			
			// Runs last because it looks up views from the layout set above.
			loadView();
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			View content = findViewById(android.R.id.content);
			
			//Register for update broadcasts
			registerReceiver(mReceiver, CommonUtils.createMessageFilter());
		
			//Update the screen using the latest data.
			UpdateFeedbackScreenTask updateTask;
			// The task gets the root content view and is started with an empty argument array.
			updateTask = new UpdateFeedbackScreenTask.UpdateFeedbackScreenTaskBuilder()
					.context(getApplicationContext()).view(content)
					.build();
			updateTask.execute(CommonUtils.EMPTY_STRINGS);
			
			MessageRelativeLayout.setMessageActivity(this);
			
			// Unread marketing ids are reported and then cleared, so the same ids are not reported
			// again on the next resume or pause.
			MessageStore store = new MessageStore(getApplicationContext());
			//Move these messages messages to delivered.
			Set<Long> deliveredMsgs = store.getUnreadMarketingIds();
			markDeliveredAndSeen(deliveredMsgs);
			store.clearUnreadMarketingIds();
			CommonUtils.broadcastUnreadChanged(getApplicationContext());
			
			Intent intent = getIntent();
			if (intent != null) {
				try {
					// Boolean.valueOf gives true only for the text "true" in any letter case; a
					// missing extra (null) or any other text gives false and ends here.
					Boolean isClicked = Boolean.valueOf(intent.getStringExtra("kon_clicked"));
					// Defaults to -1 when the intent carries no marketing id.
					long marketingId = intent.getLongExtra("konotor_marketing_id", -1);
					if (isClicked == false) {
						//We have not received the click message, so just return
						return;
					}
					
					// A click is reported with clicked, delivered and seen all set to 1.
					MarketingMessageStatus status = new MarketingMessageStatus.Builder().clicked(1).delivered(1).seen(1).marketingId(marketingId).build();
					KonotorPrefs.sendMarketingStatus(getApplicationContext(), status);
					// Reported once: a later resume of this screen finds no click in its intent.
					intent.removeExtra("kon_clicked");
				
				} catch (Exception e) {
					CommonUtils.logException(e);
				}
			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	/**
	 * Sends one status per id with delivered and seen set and no click; an empty set sends
	 * nothing. An exception ends the loop, and the remaining ids are not sent.
	 */
	private void markDeliveredAndSeen(Set<Long> deliveredMsgs) {
		try {
			for (Long marketingId : deliveredMsgs) {
				MarketingMessageStatus status = new MarketingMessageStatus.Builder().delivered(1).seen(1).marketingId(marketingId).build();
				KonotorPrefs.sendMarketingStatus(getApplicationContext(), status);
			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Opens the app's own launcher activity after this screen closes, but only when the preference
	 * asks for it and the intent does not say the screen was opened from an activity. If the
	 * package has no launch intent, nothing happens.
	 */
	private void handleOnFinishBehavior(Context context) {
		try {
			if (KonotorPrefs.getLaunchMainActivity(context) == false) {
				return;
			}
			
			//If the activity was launched from some activity, just return
			Intent intent = getIntent();
			String className = null;
			if (intent != null) {
				boolean launchedFromActivity = intent.getBooleanExtra("konotor_launched_from_activity", false);
				if (launchedFromActivity) {
					return;
				}
			}
			
			//try and launch the start activity of the package.
			String packageName = context.getPackageName();
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
	        
			if (launchIntent != null) {
				className = launchIntent.getComponent().getClassName();
	        	startActivity(launchIntent);
	        	return;
	        } 
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	/**
	 * Builds the list and wires every reply control; called once from onCreate after the content
	 * view is set.
	 */
	private void loadView() {
		ListView listView = (ListView) findViewById(R.id.conversation_haed_list);
		TextView heading = (TextView) findViewById(R.id.conv_heading);
		ImageView backBt = (ImageView) findViewById(R.id.message_back_bt);
		
		// Back arrow: stops playback before finishing, then may open the launcher activity.
		backBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stopAllVoiceMedia();
				finish();
				handleOnFinishBehavior(getApplicationContext());
			}
		});
		heading.setText("");
		MessageStore store = new MessageStore(getApplicationContext());
		// Messages are read once here and handed to the adapter; later changes reach the screen
		// through the adapter's reload.
		final List<Message> mMessageList = store.getMessages();
		Context context = getApplicationContext();
		adapter = new ConversationAdapter(KonotorFeedbackActivity.this,
				R.id.toast_text, mMessageList,
				KonotorFeedbackActivity.this);

		final EditText editText = (EditText) findViewById(R.id.m_message_reply_text_bt);
		final View voiceButton = findViewById(R.id.m_message_reply_voice_bt);
 		final View sendButton = findViewById(R.id.m_message_send_bt);
 		final View picButton = findViewById(R.id.konotor_m_message_reply_pic);
 		
 	 	// The picture popup is attached before the visibility rules below decide whether the
 	 	// button is shown.
 	 	initCameraView(picButton);
 	 	// With no stored conversation, the alias is null for the voice tag and for both input
 	 	// listeners.
 	 	Conversation conversation = KonotorPrefs.getConversation(getApplicationContext());
 		String conversationAlias = conversation != null ? conversation.getAlias() : null;
 		voiceButton.setTag( R.string.conv_id, conversationAlias);
 		// One ReplyFocusHandler is shared by the text send listener and the voice record listener,
 		// both built around this adapter.
 		ReplyFocusHandler updateHandler = new ReplyFocusHandler(adapter, KonotorFeedbackActivity.this);
		TextReplyTouchListener listener = new TextReplyTouchListener(context, conversationAlias, KonotorFeedbackActivity.this, updateHandler);
		editText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While typing, only the send button shows. Voice and picture return when focus
				// leaves, subject to the audio and image-upload settings.
				if(hasFocus){
					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.INVISIBLE);
					picButton.setVisibility(View.GONE);
				}
				else {
					boolean isAudioDisabled = KonotorPrefs.getNoAudio(getApplicationContext());
			 		if(!isAudioDisabled){
			 			sendButton.setVisibility(View.INVISIBLE);
			 			voiceButton.setVisibility(View.VISIBLE);	
			 		} else {
			 			//stick to text mode
			 			sendButton.setVisibility(View.VISIBLE);
			 			voiceButton.setVisibility(View.INVISIBLE);
			 		}
			 		
					boolean isImageUploadDisabled = KonotorPrefs.getNoPicture(getApplicationContext());
					if (isImageUploadDisabled) {
						picButton.setVisibility(View.GONE);
					} else {
						picButton.setVisibility(View.VISIBLE);
					}
			 		
					hideKeyboard();
				}
			}
		});
		
		sendButton.setOnTouchListener(listener);
 		String userAlias = KonotorPrefs.getUserId(context);
 		// Before a user id exists, the voice recorder is given the fixed alias "temp".
 		if (userAlias == null) {
 			//No user alias yet, use a temporary one.
 			userAlias = "temp";
 		}
 		
 		// With audio off, send stays visible and no touch listener is put on the voice button;
 		// otherwise a recorder bound to the user and conversation aliases handles voice presses.
 		boolean isAudioDisabled = KonotorPrefs.getNoAudio(getApplicationContext());
 		if(isAudioDisabled){
 			sendButton.setVisibility(View.VISIBLE);
 			voiceButton.setVisibility(View.INVISIBLE);	
 		} else {
 			VoiceRecorder recorder = new VoiceRecorder(userAlias, context, KonotorFeedbackActivity.this);
 			recorder.setConversationAlias(conversationAlias);
 			voiceButton.setOnTouchListener(new AudioRecordTouchListener(recorder, updateHandler, context, this));
 		
 		}
 		
		boolean isImageUploadDisabled = KonotorPrefs.getNoPicture(getApplicationContext());
		if (isImageUploadDisabled) {
			picButton.setVisibility(View.GONE);
		} else {
			picButton.setVisibility(View.VISIBLE);
		}

		
		// Scrolls to the newest row: with 10 messages, position 9 is selected.
		listView.setAdapter(adapter);
		registerReceiver(mReceiver, CommonUtils.createMessageFilter());
		//Scroll to the latest message.
		listView.setSelection(adapter.getCount()-1);
	}

	/**
	 * Hides the soft keyboard using the reply field's window token.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		TextView editText = (TextView) findViewById(R.id.m_message_reply_text_bt);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Returns null if loadView has not run.
	 */
	public ConversationAdapter getAdapter() {
		return adapter;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(mReceiver);
			MessageStore store = new MessageStore(getApplicationContext());
			//Move these messages messages to delivered.
			Set<Long> deliveredMsgs = store.getUnreadMarketingIds();
			markDeliveredAndSeen(deliveredMsgs);
			store.clearUnreadMarketingIds();
			CommonUtils.broadcastUnreadChanged(getApplicationContext());
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Reloads the adapter's messages; called from outside this class, and any error is only
	 * logged.
	 */
	public void reloadData() {
		try {
			adapter.reloadMessages();
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	

	@Override
	public void onBackPressed() {
 
			View voiceButton = findViewById(R.id.m_message_reply_voice_bt);
			InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
 			if (inputManager.isActive(
 					(TextView) findViewById(R.id.m_message_reply_text_bt))){
 				ListView listView = (ListView) findViewById(R.id.conversation_haed_list);
 				listView.requestFocus();
 				hideKeyboard();
 		 		
 		 		final View sendButton = findViewById(R.id.m_message_send_bt);
 		 		
 		 		boolean isAudioDisabled = KonotorPrefs.getNoAudio(getApplicationContext());
 		 		if(isAudioDisabled){
 		 			sendButton.setVisibility(View.VISIBLE);
 		 			voiceButton.setVisibility(View.INVISIBLE);	
 		 		} else {
 		 			sendButton.setVisibility(View.INVISIBLE);
 		 			voiceButton.setVisibility(View.VISIBLE);	
 		 		}
 			} else {
 				stopAllVoiceMedia();

 				handleOnFinishBehavior(getApplicationContext());
 				super.onBackPressed();
 			}
		
	}

	/**
	 * Stops every player only when audio is enabled; failures are logged.
	 */
	private void stopAllVoiceMedia() {
		boolean isAudioDisabled = KonotorPrefs.getNoAudio(getApplicationContext());
	 	if(!isAudioDisabled){
	 		try {
				PlayerHolder.stopAll();
			} catch (Exception e) {
				CommonUtils.logException(e);
			}
	 	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Results other than RESULT_OK are ignored; after a cancelled camera result the pending path
	 * stays set.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
		       try {
				handleOnPicSelected (data.getData(), requestCode);
		       } catch (Exception e) {
		    	   CommonUtils.logException(e);
		       }
		} else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			// The camera wrote to the file named in EXTRA_OUTPUT, so the saved path is used
			// instead of the result intent, then cleared.
			if (pendingCameraImagePath != null) {
				handleOnPicSelected(Uri.parse(pendingCameraImagePath), requestCode);
				pendingCameraImagePath = null;
			}
		}
	}

	/**
	 * Decodes in two passes, reading bounds first and then a sampled bitmap, so the stream is
	 * opened twice, as the first decode reads it. A camera path is opened as a file URL, a gallery
	 * Uri through the content resolver helper. Any error is printed and no dialog is shown.
	 */
	private void handleOnPicSelected(Uri url, int requestCode) {
		try {
			//Read the image and process it here.
			InputStream inputStream;
			if (requestCode == REQUEST_CAMERA) {
				inputStream = CommonUtils.openUrlStream("file:///" + url.getPath());
			} else {
				inputStream = CommonUtils.openUriStream(url, getApplicationContext());
			}

			Options optionsOrig = new Options();
			optionsOrig.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, optionsOrig);
			inputStream.close();
			
			int widthOrig = optionsOrig.outWidth;

			int scalingFactor = 1;
			int heightOrig = optionsOrig.outHeight;

			// Sample factor from width: 1300 px gives 1300/600 = 2, so about 650 px wide; 500 px
			// gives 0, which the check below raises to 1 (full size).
			scalingFactor = Math.round(widthOrig/600);

			
			if (scalingFactor <= 0) {
				scalingFactor = 1;
			}
			Options options = new Options();
			options.inSampleSize = scalingFactor;
			if (requestCode == REQUEST_CAMERA) {
				inputStream = CommonUtils.openUrlStream("file:///" + url.getPath());
			} else {
				inputStream = CommonUtils.openUriStream(url, getApplicationContext());
			}

			Bitmap sendImage = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			File folder = KonotorPrefs.getCacheImageDir(getApplicationContext());
			if (!folder.exists()) {
				folder.mkdir();
			}
			
			// Both files share one nanoTime stem, e.g. 123.img and 123.img.t, which pairs the full
			// picture with its thumbnail.
			long nano = System.nanoTime();
			final File outFile = new File(folder, nano + ".img");
			final File thumbFile = new File(folder, nano + ".img.t");
			
			FileOutputStream outFileStream = new FileOutputStream(outFile);
			FileOutputStream thumbOut = new FileOutputStream(thumbFile);
			// Both files encode the same bitmap, so they have equal dimensions and differ only in
			// JPEG quality (85 against 70).
			sendImage.compress(CompressFormat.JPEG, 85, outFileStream);
			sendImage.compress(CompressFormat.JPEG, 70, thumbOut);
			outFileStream.close();
			thumbOut.close();
			
			final Bitmap sendImageC = sendImage;
			// The preview dialog is dimmed behind and pinned to the top; close only dismisses,
			// while send builds the message and then dismisses.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pic_select_layout);
			dialog.setCancelable(true);
			Window win = dialog.getWindow();
			win.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        
			final ImageView sendWithoutVoiceBt = (ImageView) dialog.findViewById(R.id.pic_send_without_voice);
			final ImageView picSelectionScreen = (ImageView) dialog.findViewById(R.id.pic_selection_image);
			final ImageView closeBt = (ImageView) dialog.findViewById(R.id.pic_send_close_bt);
			
			closeBt.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							dialog.dismiss();
						}
					});
				}
			});
			
			picSelectionScreen.setImageBitmap(sendImage);
			
			sendWithoutVoiceBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendPicWithoutVoice(outFile, thumbFile, sendImageC);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							dialog.dismiss();
						}});
				}
			});
			
			WindowManager.LayoutParams wmlp = win.getAttributes();
			wmlp.gravity = Gravity.TOP;
			win.setAttributes(wmlp);
			
			dialog.show();	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
}
	

/**
 * Opens both image files as streams and hands them to the send task; they are not closed here.
 */
final void sendPicWithoutVoice(File pictureFile, File thumbFile, Bitmap sendImage) {
		try {
		String mimeType = "image/jpeg";
        int height = sendImage.getHeight();
        int width = sendImage.getWidth();
        
        InputStream inputStream = new BufferedInputStream(new FileInputStream(pictureFile));
        InputStream thumbStream = new BufferedInputStream(new FileInputStream(thumbFile));
        
		// A new handler on the same adapter, so the list updates like the text and voice paths do.
		ReplyFocusHandler updateHandler = new ReplyFocusHandler(adapter, this);
        try {
    		Message message = new Message();
    		String text = "Picture Message";
    		if (text.trim().isEmpty()) {
    			return;
    		}
    		String alias = KonotorPrefs.getUserId(getApplicationContext());
    		// Message alias is user id, underscore and current milliseconds, e.g. "u42_1234".
    		String messageAlias = alias + "_" + System.currentTimeMillis();
    		Conversation conversation = KonotorPrefs.getConversation(getApplicationContext());
			String conversationAlias = null;
			if (conversation != null) {
				conversationAlias = conversation.getAlias();
			}
			message.setHostConversationAlias(conversationAlias);
    		message.setAlias(messageAlias);
    		message.setMessageUserAlias(alias);
    		message.setText(text);
    		// Marked read as it is the user's own message.
    		message.setRead(true);
    		message.setMessageType(Message.MESSAGE_TYPE_PICTURE);
    		
    		// Thumbnail and full picture get the same width and height, which holds because both
    		// files were written from this bitmap.
    		message.setPicThumbMimeFormat(mimeType);
    		message.setPicThumbWidth(width);
    		message.setPicThumbHeight(height);
    		message.setPicThumbUrl("file:///" + thumbFile.getAbsolutePath());
    		
			message.setPicMimeFormat(mimeType);
    		message.setPicWidth(width);
    		message.setPicHeight(height);
    		message.setPicUrl("file:///" + pictureFile.getAbsolutePath());
    		
    		message.setCreatedMillis(CommonUtils.getCorrectedTime());
    		
    		// Saved locally before upload so the row appears at once; the handler is then called
    		// directly on this thread with a bundle holding key "kon_m_p" and value 1.
    		MessageStore messageStore = new MessageStore(getApplicationContext());
    		messageStore.saveMessage(message);
    		
			android.os.Message msgToSend = new android.os.Message();
			msgToSend.setData(BundleFactory.create("kon_m_p", 1));
			
			updateHandler.handleMessage(msgToSend);
    	
    		
    		// The upload conversation wraps only this message under the current conversation
    		// alias.
    		List<Message> messages = new ArrayList<Message>();
    		messages.add(message);
    		String appAlias = KonotorPrefs.getAppId(getApplicationContext());
    		Conversation currentConversation = KonotorPrefs.getConversation(getApplicationContext());
    		String currentConversationAlias = currentConversation != null ? currentConversation.getAlias() : null;
    		Conversation uploadConversation = new Conversation.Builder().appAlias(appAlias)
    				.conversationHostUserAlias(alias).messages(messages)
    		.alias(currentConversationAlias).build();
    		// No file path is set; the attachment and the thumbnail travel as the two streams.
    		MessageSendTask messageSendTask = new MessageSendTask.Builder().setFilePath(null).setContext(getApplicationContext())
    				.setConversation(uploadConversation).setAlias(messageAlias).setUserAlias(alias).setAttachmentStream(inputStream)
    				.setSecondaryStream(thumbStream).setActivity(this).build();
    		CommonUtils.submitTask(messageSendTask);
    		
        } catch (Exception e) {
        	CommonUtils.logException(e);
        }
        } catch (Exception e) {
        	CommonUtils.logException(e);
        }
	}
	
	/**
	 * Asks for any image that can be opened as a stream; the result arrives as REQUEST_GALLERY.
	 */
	public void pickImage() {
	      Intent intent = new Intent();
	        intent.setType("image/*");
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        startActivityForResult(intent, REQUEST_GALLERY);
	}
	
	/**
	 * Attaches a two-item popup to the picture button; ids 1 and 2 given to the items are the
	 * cases handled in the switch below.
	 */
	private void initCameraView(View background) {
		// Prepare action sheet items:
	    ActionItem takePictureItem = new ActionItem(1, "Take a picture", 
	    		getResources().getDrawable(R.drawable.camera_light));
	    ActionItem galleryItem = new ActionItem(2, "Upload from gallery", 
	    		getResources().getDrawable(R.drawable.content_picture));

	    // Create action sheet and add items:
	    final ActionPopup actionSheet = new ActionPopup(this, 1);
	    actionSheet.addActionItem(takePictureItem);
	    actionSheet.addActionItem(galleryItem);

	    // Set listener to picture button:
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            actionSheet.show(v);
	        }
	    });

	    actionSheet.setOnActionSelectedListener(new ActionPopup.OnActionSelectedListener() {
	        @Override
	        public void onActionSelected(int id) {
	            switch (id) {
	                case 1:
	                		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        		              // If the output file cannot be created, the camera is not started.
        		              File imageFile = null;
        		              try {
							imageFile = createImageFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
        		              if (imageFile == null) {
        		            	  break;
        		              }
        		              
        		              // The camera writes the full image to this file, which is why
        		              // onActivityResult reads the saved path.
        		              takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
        		                      Uri.fromFile(imageFile));
        		              startActivityForResult(takePictureIntent, REQUEST_CAMERA);
	                        break;
	                case 2:
	                	pickImage();
	                    break;
	            }
	        }
	    });
	    
	}
	
	/**
	 * File.createTempFile adds generated characters between prefix and suffix, so each call makes
	 * a new file. The path is cleared first, so it stays null if creation throws.
	 */
	private File createImageFile() throws IOException {
        // Create an image file name
      String imageFileName = "PhonOnSnap" + "123456";

			pendingCameraImagePath = null;
			File image = File.createTempFile(
	          imageFileName,  /* prefix */
	          ".jpg",         /* suffix */
	          KonotorPrefs.getPhotosDir(getApplicationContext())      /* directory */
	      );
			pendingCameraImagePath = image.getPath();
			return image;
	}

}
