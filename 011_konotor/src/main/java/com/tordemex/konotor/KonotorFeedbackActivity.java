/*
 * Runs the feedback inbox screen: it loads stored messages into a list through
 * ConversationAdapter, wires the reply bar for text, voice and pictures, and reports marketing
 * message statuses. onResume registers the broadcast receiver, starts a screen update task, marks
 * unread marketing ids delivered and seen, cancels their notifications and clears them. onPause
 * unregisters the receiver and repeats the reporting, without cancelling notifications. Pictures
 * from the gallery or camera come back through onActivityResult, are downscaled, saved as two JPEG
 * files, previewed in a dialog and sent by sendPicWithoutVoice. The static pendingCameraPath links
 * createImageFile to the camera result.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.asynctask.KonotorFileStore;
import com.tordemex.konotor.asynctask.SendMessageTask;
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.asynctask.util.bundle.BundleFactory;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.callback.ReplyFocusHandler;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.ui.ReplySendListener;
import com.tordemex.konotor.input.AudioRecordTouchListener;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.popup.ActionItem;
import com.tordemex.popup.ActionPopup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KonotorFeedbackActivity extends Activity {
	/**
	 * Tag used for every Log.i call in this class.
	 */
	private static String logTag = KonotorFeedbackActivity.class.getName();

	/**
	 * Created once per instance in the constructor, registered in onResume and unregistered in
	 * onPause.
	 */
	private MessageBroadcastReceiver messageReceiver;
	/**
	 * Built in loadView; getAdapter, reloadData and the reply handlers all use it, so it is null
	 * until onCreate has reached loadView.
	 */
	private ConversationAdapter adapter;
	private String userAlias;
	/**
	 * Static, so the handler from the most recent loadView call is the one that
	 * setupVoiceRecording hands to the audio touch listener.
	 */
	private static Handler.Callback replyCallback;
	/**
	 * Voice button looked up in loadView; its touch listener is attached only in
	 * setupVoiceRecording.
	 */
	private View voiceButton;
	/**
	 * File path the camera writes to. createImageFile sets it, and onActivityResult consumes it
	 * and clears it; being static it outlives a single activity instance in the process.
	 */
	private static String pendingCameraPath;

	/**
	 * These two codes let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int PICK_IMAGE_REQUEST = 125;
	private static final int CAPTURE_IMAGE_REQUEST = 126;

	/**
	 * True between onResume and onPause of this screen.
	 */
	private static boolean inboxVisible = false;

	/**
	 * Lets other code ask whether the inbox is currently in the foreground.
	 */
	public static boolean isInboxVisible() {
		return inboxVisible;
	}

	// Permission request ID for audio recording
	private static int permissionRequestCode = 100;

	// Dangerous permissions
	private static String[] AUDIO_PERMISSIONS = {
			android.Manifest.permission.RECORD_AUDIO};

	/**
	 * The receiver must exist before onResume, which registers it.
	 */
	public KonotorFeedbackActivity() {
		super();
		messageReceiver = new MessageBroadcastReceiver();
	}

	/**
	 * Cancels the conversation notification, then one notification per marketing id. The key for
	 * each id is the one used when posting: conversation alias, "_", marketing id.
	 */
	private void dismissAllNotifications(Set<Long> marketingIds) {
		// getConversationAlias builds a new MessageStore on every call, including once per
		// marketing id in the loop below.
		Context context = getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(CommonUtils.hashString(getConversationAlias()));

		if (!marketingIds.isEmpty()) {
			for (Long id : marketingIds) {
				String notificationKey = getConversationAlias() + "_" + id.toString();
				notificationManager.cancel(CommonUtils.hashString(notificationKey));
			}
		}
	}

	/**
	 * Every step runs inside one try, so an exception is logged and the rest of the setup is
	 * skipped, which can leave the screen partly built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			// Window features must be requested before setContentView, so the full screen flags
			// come first.
			boolean fullScreen = KonotorPrefs.isFeedbackFullScreen(getApplicationContext());

			if (fullScreen) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			KonotorPrefs.applyActivitySettings(this);
			KonotorPrefs.loadSettings(getApplicationContext());

			// Requested again unconditionally, so the title bar is hidden whether or not full
			// screen is on.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.message_screen_layout);


			// Registers this instance with the layout class; onResume does it again for the
			// resumed instance.
			MessageRelativeLayout.setMessageActivity(this);

			ImageView speakerToggle = (ImageView) findViewById(R.id.speakerToggle_img);

			// Only the off state swaps the icon here; otherwise the layout's own image stays.
			if (KonotorPrefs.speakerPhoneEnabled == false) {
				speakerToggle.setImageResource(R.drawable.speakeroff);
			}

			speakerToggle.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					ImageView toggle = (ImageView) view;

					// Each tap flips both the stored preference and the static field, so the
					// choice persists and takes effect at once in this process.
					if (KonotorPrefs.speakerPhoneEnabled) {
						KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false, getApplicationContext());
						KonotorPrefs.speakerPhoneEnabled = false;
						toggle.setImageResource(R.drawable.speakeroff);
						CommonUtils.showToast("Audio will play through your ear piece",getApplicationContext());
					} else {
						KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", true, getApplicationContext());
						KonotorPrefs.speakerPhoneEnabled = true;
						toggle.setImageResource(R.drawable.speakeron);
						CommonUtils.showToast("Audio will play through your phone's speaker",getApplicationContext());
					}

				}
			});

			// INVISIBLE hides the toggle but keeps its space in the layout.
			if (KonotorPrefs.getNoAudio(getApplicationContext())) {
				speakerToggle.setVisibility(View.INVISIBLE);
			}

                        View replyBar = findViewById(R.id.relative_layout_reply);
                        // A one way inbox removes the whole reply bar (GONE), so no text, voice or
                        // picture input is offered.
                        boolean onewayInbox = KonotorPrefs.getOnewayInbox(getApplicationContext());
                        if(onewayInbox){
                            replyBar.setVisibility(View.GONE);
                        }
                        else{
                            replyBar.setVisibility(View.VISIBLE);
                        }

			loadView();

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	private String getConversationAlias() {
		MessageStore store = new MessageStore(getApplicationContext());
		return store.getConversationAlias();
	}

	/**
	 * The order matters: unread ids are read, reported, used to cancel notifications and only then
	 * cleared, so each id is handled once.
	 */
	protected void onResume() {
		try {
			super.onResume();
			inboxVisible = true;
			View contentView = findViewById(android.R.id.content);
			registerReceiver(this.messageReceiver, CommonUtils.createMessageFilter());
			new UpdateFeedbackScreenTask.Builder().context(getApplicationContext()).view(contentView).
					build().execute(CommonUtils.EMPTY_STRINGS);
			MessageRelativeLayout.setMessageActivity(this);
			MessageStore store = new MessageStore(getApplicationContext());
			Set<Long> unreadMarketingMessageIds = store.getUnreadMarketingIds();

			markDeliveredAndSeen(unreadMarketingMessageIds);
			dismissAllNotifications(unreadMarketingMessageIds);
			store.clearUnreadMarketingIds();

			// Sent after the store is cleared, so listeners see the new unread state.
			CommonUtils.broadcastUnreadChanged(getApplicationContext());
			Intent intent = getIntent();

			if (intent != null) {
				try {
					// The flag is a string extra parsed by Boolean.valueOf, so only "true" in any
					// case counts; a missing extra gives false and returns early.
					String clickInitiated = intent.getStringExtra("kon_clicked");
					// Defaults to -1 when absent, and that -1 is still reported if the click flag
					// is true.
					long marketingId = intent.getLongExtra("konotor_marketing_id", -1);

					if (Boolean.valueOf(clickInitiated) == false) {
						return;
					}
					MarketingMessageStatus status = new MarketingMessageStatus.Builder().clicked(1).delivered(1).seen(1).
							marketingId(marketingId).build();
					KonotorPrefs.sendMarketingStatus(getApplicationContext(), status);
					// Reported once: a later resume of this screen finds no click in its intent.
					intent.removeExtra("kon_clicked");

				} catch (Exception ex) {
					CommonUtils.logException(ex);
				}
			}

		} catch (Exception e) {
			CommonUtils.logException(e);
		}
	}

	/**
	 * Sends one status per id with delivered and seen set to 1 and clicked left unset. An
	 * exception stops the loop, so later ids are not reported.
	 */
	private void markDeliveredAndSeen(Set<Long> marketingIds) {
		try {
			for (Long id : marketingIds) {
				MarketingMessageStatus status = new MarketingMessageStatus.Builder().delivered(1).seen(1).
						marketingId(id).build();
				KonotorPrefs.sendMarketingStatus(getApplicationContext(), status);
			}
		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * Starts the host app's launcher activity, only when the launch main activity preference is on
	 * and the screen was not opened with the launched-from-activity extra set to true.
	 */
	private void handleOnFinishBehavior(Context context) {
		try {
			if (!KonotorPrefs.getLaunchMainActivity(context)) {
				return;
			}

			Intent currentInvokingIntent = getIntent();
			if (currentInvokingIntent != null) {
				boolean invokedFromActivity = currentInvokingIntent.getBooleanExtra("konotor_launched_from_activity", false);
				if (invokedFromActivity) {
					return;
				}
			}

			String pkg = context.getPackageName();
			// getLaunchIntentForPackage gives null when the package has no launcher activity;
			// nothing is started then.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);

			if (launchIntent != null) {
				String activityClass = launchIntent.getComponent().getClassName();

				startActivity(launchIntent);

			}

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * Builds the message list and the reply bar. It must run before setupVoiceRecording, since it
	 * sets userAlias, replyCallback and voiceButton that the recorder setup reads.
	 */
	private void loadView() {
		ListView listview = (ListView) this
				.findViewById(R.id.conversation_haed_list);

		TextView heading = (TextView) this.findViewById(R.id.conv_heading);

		ImageView back = (ImageView) findViewById(R.id.message_back_bt);
		back.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				stopAllVoiceMedia();
				hideKeyboard();
				// finish does not end this method, so handleOnFinishBehavior still runs and may
				// start the launcher activity.
				KonotorFeedbackActivity.this.finish();

				handleOnFinishBehavior(getApplicationContext());
			}

		});

		heading.setText("");
		MessageStore store = new MessageStore(getApplicationContext());
		List<Message> messages = store.getMessages();
		// Check if reverse is set and reverse all messages
		Context context = getApplicationContext();
		// When true the stored list is reversed in place before the adapter receives it, and the
		// scroll to the end below is skipped.
		Boolean shouldReverse = KonotorPrefs.isReverseOrder(context);

		if (shouldReverse){
			java.util.Collections.reverse(messages);
		}
		adapter = new ConversationAdapter(this, R.id.toast_text, messages, KonotorFeedbackActivity.this);

		final EditText replyText = (EditText) this.findViewById(R.id.m_message_reply_text_bt);
		voiceButton = this.findViewById(R.id.m_message_reply_voice_bt);
		final View sendButton = this.findViewById(R.id.m_message_send_bt);
		final View picButton = this.findViewById(R.id.konotor_m_message_reply_pic);
		// Attaches the picture chooser to the picture button.
		initCameraView(picButton);

		Conversation conversation = KonotorPrefs.getConversation(getApplicationContext());
		String conversationAlias = null;

		if (conversation != null) {
			conversationAlias = conversation.getAlias();
		}

		// The conversation alias is stored on the voice button under the conv_id key; it is null
		// when no conversation is saved.
		voiceButton.setTag(R.string.conv_id, conversationAlias);

		// Created before the send listener and before setupVoiceRecording, both of which need this
		// handler.
		replyCallback = new ReplyFocusHandler(adapter, this);
		ReplySendListener sendListener = new ReplySendListener(context,
				conversationAlias, this, replyCallback);

		replyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				// While the reply text has focus the send button replaces the voice button.
				if (hasFocus) {
					// Change buttons

					sendButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.INVISIBLE);
				} else {

					// On losing focus the voice button comes back unless audio is turned off, in
					// which case send stays visible.
					if (!KonotorPrefs.getNoAudio(getApplicationContext())) {
						sendButton.setVisibility(View.INVISIBLE);
						voiceButton.setVisibility(View.VISIBLE);
					} else {
						sendButton.setVisibility(View.VISIBLE);
						voiceButton.setVisibility(View.INVISIBLE);
					}


                                        // Picture button visibility is applied again here,
                                        // following the no picture preference.
                                        boolean noPicture = KonotorPrefs.getNoPicture(getApplicationContext());
                                        if(noPicture){
                                            picButton.setVisibility(View.GONE);
                                        }
                                        else{
                                            picButton.setVisibility(View.VISIBLE);
                                        }


					hideKeyboard();
				}
			}
		});

		sendButton.setOnTouchListener(sendListener);

		this.userAlias = KonotorPrefs.getUserId(context);

		// Fallback alias passed to VoiceRecorder when no user id is stored.
		if (userAlias == null) {
			userAlias = "temp";
		}
		// Once voice is forced off, for example after a denied permission, or the host turned audio
		// off, the permission request is skipped and only the send button is shown.
		if (!KonotorPrefs.isVoiceForcedOff(getApplicationContext())
				&& !KonotorPrefs.getNoAudio(getApplicationContext())) {
			// Either sets up recording directly or starts a permission request whose answer
			// arrives in onRequestPermissionsResult.
			checkAudioPermissionAndSetupRecording();
		}
		else{
			sendButton.setVisibility(View.VISIBLE);
			voiceButton.setVisibility(View.INVISIBLE);
		}

		boolean noPicture = KonotorPrefs.getNoPicture(getApplicationContext());
                  if(noPicture){
                      picButton.setVisibility(View.GONE);
                  }
                  else{
                      picButton.setVisibility(View.VISIBLE);
                  }


		listview.setAdapter(adapter);

		// Without reversal, selecting the last item shows the end of the list; with 10 messages
		// that is position 9.
		if (!shouldReverse){
			// Move listview to the end since the first message is at top
			listview.setSelection(adapter.getCount() - 1);
		}

		listview.requestFocus();
	}

	/**
	 * Below SDK 23 no runtime check is made and needsPermission stays false, so recording is set
	 * up directly.
	 */
	private void checkAudioPermissionAndSetupRecording() {
		boolean needsPermission = false;
		if (KonotorFileStore.isSdkAtLeast23()) {
			for (String permission : AUDIO_PERMISSIONS) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					needsPermission = true;
					break;
				}
			}
		}

		if (!needsPermission) {
			// Audio permissions have been granted. Proceed as usual
			setupVoiceRecording();
		} else {
			Log.i(logTag, "Audio Recording permissions has NOT been granted. Requesting permission.");

			// The rationale toast appears only when the system reports that an explanation should
			// be shown.
			if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
				CommonUtils.showToast("Audio Recording permission is required to capture and send audio messages", this);
			}

			// Request permissions since they have not been granted
			requestPermissions(AUDIO_PERMISSIONS, permissionRequestCode);
		}
	}

	/**
	 * Called from loadView and from the permission result; it reads userAlias and the static
	 * replyCallback, so both must already be set.
	 */
	private void setupVoiceRecording() {
		VoiceRecorder voiceRecorder = new VoiceRecorder(this.userAlias,
				getApplicationContext(), this);

		// The recorder gets a null conversation alias.
		voiceRecorder.setConversationAlias(null);
		AudioRecordTouchListener touchListener = new AudioRecordTouchListener(voiceRecorder, replyCallback, getApplicationContext(), this);
		(voiceButton).setOnTouchListener(touchListener);

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the reply text field's window token to close the soft keyboard.
		imm.hideSoftInputFromWindow((findViewById(R.id.m_message_reply_text_bt)).getWindowToken(), 0);
	}

	public ConversationAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Mirrors the reporting in onResume but neither cancels notifications nor checks the click
	 * extra.
	 */
	protected void onPause() {
		super.onPause();
		inboxVisible = false;
		try {
			this.unregisterReceiver(this.messageReceiver);
			MessageStore store = new MessageStore(getApplicationContext());
			Set<Long> unreadMarketingMessageIds = store.getUnreadMarketingIds();
			markDeliveredAndSeen(unreadMarketingMessageIds);
			store.clearUnreadMarketingIds();

			CommonUtils.broadcastUnreadChanged(getApplicationContext());
		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * If loadView has not run, adapter is null and the resulting exception is only logged.
	 */
	public void reloadData() {
		try {
			adapter.reloadMessages();

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}


	/**
	 * A back press while the keyboard is active only hides it and restores the buttons; the next
	 * back press leaves the screen.
	 */
	@Override
	/**
	 * If back is pressed, first close keyboard (if open) and then perform intended action
	 */
	public void onBackPressed() {
		// Looks up the same view as the voiceButton field under a local name.
		final View voiceButton = findViewById(R.id.m_message_reply_voice_bt);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive(findViewById(R.id.m_message_reply_text_bt));
		if (isOpen) {
			final ListView listview = (ListView) this
					.findViewById(R.id.conversation_haed_list);
			listview.requestFocus();
			hideKeyboard();

			View sendButton = findViewById(R.id.m_message_send_bt);

			// Picture button visibility is left as it is on this path.
			if (KonotorPrefs.getNoAudio(getApplicationContext())) {
				sendButton.setVisibility(View.VISIBLE);
				voiceButton.setVisibility(View.INVISIBLE);
			} else {
				sendButton.setVisibility(View.INVISIBLE);
				voiceButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Playback stops and the launcher activity may be started before the default back
			// handling finishes the screen.
			stopAllVoiceMedia();
			handleOnFinishBehavior(getApplicationContext());
			super.onBackPressed();
		}
	}

	/**
	 * Playback is only stopped when audio is enabled; with audio off nothing is played.
	 */
	private void stopAllVoiceMedia() {
		boolean noAudio = KonotorPrefs.getNoAudio(getApplicationContext());
		if (!noAudio) {
			try {
				PlayerHolder.stopAll();
			} catch (Exception ex) {
				CommonUtils.logException(ex);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStop() {
		super.onStop();

	}

	/**
	 * The gallery branch needs RESULT_OK. The camera branch runs whenever a path is pending and
	 * clears it, so a later result cannot reuse it; a cancelled capture deletes its empty file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery result is handled only with RESULT_OK; a camera result is checked for its
		// pending path first.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
			try {
				// get the image selected by user
				final Uri selectedImage = data.getData();
				handleOnPicSelected(selectedImage, requestCode);
			} catch (Exception ex) {
				CommonUtils.logException(ex);
			}
		} else if (requestCode == CAPTURE_IMAGE_REQUEST) {
			// Without a pending path there is nothing to send or delete, so the result is ignored.
			if (pendingCameraPath != null) {
				if (resultCode == RESULT_OK)
					handleOnPicSelected(Uri.parse(pendingCameraPath), requestCode);
				else
					new File(pendingCameraPath).delete();
				pendingCameraPath = null;
			}
		}
	}

	/**
	 * Reads the image twice: a bounds-only decode gets the size, then a sampled decode builds a
	 * smaller bitmap. The stream is reopened because the first decode consumes it.
	 */
	private void handleOnPicSelected(Uri selectedImage, int requestCode) {
		try {
			InputStream in;

			if (requestCode == CAPTURE_IMAGE_REQUEST)
				in = CommonUtils.openUrlStream("file:///" + selectedImage.getPath());
			else
				in = CommonUtils.openUriStream(selectedImage, getApplicationContext());

			// decode image size (decode metadata only, not the whole image)
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			in = null;

			//First we check the original resolution
			int widthOrig = options.outWidth;
			int heightOrig = options.outHeight;
			// Width limit used to pick the sample size below.
			int targetWidth = 600;

			//Calculate the scale value
			int scale = Math.round(widthOrig / targetWidth);
			if (scale <= 0) {
				scale = 1;
			}
			options = new BitmapFactory.Options();
			// BitmapFactory may round the sample size down to a power of two, so a scale of 3 can
			// decode like 2.
			options.inSampleSize = scale;

			if (requestCode == CAPTURE_IMAGE_REQUEST)
				in = CommonUtils.openUrlStream("file:///" + selectedImage.getPath());
			else
				in = CommonUtils.openUriStream(selectedImage, getApplicationContext());

			Bitmap resizedBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();

			// Save and send resized bitmap
			File imageDir = KonotorPrefs.getCacheImageDir(getApplicationContext());

			if (!imageDir.exists()) {
				// mkdir creates only the last directory level.
				imageDir.mkdir();
			}

			// The same nanoTime value names both files, so a picture and its thumbnail share a
			// stem.
			long now = System.nanoTime();
			File pic = new File(imageDir, now + ".img");
			File picThumb = new File(imageDir, now + ".img.t");

			FileOutputStream picOut = new FileOutputStream(pic);
			FileOutputStream thumbOut = new FileOutputStream(picThumb);
			// Both files come from the same bitmap with the same size; only the JPEG quality
			// differs, 85 against 70.
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, picOut);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, thumbOut);
			picOut.close();
			thumbOut.close();

			// Preview dialog: close dismisses it, send uploads the two saved files and then
			// dismisses it.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.pic_select_layout);
			dialog.setCancelable(true);
			Window window = dialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			ImageView sendButton = (ImageView) dialog.findViewById(R.id.pic_send_without_voice);
			ImageView preview = (ImageView) dialog.findViewById(R.id.pic_selection_image);
			ImageView close = (ImageView) dialog.findViewById(R.id.pic_send_close_bt);

			close.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					dialog.dismiss();
				}
			});

			preview.setImageBitmap(resizedBitmap);

			sendButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					KonotorFeedbackActivity.this.sendPicWithoutVoice(pic, picThumb, resizedBitmap);
					dialog.dismiss();
				}
			});

			WindowManager.LayoutParams wlp = window.getAttributes();
			// Places the dialog at the top of the window.
			wlp.gravity = Gravity.TOP;
			window.setAttributes(wlp);

			dialog.show();
		} catch (Exception e) {
			// Any failure while reading, saving or showing ends here and no preview dialog
			// appears.
			e.printStackTrace();
		}
	}

	/**
	 * Saves the picture message locally first and refreshes the screen through the reply handler
	 * with "kon_m_p" = 1. Then it uploads both files through SendMessageTask using the opened
	 * streams.
	 */
	final void sendPicWithoutVoice(File pic, File picThumb, Bitmap resizedBitmap) {
		try {

			String mime = "image/jpeg";
			String thumbMime = "image/jpeg";

			int h = resizedBitmap.getHeight();
			int w = resizedBitmap.getWidth();

			BufferedInputStream picStream = new BufferedInputStream(new FileInputStream(pic));
			BufferedInputStream thumbStream = new BufferedInputStream(new FileInputStream(picThumb));

			// Create handler for replies
			ReplyFocusHandler replyCallback = new ReplyFocusHandler(adapter,
					this);

			try {
				final String text = "Picture Message";
				if (text.trim().isEmpty()) {
					return;
				}

				Message message = new Message();
				String userAlias = KonotorPrefs.getUserId(getApplicationContext());
				// Message alias is the user id, "_" and the current millis, e.g. user "u1" gives
				// "u1_" followed by that number.
				String alias = userAlias + "_" + System.currentTimeMillis();
				Conversation activeConversation = KonotorPrefs.getConversation(getApplicationContext());
				String activeConversationAlias = null;

				if (activeConversation != null) {
					activeConversationAlias = activeConversation.getAlias();
				}

				message.setHostConversationAlias(activeConversationAlias);
				message.setAlias(alias);
				message.setMessageUserAlias(userAlias);

				message.setText(text);
				message.setRead(true);
				message.setMessageType(Message.MESSAGE_TYPE_PICTURE);
				message.setPicThumbMimeFormat(thumbMime);
				// Thumbnail and picture get the same width and height, since both files were
				// written from the one bitmap.
				message.setPicThumbWidth(w);
				message.setPicThumbHeight(h);
				message.setPicThumbUrl("file:///" + picThumb.getAbsolutePath());
				message.setPicMimeFormat(mime);
				message.setPicWidth(w);
				message.setPicHeight(h);
				message.setPicUrl("file:///" + pic.getAbsolutePath());
				message.setCreatedMillis(CommonUtils.getCorrectedTime());

				// Save to conversation store.
				MessageStore store = new MessageStore(getApplicationContext());
				// The message is saved in the local store before the reply handler is called and
				// before the upload task is built.
				store.saveMessage(message);
				// Force update feedback screen
				android.os.Message msg = new android.os.Message();
				Bundle data = BundleFactory.create("kon_m_p", 1);
				msg.setData(data);
				replyCallback.handleMessage(msg);

				List<Message> messages = new ArrayList<Message>();
				messages.add(message);

				String appAlias = KonotorPrefs.getAppId(getApplicationContext());
				Conversation currentConversation = KonotorPrefs.getConversation(getApplicationContext());
				String conversationAlias = null;

				if (currentConversation != null) {
					conversationAlias = currentConversation.getAlias();
				}

				// The conversation sent holds only this one new message.
				Conversation conversation = new Conversation.Builder().alias(conversationAlias).
						conversationHostUserAlias(userAlias).messages(messages).
						appAlias(appAlias).build();

				SendMessageTask.Builder taskBuilder = new SendMessageTask.Builder();
				// The task receives a null user alias, the two open streams and this activity.
				taskBuilder.setUserAlias(null).setContext(getApplicationContext()).setConversation(conversation).
						setPicStream(picStream).setThumbStream(thumbStream).setActivity(this);

				SendMessageTask task = taskBuilder.build();

				CommonUtils.submitTask(task);

			} catch (Exception ex) {
				CommonUtils.logException(ex);
			}

		} catch (Exception ex) {
			CommonUtils.logException(ex);
		}
	}

	/**
	 * This method opens the image selection gallery and callback sent to
	 * onActivityResult
	 */
	public void pickImage() {
		// Opens a content chooser for any openable image; the result returns to onActivityResult
		// with PICK_IMAGE_REQUEST.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(intent, PICK_IMAGE_REQUEST);
	}

	/**
	 * A click on the picture button opens the gallery directly when the only gallery preference is
	 * set; otherwise a two item dialog offers camera or gallery.
	 */
	private void initCameraView(View cameraButton) {
		ActionItem camera = new ActionItem(1, "Take a picture",
				getResources().getDrawable(R.drawable.camera_light));
		ActionItem gallery = new ActionItem(2, "Upload from gallery",
				getResources().getDrawable(R.drawable.content_picture));

		final ActionPopup camPopup = new ActionPopup(KonotorFeedbackActivity.this, 1);

		camPopup.addActionItem(camera);
		camPopup.addActionItem(gallery);


		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (KonotorPrefs.getOnlyGallery(getApplicationContext())) {
					pickImage();
				} else {
					CharSequence[] items = {"Take a picture", "Upload from gallery"};
					AlertDialog.Builder builder = new AlertDialog.Builder(KonotorFeedbackActivity.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The index of the tapped item follows the order of items: 0 is
							// camera, 1 is gallery.
							switch (which) {
								case 0: {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									File photoFile = null;
									// The camera opens only when its file could be made.
									try {
										// Also sets pendingCameraPath, which onActivityResult
										// later needs.
										photoFile = createImageFile();
										takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
										// onActivityResult matches on this request code.
										startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST);
									} catch (IOException ex) {
										// On failure the camera is not started and the pending
										// path stays null.
										ex.printStackTrace();
									}
								}
								break;
								case 1: {
									pickImage();
								}
								break;
							}
						}
					});
					builder.show();
				}
			}
		});

		//setup the action item click listener
		camPopup.setOnActionSelectedListener(new ActionPopup.OnActionSelectedListener() {
			@Override
			public void onActionSelected(int pos) {
			}
		});

	}

	/* Creates the temp file the camera writes the picture to */
	final File createImageFile() throws IOException {
		// Cleared first, so a failed temp file creation leaves no stale path behind.
		pendingCameraPath = null;
		String imageFileName = "PhonOnSnap" + "123456";
		File storageDir = KonotorPrefs.getPhotosDir(getApplicationContext());

		// createTempFile adds a generated part to the name, so repeated captures get distinct
		// files in the photos dir.
		File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
		pendingCameraPath = imageFile.getPath();
		return imageFile;
	}

	/**
	 * Grants for the audio request set up recording; a denial stores voice forced off, which
	 * loadView checks before asking again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For now, only RECORD_AUDIO
		if (requestCode == permissionRequestCode) {
			// Only the audio request code is handled here; any other code goes to the default
			// handling.
			Log.i(logTag, "Received response for audio recording permission request.");

			// Check result. We want all of them to be granted for now
			boolean allGranted = true;

			// An empty grantResults leaves allGranted as true.
			for (int result: grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}

			if (allGranted) {
				Log.i(logTag, "RECORD_AUDIO permission has now been granted");
				CommonUtils.showToast("RECORD_AUDIO permission has now been granted", this);

				if (!KonotorPrefs.isVoiceForcedOff(getApplicationContext())) {
					// enable voice
					KonotorPrefs.setVoiceForcedOff(getApplicationContext(), false);
					// Volume keys then adjust the music stream while this screen is shown.
					setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}

				// Recording is wired here, since loadView skipped it while the permission was
				// pending.
				setupVoiceRecording();
			} else {
				Log.i(logTag, "RECORD_AUDIO permission has NOT granted, exiting");
				CommonUtils.showToast("RECORD_AUDIO permission has not been granted, turning off voice messaging", this);

				// force disable voice mode
				KonotorPrefs.setVoiceForcedOff(getApplicationContext(), true);
			}
		} else {
			// Unknown request codes go to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
