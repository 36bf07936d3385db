/*
 * Drives MultipartRequest directly against the feedback URL of the shared ReplacementServer. One
 * post carries a message JSON field and three file parts, another uses a wrong token, and the
 * reply of each is read through HttpResult and HttpClient.readBody. The last test builds a
 * BacklogEntry as a failed send would leave it. It checks that createService turns type 2 into a
 * task that posts the queued message, while type 7 throws. Users are created through ApiClient
 * with the app key, each with a random alias.
 */
package com.tordemex.konotor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResult;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The multipart upload of a message with its files, against the replacement server, and the backlog factory. */
@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {
    private static final String APP = "5103";
    private static final String KEY = "key5103";
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.shared();
        server.addApp(APP, KEY);
    }

    @Test
    public void post_withMessageJsonAndEachFilePart_reachesServer() throws Exception {
        String user = newUser();
        MultipartRequest request = new MultipartRequest(feedbackUrl(user, KEY), "utf-8");
        // This part comes before the message field and passes null as its content type, and the
        // post still succeeds.
        request.addFilePart("file", "file", new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
        request.addFormField("message", "{\"alias\":\"m-1\",\"text\":\"Look\",\"messageType\":3}");
        request.addFilePart("picFile", "picFile", new ByteArrayInputStream(new byte[] {4, 5}), "image/png");
        request.addFilePart("picThumbFile", "picThumbFile", new ByteArrayInputStream(new byte[] {6}), "image/gif");

        HttpResult result = request.execute();

        assertEquals(201, result.getStatusCode());
        // The 201 body is the stored message as JSON, parsed with ConversationSerializer.
        Message answer = new ConversationSerializer().fromJson(HttpClient.readBody(result), Message.class);
        assertEquals("m-1", answer.getAlias());
        assertEquals("Look", answer.getText());
        // Bytes reports the size of the part named file, three here, not the size of the picture
        // parts.
        assertEquals(3, answer.getBytes());
        assertArrayEquals(new byte[] {1, 2, 3}, server.getFile(answer.getBinaryUrl()));
        assertArrayEquals(new byte[] {4, 5}, server.getFile(answer.getPicUrl()));
        assertArrayEquals(new byte[] {6}, server.getFile(answer.getPicThumbUrl()));
        assertEquals("image/png", contentType(answer.getPicUrl())); // from the part's own header
        assertEquals("image/gif", contentType(answer.getPicThumbUrl()));
        assertEquals(1, server.getMessages(APP, user).size());
        // The id in the reply is the one the server stored, so the reply describes this very post.
        assertEquals(answer.getMessageId(), server.getMessages(APP, user).get(0).get("messageId"));
    }

    @Test
    public void rejectedPost_givesStatusAndErrorBody() throws Exception {
        String user = newUser();
        // Only the t query parameter is wrong, so the 401 comes from the token check.
        MultipartRequest request = new MultipartRequest(feedbackUrl(user, "wrong-key"), "utf-8");
        request.addFormField("message", "{\"text\":\"Hi\"}");

        HttpResult result = request.execute();

        // A rejected post returns a result instead of throwing, and its body is the error stream
        // the server wrote.
        assertEquals(401, result.getStatusCode());
        assertTrue(HttpClient.readBody(result).contains("bad token"));
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    @Test
    public void createService_handsBackTheTaskForTheEntryType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String user = newUser();
        KonotorPrefs.setAppId(context, APP);
        KonotorPrefs.setAppKey(context, KEY);
        KonotorPrefs.setUserId(context, user);
        // Preferences are filled as for a user already created, before the task is built.
        KonotorPrefs.setUserCreated(context, "yes");
        Message queued = new Message.Builder().alias(user + "_1").text("Queued").messageType(1)
                .messageUserAlias(user).build();
        Conversation conversation = new Conversation.Builder().alias(APP + "_" + user + "_feedback")
                .conversationHostUserAlias(user).appAlias(APP).messages(new ArrayList<>(Arrays.asList(queued)))
                .build();
        Map<String, String> data = new HashMap<>(); // as a failed send leaves it in the backlog
        // The conversation, holding the queued message, travels as JSON under this key.
        data.put("kon_feedback_message_create_conv", new ConversationSerializer().toJson(conversation));
        // The entry id is the queued message's alias. Type 2 picks the upload task, while type 7
        // below has none and throws.
        BacklogEntry upload = new BacklogEntry.TaskRequestBuilder().setId(queued.getAlias()).setType(2)
                .setData(data).setFlags(2048).build();

        MultipartRequest.createService(upload, context).execute();

        // Polled every 20 ms, for at most five seconds.
        long end = System.currentTimeMillis() + 5000; // the task posts in the background
        while (server.getMessages(APP, user).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, server.getMessages(APP, user).size());
        assertEquals("Queued", server.getMessages(APP, user).get(0).get("text"));
        BacklogEntry unknown = new BacklogEntry.TaskRequestBuilder().setId("e7").setType(7).build();
        assertThrows(RuntimeException.class, () -> MultipartRequest.createService(unknown, context));
    }

    private static String newUser() {
        // A random alias keeps users apart on the shared server across tests and runs.
        String alias = UUID.randomUUID().toString();
        CreateUserRequest request = new CreateUserRequest();
        request.setUser(new User.Builder().alias(alias).build());
        ApiClient.setAccessToken(KEY);
        ApiClient.createUser(request, APP);
        return alias;
    }

    /** The URL 005's KonotorApi posts a message to. */
    private static String feedbackUrl(String user, String token) {
        // For example, the server's app URL followed by
        // 5103/user/<alias>/feedback/message?t=key5103; the token rides in the query string.
        return server.getAppUrl() + APP + "/user/" + user + "/feedback/message?t=" + token;
    }

    private static String contentType(String url) throws Exception {
        // A plain GET of the stored file, used only to read the Content-Type the server serves it
        // with; disconnect runs even if reading fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getContentType();
        } finally {
            connection.disconnect();
        }
    }
}
