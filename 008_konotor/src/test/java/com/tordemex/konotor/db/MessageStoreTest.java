/*
 * Checks MessageStore's message table under Robolectric: saving single messages and fetched lists,
 * lookups by alias and marketing id, hidden rows, read flags, the sent state and the welcome
 * message that KonotorPrefs creates. Each test builds a store on the application context and
 * empties the table before running. Messages are made with message(alias, time) or campaign(alias,
 * id, read), and order checks compare alias lists built by aliases().
 */
package com.tordemex.konotor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	private Context context;
	private MessageStore store;

	@Before
	public void emptyStore() {
		context = RuntimeEnvironment.getApplication();
		store = new MessageStore(context);
		// DatabaseHelper keeps konotor.db open for the whole run, so earlier tests' rows are removed here.
		DatabaseHelper.getDatabase().delete("message", null, null);
	}

	@Test
	public void pushedMessageIsSavedWithAllItsFieldsAndFoundByAlias() {
		// Built as NotificationHelper builds a pushed message.
		Message pushed = new Message.Builder().alias("p1").hostConversationAlias("42_u1_feedback")
				.messageType(3).messageUserAlias("support").createdMillis(1000L).text("See this")
				.uploadState(1).marketingId(-1L).binaryUrl("http://h/a.m4a").durationInSecs(4)
				.picUrl("http://h/p.jpg").picHeight(40).picWidth(30)
				.picThumbUrl("http://h/t.jpg").picThumbHeight(4).picThumbWidth(3)
				.messageActionUrl("http://h/go").messageActionLabel("Go").build();

		// saveMessage returns true when a new row is inserted.
		assertTrue(store.saveMessage(pushed));

		Message found = store.findByAlias("p1");
		assertEquals("42_u1_feedback", found.getHostConversationAlias());
		assertEquals(3, found.getMessageType());
		assertEquals("support", found.getMessageUserAlias());
		assertEquals(1000L, found.getCreatedMillis());
		assertEquals("See this", found.getText());
		assertEquals(1, found.getUploadState());
		assertEquals(-1L, found.getMarketingId());
		// read was never set on the builder, so the stored message starts unread.
		assertFalse(found.isRead());
		assertEquals("http://h/a.m4a", found.getBinaryUrl());
		assertEquals(4, found.getDurationInSecs());
		assertEquals("http://h/p.jpg", found.getPicUrl());
		assertEquals(40, found.getPicHeight());
		assertEquals(30, found.getPicWidth());
		assertEquals("http://h/t.jpg", found.getPicThumbUrl());
		assertEquals(4, found.getPicThumbHeight());
		assertEquals(3, found.getPicThumbWidth());
		assertEquals("http://h/go", found.getMessageActionUrl());
		assertEquals("Go", found.getMessageActionLabel());
		// An alias that is not stored gives null rather than an exception.
		assertNull(store.findByAlias("p2"));
	}

	/**
	 * A message saved without an alias gets one written into the passed object; a second save
	 * under that alias returns false and leaves the first row as it was.
	 */
	@Test
	public void saveMessageGivesAMissingAliasAndRefusesATakenOne() {
		Message noAlias = new Message.Builder().text("first").build();
		assertTrue(store.saveMessage(noAlias));
		assertNotNull(noAlias.getAlias());
		assertEquals("first", store.findByAlias(noAlias.getAlias()).getText());

		Message sameAlias = new Message.Builder().alias(noAlias.getAlias()).text("second").build();
		assertFalse(store.saveMessage(sameAlias));
		assertEquals("first", store.findByAlias(noAlias.getAlias()).getText());
	}

	@Test
	public void insertIfMissingSavesOnlyAnAbsentAlias() {
		// The second call finds the alias taken and saves nothing, so the text stays "Hi".
		store.insertIfMissing(new Message.Builder().alias("welcome_support").text("Hi").build());
		store.insertIfMissing(new Message.Builder().alias("welcome_support").text("Hello").build());

		assertEquals(1, store.getMessages().size());
		assertEquals("Hi", store.findByAlias("welcome_support").getText());
	}

	@Test
	public void fetchedMessagesAreSavedSkippingStoredAliasesAndMarketingIds() {
		store.saveMessage(message("a1", 100));
		Message campaign = message("c1", 200);
		campaign.setMarketingId(7);
		store.saveMessage(campaign);

		// As UpdateFeedbackScreenTask hands over a conversation fetched from the server.
		Message campaignAgain = message("c1-server", 300);
		campaignAgain.setMarketingId(7);
		Message sent = message("b2", 500);
		sent.setUploadState(1);
		List<Message> fetched = Arrays.asList(message("a1", 100), campaignAgain, message("b1", 400), sent,
				message("b1", 600));

		// a1 and c1-server give no result; b1 and b2 give true, and the second b1 gives false.
		List<Boolean> results = store.saveMessages(fetched);

		// Stored aliases and marketing ids add no entry; marketing id 0 skips nothing; the repeated b1 fails.
		assertEquals(Arrays.asList(true, true, false), results);
		// Rows come back by created time: 100, 200, 400, 500.
		assertEquals(Arrays.asList("a1", "c1", "b1", "b2"), aliases(store.getMessages()));
		// The first b1 stays, so its time is 400, not 600.
		assertEquals(400L, store.findByAlias("b1").getCreatedMillis());
		assertEquals(1, store.findByAlias("b2").getUploadState());
	}

	@Test
	public void visibleMessagesLeaveOutHiddenRowsInCreatedOrder() {
		store.saveMessage(message("c", 300));
		store.saveMessage(message("a", 100));
		store.saveMessage(message("b", 200));

		// Hidden rows stay in the table: hasMessage still finds "b", and the fetched copy gives no
		// result because its alias is taken.
		store.hideMessage("b");
		// A fetch that brings the hidden message again does not show it.
		assertEquals(Collections.emptyList(), store.saveMessages(Arrays.asList(message("b", 200))));

		assertEquals(Arrays.asList("a", "c"), aliases(store.getMessages()));
		assertTrue(store.hasMessage("b"));
	}

	@Test
	public void unreadCountAndMarketingIdsFollowTheReadFlag() {
		Message reply = message("reply", 100);
		reply.setRead(true);
		store.saveMessage(reply);
		store.saveMessage(message("push", 200));
		store.saveMessage(campaign("c7", 7, false));
		store.saveMessage(campaign("c8", 8, true));

		// Two unread rows: "push" and "c7"; "reply" and "c8" are read.
		assertEquals(2, store.getUnreadCount());
		// "push" is unread but has no marketing id, so it appears in neither set.
		assertEquals(Collections.singleton(7L), store.getUnreadMarketingIds());
		assertEquals(Collections.singleton(8L), store.getReadMarketingIds());
		assertEquals("c7", store.findByMarketingId(7).getAlias());
		assertNull(store.findByMarketingId(9));
	}

	@Test
	public void openedNotificationMarksOneMessageReadAndOpenScreenMarksAll() {
		store.saveMessage(message("push", 100));
		store.saveMessage(message("other", 200));
		store.saveMessage(campaign("c7", 7, false));

		// Only the named row changes; "other" and "c7" stay unread.
		store.markMessageRead("push");

		assertTrue(store.findByAlias("push").isRead());
		assertEquals(2, store.getUnreadCount());
		assertEquals(Collections.singleton(7L), store.getUnreadMarketingIds());

		// Marks every row read, so campaign 7 moves from the unread to the read set.
		store.clearUnreadMarketingIds();

		assertEquals(0, store.getUnreadCount());
		assertEquals(Collections.emptySet(), store.getUnreadMarketingIds());
		assertEquals(Collections.singleton(7L), store.getReadMarketingIds());
	}

	@Test
	public void sentMessageTakesTheSentStateAndTheServersTime() {
		// A reply is stored unsent with the local time; SendMessageTask updates it once the server answers.
		store.saveMessage(message("u1_1", 500));
		store.saveMessage(message("support_1", 1000));
		// A message saved without an upload state has state 0, the unsent one.
		assertEquals(0, store.findByAlias("u1_1").getUploadState());

		store.markMessageSent("u1_1");
		store.setCreatedMillis("u1_1", 2000);

		Message sent = store.findByAlias("u1_1");
		assertEquals(1, sent.getUploadState());
		assertEquals(2000L, sent.getCreatedMillis());
		// The new time 2000 moves u1_1 after support_1 (1000).
		assertEquals(Arrays.asList("support_1", "u1_1"), aliases(store.getMessages()));
	}

	/**
	 * The second createWelcomeMessage replaces the text of the existing "welcome_support" row
	 * instead of adding one; the conversation alias joins app id and user id as "42_u9_feedback".
	 */
	@Test
	public void welcomeMessageIsStoredOnceInTheUsersConversationAndTakesTheNewText() {
		KonotorPrefs.setAppId(context, "42");
		KonotorPrefs.setUserId(context, "u9");
		KonotorPrefs.createWelcomeMessage(context);
		KonotorPrefs.setWelcomeMessage(context, "Welcome back");
		KonotorPrefs.createWelcomeMessage(context);

		assertEquals("42_u9_feedback", store.getConversationAlias());
		List<Message> messages = store.getMessages();
		assertEquals(1, messages.size());
		assertEquals("welcome_support", messages.get(0).getAlias());
		assertEquals("Welcome back", messages.get(0).getText());
		assertEquals(store.getConversationAlias(), messages.get(0).getHostConversationAlias());
	}

	/**
	 * The text "text " plus the alias lets a test tell rows apart.
	 */
	private static Message message(String alias, long createdMillis) {
		return new Message.Builder().alias(alias).createdMillis(createdMillis).text("text " + alias).build();
	}

	private static Message campaign(String alias, long marketingId, boolean read) {
		// The marketing id also serves as the created time, so c7 sorts before c8.
		return new Message.Builder().alias(alias).createdMillis(marketingId).marketingId(marketingId).read(read)
				.build();
	}

	private static List<String> aliases(List<Message> messages) {
		List<String> aliases = new ArrayList<String>();
		for (Message message : messages) {
			aliases.add(message.getAlias());
		}
		return aliases;
	}
}
