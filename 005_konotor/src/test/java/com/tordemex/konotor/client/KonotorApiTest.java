/*
 * Runs each static KonotorApi call against the shared ReplacementServer, which is registered here
 * under its own app id and key. Each test checks both what the server stored and the User, Message
 * or Conversation built from its reply. Every test creates its own user through newUser, so tests
 * sharing the server do not see each other's data. The access token is static state: wrongKey and
 * withoutToken change it, and setToken puts the app key back before each test. Rejected calls fail
 * in two ways: throwing calls raise ApiException with a message starting "sc: " and the status,
 * while boolean calls return false.
 */
package com.tordemex.konotor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** KonotorApi (005) against the replacement server: each call's request and how its answer is read. */
public class KonotorApiTest {
    private static final String APP = "5005";
    private static final String KEY = "key5005";
    /**
     * Counter behind newUser's aliases, giving u1, u2 and so on in creation order.
     */
    private static final AtomicInteger USERS = new AtomicInteger();
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ReplacementServer.shared();
        server.addApp(APP, KEY);
    }

    @Before
    public void setToken() {
        // Runs before each test because two tests overwrite the static token; without the reset,
        // later tests would fail with 401 or with the unset-token error.
        KonotorApi.setAccessToken(KEY);
    }

    @Test
    public void createUser_returnsServerUserOn201_andRequestUserOn304() {
        Map<String, String> meta = Collections.singletonMap("plan", "gold");
        User created = KonotorApi.createUser(request(new User.Builder().alias("ada").name("Ada")
                .email("ada@mail.example").identifier("id-ada").meta(meta).build()), APP);

        assertEquals("ada", created.getAlias());
        assertEquals(meta, created.getMeta());
        Map<String, Object> stored = server.getUser(APP, "ada");
        assertEquals("Ada", stored.get("name"));
        assertEquals("ada@mail.example", stored.get("email"));
        assertEquals("id-ada", stored.get("identifier"));

        User again = new User.Builder().alias("ada").name("Other").build();
        // The alias already exists, so the server answers 304. The call then hands back the very
        // User it was given, not one parsed from the reply, and the stored name stays Ada.
        assertSame(again, KonotorApi.createUser(request(again), APP));
        assertEquals("Ada", server.getUser(APP, "ada").get("name"));
    }

    @Test
    public void updateUser_sendsNameEmailAndMeta() {
        String user = newUser();
        Map<String, String> meta = new HashMap<>();
        meta.put("city", "Lyon");
        KonotorApi.updateUser(request(new User.Builder().alias(user).name("Bea")
                .email("bea@mail.example").meta(meta).build()), APP);

        Map<String, Object> stored = server.getUser(APP, user);
        assertEquals("Bea", stored.get("name"));
        assertEquals("bea@mail.example", stored.get("email"));
        assertEquals(Collections.singletonMap("city", "Lyon"), stored.get("meta"));
    }

    @Test
    public void sendFeedback_textMessage_returnsStoredMessageWithoutFile() {
        String user = newUser();
        // The text mixes letters that take two bytes in UTF-8 with a three-byte check mark, so a
        // body written or read in another charset would not compare equal.
        Message sent = KonotorApi.sendFeedback(feedback(user, text("Grüße ✓ hello"), null));

        assertEquals("Grüße ✓ hello", sent.getText());
        assertEquals(Message.MESSAGE_TYPE_TEXT, sent.getMessageType());
        assertEquals(user, sent.getMessageUserAlias());
        // Feedback conversations are aliased as app, user and the word feedback joined by
        // underscores, for example 5005_u3_feedback.
        assertEquals(APP + "_" + user + "_feedback", sent.getHostConversationAlias());
        assertEquals(Long.parseLong(APP), sent.getAppId());
        assertTrue(sent.getMessageId() > 0);
        // A text message sent without a file reports zero bytes and no binary URL.
        assertEquals(0, sent.getBytes());
        assertNull(sent.getBinaryUrl());
        List<Map<String, Object>> stored = server.getMessages(APP, user);
        assertEquals(1, stored.size());
        assertEquals("Grüße ✓ hello", stored.get(0).get("text"));
    }

    @Test
    public void sendFeedback_voiceMessage_uploadsTheFileBytes() {
        String user = newUser();
        // Zero, 0xFF, CR LF and a double dash sit in the audio, so bytes that look like line ends
        // or multipart boundary markers must reach the server unchanged.
        byte[] audio = {0, 1, (byte) 0xFF, '\r', '\n', '-', '-', 7, '\r', '\n'};
        Message voice = text(null);
        voice.setMessageType(Message.MESSAGE_TYPE_VOICE);
        voice.setDurationInSecs(3);

        Message sent = KonotorApi.sendFeedback(feedback(user, voice, audio));

        assertEquals(Message.MESSAGE_TYPE_VOICE, sent.getMessageType());
        assertEquals(3, sent.getDurationInSecs());
        // The byte count is the uploaded length, ten here.
        assertEquals(audio.length, sent.getBytes());
        assertArrayEquals(audio, server.getFile(sent.getBinaryUrl()));
        assertEquals(sent.getBinaryUrl(), server.getMessages(APP, user).get(0).get("binaryUrl"));
    }

    @Test
    public void getConversation_returnsAllMessagesForMinusOne_andOnlyNewerOnesAfterATime() {
        String user = newUser();
        Message first = KonotorApi.sendFeedback(feedback(user, text("one"), null));
        Message second = KonotorApi.sendFeedback(feedback(user, text("two"), null));

        // A since-time of -1 returns every message in the conversation, oldest first.
        Conversation c = KonotorApi.getConversation(APP, user, APP + "_" + user + "_feedback", -1);

        assertEquals(APP + "_" + user + "_feedback", c.getAlias());
        assertEquals(user, c.getConversationHostUserAlias());
        assertEquals(2, c.getMessages().size());
        assertEquals(first.getMessageId(), c.getMessages().get(0).getMessageId());
        assertEquals("two", c.getMessages().get(1).getText());
        // With the first message's creation time, only messages after it come back, so the first
        // one is left out and only "two" remains.
        c = KonotorApi.getConversation(APP, user, APP + "_" + user + "_feedback", first.getCreatedMillis());
        assertEquals(1, c.getMessages().size());
        assertEquals(second.getMessageId(), c.getMessages().get(0).getMessageId());
    }

    @Test
    public void booleanCalls_registerPushIdPingActivityAndSendClientVersion138() {
        String user = newUser();

        assertTrue(KonotorApi.registerPushId(APP, user, "push-5"));
        assertTrue(KonotorApi.checkActivity(APP, user));
        assertTrue(KonotorApi.registerClient(APP, user));

        assertEquals(Collections.singletonList("push-5"), server.getPushIds(APP, user));
        assertEquals(1, server.getActivityCount(APP, user));
        // registerClient reports client version 138 to the server.
        assertEquals("138", server.getClientVersion(APP, user));
    }

    @Test
    public void updateMarketingStatus_sendsTheThreeFlags() {
        String user = newUser();
        // Marketing id 77 is the key the server files this status under.
        KonotorApi.updateMarketingStatus(APP, 77L, user, 1, 0, 1);

        Map<String, Object> status = server.getMarketingStatus(APP, user, 77L);
        assertEquals(1, status.get("seen"));
        assertEquals(0, status.get("delivered"));
        assertEquals(1, status.get("clicked"));
    }

    @Test
    public void wrongKey_throwingCallsThrow401_booleanCallsReturnFalse() {
        String user = newUser();
        // From here on the server rejects every call. Each call is checked both for its error and
        // for leaving no trace on the server.
        KonotorApi.setAccessToken("wrong");

        assert401(() -> KonotorApi.createUser(request(new User.Builder().alias("eve").build()), APP));
        assert401(() -> KonotorApi.updateUser(request(new User.Builder().alias(user).name("X").build()), APP));
        // A one-byte file is attached, so a send carrying a file is covered too.
        assert401(() -> KonotorApi.sendFeedback(feedback(user, text("x"), new byte[] {1})));
        assert401(() -> KonotorApi.getConversation(APP, user, APP + "_" + user + "_feedback", -1));
        assert401(() -> KonotorApi.updateMarketingStatus(APP, 1L, user, 1, 1, 1));
        assertFalse(KonotorApi.registerPushId(APP, user, "p"));
        assertFalse(KonotorApi.checkActivity(APP, user));
        assertFalse(KonotorApi.registerClient(APP, user));

        assertNull(server.getUser(APP, "eve"));
        // The user exists from newUser, but the rejected update left its name unset.
        assertNull(server.getUser(APP, user).get("name"));
        assertTrue(server.getMessages(APP, user).isEmpty());
        assertTrue(server.getPushIds(APP, user).isEmpty());
        assertEquals(0, server.getActivityCount(APP, user));
        assertNull(server.getClientVersion(APP, user));
        assertNull(server.getMarketingStatus(APP, user, 1L));
    }

    @Test
    public void unknownUserOrConversation_throwsWithStatusAndBody() {
        String user = newUser();
        try {
            // "nobody" was never created, so the server answers 404. The exception message joins
            // the status and the response body as "sc: 404 m: " followed by the body.
            KonotorApi.sendFeedback(feedback("nobody", text("x"), null));
            fail();
        } catch (ApiException e) {
            assertEquals("sc: 404 m: unknown user", e.getMessage());
        }
        try {
            // An alias that is not this user's feedback conversation gives a 404 with its own
            // body.
            KonotorApi.getConversation(APP, user, "other_feedback", -1);
            fail();
        } catch (ApiException e) {
            assertEquals("sc: 404 m: unknown conversation", e.getMessage());
        }
    }

    @Test
    public void withoutToken_callsFailBeforeAnyRequest() {
        String user = newUser();
        // With no token the call fails locally with a plain RuntimeException, and the empty
        // message list shows that no request reached the server.
        KonotorApi.setAccessToken(null);
        try {
            KonotorApi.sendFeedback(feedback(user, text("x"), null));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Access token has not been set", e.getMessage());
        }
        assertTrue(server.getMessages(APP, user).isEmpty());
    }

    private static String newUser() {
        String alias = "u" + USERS.incrementAndGet();
        // Registers the alias on the server so that later calls for this user do not fail as an
        // unknown user.
        KonotorApi.createUser(request(new User.Builder().alias(alias).build()), APP);
        return alias;
    }

    private static CreateUserRequest request(User user) {
        CreateUserRequest r = new CreateUserRequest();
        r.setUser(user);
        return r;
    }

    private static Message text(String text) {
        Message m = new Message();
        m.setText(text);
        m.setMessageType(Message.MESSAGE_TYPE_TEXT);
        return m;
    }

    private static FeedbackRequest feedback(String user, Message message, byte[] file) {
        return new FeedbackRequest.Builder().setAppId(APP).setUserAlias(user).setMessage(message)
                .setFileStream(file == null ? null : new ByteArrayInputStream(file)).build();
    }

    private static void assert401(Runnable call) {
        try {
            call.run();
            // fail throws AssertionError, which the ApiException catch below does not take, so a
            // call that succeeds fails the test.
            fail("no ApiException");
        } catch (ApiException e) {
            // Passing the message as the assertion text shows the actual status when it is not
            // 401.
            assertTrue(e.getMessage(), e.getMessage().startsWith("sc: 401"));
        }
    }
}
