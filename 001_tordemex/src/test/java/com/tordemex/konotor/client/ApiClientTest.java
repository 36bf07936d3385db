/*
 * Calls the static ApiClient methods against the in-process replacement server and checks both the
 * returned models and what the server stored. One app id and key are registered once for the
 * class, and the access token is set again before every test because some tests change it. Helpers
 * build a user with a random alias, request wrappers, messages and multipart feedback requests, so
 * each test works on its own user. The failure tests check two things: throwing calls surface an
 * ApiException whose message starts with the status code, and boolean calls return false, with
 * nothing reaching the server.
 */
package com.tordemex.konotor.client;

import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.model.Conversation;
import com.tordemex.konotor.model.Message;
import com.tordemex.konotor.model.User;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** 001's REST client against the replacement server. */
public class ApiClientTest {
    private static final String APP = "1001";
    private static final String KEY = "key-1001";
    /**
     * Shared by all tests. Users and messages pile up on it, so tests rely on fresh aliases rather
     * than on an empty server.
     */
    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ReplacementServer.shared(); // before ApiConstants reads its URL setting
        server.addApp(APP, KEY);
    }

    @Before
    public void setToken() {
        // Must run before each test, because the wrong-key and no-token tests replace this static
        // token and it would otherwise leak into later tests.
        ApiClient.setAccessToken(KEY);
    }

    @Test
    public void createUser_returnsServerUser_andRequestUserWhenAliasExists() {
        // No alias is set, so the server has to make one.
        User sent = new User.Builder().identifier("id-ann").name("Ann").email("ann@example.org")
                .meta(Collections.singletonMap("plan", "pro")).build();
        User created = ApiClient.createUser(request(sent), APP);

        assertNotNull("alias made by the server", created.getAlias());
        assertEquals("pro", created.getMeta().get("plan"));
        Map<String, Object> stored = server.getUser(APP, created.getAlias());
        assertEquals("Ann", stored.get("name"));
        assertEquals("ann@example.org", stored.get("email"));
        assertEquals("id-ann", stored.get("identifier"));

        // Uses the alias of the user just created, with a different name.
        User again = new User.Builder().alias(created.getAlias()).name("Bob").build();
        assertSame(again, ApiClient.createUser(request(again), APP)); // 304
        // The existing user is not overwritten: the stored name is still Ann.
        assertEquals("Ann", server.getUser(APP, created.getAlias()).get("name"));
    }

    @Test
    public void updateUser_sendsNameEmailAndMeta() {
        String alias = newUser();
        User changed = new User.Builder().alias(alias).name("Cara").email("cara@example.org")
                .meta(Collections.singletonMap("tier", "gold")).build();

        // updateUser returns a response whose status code 200 is the success signal here.
        assertEquals(200, ApiClient.updateUser(request(changed), APP).getStatusCode());
        Map<String, Object> stored = server.getUser(APP, alias);
        assertEquals("Cara", stored.get("name"));
        assertEquals("cara@example.org", stored.get("email"));
        assertEquals("gold", ((Map<?, ?>) stored.get("meta")).get("tier"));
    }

    @Test
    public void sendFeedback_textVoiceAndPicture_returnStoredMessages() {
        String alias = newUser();

        // A text sent without streams gets a server id and creation time. It is filed under
        // {app}_{alias}_feedback, for example 1001_u-<uuid>_feedback, and has no binary url.
        Message text = ApiClient.sendFeedbackByUserId(feedback(alias, message("Hello", Message.MESSAGE_TYPE_TEXT),
                null, null, null));
        assertTrue(text.getMessageId() > 0);
        assertTrue(text.getCreatedMillis() > 0);
        assertEquals("Hello", text.getText());
        assertEquals(alias, text.getMessageUserAlias());
        assertEquals(APP + "_" + alias + "_feedback", text.getHostConversationAlias());
        assertNull("no file part for a text", text.getBinaryUrl());

        // The voice bytes go as the file stream. The reply reports 5 bytes, and its binary url
        // reads the same five bytes back from the server.
        byte[] voice = {1, 2, 3, 4, 5};
        Message audio = ApiClient.sendFeedbackByUserId(feedback(alias, message(null, Message.MESSAGE_TYPE_VOICE),
                voice, null, null));
        assertEquals(Message.MESSAGE_TYPE_VOICE, audio.getMessageType());
        assertEquals(voice.length, audio.getBytes());
        assertArrayEquals(voice, server.getFile(audio.getBinaryUrl()));

        Message pm = message("Look", Message.MESSAGE_TYPE_PICTURE);
        byte[] pic = {10, 11, 12, 13}, thumb = {20, 21};
        // The picture and thumbnail go as separate streams and there is no file stream. The result
        // has no binary url, and each of the two urls returns its own bytes.
        Message picture = ApiClient.sendFeedbackByUserId(feedback(alias, pm, null, pic, thumb));
        assertNull(picture.getBinaryUrl());
        assertArrayEquals(pic, server.getFile(picture.getPicUrl()));
        assertArrayEquals(thumb, server.getFile(picture.getPicThumbUrl()));

        // Creation times rise in send order, and all three messages are stored for the user.
        assertTrue(text.getCreatedMillis() < audio.getCreatedMillis()
                && audio.getCreatedMillis() < picture.getCreatedMillis());
        assertEquals(3, server.getMessages(APP, alias).size());
    }

    @Test
    public void getConversation_holdsSentMessagesAndAgentReply() {
        String alias = newUser();
        Message sent = ApiClient.sendFeedbackByUserId(feedback(alias, message("Hi", Message.MESSAGE_TYPE_TEXT),
                null, null, null));
        server.postAgentReply(APP, alias, "How can we help?");

        // With -1L the conversation returns the sent message first and the agent reply second.
        Conversation c = ApiClient.getConversation(APP, alias, APP + "_" + alias + "_feedback", -1L);
        assertEquals(APP + "_" + alias + "_feedback", c.getAlias());
        List<String> texts = new ArrayList<>();
        for (Message m : c.getMessages()) texts.add(m.getText());
        assertEquals(Arrays.asList("Hi", "How can we help?"), texts);
        assertEquals(sent.getMessageId(), c.getMessages().get(0).getMessageId());
        // The agent's reply carries the user alias support.
        assertEquals("support", c.getMessages().get(1).getMessageUserAlias());
    }

    @Test
    public void pushIdActivityAndClientVersion_reachServer() {
        String alias = newUser();
        // Each call returns true and its effect is checked on the server. registerClient records
        // the client version 402.
        assertTrue(ApiClient.registerPushId(APP, alias, "reg-42"));
        assertEquals(Collections.singletonList("reg-42"), server.getPushIds(APP, alias));
        assertTrue(ApiClient.hasActivity(APP, alias));
        assertEquals(1, server.getActivityCount(APP, alias));
        assertTrue(ApiClient.registerClient(APP, alias));
        assertEquals("402", server.getClientVersion(APP, alias));
    }

    @Test
    public void updateMarketingStatus_reportsFlags() {
        String alias = newUser();
        // The first flag is seen. For these arguments the server stores seen 0, delivered 1 and
        // clicked 1.
        ApiClient.updateMarketingStatus(APP, 77L, alias, 0, 1, 1);
        Map<String, Object> status = server.getMarketingStatus(APP, alias, 77L);
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(status.get("seen"), status.get("delivered"), status.get("clicked")));
    }

    @Test
    public void wrongKey_throwingCallsFailWith401_booleanCallsReturnFalse() {
        String alias = newUser();
        // Only the token is wrong. The user was created with the right one just above.
        ApiClient.setAccessToken("wrong");

        assertStatus(401, () -> ApiClient.createUser(request(new User.Builder().name("X").build()), APP));
        assertStatus(401, () -> ApiClient.updateUser(request(new User.Builder().alias(alias).name("X").build()), APP));
        assertStatus(401, () -> ApiClient.sendFeedbackByUserId(feedback(alias,
                message("x", Message.MESSAGE_TYPE_TEXT), null, null, null)));
        assertStatus(401, () -> ApiClient.getConversation(APP, alias, APP + "_" + alias + "_feedback", -1L));
        assertStatus(401, () -> ApiClient.updateMarketingStatus(APP, 1L, alias, 1, 0, 0));
        // The boolean calls do not throw on a 401; they return false.
        assertFalse(ApiClient.registerPushId(APP, alias, "reg-1"));
        assertFalse(ApiClient.hasActivity(APP, alias));
        assertFalse(ApiClient.registerClient(APP, alias));

        // Nothing reached the server: the name is still Ann, the lists are empty, the counts are
        // zero and there is no version or status.
        assertEquals("Ann", server.getUser(APP, alias).get("name"));
        assertTrue(server.getMessages(APP, alias).isEmpty());
        assertTrue(server.getPushIds(APP, alias).isEmpty());
        assertEquals(0, server.getActivityCount(APP, alias));
        assertNull(server.getClientVersion(APP, alias));
        assertNull(server.getMarketingStatus(APP, alias, 1L));
    }

    @Test
    public void noToken_failsBeforeSending() {
        // A null token is refused on the client side, so the server never gets a user named never.
        ApiClient.setAccessToken(null);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ApiClient.createUser(request(new User.Builder().alias("never").build()), APP));
        assertTrue(e.getMessage(), e.getMessage().endsWith("Access token has not been set")); // may come wrapped
        assertNull(server.getUser(APP, "never"));
    }

    @Test
    public void unknownUserOrConversation_failsWith404() {
        String alias = newUser();
        // Updating an alias the server does not know gives a 404.
        ApiException e = assertStatus(404,
                () -> ApiClient.updateUser(request(new User.Builder().alias("nobody").build()), APP));
        assertTrue(e.getMessage().contains("unknown user")); // the server's body is carried
        assertStatus(404, () -> ApiClient.sendFeedbackByUserId(feedback("nobody",
                message("x", Message.MESSAGE_TYPE_TEXT), null, null, null)));
        // A conversation alias that is not this user's feedback conversation also gives a 404.
        assertStatus(404, () -> ApiClient.getConversation(APP, alias, "other_conversation", -1L));
    }

    // ------------------------------------------------------------------ helpers

    private static String newUser() {
        // A random UUID keeps each test's user apart on the shared server.
        String alias = "u-" + UUID.randomUUID();
        ApiClient.createUser(request(new User.Builder().alias(alias).name("Ann").build()), APP);
        return alias;
    }

    private static CreateUserRequest request(User user) {
        CreateUserRequest r = new CreateUserRequest();
        r.setUser(user);
        return r;
    }

    private static Message message(String text, int type) {
        // Each message gets its own random alias, so two sends are never taken for the same
        // message.
        return new Message.Builder().alias(UUID.randomUUID().toString()).text(text).messageType(type).build();
    }

    private static FeedbackRequest feedback(String alias, Message m, byte[] file, byte[] pic, byte[] thumb) {
        // A null array means no stream for that part, and each non-null array is wrapped in a
        // fresh stream.
        return new FeedbackRequest.Builder().setAppId(APP).setUserAlias(alias).setMessage(m)
                .setFileStream(file == null ? null : new ByteArrayInputStream(file))
                .setPicStream(pic == null ? null : new ByteArrayInputStream(pic))
                .setThumbStream(thumb == null ? null : new ByteArrayInputStream(thumb)).build();
    }

    private static ApiException assertStatus(int sc, ThrowingRunnable call) {
        ApiException e = assertThrows(ApiException.class, call);
        // Messages have the form sc: <code> m: <body>, so for a 401 the prefix checked is "sc: 401
        // m: ".
        assertTrue(e.getMessage(), e.getMessage().startsWith("sc: " + sc + " m: "));
        return e;
    }
}
