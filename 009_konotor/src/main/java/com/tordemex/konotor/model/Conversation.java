package com.tordemex.konotor.model;

import com.tordemex.konotor.asynctask.cache.ImageCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class Conversation.
 */
public class Conversation {

	/** The Constant STATUS_OPEN. */
	public static final int STATUS_OPEN = 0;
	/** The Constant STATUS_ASSIGNED. */
    public static final int STATUS_ASSIGNED = 1;
    /** The Constant STATUS_RESOLVED. */
    public static final int STATUS_RESOLVED = 2;

    /** The Constant SORY_BY_REPLIED_TO. */
    public static final int SORY_BY_REPLIED_TO = 1;
    
    /** The Constant SORY_BY_PENDING_REPLY. */
    public static final int SORY_BY_PENDING_REPLY = 2;
    
    /** The Constant SORY_BY_READ. */
    public static final int SORY_BY_READ = 3;
    
    /** The Constant SORY_BY_UNREAD. */
    public static final int SORY_BY_UNREAD = 4;
    
    /** The Constant SORY_BY_NEWEST. */
    public static final int SORY_BY_NEWEST = 5;

    /** The app id. */
    private long appId;

    /** The app alias. */
    private String appAlias;

    /** The status. */
    private int status;

    /** The conversation id. */
    private long conversationId;

    /** The alias. */
    private String alias;

    /** The participants. */
    private List<User> participants = new ArrayList<User>();

    /** The conversation host user id. */
    private long conversationHostUserId;

    /** The conversation host user name. */
    private String conversationHostUserName;

    /** The conversation host user alias. */
    private String conversationHostUserAlias;

    /** The messages. */
    private List<Message> messages = new ArrayList<Message>();

    /** The created millis. */
    private long createdMillis;

    /** The updated millis. */
    private long updatedMillis;

    /** The update time. */
    private String updateTime;
    
    /** The assigned to. */
    private long assignedTo;
    
    /** The assigned to name. */
    private String assignedToName;
    
    /** The unread by web user. */
    private boolean unreadByWebUser;
    
    /**
     * Insertion-ordered, so tags are displayed in the order they were put.
     */
    private Map<String, String> tagsToDisplay = new LinkedHashMap<String, String>();
    
    /**
     * The Builder does not set this, so a built conversation starts with an empty list here.
     */
    private List<String> tags = new ArrayList<String>();

	/**
	 * Duplicates and null are appended as given; the list is not checked.
	 */
	public void addTag(String tag) {
		tags.add(tag);

	}

	/**
	 * Returns the live list, so the caller's changes show up in this object.
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Stores the reference, not a copy; a null here makes addTag throw.
	 */
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	/**
	 * @return the tagsToDisplay
	 */
	public Map<String, String> getTagsToDisplay() {
		// Returns the live map, so the caller's edits change this object's tags.
		return tagsToDisplay;
	}

	/**
	 * @param tagsToDisplay the tagsToDisplay to set
	 */
	public void setTagsToDisplay(Map<String, String> tagsToDisplay) {
		this.tagsToDisplay = tagsToDisplay;
	}

	/**
	 * Checks if is unread by web user.
	 * 
	 * @return the unreadByWebUser
	 */
	public boolean isUnreadByWebUser() {
		return unreadByWebUser;
	}
	
	/**
	 * Sets the unread by web user.
	 * 
	 * @param unreadByWebUser
	 *            the unreadByWebUser to set
	 */
	public void setUnreadByWebUser(boolean unreadByWebUser) {
		this.unreadByWebUser = unreadByWebUser;
	}

	/**
	 * @return the assignedToName
	 */
	public String getAssignedToName() {
		return assignedToName;
	}

	/**
	 * @param assignedToName the assignedToName to set
	 */
	public void setAssignedToName(String assignedToName) {
		this.assignedToName = assignedToName;
	}

	/**
	 * @return the assignedTo
	 */
	public long getAssignedTo() {
		return assignedTo;
	}

	/**
	 * @param assignedTo the assignedTo to set
	 */
	public void setAssignedTo(long assignedTo) {
		this.assignedTo = assignedTo;
	}

	/**
	 * Gets the conversation host user name.
	 * 
	 * @return the conversationHostUserName
	 */
	public String getConversationHostUserName() {
		return conversationHostUserName;
	}

	/**
	 * Sets the conversation host user name.
	 * 
	 * @param conversationHostUserName
	 *            the conversationHostUserName to set
	 */
	public void setConversationHostUserName(String conversationHostUserName) {
		this.conversationHostUserName = conversationHostUserName;
	}

	/**
	 * Gets the app alias.
	 * 
	 * @return the appAlias
	 */
	public String getAppAlias() {
		return appAlias;
	}

	/**
	 * Sets the app alias.
	 * 
	 * @param appAlias
	 *            the appAlias to set
	 */
	public void setAppAlias(String appAlias) {
		this.appAlias = appAlias;
	}

	/**
	 * Gets the conversation host user alias.
	 * 
	 * @return the conversationHostUserAlias
	 */
	public String getConversationHostUserAlias() {
		return conversationHostUserAlias;
	}

	/**
	 * Sets the conversation host user alias.
	 * 
	 * @param conversationHostUserAlias
	 *            the conversationHostUserAlias to set
	 */
	public void setConversationHostUserAlias(String conversationHostUserAlias) {
		this.conversationHostUserAlias = conversationHostUserAlias;
	}

	/**
	 * Gets the app id.
	 * 
	 * @return the appId
	 */
	public long getAppId() {
		return appId;
	}

	/**
	 * Sets the app id.
	 * 
	 * @param appId
	 *            the appId to set
	 */
	public void setAppId(long appId) {
		this.appId = appId;
	}

	/**
	 * Gets the conversation host user id.
	 * 
	 * @return the conversationHostUserId
	 */
	public long getConversationHostUserId() {
		return conversationHostUserId;
	}

	/**
	 * Sets the conversation host user id.
	 * 
	 * @param conversationHostUserId
	 *            the conversationHostUserId to set
	 */
	public void setConversationHostUserId(long conversationHostUserId) {
		this.conversationHostUserId = conversationHostUserId;
	}

	/**
	 * Gets the participants.
	 * 
	 * @return the participants
	 */
	public List<User> getParticipants() {
		// Live list, which is null if the Builder never set participants.
		return participants;
	}

	/**
	 * Sets the participants.
	 * 
	 * @param participants
	 *            the participants to set
	 */
	public void setParticipants(List<User> participants) {
		// Stores the reference; null is accepted, and addParticipant creates a new list later.
		this.participants = participants;
	}

	/**
	 * Gets the conversation id.
	 * 
	 * @return the conversationId
	 */
	public long getConversationId() {
		return conversationId;
	}

	/**
	 * Sets the conversation id.
	 * 
	 * @param conversationId
	 *            the conversationId to set
	 */
	public void setConversationId(long conversationId) {
		this.conversationId = conversationId;
	}

	/**
	 * Gets the alias.
	 * 
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Sets the alias.
	 * 
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Live list; it is null when built without messages, until addMessage runs.
	 */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * Stores the reference; null is accepted, and addMessage creates a new list later.
	 */
	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	/**
	 * Gets the created millis.
	 * 
	 * @return the createdMillis
	 */
	public long getCreatedMillis() {
		return createdMillis;
	}

	/**
	 * Sets the created millis.
	 * 
	 * @param createdMillis
	 *            the createdMillis to set
	 */
	public void setCreatedMillis(long createdMillis) {
		this.createdMillis = createdMillis;
	}

	/**
	 * Gets the updated millis.
	 * 
	 * @return the updatedMillis
	 */
	public long getUpdatedMillis() {
		return updatedMillis;
	}

	/**
	 * Sets the updated millis.
	 * 
	 * @param updatedMillis
	 *            the updatedMillis to set
	 */
	public void setUpdatedMillis(long updatedMillis) {
		this.updatedMillis = updatedMillis;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		// No range check, so any int is stored, not only the STATUS_ constants.
		this.status = status;
	}

	/**
	 * Lists only ids, alias and participants; messages, names and tags are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Conversation [appId=");
		builder.append(appId);
		builder.append(", conversationId=");
		builder.append(conversationId);
		builder.append(", alias=");
		builder.append(alias);
		builder.append(", participants=");
		builder.append(participants);
		builder.append(", conversationHostUserId=");
		builder.append(conversationHostUserId);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Builder.
	 */
	public static class Builder {

		/** The messages. */
		private List<Message> messages;

		/** The app id. */
		private long appId;

		/** The app alias. */
		private String appAlias;

		/** The status. */
		private int status;

		/** The conversation id. */
		private long conversationId;

		/** The alias. */
		private String alias;

		/** The participants. */
		private List<User> participants;

		/** The conversation host user id. */
		private long conversationHostUserId;

		/** The conversation host user name. */
		private String conversationHostUserName;

		/** The conversation host user alias. */
		private String conversationHostUserAlias;

		/** The created millis. */
		private long createdMillis;

		/** The updated millis. */
		private long updatedMillis;

		/** The update time. */
		private String updateTime;

		/** The assigned to. */
		private long assignedTo;

		/** The assigned to name. */
		private String assignedToName;

		/** The unread by web user. */
		private boolean unreadByWebUser;

		/**
		 * Unlike messages and participants, this defaults to an empty map, so build() yields null
		 * here only after tagsToDisplay(null).
		 */
		private Map<String, String> tagsToDisplay = new LinkedHashMap<String, String>();
		
		/**
		 * Tags to display.
		 * 
		 * @param tagsToDisplay
		 *            the tags to display
		 * @return the builder
		 */
		public Builder tagsToDisplay(Map<String, String> tagsToDisplay) {
			this.tagsToDisplay = tagsToDisplay;
			return this;
		}
		
		/**
		 * Sets the messages.
		 * 
		 * @param messages
		 *            the messages
		 * @return the builder
		 */
		public Builder messages(List<Message> messages) {
			// If this is left unset, build() produces a conversation with null messages.
			this.messages = messages;
			return this;
		}

		/**
		 * Unread by web user.
		 * 
		 * @param unreadByWebUser
		 *            the unread by web user
		 * @return the builder
		 */
		public Builder unreadByWebUser(boolean unreadByWebUser) {
			this.unreadByWebUser = unreadByWebUser;
			return this;
		}

		/**
		 * Sets the app id.
		 * 
		 * @param appId
		 *            the app id
		 * @return the builder
		 */
		public Builder appId(long appId) {
			this.appId = appId;
			return this;
		}

		/**
		 * Sets the app alias.
		 * 
		 * @param appAlias
		 *            the app alias
		 * @return the builder
		 */
		public Builder appAlias(String appAlias) {
			this.appAlias = appAlias;
			return this;
		}

		/**
		 * Sets the status.
		 * 
		 * @param status
		 *            the status
		 * @return the builder
		 */
		public Builder status(int status) {
			this.status = status;
			return this;
		}

		/**
		 * Sets the conversation id.
		 * 
		 * @param conversationId
		 *            the conversation id
		 * @return the builder
		 */
		public Builder conversationId(long conversationId) {
			this.conversationId = conversationId;
			return this;
		}

		/**
		 * Sets the alias.
		 * 
		 * @param alias
		 *            the alias
		 * @return the builder
		 */
		public Builder alias(String alias) {
			this.alias = alias;
			return this;
		}

		/**
		 * Sets the participants.
		 * 
		 * @param participants
		 *            the participants
		 * @return the builder
		 */
		public Builder participants(List<User> participants) {
			this.participants = participants;
			return this;
		}

		/**
		 * Sets the conversation host user id.
		 * 
		 * @param conversationHostUserId
		 *            the conversation host user id
		 * @return the builder
		 */
		public Builder conversationHostUserId(long conversationHostUserId) {
			this.conversationHostUserId = conversationHostUserId;
			return this;
		}

		/**
		 * Sets the conversation host user name.
		 * 
		 * @param conversationHostUserName
		 *            the conversation host user name
		 * @return the builder
		 */
		public Builder conversationHostUserName(String conversationHostUserName) {
			this.conversationHostUserName = conversationHostUserName;
			return this;
		}

		/**
		 * Sets the conversation host user alias.
		 * 
		 * @param conversationHostUserAlias
		 *            the conversation host user alias
		 * @return the builder
		 */
		public Builder conversationHostUserAlias(
				String conversationHostUserAlias) {
			this.conversationHostUserAlias = conversationHostUserAlias;
			return this;
		}

		/**
		 * Sets the created millis.
		 * 
		 * @param createdMillis
		 *            the created millis
		 * @return the builder
		 */
		public Builder createdMillis(long createdMillis) {
			this.createdMillis = createdMillis;
			return this;
		}

		/**
		 * Sets the updated millis.
		 * 
		 * @param updatedMillis
		 *            the updated millis
		 * @return the builder
		 */
		public Builder updatedMillis(long updatedMillis) {
			this.updatedMillis = updatedMillis;
			return this;
		}

		/**
		 * Sets the update time.
		 * 
		 * @param updateTime
		 *            the update time
		 * @return the builder
		 */
		public Builder updateTime(String updateTime) {
			this.updateTime = updateTime;
			return this;
		}

		/**
		 * Sets the assigned to.
		 * 
		 * @param assignedTo
		 *            the assigned to
		 * @return the builder
		 */
		public Builder assignedTo(long assignedTo) {
			this.assignedTo = assignedTo;
			return this;
		}

		/**
		 * Sets the assigned to name.
		 * 
		 * @param assignedToName
		 *            the assigned to name
		 * @return the builder
		 */
		public Builder assignedToName(String assignedToName) {
			this.assignedToName = assignedToName;
			return this;
		}

		/**
		 * Builds the conversation.
		 * 
		 * @return the conversation
		 */
		public Conversation build() {
			// The Conversation's own field defaults are overwritten, so Builder lists that were
			// never set replace the empty lists with null.
			Conversation conversation = new Conversation();
			// Lists are passed by reference, so the Builder and the conversation share them.
			conversation.messages = messages;
			conversation.appId = appId;
			conversation.appAlias = appAlias;
			conversation.status = status;
			conversation.conversationId = conversationId;
			conversation.alias = alias;
			conversation.participants = participants;
			conversation.conversationHostUserId = conversationHostUserId;
			conversation.conversationHostUserName = conversationHostUserName;
			conversation.conversationHostUserAlias = conversationHostUserAlias;
			conversation.createdMillis = createdMillis;
			conversation.updatedMillis = updatedMillis;
			conversation.updateTime = updateTime;
			conversation.assignedTo = assignedTo;
			conversation.assignedToName = assignedToName;
			conversation.unreadByWebUser = unreadByWebUser;
			// The Builder's map is shared, so a second build() from the same Builder gives
			// conversations with the same tag map.
			conversation.tagsToDisplay = tagsToDisplay;
			return conversation;
		}
	}

	/**
	 * Adds the message.
	 * 
	 * @param message
	 *            the message
	 */
	public void addMessage(Message message) {
		// Messages can be null after build() or a null setter, so the list is created on first
		// add. The lock covers creating the list but not the add.
		if (messages == null) {
			synchronized (this) {
				if (messages == null) {
					messages = new ArrayList<Message>();
				}
			}
		}
		messages.add(message);
	}

	/**
	 * Adds the participant.
	 * 
	 * @param participant
	 *            the participant
	 */
	public void addParticipant(User participant) {
		// Participants are created lazily here in the same way as messages in addMessage.
		if (participants == null) {
			synchronized (this) {
				if (participants == null) {
					participants = new ArrayList<User>();
				}
			}
		}
		participants.add(participant);
	}

	/**
	 * Gets the update time, formatted from the updated millis.
	 * 
	 * @return the formatted update time
	 */
	public String getUpdateTime() {
		// Reads updatedMillis on every call; the stored updateTime field is never returned.
		return ImageCache.ImageCacheParams.formatTimeAgo(updatedMillis);
	}

	/**
	 * Sets the update time from the updated millis; the argument is ignored.
	 * 
	 * @param updateTime
	 *            ignored
	 */
	public void setUpdateTime(String updateTime) {
		// Formats updatedMillis as it is at this moment, so setUpdatedMillis should be called
		// first; on a new object this passes 0.
		this.updateTime = ImageCache.ImageCacheParams.formatTimeAgo(updatedMillis);
	}

}
