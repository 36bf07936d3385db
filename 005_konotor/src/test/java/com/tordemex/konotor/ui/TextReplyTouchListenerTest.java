/*
 * Sends a reply through the touch listener on a send view, using a bare activity under Robolectric
 * and the shared replacement server. Before each test, the SDK prefs and access token are set for
 * a fresh random user. A plain activity is built whose layout holds an EditText under the
 * reply-text id and an ImageView carrying the listener. The listener's callback collects each
 * message's data bundle in refreshes. Tests then check the field, this user's stored messages, the
 * server's copy, the retry backlog and the toast. The server and the message database outlive each
 * test, so every check is narrowed to the current user.
 */
package com.tordemex.konotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The send button of the feedback screen with TextReplyTouchListener, posting to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TextReplyTouchListenerTest {
    /**
     * App id and key registered on the server once per class; the key doubles as the API access
     * token.
     */
    private static final String APP = "5102";
    private static final String KEY = "key5102";
    private static ReplacementServer server;

    /**
     * Data bundles handed to the listener's callback, one per refresh it asks for; a new list per
     * test instance.
     */
    private final List<Bundle> refreshes = new ArrayList<>();
    private Context context;
    /**
     * A random UUID per test, so rows and server messages left by earlier tests never match this
     * user.
     */
    private String user;
    private EditText field;
    private View send;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.shared(); // before the SDK's URL class is read
        // The app is known to the server from here on, so the only way a post can fail later is an
        // unknown user.
        server.addApp(APP, KEY);
    }

    @Before
    public void openFeedbackScreen() {
        context = RuntimeEnvironment.getApplication();
        user = UUID.randomUUID().toString();
        KonotorPrefs.setAppId(context, APP);
        KonotorPrefs.setAppKey(context, KEY);
        KonotorPrefs.setUserId(context, user);
        // Marks the user as created in prefs although the server learns of it only through
        // createUserOnServer; the failed-post test relies on that gap to get a 404.
        KonotorPrefs.setUserCreated(context, "yes");
        ApiClient.setAccessToken(KEY); // as the SDK's init does with the app key
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout replyBar = new LinearLayout(activity); // the reply bar of a host's feedback screen
        field = new EditText(activity);
        // The listener finds the text in the view with this id; the touched view is an ImageView
        // and has no text of its own.
        field.setId(R.id.m_message_reply_text_bt);
        send = new ImageView(activity);
        replyBar.addView(field);
        replyBar.addView(send);
        activity.setContentView(replyBar);
        // Conversation alias is app id, user and "_feedback" joined with underscores; the callback
        // keeps only each message's data bundle.
        send.setOnTouchListener(new TextReplyTouchListener(context, APP + "_" + user + "_feedback", activity,
                msg -> refreshes.add(msg.getData())));
    }

    @Test
    public void touchOnSend_storesMessage_refreshesList_andPostsIt() throws Exception {
        // Without this the server has no such user and the post fails, as in the third test.
        createUserOnServer();
        field.setText("Hello support");

        // Only the release sends; true means the listener consumed the event.
        assertTrue(touch(MotionEvent.ACTION_UP));

        assertEquals("", field.getText().toString());
        assertEquals(1, refreshes.size());
        // Action and "kon_r" values as the listener puts them in the refresh bundle.
        assertEquals("kon_m_p", refreshes.get(0).getString("kon_a"));
        assertEquals(1, refreshes.get(0).getInt("kon_r"));
        List<Message> stored = storedOfUser();
        assertEquals(1, stored.size());
        Message local = stored.get(0);
        assertEquals("Hello support", local.getText());
        assertEquals(Message.MESSAGE_TYPE_TEXT, local.getMessageType());
        // Local alias starts with the user id and an underscore.
        assertTrue(local.getAlias().startsWith(user + "_"));

        // The post runs in the background, so the server is polled until exactly one message is
        // there.
        List<Map<String, Object>> posted = waitFor(() -> server.getMessages(APP, user), l -> l.size() == 1);
        assertEquals("Hello support", posted.get(0).get("text"));
        // The server's map holds its numbers as Long, so the expected value is 1L, not 1.
        assertEquals(1L, posted.get(0).get("messageType"));
        long serverMillis = (Long) posted.get(0).get("createdMillis");
        // After upload the stored row is marked uploaded and its created time is replaced by the
        // server's, so both copies agree on time.
        waitFor(() -> new MessageStore(context).findByAlias(local.getAlias()), m -> m.getUploadState()
                == Message.UPLOAD_STATE_UPLOADED && m.getCreatedMillis() == serverMillis); // marked sent
    }

    @Test
    public void pressOrBlankText_sendsNothing() {
        createUserOnServer();
        // Whitespace only, which the listener treats as empty.
        field.setText("   ");

        // A press is consumed but sends nothing; a release with blank text is not consumed at all.
        assertTrue(touch(MotionEvent.ACTION_DOWN));
        assertFalse(touch(MotionEvent.ACTION_UP));

        // Nothing was sent, so the field keeps its spaces.
        assertEquals("   ", field.getText().toString());
        assertTrue(refreshes.isEmpty());
        assertTrue(storedOfUser().isEmpty());
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    @Test
    public void failedPost_keepsMessageForRetry_andTellsUser() throws Exception {
        field.setText("Nobody hears"); // the user is unknown to the server: the post gets 404

        // The touch is still consumed; the failure happens later, in the background post.
        assertTrue(touch(MotionEvent.ACTION_UP));

        // The message is stored before the post, so its alias is available at once.
        String alias = storedOfUser().get(0).getAlias();
        // Polls until the failed post shows up as a backlog entry whose id is the message alias;
        // waitFor already rejects null, so the check only has to accept.
        BacklogEntry retry = waitFor(() -> {
            for (BacklogEntry e : new BacklogStore(context).getAll()) {
                if (e.getId().equals(alias)) return e;
            }
            return null;
        }, e -> true);
        // Entry type 2, as the listener queues a failed message.
        assertEquals(2, retry.getType());
        // The queued data under this key holds the request, which contains the message text.
        assertTrue(retry.getData().get("kon_feedback_message_create_conv").contains("Nobody hears"));
        // The row stays in the uploading state, so it is not shown as sent.
        assertEquals(Message.UPLOAD_STATE_UPLOADING, new MessageStore(context).findByAlias(alias).getUploadState());
        Toast toast = waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle(); // the toast is posted to the UI thread
            return ShadowToast.getLatestToast();
        }, t -> true);
        // The toast uses a custom view, so its text is read from the toast_text view.
        assertEquals("Could not send message. Will try again later.",
                ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    private void createUserOnServer() {
        // Creates the user on the server under this test's random id, as its alias.
        CreateUserRequest request = new CreateUserRequest();
        request.setUser(new User.Builder().alias(user).build());
        ApiClient.createUser(request, APP);
    }

    /** The database outlives a test (its helper is a singleton), so each test reads its own user's rows. */
    private List<Message> storedOfUser() {
        List<Message> own = new ArrayList<>();
        for (Message m : new MessageStore(context).getMessages()) {
            // Rows are kept by sender alias, so other tests' messages are left out.
            if (user.equals(m.getMessageUserAlias())) own.add(m);
        }
        return own;
    }

    private boolean touch(int action) {
        // Event at time 0 and point (0,0). A non-clickable ImageView reports false from its own
        // touch handling, so the result is the listener's.
        return send.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Polls until the background post is done; the value must pass the check within five seconds. */
    private static <T> T waitFor(Callable<T> value, java.util.function.Predicate<T> check) throws Exception {
        // Five-second deadline, measured by the wall clock.
        long end = System.currentTimeMillis() + 5000;
        // First read happens before the loop, so a value that is ready already returns without
        // sleeping.
        T v = value.call();
        // Null counts as not ready, so check is never given null. For example, a value ready after
        // 60 ms is found after about three 20 ms sleeps.
        while ((v == null || !check.test(v)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            v = value.call();
        }
        // Fails with the last value seen when the deadline passed without a passing value.
        assertTrue("timed out, last value " + v, v != null && check.test(v));
        return v;
    }
}
