/*
 * Feedback screen for the stored conversation, with text replies, voice replies and a speaker
 * toggle. onCreate sets up the window, starts the session and adds the welcome message, then
 * inflates the layout and calls loadView. loadView reads the stored messages into the adapter and
 * wires the reply, send and voice controls. onResume registers the message receiver and runs the
 * screen refresh task, and onPause unregisters that receiver, so the two must stay paired. In
 * reply mode the send button shows and the voice button hides; back leaves reply mode before it
 * closes the screen.
 */
package com.tordemex.konotor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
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
import com.tordemex.konotor.asynctask.UpdateFeedbackScreenTask;
import com.tordemex.konotor.callback.MessageBroadcastReceiver;
import com.tordemex.konotor.callback.ReplyFocusHandler;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.layout.MessageRelativeLayout;
import com.tordemex.konotor.ui.ReplySendListener;
import com.tordemex.konotor.input.AudioRecordTouchListener;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.VoiceRecorder;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;

import java.util.List;

public class KonotorFeedbackActivity extends Activity {
    private static String TAG = KonotorFeedbackActivity.class.getName();
    private ConversationAdapter mAdapter;
    private MessageBroadcastReceiver messageReceiver;

    /**
     * One receiver is made per activity, so the object registered in onResume is the same one
     * unregistered in onPause.
     */
    public KonotorFeedbackActivity() {
        this.messageReceiver = new MessageBroadcastReceiver();
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Android requires requestWindowFeature and the window flags to be set before
            // setContentView, so this check must stay above the layout inflation.
            boolean fullScreen = KonotorPrefs.isFeedbackFullScreen(getApplicationContext());
            if (fullScreen) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Runs on every creation, including recreation after a configuration change, and
            // before any view exists.
            KonotorPrefs.startSession(this);
            KonotorPrefs.createWelcomeMessage(getApplicationContext());

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.message_screen_layout);

            // prep for linking
            MessageRelativeLayout.setMessageActivity(this);

            // set volume to media stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Set correct speaker icon
            final ImageView speakerToggle = (ImageView) findViewById(R.id.speakerToggle_img);
            // Reads the "SpeakerPhoneEnabled" pref back into the flag, so the choice survives a restart.
            KonotorPrefs.loadSettings(getApplicationContext());
            // KonotorPrefs.speakerPhoneEnabled is a shared static flag mirrored by the "SpeakerPhoneEnabled"
            // pref. The icon starts from the flag.
            if (!KonotorPrefs.speakerPhoneEnabled) {
                // Only the off state is set here; when the flag is on, the view keeps the image
                // the layout gives it.
                speakerToggle.setImageResource(R.drawable.speakeroff);
            }

            speakerToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    ImageView speakerIcon = (ImageView) v;
                    // The pref and the static flag are always written together so they stay equal:
                    // a tap while the flag is true writes false to both and shows the off icon,
                    // and the next tap reverses that.
                    if (KonotorPrefs.speakerPhoneEnabled) {
                        KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", false, getApplicationContext());
                        KonotorPrefs.speakerPhoneEnabled = false;
                        speakerIcon.setImageResource(R.drawable.speakeroff);
                        CommonUtils.showToast("Audio will play through your ear piece", getApplicationContext());
                    } else {
                        KonotorPrefs.putBooleanPref("SpeakerPhoneEnabled", true, getApplicationContext());
                        KonotorPrefs.speakerPhoneEnabled = true;
                        speakerIcon.setImageResource(R.drawable.speakeron);
                        CommonUtils.showToast("Audio will play through your phone's speaker", getApplicationContext());
                    }
                }
            });

            // loadView looks views up by id, so it has to run after setContentView.
            loadView();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            Context context = getApplicationContext();
            // The task is handed the root content view to update.
            View baseView = findViewById(android.R.id.content);

            // The matching unregister is in onPause; without it the receiver would leak once the
            // activity is paused.
            this.registerReceiver(this.messageReceiver, CommonUtils.createMessageFilter());
            UpdateFeedbackScreenTask feedbackScreenTask = new UpdateFeedbackScreenTask.Builder().context(context).view(baseView).build();
            feedbackScreenTask.execute(CommonUtils.EMPTY_STRINGS);
            // Repeated from onCreate so that, each time the screen returns to the front, the
            // layout's activity reference points at this instance.
            MessageRelativeLayout.setMessageActivity(this);
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    private void loadView() {
        // Configure all views
        ListView messageListView = (ListView) this.findViewById(R.id.conversation_haed_list);
        TextView conversationHeading = (TextView) findViewById(R.id.conv_heading);

        ImageView back = (ImageView) findViewById(R.id.message_back_bt);

        final Activity activity = this;

        // Set Handler for back button
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });


        conversationHeading.setText("");
        MessageStore messageStore = new MessageStore(getApplicationContext());

        // The messages are read once here, on the calling thread; later changes reach the list
        // through reloadData.
        List<Message> messages = messageStore.getMessages();
        Context context = getApplicationContext();


        mAdapter = new ConversationAdapter(this, R.id.toast_text, messages, this);

        final EditText replyTxt = (EditText) findViewById(R.id.m_message_reply_text_bt);

        final View sendBtn = findViewById(R.id.m_message_send_bt);
        final View recordVoiceBtn = findViewById(R.id.m_message_reply_voice_bt);
        // This release sends no pictures: the shared layout's picture button stays hidden
        findViewById(R.id.konotor_m_message_reply_pic).setVisibility(View.GONE);

        // Get the base conversation for this feedback view
        Conversation currentConversation = KonotorPrefs.getConversation(getApplicationContext());

        // The alias stays null when no conversation is stored, and that null is passed on to the
        // voice button tag, the send listener and the recorder.
        String currentConversationAlias = null;

        if (currentConversation != null) {
            currentConversationAlias = currentConversation.getAlias();
        }

        recordVoiceBtn.setTag(R.string.conv_id, currentConversationAlias);

        // The text send listener and the voice listener share this one callback.
        ReplyFocusHandler messageCallback = new ReplyFocusHandler(mAdapter, this);

        // Bind a send handler
        ReplySendListener sendMessageTouchListener = new ReplySendListener(context, currentConversationAlias, this, messageCallback);

        // swap send and voice buttons on focus change
        replyTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Exactly one of send and voice is visible at a time; onBackPressed relies on the
                // voice button being invisible to detect reply mode.
                if (hasFocus) {
                    sendBtn.setVisibility(View.VISIBLE);
                    recordVoiceBtn.setVisibility(View.INVISIBLE);
                } else {
                    sendBtn.setVisibility(View.INVISIBLE);
                    recordVoiceBtn.setVisibility(View.VISIBLE);
                    hideKeyboard();
                }

            }
        });

        sendBtn.setOnTouchListener(sendMessageTouchListener);

        // Bind the voice listener
        String userId = KonotorPrefs.getUserId(context);

        // Before any user id is stored, recordings are made under the fixed id "temp".
        if (userId == null) {
            userId = "temp";
        }

        VoiceRecorder voiceRecorder = new VoiceRecorder(userId, context, this);
        voiceRecorder.setConversationAlias(currentConversationAlias);
        AudioRecordTouchListener voiceTouchListener = new AudioRecordTouchListener(voiceRecorder, messageCallback, getApplicationContext(), this);
        recordVoiceBtn.setOnTouchListener(voiceTouchListener);

        //Attach adapter to list view
        messageListView.setAdapter(mAdapter);

        // Selects the last row so the newest message shows; for an empty list this passes -1.
        messageListView.setSelection(mAdapter.getCount() - 1);
    }

    /*
     * Method to hide virtual keyboard
     */
    private void hideKeyboard() {
        // The keyboard is hidden using the reply field's window token, so that field must be in
        // the current layout.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView replyTxt = (TextView) findViewById(R.id.m_message_reply_text_bt);
        inputManager.hideSoftInputFromWindow(replyTxt.getWindowToken(), 0);
    }

    /**
     * Returns null if loadView has not run or onCreate failed before reaching it.
     */
    public ConversationAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(this.messageReceiver);
    }

    /**
     * Exceptions are logged, not thrown; this includes the case where the adapter was never
     * created.
     */
    public void reloadData() {
        try {
            this.mAdapter.reloadMessages();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        View voiceBtn = findViewById(R.id.m_message_reply_voice_bt);
        // An invisible voice button means reply mode. The first back press moves focus to the
        // list, hides the keyboard and swaps the buttons back; a second press closes the screen.
        if (voiceBtn.getVisibility() == View.INVISIBLE) {
            ListView messageListView = (ListView) findViewById(R.id.conversation_haed_list);
            messageListView.requestFocus();
            hideKeyboard();
            View sendBtn = findViewById(R.id.m_message_send_bt);
            sendBtn.setVisibility(View.INVISIBLE);
            voiceBtn.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }

    }
}
