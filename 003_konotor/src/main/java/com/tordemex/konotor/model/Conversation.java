/*
 * A conversation record: messages, participants, host user, owning app, status and timestamps,
 * with a Builder. A plain new Conversation starts with two empty lists. setMessages,
 * setParticipants or Builder.build can leave either list null, and addMessage and addParticipant
 * create a missing list before adding to it. The update time string is produced from updatedMillis
 * through CommonUtils.formatTime each time it is read; it is not returned from stored state.
 */
package com.tordemex.konotor.model;

import com.tordemex.konotor.config.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    /**
     * Intended values for status. A new Conversation has status 0, which is none of them, until a
     * setter or the Builder assigns one.
     */
    public static final int STATUS_OPEN = 1;
    public static final int STATUS_RESOLVED = 2;
    public static final int STATUS_IN_PROGRESS = 3;

    /**
     * Starts empty here, but setMessages or the Builder may replace it with null or with a
     * caller's list. In the second case, later adds change that caller's list too.
     */
    private List<Message> messages = new ArrayList<>();
    private long appId;
    private String appAlias;
    private int status;
    private long conversationId;
    private String alias;

    private List<User> participants = new ArrayList<>();
    /**
     * The host is described by id, name and alias. The Builder sets the id and alias but has no
     * method for the name, so a built Conversation has a null host name until the setter is
     * called.
     */
    private long conversationHostUserId;

    private String conversationHostUserName;
    private String conversationHostUserAlias;

    private long createdMillis;

    private long updatedMillis;
    private String updateTime;

    public String getConversationHostUserName() {
        return conversationHostUserName;
    }

    public void setConversationHostUserName(String conversationHostUserName) {
        this.conversationHostUserName = conversationHostUserName;
    }

    public String getAppAlias() {
        return appAlias;
    }

    public void setAppAlias(String appAlias) {
        this.appAlias = appAlias;
    }

    public String getConversationHostUserAlias() {
        return conversationHostUserAlias;
    }

    public void setConversationHostUserAlias(String conversationHostUserAlias) {
        this.conversationHostUserAlias = conversationHostUserAlias;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getConversationHostUserId() {
        return conversationHostUserId;
    }

    public void setConversationHostUserId(long conversationHostUserId) {
        this.conversationHostUserId = conversationHostUserId;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public long getUpdatedMillis() {
        return updatedMillis;
    }

    public void setUpdatedMillis(long updatedMillis) {
        this.updatedMillis = updatedMillis;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Prints ids, alias, participants and host id only. Messages, status, app alias and times are
     * left out, so two conversations can print the same and still differ.
     */
    @Override
    public String toString() {
        return "Conversation [appId=" + appId + ", conversationId="
                + conversationId + ", alias=" + alias + ", participants="
                + participants + ", conversationHostUserId="
                + conversationHostUserId + "]";
    }

    /**
     * Add a message
     *
     * @param message The message
     */
    public void addMessage(Message message) {
        // Lazy creation with a test, a lock and a second test. The outer test skips locking once
        // the list exists. The inner test stops a thread that waited on the lock from replacing
        // the list another thread just created, which would lose the messages already added to it.
        if (messages == null) {
            synchronized (this) {
                if (messages == null) {
                    messages = new ArrayList<>();
                }
            }
        }
        messages.add(message);
    }

    /**
     * Add a participant
     *
     * @param user The participant
     */
    public void addParticipant(User user) {
        // Same lazy creation as addMessage, applied to participants. Nothing checks for
        // duplicates, so adding one user twice lists it twice.
        if (participants == null) {
            synchronized (this) {
                if (participants == null) {
                    participants = new ArrayList<>();
                }
            }
        }
        participants.add(user);
    }

    /**
     * @return the updateTime
     */
    public String getUpdateTime() {
        // Formats updatedMillis on every call, so the result follows any later setUpdatedMillis.
        // The stored updateTime field plays no part.
        return CommonUtils.formatTime(updatedMillis);
    }

    /**
     * @param updateTime ignored; the value is derived from updatedMillis
     */
    public void setUpdateTime(String updateTime) {
        // The argument is discarded. The field receives the formatted updatedMillis as it stands
        // at this moment and does not follow later changes.
        this.updateTime = CommonUtils.formatTime(updatedMillis);
    }


    /**
     * Builder to build {@link Conversation}.
     */
    public static class Builder {
        private List<Message> messages;
        private long appId;
        private String appAlias;
        private int status;
        private long conversationId;
        private String alias;
        private List<User> participants;
        private long conversationHostUserId;
        private String conversationHostUserAlias;
        private long createdMillis;
        private long updatedMillis;

        public Builder messages(List<Message> messages) {
            this.messages = messages;
            return this;
        }

        public Builder appId(long appId) {
            this.appId = appId;
            return this;
        }

        public Builder appAlias(String appAlias) {
            this.appAlias = appAlias;
            return this;
        }

        public Builder status(int status) {
            this.status = status;
            return this;
        }

        public Builder conversationId(long conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder participants(List<User> participants) {
            this.participants = participants;
            return this;
        }

        public Builder conversationHostUserId(long conversationHostUserId) {
            this.conversationHostUserId = conversationHostUserId;
            return this;
        }

        public Builder conversationHostUserAlias(String conversationHostUserAlias) {
            this.conversationHostUserAlias = conversationHostUserAlias;
            return this;
        }

        public Builder createdMillis(long createdMillis) {
            this.createdMillis = createdMillis;
            return this;
        }

        public Builder updatedMillis(long updatedMillis) {
            this.updatedMillis = updatedMillis;
            return this;
        }

        /**
         * Fields are assigned directly, and lists are passed by reference. When the builder was
         * never given messages or participants, those fields end up null instead of the empty
         * lists a plain constructor gives. addMessage and addParticipant handle that case; code
         * reading the getters directly must check for null.
         */
        public Conversation build() {
            Conversation conversation = new Conversation();
            conversation.messages = this.messages;
            conversation.appId = this.appId;
            conversation.appAlias = this.appAlias;
            conversation.status = this.status;
            conversation.conversationId = this.conversationId;
            conversation.alias = this.alias;
            conversation.participants = this.participants;
            conversation.conversationHostUserId = this.conversationHostUserId;
            conversation.conversationHostUserAlias = this.conversationHostUserAlias;
            conversation.createdMillis = this.createdMillis;
            conversation.updatedMillis = this.updatedMillis;
            return conversation;
        }
    }
}
