/*
 * Refreshes the feedback conversation as an AsyncTask. On the UI thread, onPreExecute sets the
 * heading to a loading text. doInBackground then fetches this user's feedback conversation and
 * saves its messages. Afterwards onPostExecute restores the heading, asks the owning activity to
 * reload, and focuses the list when reply input is shown. A null view skips the UI steps but still
 * runs the sync. The builder supplies the context and the view.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;

import java.util.List;

/**
 * Syncs the feedback conversation from the server and refreshes
 * the feedback screen afterwards.
 */
public class UpdateFeedbackScreenTask extends AsyncTask<String, Integer, Integer> {

    private static String TAG = UpdateFeedbackScreenTask.class.getName();

    private Context context;
    private View view;
    private long taskTimestamp;

    public UpdateFeedbackScreenTask() {

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // The view is optional; without it only the background sync runs.
            if (view == null) {
                return;
            }
            TextView tv = (TextView) view.findViewById(R.id.conv_heading);
            tv.setText("Loading...");
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    @Override
    protected Integer doInBackground(String... args) {
        try {
            // Returns 0 before any network work when prefs are not ready.
            boolean isSettingsReady = KonotorPrefs.isReady(context);
            if (!isSettingsReady) {
                return 0;
            }

            String appKey = KonotorPrefs.getAppId(this.context);
            String userAlias = KonotorPrefs.getUserId(this.context);
            // For example, app key "k1" and alias "u7" give "k1_u7_feedback".
            String conversationId = appKey + "_" + userAlias + "_feedback";

            Conversation conv = ApiClient.getConversation(appKey, userAlias, conversationId, -1l);
            if (conv == null) {
                return 0;
            }

            List msgs = conv.getMessages();
            // Returns 0 for a null conversation or null messages, 1 after saving, and -1 on an
            // exception. onPostExecute refreshes the screen for every result.
            if (msgs == null) {
                return 0;
            }

            MessageStore db = new MessageStore(this.context);
            db.saveMessages(msgs);
            return 1;
        } catch (Exception e) {
            CommonUtils.logException(e);
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            super.onPostExecute(result);
            if (view == null) {
                return;
            }
            View replyVoiceBt = view.findViewById(R.id.m_message_reply_voice_bt);
            // Input counts as shown only when the voice reply button exists and is visible;
            // otherwise the method returns before focusing the list.
            boolean isInput = replyVoiceBt != null && replyVoiceBt.getVisibility() == View.VISIBLE;

            TextView tv = (TextView) view.findViewById(R.id.conv_heading);
            String newHeading = KonotorPrefs.getFeedbackTitle(this.context);
            if (newHeading != null) {
                tv.setText(newHeading);
            } else {
                // A missing title clears the heading, replacing the loading text set in
                // onPreExecute.
                tv.setText("");
            }

            // The cast requires the view's context to be a KonotorFeedbackActivity; if it is not,
            // the exception is logged and the focus step is skipped.
            KonotorFeedbackActivity activity = (KonotorFeedbackActivity) view.getContext();
            activity.reloadData();

            if (!isInput) {
                return;
            }
            final ListView listView = (ListView) view.findViewById(R.id.conversation_haed_list);
            listView.requestFocus();
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
    }

    /**
     * The timestamp setter is private, so code outside this class can set only the context and the
     * view.
     */
    public static final class UpdateFeedbackScreenTaskBuilder {
        private long taskTimestamp;
        private Context context;
        private View view;

        private UpdateFeedbackScreenTaskBuilder setTaskTimestamp(long taskTimestamp) {
            this.taskTimestamp = taskTimestamp;
            return this;
        }

        public final UpdateFeedbackScreenTaskBuilder context(Context context) {
            this.context = context;
            return this;
        }

        public final UpdateFeedbackScreenTaskBuilder view(View view) {
            this.view = view;
            return this;
        }

        public final UpdateFeedbackScreenTask build() {
            UpdateFeedbackScreenTask updateFeedbackScreenTask = new UpdateFeedbackScreenTask();
            updateFeedbackScreenTask.taskTimestamp = this.taskTimestamp;
            updateFeedbackScreenTask.context = this.context;
            updateFeedbackScreenTask.view = this.view;
            return updateFeedbackScreenTask;
        }
    }

}
