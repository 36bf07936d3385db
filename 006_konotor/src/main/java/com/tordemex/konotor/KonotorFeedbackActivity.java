/*
 * Shows the feedback conversation: stored messages are loaded into a list, and the screen wires up
 * text and voice reply controls and a speaker toggle. onCreate applies the window and preference
 * settings and then builds the views through loadView. Each onResume refreshes the screen with a
 * background task, reports pending marketing messages as delivered and seen, and broadcasts the
 * unread change; onPause reverses the visibility and receiver state. The static inboxVisible flag
 * is shared across instances and read through isInboxVisible. Both exit paths (the back arrow and
 * the system back key) stop voice playback and may open the app's launcher activity.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.adapter.ConversationAdapter;
import com.tordemex.konotor.asynctask.MarketingMetricsTask;
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.callback.ReplyFocusHandler;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.ui.ReplySendListener;
import com.tordemex.konotor.input.AudioRecordTouchListener;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.MarketingMessageStatus;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.VoiceRecorder;

import java.util.List;
import java.util.Set;

/**
 * The internal activity used by the SDK to display the feedback screen of Konotor. It is a standard activity
 * and will be called from {@link Konotor#launchFeedbackScreen}
 * method.
 *
 */
public class KonotorFeedbackActivity extends Activity {
  private static String logTag = KonotorFeedbackActivity.class.getName();
  private ConversationAdapter adapter;
  private MessageBroadcastReceiver messageReceiver = new MessageBroadcastReceiver();
  // True only between onResume and onPause; NotificationHelper posts no notification meanwhile.
  private static boolean inboxVisible = false;

  public static boolean isInboxVisible() {
    return inboxVisible;
  }

  /**
   * Standard onCreate event for the Activity
   * @param savedInstanceState The standard Bundle object used in the {@code Activity#onCreate()} method.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Every step runs inside one try block, so a failure part way through is only logged and
    // leaves the activity with whatever views were set up before it.
    try{
      super.onCreate(savedInstanceState);
      boolean isFullScreen = KonotorPrefs.isFeedbackFullScreen(getApplicationContext());
      if (isFullScreen) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      KonotorPrefs.applyActivitySettings(this);
      KonotorPrefs.loadSettings(getApplicationContext());
      KonotorPrefs.createWelcomeMessage(getApplicationContext());
      // This second no-title request runs even when not in full screen; Android accepts window
      // features only before setContentView, so it must stay above the next line.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.message_screen_layout);

      MessageRelativeLayout.setMessageActivity(this);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      //Speaker control
      ImageView speakerToggle = (ImageView) findViewById(R.id.speakerToggle_img);
      // The toggle starts in the speaker-on image unless the in-memory flag says otherwise.
      if (!KonotorPrefs.speakerPhoneEnabled) {
        speakerToggle.setImageResource(R.drawable.speakeroff);
      }

      speakerToggle.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          ImageView toggle = (ImageView) v;
          // Each tap flips the in-memory flag and persists it under "SpeakerPhoneEnabled", so the
          // choice survives a restart of the screen.
          if (KonotorPrefs.speakerPhoneEnabled) {
            KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false, getApplicationContext());
            KonotorPrefs.speakerPhoneEnabled = false;
            toggle.setImageResource(R.drawable.speakeroff);
            CommonUtils.showToast("Audio will play through your ear piece", getApplicationContext());
          } else {
            KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", true, getApplicationContext());
            KonotorPrefs.speakerPhoneEnabled = true;
            toggle.setImageResource(R.drawable.speakeron);
            CommonUtils.showToast("Audio will play through your phone's speaker", getApplicationContext());
          }
        }
      });

      if (KonotorPrefs.getNoAudio(getApplicationContext())) {
        // INVISIBLE keeps the toggle's layout space, unlike the voice button in loadView, which is
        // shrunk to zero size.
        speakerToggle.setVisibility(View.INVISIBLE);
      }

      loadView();

    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  @Override
  protected void onResume() {
    try{
      super.onResume();
      inboxVisible = true;

      View view = findViewById(android.R.id.content);
      registerReceiver(messageReceiver,CommonUtils.createMessageFilter());
      UpdateFeedbackScreenTask task = new UpdateFeedbackScreenTask.Builder()
          .context(getApplicationContext())
          .view(view)
          .build();
      // The task receives the root content view, so it can refresh any part of the screen.
      task.execute(CommonUtils.EMPTY_STRINGS);

      // Re-registers this instance on resume, so callbacks reach the activity now in front.
      MessageRelativeLayout.setMessageActivity(this);

      MessageStore store = new MessageStore(getApplicationContext());
      // The ids are read before they are cleared on the next line; swapping the two steps would
      // report nothing.
      markDeliveredAndSeen(store.getUnreadMarketingIds());
      store.clearUnreadMarketingIds();

      // Tells listeners that the unread count changed now that the pending marketing ids are gone.
      CommonUtils.broadcastUnreadChanged(getApplicationContext());
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  /**
   * Submits one metrics task per id, each marking its message as both delivered and seen. For ids
   * {7, 9}, two tasks are queued; an empty set queues none.
   */
  private void markDeliveredAndSeen(Set<Long> marketingIds) {
    for (long marketingId : marketingIds) {
      MarketingMessageStatus status = new MarketingMessageStatus.Builder()
          .delivered(1)
          .seen(1)
          .marketingId(marketingId)
          .build();
      CommonUtils.submitTask(new MarketingMetricsTask.MarketingMetricsTaskBuilder()
          .setContext(getApplicationContext())
          .setStatus(status)
          .build());
    }
  }

  /**
   * Opens the app's launcher activity only when the preference is on and the screen was not opened
   * with the "konotor_launched_from_activity" extra that Konotor.launchFeedbackScreen sets.
   */
  private void handleOnFinishBehavior(Context context){
    try{
      if(!KonotorPrefs.getLaunchMainActivity(context)){
        return;
      }

      Intent intent = getIntent();

      if(intent != null){
        boolean launchedFromActivity = intent.getBooleanExtra("konotor_launched_from_activity",false);
        if(launchedFromActivity){
          // Launched from an activity: do not redirect to the main activity
          return;
        }
      }

      String packageName = context.getPackageName();
      // The package may declare no launcher activity; in that case this is null and nothing
      // starts.
      Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

      if(launchIntent != null){
        startActivity(launchIntent);
      }

    }catch (Exception e){
      CommonUtils.logException(e);
    }

  }

  private void loadView(){

    final ListView mMessageListView = (ListView)findViewById(R.id.conversation_haed_list);
    final TextView conversationHeading = (TextView)findViewById(R.id.conv_heading);

    ImageView messageBackBT = (ImageView)findViewById(R.id.message_back_bt);
    messageBackBT.setOnClickListener(new OnClickListener() {

      // Playback is stopped before finishing so audio does not keep running after the screen
      // closes.
      public void onClick(View v) {
        stopAllVoiceMedia();
        KonotorFeedbackActivity.this.finish();
        handleOnFinishBehavior(getApplicationContext());
      }
    });

    conversationHeading.setText("");
    MessageStore store = new MessageStore(getApplicationContext());
    List messageList = store.getMessages();
    Context applicationContext = getApplicationContext();

    // The adapter starts from the messages in the local store at creation time; reloadData
    // refreshes it later.
    adapter = new ConversationAdapter(KonotorFeedbackActivity.this,
        R.id.toast_text,messageList,KonotorFeedbackActivity.this);

    final EditText mMessageText = (EditText)findViewById(R.id.m_message_reply_text_bt);
    final View mMessageVoice = findViewById(R.id.m_message_reply_voice_bt);
    final View mMessageSend = findViewById(R.id.m_message_send_bt);
    // This screen offers no picture reply; the shared layout's picture button stays hidden.
    findViewById(R.id.konotor_m_message_reply_pic).setVisibility(View.GONE);

    Conversation conversation = KonotorPrefs.getConversation(getApplicationContext());
    String conversationAlias = null;
    if(conversation != null){
      conversationAlias = conversation.getAlias();
    }
    // The tag holds the conversation alias under R.string.conv_id. It is null when there is no
    // current conversation.
    mMessageVoice.setTag(R.string.conv_id,conversationAlias);

    ReplyFocusHandler callback = new ReplyFocusHandler(adapter, this);
    ReplySendListener sendListener = new ReplySendListener(applicationContext, conversationAlias, this, callback);
    // While the text box has focus, the send button replaces the voice button; losing focus swaps
    // them back and hides the keyboard. onBackPressed relies on this visibility to detect typing
    // mode.
    mMessageText.setOnFocusChangeListener(new OnFocusChangeListener() {

      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus){
          mMessageSend.setVisibility(View.VISIBLE);
          mMessageVoice.setVisibility(View.INVISIBLE);
        }else{
          mMessageSend.setVisibility(View.INVISIBLE);
          mMessageVoice.setVisibility(View.VISIBLE);
          hideKeyboard();
        }
      }
    });

    mMessageSend.setOnTouchListener(sendListener);
    String userAlias = KonotorPrefs.getUserId(applicationContext);
    if(userAlias == null){
      // Without a stored user id, the voice recorder is given the fixed alias "temp".
      userAlias = "temp";
    }

    if(KonotorPrefs.getNoAudio(getApplicationContext())){
      ViewGroup.LayoutParams params = mMessageVoice.getLayoutParams();
      // Shrinking to zero, rather than only hiding, removes the voice button from the layout, and
      // no record listener is attached.
      params.height = 0;
      params.width = 0;
      mMessageVoice.setLayoutParams(params);
    }else{
      VoiceRecorder voiceRecorder = new VoiceRecorder(userAlias,applicationContext,this);
      voiceRecorder.setConversationAlias(conversationAlias);
      mMessageVoice.setOnTouchListener(new AudioRecordTouchListener(voiceRecorder, callback, applicationContext, this));
    }

    mMessageListView.setAdapter(adapter);
    registerReceiver(messageReceiver,CommonUtils.createMessageFilter());

    // Scrolls to the newest message, for example position 4 of 5. With an empty list this passes
    // -1.
    mMessageListView.setSelection(adapter.getCount()-1);

  }

  /**
   * Uses the reply box's window token, so it works whichever view holds focus.
   */
  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.m_message_reply_text_bt)).getWindowToken(), 0);
  }

  /**
   * Returns null if loadView never completed, for example when onCreate failed early.
   */
  public ConversationAdapter getAdapter(){
    return adapter;
  }

  @Override
  protected void onPause() {
    // The flag is cleared even if the cleanup below throws, since it is set outside the try block.
    super.onPause();
    inboxVisible = false;
    try{
      unregisterReceiver(messageReceiver);

      MessageStore store = new MessageStore(getApplicationContext());
      // Unread marketing ids are cleared again on leaving, so ids that arrived while the screen
      // was visible are not counted as unread later.
      store.clearUnreadMarketingIds();

      CommonUtils.broadcastUnreadChanged(getApplicationContext());
    }catch (Exception e){
      CommonUtils.logException(e);
    }

  }

  /**
   * Throws and logs if the adapter was never built.
   */
  public void reloadData(){
    try{
      adapter.reloadMessages();
    }catch (Exception e){
      CommonUtils.logException(e);
    }
  }

  @Override
  public void onBackPressed() {
    View mMessageVoice = findViewById(R.id.m_message_reply_voice_bt);
    int visibility = mMessageVoice.getVisibility();
    // An invisible voice button means the user is typing. The first back press only leaves typing
    // mode (focus moves to the list, the keyboard hides, and the buttons swap back); a second
    // press leaves the screen.
    if(visibility == View.INVISIBLE){
      ListView listView = (ListView)findViewById(R.id.conversation_haed_list);
      listView.requestFocus();
      hideKeyboard();
      View mMessageSend = findViewById(R.id.m_message_send_bt);
      mMessageSend.setVisibility(View.INVISIBLE);
      mMessageVoice.setVisibility(View.VISIBLE);
    }else{
      stopAllVoiceMedia();
      // Runs before super.onBackPressed, which finishes the activity, so the launcher intent is
      // started from this still-running activity.
      handleOnFinishBehavior(getApplicationContext());
      super.onBackPressed();
    }
  }

  private void stopAllVoiceMedia() {
    // PlayerHolder.stopAll is skipped entirely when audio is turned off, and its failures are only
    // logged.
    boolean isAudioDisabled = KonotorPrefs.getNoAudio(getApplicationContext());
    // PlayerHolder is only called when audio is enabled.
    if(!isAudioDisabled){
      try{
        PlayerHolder.stopAll();
      }catch (Exception e){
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


}
