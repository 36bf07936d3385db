/*
 * Shows the feedback conversation screen: it loads stored messages into a ConversationAdapter
 * bound to a list, then wires a text reply, a voice recorder and a picture button, each shown or
 * hidden by KonotorPrefs flags. Between onResume and onPause it sets a static visibility flag,
 * listens for message broadcasts and reports unread marketing messages as delivered and seen.
 * Picture replies start through startActivityForResult from the gallery or the camera, and
 * onActivityResult passes the image to handleOnPicSelected. That method downsamples it, caches a
 * full and a thumbnail JPEG and shows a preview whose send button calls sendPicWithoutVoice, which
 * saves the message, refreshes the list and submits a SendMessageTask with streams of both files.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import com.tordemex.popup.ActionItem;
import com.tordemex.popup.ActionPopup;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.callback.ReplyFocusHandler;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.ui.AudioRecordListener;
import com.tordemex.konotor.ui.ReplySendListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KonotorFeedbackActivity extends Activity{

	private static String TAG = KonotorFeedbackActivity.class.getName();

	private ConversationAdapter adapter;
	/**
	 * The same instance is registered in onResume and unregistered in onPause, so the unregister
	 * call always matches the receiver that was registered.
	 */
	private MessageBroadcastReceiver receiver = new MessageBroadcastReceiver();
	private static Handler.Callback callback;
	
	/**
	 * The two request codes must differ, because onActivityResult uses them to tell a gallery
	 * result from a camera result.
	 */
	private static final int PICK_IMAGE_REQUEST = 125; 
	private static final int TAKE_PICTURE_REQUEST = 126; 
	
	/**
	 * This is true from onResume until onPause and false otherwise. Being static, it is shared by
	 * every instance and read through isInboxVisible.
	 */
	private static boolean inboxVisible = false;
	
	public static boolean isInboxVisible() {
		return inboxVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			
			super.onCreate(savedInstanceState);
			// Window features have to be requested before setContentView, so the full-screen setup
			// runs first.
			boolean feedbackFullScreen = KonotorPrefs.isFeedbackFullScreen(getApplicationContext());
			if(feedbackFullScreen){
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			KonotorPrefs.syncUser(this);
			KonotorPrefs.createWelcomeMessage(getApplicationContext());

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// loadView and the lookups below depend on this layout, so it must be set before any
			// findViewById call.
			setContentView(R.layout.message_screen_layout);
			MessageRelativeLayout.setMessageActivity(this);
			// While this screen is in front, the hardware volume keys adjust the music stream
			// instead of the ringer.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			ImageView speakerToggleBtn=(ImageView)findViewById(R.id.speakerToggle_img);
			// Only the off state changes the image; otherwise the image from the layout stays.
			if(!KonotorPrefs.speakerPhoneEnabled)
				speakerToggleBtn.setImageResource(R.drawable.speakeroff);
			speakerToggleBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ImageView img = (ImageView)v;
					// Both the saved preference and the static field are updated, so the choice
					// survives a restart and also takes effect at once for code that reads the
					// field.
					if(KonotorPrefs.speakerPhoneEnabled)
					{
						KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false,getApplicationContext());
						KonotorPrefs.speakerPhoneEnabled = false;
						img.setImageResource(R.drawable.speakeroff);
						CommonUtils.showToast("Audio will play through your ear piece", getApplicationContext());
					}
					else
					{

						KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", true,getApplicationContext());
						KonotorPrefs.speakerPhoneEnabled = true;
						img.setImageResource(R.drawable.speakeron);
						CommonUtils.showToast("Audio will play through your phone's speaker", getApplicationContext());
					}
				}
			});
			if(KonotorPrefs.getNoAudio(getApplicationContext())){
				// INVISIBLE keeps the button's space in the layout, so the other controls do not
				// shift.
				speakerToggleBtn.setVisibility(View.INVISIBLE);
			}
			
			View replyLayout = findViewById(R.id.relative_layout_reply);
			if(KonotorPrefs.getOnewayInbox(getApplicationContext())){
				// A one-way inbox drops the whole reply bar. GONE also frees its space.
				replyLayout.setVisibility(View.GONE);
			}else{
				replyLayout.setVisibility(View.VISIBLE);
			}

			loadView();
			
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// Set before the rest of the resume work, so the flag is on even if a later step
			// throws.
			inboxVisible = true;
			View viewRoot = findViewById(android.R.id.content);

			registerReceiver(receiver, CommonUtils.createMessageFilter());

			// The task gets the root content view to refresh. It runs with an empty argument
			// array.
			UpdateFeedbackScreenTask updateFeedbackScreenTask = new UpdateFeedbackScreenTask.Builder()
					.context(getApplicationContext())
					.view(viewRoot).build();

			updateFeedbackScreenTask.execute(CommonUtils.EMPTY_STRINGS);

			// Set again on each resume, so the static reference points to the activity that is now
			// in front.
			MessageRelativeLayout.setMessageActivity(this);

			MessageStore messageStore = new MessageStore(getApplicationContext());
			// The ids are read, each one is reported, and then the set is cleared so a later
			// resume or pause does not report them again. For example, with ids {7, 9} two
			// statuses are sent and the stored set ends up empty.
			Set<Long> marketingIds = messageStore.getUnreadMarketingIds();
			
			markDeliveredAndSeen(marketingIds);
			messageStore.clearUnreadMarketingIds();

			// Lets listeners that show an unread count refresh after the ids are cleared.
			CommonUtils.broadcastUnreadChanged(getApplicationContext());
			Intent intent = getIntent();
			if(null!=intent){
				try {

					String clicked = intent.getStringExtra("kon_clicked");
					long marketingId = intent.getLongExtra("konotor_marketing_id", -1);
					
					// Boolean.valueOf gives true only for "true" in any case, such as "TRUE". A
					// missing extra (null) or any other text returns early, so nothing is
					// reported.
					if(Boolean.valueOf(clicked)==false){
						return;
					}

					// A clicked message is also marked delivered and seen. If the intent has no
					// id, the default of -1 is sent.
					MarketingMessageStatus marketingStatus = new MarketingMessageStatus.Builder()
					.clicked(1)
					.delivered(1)
					.seen(1)
					.marketingId(marketingId)
					.build();

					KonotorPrefs.sendMarketingStatus(getApplicationContext(), marketingStatus);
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
	 * Sends one status per id, with delivered and seen set to 1 and clicked left unset. An
	 * exception stops the loop and is only logged.
	 */
	private void markDeliveredAndSeen(Set<Long> marketingIds) {
		try {
			for(long marketingId:marketingIds){
				MarketingMessageStatus marketingStatus = new MarketingMessageStatus.Builder()
				.delivered(1)
				.seen(1)
				.marketingId(marketingId)
				.build();

				KonotorPrefs.sendMarketingStatus(getApplicationContext(), marketingStatus);
			}
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	/**
	 * Starts the app's launcher activity after this screen closes, but only when the preference
	 * asks for it. It does nothing when getLaunchIntentForPackage returns null.
	 */
	private void handleOnFinishBehavior(Context activity) {
		try {
			if(!KonotorPrefs.getLaunchMainActivity(activity))
				return;
			if(null!=getIntent()){
				// Launched by another activity of the app, so nothing to start on finish
				if(getIntent().getBooleanExtra("konotor_launched_from_activity", false)){
					return;
				}
			}
			String packageName  = activity.getPackageName();
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			if(null!=launchIntent){
				startActivity(launchIntent);
			}

		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}


	private void loadView(){

		final ListView mMessageListView = (ListView) findViewById(R.id.conversation_haed_list);
		TextView headingText = (TextView) findViewById(R.id.conv_heading);
		ImageView backButton = (ImageView) findViewById(R.id.message_back_bt);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is stopped before finish so audio does not keep playing after the
				// screen closes.
				stopAllVoiceMedia();
				finish();
				handleOnFinishBehavior(getApplicationContext());
			}
		});

		headingText.setText("");
		MessageStore messageStore = new MessageStore(getApplicationContext());
		// The messages are read once here. Later changes reach the list through reloadData.
		List<Message> mMessages = messageStore.getMessages();

		final Context applicationContext = getApplicationContext();
		// The adapter is built before the ReplyFocusHandler and the listeners, which all take it.
		adapter = new ConversationAdapter(this, R.id.toast_text, mMessages, this);
		
		final EditText replyText = (EditText)findViewById(R.id.m_message_reply_text_bt);
		final View voiceRecordBtn = findViewById(R.id.m_message_reply_voice_bt);
		final View replySendbtn = findViewById(R.id.m_message_send_bt);

		final View replyPicBtn = findViewById(R.id.konotor_m_message_reply_pic);

		
		// Attaches the picture chooser to the picture button.
		initCameraView(replyPicBtn);
		
		// With no stored conversation, the alias stays null, and that null is passed to the voice
		// button tag, the send listener and the recorder.
		final Conversation conversation = KonotorPrefs.getConversation(getApplicationContext());
		String conversationId = null;
		if(null!=conversation)
			conversationId = conversation.getAlias();

		voiceRecordBtn.setTag(R.string.conv_id,conversationId);

		// One handler is shared by the send listener and the voice recorder listener, so both
		// refresh the same adapter.
		final ReplyFocusHandler messageHandler = new ReplyFocusHandler(adapter,this);
		final ReplySendListener replyClickListener = new ReplySendListener(applicationContext, conversationId,this,messageHandler);

		replyText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean replyHasFocus) {

				// With focus, the send button replaces the voice button. Losing focus brings the
				// voice button back unless audio is off, re-applies the picture button setting and
				// closes the keyboard.
				if(replyHasFocus){

					replySendbtn.setVisibility(View.VISIBLE);
					voiceRecordBtn.setVisibility(View.INVISIBLE);

				}
				else { 
					if(!KonotorPrefs.getNoAudio(getApplicationContext())){ 
						replySendbtn.setVisibility(View.INVISIBLE); 
						voiceRecordBtn.setVisibility(View.VISIBLE); }
					else{ 
						replySendbtn.setVisibility(View.VISIBLE); 
						voiceRecordBtn.setVisibility(View.INVISIBLE); 
					} 
					if(KonotorPrefs.getNoPicture(getApplicationContext())){
						replyPicBtn.setVisibility(View.GONE);
					}else{
						replyPicBtn.setVisibility(View.VISIBLE); 
					}
					hideKeyboard();
				}
			}
		});

		// The send button reacts to touch events, not clicks.
		replySendbtn.setOnTouchListener(replyClickListener);

		String userId = KonotorPrefs.getUserId(applicationContext);
		if(userId==null){
			// The fallback id is used only by the VoiceRecorder built below.
			userId="temp";
		}

		if(KonotorPrefs.getNoAudio(getApplicationContext())){
			replySendbtn.setVisibility(View.VISIBLE);
			voiceRecordBtn.setVisibility(View.INVISIBLE);			
		}else{
			// When audio is off, the recorder is not created and the voice button gets no
			// listener.
			VoiceRecorder voiceRecorder = new VoiceRecorder(userId, applicationContext, this);
			voiceRecorder.setConversationAlias(conversationId);
			voiceRecordBtn.setOnTouchListener(new AudioRecordListener(voiceRecorder,messageHandler,applicationContext,this));
		}
		
		if(KonotorPrefs.getNoPicture(getApplicationContext())){
			replyPicBtn.setVisibility(View.GONE);
		}else{
			replyPicBtn.setVisibility(View.VISIBLE); 
		}
		
		mMessageListView.setAdapter(adapter);

		// Selecting the adapter's last index scrolls the list to its final row.
		mMessageListView.setSelection(adapter.getCount() - 1);
		// The list takes focus here, so the reply field does not start focused.
		mMessageListView.requestFocus();
	}

	private void hideKeyboard() {  
		InputMethodManager inputManager = (InputMethodManager)   
				getSystemService(Context.INPUT_METHOD_SERVICE); 

		// Flag 0 hides the keyboard unconditionally, using the reply field's window token.
		inputManager.hideSoftInputFromWindow(((TextView)findViewById(R.id.m_message_reply_text_bt)).getWindowToken(), 0);         
	}

	/**
	 * Returns null until loadView has run in onCreate.
	 */
	public ConversationAdapter getAdapter() {
		return adapter;
	}



	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before the try, so the flag drops even if the cleanup below throws.
		inboxVisible = false;
		try {
			this.unregisterReceiver(receiver);

			MessageStore messageStore = new MessageStore(getApplicationContext());

			Set<Long> marketingIds = messageStore.getUnreadMarketingIds();
			// Repeats the resume-time report, so marketing ids that arrive while the screen is
			// open are also reported.
			markDeliveredAndSeen(marketingIds);
			messageStore.clearUnreadMarketingIds();
			
			CommonUtils.broadcastUnreadChanged(getApplicationContext());
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	public void reloadData() {
		try {
			// If loadView never ran, adapter is null. The NullPointerException is caught and
			// logged.
			adapter.reloadMessages();
		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	@Override
	public void onBackPressed() {
		final View voiceRecordBtn = findViewById(R.id.m_message_reply_voice_bt);
		InputMethodManager inputManager = (InputMethodManager)   
				getSystemService(Context.INPUT_METHOD_SERVICE); 
		// While the keyboard serves the reply field, back only closes it and restores the buttons.
		// The next back press leaves the screen.
		if(inputManager.isActive(findViewById(R.id.m_message_reply_text_bt)))
		{
			ListView mMessageListView = (ListView) findViewById(R.id.conversation_haed_list);
			mMessageListView.requestFocus();
			hideKeyboard();
			View convReplybtn = findViewById(R.id.m_message_send_bt);

			if(KonotorPrefs.getNoAudio(getApplicationContext())){
				convReplybtn.setVisibility(View.VISIBLE);
				voiceRecordBtn.setVisibility(View.INVISIBLE);
			}else{
				convReplybtn.setVisibility(View.INVISIBLE);
				voiceRecordBtn.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Audio is stopped and the launcher activity is started before super.onBackPressed
			// finishes this activity.
			stopAllVoiceMedia();
			handleOnFinishBehavior(getApplicationContext());
			super.onBackPressed();
		}
	}


	private void stopAllVoiceMedia() {
		// Nothing is stopped when audio is disabled, since no recorder or player was set up.
		if(!KonotorPrefs.getNoAudio(getApplicationContext())){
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		// Gallery picks need RESULT_OK and a returned Uri. Camera results need RESULT_OK too; a
		// cancelled capture leaves its temp file empty.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) { 
			try {
				// Any failure while decoding or caching the picked image is logged, and no preview
				// appears.
				handleOnPicSelected(data.getData(),requestCode); 
			} catch (Exception e) {
				CommonUtils.logException(e);
			}
		}else if(requestCode == TAKE_PICTURE_REQUEST && resultCode == RESULT_OK){ 
			// A stored path also marks a pending capture. It is cleared after use so a later
			// result cannot reuse it.
			if(null!=cameraImagePath){
				handleOnPicSelected(Uri.parse(cameraImagePath),requestCode);
				cameraImagePath = null;
			}
		}
	} 


	/**
	 * The image is decoded twice. The first pass uses inJustDecodeBounds to read only the size,
	 * which consumes the stream, so the file is opened again for the real decode.
	 */
	private void handleOnPicSelected(Uri uri, int code){ 
		try { 
		
			InputStream originalStream = null;
			if(code == TAKE_PICTURE_REQUEST)
				originalStream = CommonUtils.openUrlStream("file:///"+uri.getPath());
			else
				originalStream = CommonUtils.openUriStream(uri,getApplicationContext()); 

			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inJustDecodeBounds = true; 

			BitmapFactory.decodeStream(originalStream,null,options); 
			originalStream.close();
			int width = options.outWidth; 
			int height = options.outHeight; 

			// Integer division happens before Math.round, so a width of 1300 gives 1300/600 = 2
			// and the image is decoded at about 650 wide. A width of 500 gives 0, which is raised
			// to 1. Only the width counts, and the decoder rounds inSampleSize down to a power of
			// two, so 3 acts as 2.
			int scale = Math.round(width / 600); 
			scale = (scale <=0)?1:scale; 
			options = new BitmapFactory.Options(); 
			options.inSampleSize = scale; 

			InputStream inputStream = null;
			if(code == TAKE_PICTURE_REQUEST)
				inputStream = CommonUtils.openUrlStream("file:///"+uri.getPath());
			else
				inputStream = CommonUtils.openUriStream(uri,getApplicationContext()); 
			
			final Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,options); 
			inputStream.close();

			File cacheDir = KonotorPrefs.getCacheImageDir(getApplicationContext()); 
			if(!cacheDir.exists()){ 
				// mkdir creates only the last directory level.
				cacheDir.mkdir(); 
			} 

			// Both files share the nanoTime base name, and the thumbnail adds ".t". For example,
			// 42.img and 42.img.t.
			long time = System.nanoTime(); 
			final File cacheImageFile = new File(cacheDir,time+".img"); 
			final File cacheImageThumbFile = new File(cacheDir,time+".img.t"); 

			FileOutputStream outputStream = new FileOutputStream(cacheImageFile); 
			FileOutputStream thumbOutputStream = new FileOutputStream(cacheImageThumbFile); 

			// Both files are written from the same bitmap at the same size. Only the JPEG quality
			// differs: 85 for the full file and 70 for the thumbnail.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, thumbOutputStream); 
			outputStream.close();
			thumbOutputStream.close();

			final Dialog dialog = new Dialog(this); 
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.setContentView(R.layout.pic_select_layout); 
			dialog.setCancelable(true); 

			final Window window = dialog.getWindow(); 
			// The preview dims the screen behind it, sits at the top through the gravity set
			// below, and can be cancelled with back.
			window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND); 

			ImageView picSendWithoutVoiceIv = (ImageView)dialog.findViewById(R.id.pic_send_without_voice); 
			final ImageView picSelectionImg = (ImageView) dialog.findViewById(R.id.pic_selection_image); 
			ImageView closePicSelectionImg  = (ImageView) dialog.findViewById(R.id.pic_send_close_bt); 
			closePicSelectionImg.setOnClickListener(new View.OnClickListener() { 

				@Override 
				public void onClick(View v) { 
					dialog.dismiss(); 
				} 
			}); 
			picSelectionImg.setImageBitmap(bitmap); 

			picSendWithoutVoiceIv.setOnClickListener(new View.OnClickListener() { 

				@Override 
				public void onClick(View v) { 
					// The cached files and the decoded bitmap are passed on. The bitmap's size
					// becomes the message's picture dimensions.
					sendPicWithoutVoice(cacheImageFile, cacheImageThumbFile, bitmap); 
					dialog.dismiss(); 
				} 
			}); 

			// This listener is built but never attached to any view
			new View.OnClickListener() { 

				@Override 
				public void onClick(View v) { 
					dialog.dismiss(); 
				} 
			}; 

			WindowManager.LayoutParams wlmp = window.getAttributes(); 
			wlmp.gravity = Gravity.TOP; 
			window.setAttributes(wlmp); 


			dialog.show(); 

		} catch (Exception e) { 
			// A failure here is printed and no preview is shown.
			e.printStackTrace(); 
		} 

	} 

	/**
	 * Opens streams on both cached files, saves a picture message locally as already read, and has
	 * a ReplyFocusHandler refresh the list. It then wraps the message in a one-message
	 * Conversation and submits a SendMessageTask that uploads the two streams.
	 */
	final void sendPicWithoutVoice(final File cacheImageFile, final File cacheImageThumbFile, final Bitmap picBitmap){ 
		try{ 
			final String jpegMime = "image/jpeg"; 
			int iHeight = picBitmap.getHeight(); 
			int iWidth = picBitmap.getWidth(); 

			InputStream picStream = new BufferedInputStream(new FileInputStream(cacheImageFile)); 
			InputStream thumbStream = new BufferedInputStream(new FileInputStream(cacheImageThumbFile)); 
			ReplyFocusHandler handler = new ReplyFocusHandler(adapter, this); 
			try{ 
				String message = "Picture Message"; 
				if (message.trim().isEmpty()){ 
					return; 
				} 
				Message msg = new Message(); 

				String from = KonotorPrefs.getUserId(getApplicationContext()); 
				// The alias is the user id plus the current millis, for example "u1_1000", so two
				// sends by the same user get different aliases unless they fall in the same
				// millisecond.
				String messageAlias = from+"_"+System.currentTimeMillis(); 
				Conversation conversation = KonotorPrefs.getConversation(getApplicationContext()); 
				String hostConversationAlias = null; 
				
				if (null != conversation) { 
					hostConversationAlias = conversation.getAlias(); 
				} 
				msg.setHostConversationAlias(hostConversationAlias); 
				msg.setAlias(messageAlias); 
				msg.setMessageUserAlias(from); 
				msg.setText(message); 
				msg.setRead(true); 
				msg.setMessageType(3); 
				msg.setPicThumbMimeFormat(jpegMime); 
				// The thumbnail is given the same width and height as the full picture, because
				// both files came from one bitmap.
				msg.setPicThumbWidth(iWidth); 
				msg.setPicThumbHeight(iHeight); 
				msg.setPicThumbUrl("file:///"+cacheImageThumbFile.getAbsolutePath()); 

				msg.setPicMimeFormat(jpegMime); 
				msg.setPicWidth(iWidth); 
				msg.setPicHeight(iHeight); 
				msg.setPicUrl("file:///"+cacheImageFile.getAbsolutePath()); 
				msg.setCreatedMillis(CommonUtils.getCorrectedTime()); 

				MessageStore messageStore = new MessageStore(getApplicationContext()); 
				messageStore.saveMessage(msg); 
				
				android.os.Message handlerMessage = new android.os.Message(); 
				handlerMessage.setData(BundleFactory.create("kon_m_p", 1)); 
				// handleMessage is called directly, not posted, so the refresh runs on this thread
				// before the upload task is submitted.
				handler.handleMessage(handlerMessage); 

				List<Message> list = new ArrayList<Message>(); 
				list.add(msg); 
				String appId = KonotorPrefs.getAppId(getApplicationContext()); 
				Conversation currentConversation = KonotorPrefs.getConversation(getApplicationContext()); 
				String currentConversationAlias = null; 
				if(null!=currentConversation) 
					currentConversationAlias = currentConversation.getAlias(); 
				Conversation uploadConversation = new Conversation.Builder() 
				.alias(currentConversationAlias) 
				.conversationHostUserAlias(from) 
				.messages(list) 
				.appAlias(appId).build(); 

				// A null file path means no audio file is attached. The task receives the open
				// picture and thumbnail streams and reads them later.
				SendMessageTask task = new SendMessageTask.Builder().setFilePath(null).setContext(getApplicationContext()) 
						.setConversation(uploadConversation) 
						.setUserAlias(from) 
						.setUserName(KonotorPrefs.getUserName(getApplicationContext())) 
						.setPicStream(picStream) 
						.setThumbStream(thumbStream) 
						.setActivity(this) 
						.build(); 

				CommonUtils.submitTask(task); 
			}catch(Exception e){ 
				CommonUtils.logException(e); 
			} 
		}catch(Exception e){ 
			CommonUtils.logException(e); 
		} 
	} 

	/**
	 * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for a Uri that can be opened as a stream,
	 * which handleOnPicSelected does through openUriStream.
	 */
	public void pickImage(){

		Intent i = new Intent();

		i.setType("image/*");

		i.setAction(Intent.ACTION_GET_CONTENT);

		i.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(i,PICK_IMAGE_REQUEST);

	} 
	
	/**
	 * Set by createImageFile, then read and cleared in onActivityResult. Being static, it survives
	 * a new instance of the activity in the same process.
	 */
	private static String cameraImagePath;
	/**
	 * Builds an ActionPopup where action 1 starts the camera and action 2 opens the gallery. The
	 * picture button itself gets a PictureButtonClickListener.
	 */
	private void initCameraView(View cameraView) {
		   
	    final ActionItem cameraItem =  new ActionItem(1, "Take a picture", getResources().getDrawable(R.drawable.camera_light));
	    final ActionItem galleryItem = new ActionItem(2, "Upload from gallery", getResources().getDrawable(R.drawable.content_picture));
	    
	    final ActionPopup quickAction = new ActionPopup(this, 1);
	    quickAction.addActionItem(cameraItem);
	    quickAction.addActionItem(galleryItem);
	    
	    cameraView.setOnClickListener(new PictureButtonClickListener(this));
	    //setup the action item click listener
	    quickAction.setOnActionSelectedListener(new ActionPopup.OnActionSelectedListener() {	           
	        @Override
	        public void onActionSelected(int actionId) {

	            switch (actionId) {
				case 1:
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					File imagePath = null;
					try {
						imagePath = createImageFile();
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					// With EXTRA_OUTPUT, the camera writes the photo into this file and does not
					// return it in the result intent. That is why the result handler works from
					// cameraImagePath.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
					startActivityForResult(intent, TAKE_PICTURE_REQUEST);
					break;
				}
				case 2:
				{
					pickImage();
				}
					default:
						break;
				}
	        }
	    });
	}
	
	/**
	 * The path is cleared first, so a failed createTempFile leaves no stale path. createTempFile
	 * adds a unique part between the prefix and ".jpg" and creates the empty file in the photos
	 * directory.
	 */
	final File createImageFile() throws IOException {
		cameraImagePath = null;
	    // Create an image file name
	    String imageFileName = "PhonOnSnap" + 123456;
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        KonotorPrefs.getPhotosDir(getApplicationContext())      /* directory */
	    );

	    cameraImagePath = image.getPath();
	    return image;
	}

	/**
	 * Being static, the class holds the activity through an explicit field. With the gallery-only
	 * preference it goes straight to pickImage. Otherwise it shows a two-item chooser, and the
	 * order of the options array must match the switch cases, 0 for the camera and 1 for the
	 * gallery.
	 */
	static final class PictureButtonClickListener implements View.OnClickListener {

		private KonotorFeedbackActivity activity;

		PictureButtonClickListener(KonotorFeedbackActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) { 
			
			if (KonotorPrefs.getOnlyGallery(activity.getApplicationContext())) { 
				activity.pickImage();
			} else {
				CharSequence[] options = new CharSequence[] { "Take a picture",
						"Upload from gallery" };
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);

				builder.setItems(options,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									// This action string is the value of
									// MediaStore.ACTION_IMAGE_CAPTURE, so this branch starts the
									// same capture flow as the popup's action 1.
									Intent intent = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									File imagePath = null;
									try {
										imagePath = activity.createImageFile();
									} catch (IOException e) {
										e.printStackTrace();
										break;
									}
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(imagePath));
									activity.startActivityForResult(intent,
											TAKE_PICTURE_REQUEST);
									break;
								case 1:
									activity.pickImage();
									break;
								default:
									break;
								}
							}
						});
				builder.show();

			}
		}
				
	};
}
