/*
 * A single chat message. It holds its ids, sender, host conversation and app, two read flags, a
 * creation time, and payload fields for text, voice and picture content plus an optional action
 * link. messageType picks between the text and voice constants, and the existing field comments
 * tie text and binaryUrl to those types. The class does not check that the payload fields match
 * the type. uploadState is marked transient, so serializers that honour the keyword leave it out,
 * and a copy rebuilt that way reads 0. A Builder copies every field through the setters into a new
 * Message.
 */
package com.tordemex.konotor.model;

public class Message {
	
	/**
	 * Intended values for messageType. A Message whose type was never set holds 0, which is
	 * neither constant, so code branching on the type needs a default case.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_VOICE = 2;
	
	/**
	 * Intended values for uploadState. Because UPLOADING is 0, the int default, a message that was
	 * never explicitly marked as uploaded reads as still uploading.
	 */
	public static final int UPLOAD_STATE_UPLOADING = 0;
	public static final int UPLOAD_STATE_UPLOADED = 1;
	
	/**
	 * Numeric id. alias below is a separate string identifier, and neither is generated here; both
	 * hold whatever the caller assigns.
	 */
	private long messageId;

	private String alias;

	// When the message is of TEXT_TYPE - the message
	private String text;

	private int messageType;

	// When the message is of VOICE_TYPE - is the url where it is located
	private String binaryUrl;
	
	/**
	 * The sender is described by id, alias, name and type. These are stored independently and
	 * never cross-checked.
	 */
	private long messageUserId;
	
	private String messageUserAlias;
	
	private long  bytes;
	
	/**
	 * Id and alias of the conversation holding this message. Conversation.addMessage does not fill
	 * these in, so callers set them themselves.
	 */
	private long hostConversationId;
	
	private String hostConversationAlias;
	
	private long appId;
	
	/**
	 * Length in whole seconds as an int. It is not checked against bytes or any other field.
	 */
	private int durationInSecs;
	
	/**
	 * read and readByUser are separate flags. Setting one leaves the other unchanged, and both
	 * start false.
	 */
	private boolean read;
	
	private long createdMillis;
	
	// Name of the message user
	private String messageUserName;
	
	private boolean readByUser;
	
	/**
	 * Links the message to a Marketing record by its long id. It is 0 when the message has no such
	 * link or the id was never set.
	 */
	private long marketingId;
	
	// Not serialized
	private transient int uploadState;
	
	/**
	 * Stored as any int. The class defines no constants for it.
	 */
	private int messageUserType;
	
	// Picture messages: picture and thumbnail location, size and MIME type
	private String picUrl;
	private String picThumbUrl;
	/**
	 * Height and width of the picture and of the thumbnail are stored as given, with no range
	 * check and no check against each other.
	 */
	private int picHeight;
	private int picWidth;
	private int picThumbHeight;
	private int picThumbWidth;
	private String picMimeFormat;
	private String picThumbMimeFormat;
	
	// Action link shown under the message
	private String messageActionUrl;
	/**
	 * Label paired with messageActionUrl. Either may be set without the other.
	 */
	private String messageActionLabel;
	
	
	/**
	 * @return the marketingId
	 */
	public long getMarketingId() {
		return marketingId;
	}
	/**
	 * @param marketingId the marketingId to set
	 */
	public void setMarketingId(long marketingId) {
		this.marketingId = marketingId;
	}
	
	
	/**
	 * @return the messageUserType
	 */
	public int getMessageUserType() {
		return messageUserType;
	}
	/**
	 * @param messageUserType the messageUserType to set
	 */
	public void setMessageUserType(int messageUserType) {
		this.messageUserType = messageUserType;
	}
	/**
	 * @return the uploadState
	 */
	public int getUploadState() {
		return uploadState;
	}
	/**
	 * @param uploadState the uploadState to set
	 */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}
	/**
	 * @return the messageUserName
	 */
	public String getMessageUserName() {
		return messageUserName;
	}
	/**
	 * @param messageUserName the messageUserName to set
	 */
	public void setMessageUserName(String messageUserName) {
		this.messageUserName = messageUserName;
	}
	/**
	 * @return the hostConversationAlias
	 */
	public String getHostConversationAlias() {
		return hostConversationAlias;
	}
	/**
	 * @param hostConversationAlias the hostConversationAlias to set
	 */
	public void setHostConversationAlias(String hostConversationAlias) {
		this.hostConversationAlias = hostConversationAlias;
	}
	/**
	 * @return the messageUserAlias
	 */
	public String getMessageUserAlias() {
		return messageUserAlias;
	}
	/**
	 * @param messageUserAlias the messageUserAlias to set
	 */
	public void setMessageUserAlias(String messageUserAlias) {
		this.messageUserAlias = messageUserAlias;
	}
	/**
	 * @return the appId
	 */
	public long getAppId() {
		return appId;
	}
	/**
	 * @param appId the appId to set
	 */
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public long getMessageId() {
		return messageId;
	}
	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	public String getBinaryUrl() {
		return binaryUrl;
	}
	public void setBinaryUrl(String binaryUrl) {
		this.binaryUrl = binaryUrl;
	}
	public long getMessageUserId() {
		return messageUserId;
	}
	public void setMessageUserId(long messageUserId) {
		this.messageUserId = messageUserId;
	}
	public long getBytes() {
		return bytes;
	}
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
	
	public long getHostConversationId() {
		return hostConversationId;
	}
	public void setHostConversationId(long hostConversationId) {
		this.hostConversationId = hostConversationId;
	}
	
	public int getDurationInSecs() {
		return durationInSecs;
	}
	public void setDurationInSecs(int durationInSecs) {
		this.durationInSecs = durationInSecs;
	}
	
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public long getCreatedMillis() {
		return createdMillis;
	}
	public void setCreatedMillis(long createdMillis) {
		this.createdMillis = createdMillis;
	}
	
	public boolean isReadByUser() {
		return readByUser;
	}
	public void setReadByUser(boolean readByUser) {
		this.readByUser = readByUser;
	}
	
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public String getPicThumbUrl() {
		return picThumbUrl;
	}
	public void setPicThumbUrl(String picThumbUrl) {
		this.picThumbUrl = picThumbUrl;
	}
	public int getPicHeight() {
		return picHeight;
	}
	public void setPicHeight(int picHeight) {
		this.picHeight = picHeight;
	}
	public int getPicWidth() {
		return picWidth;
	}
	public void setPicWidth(int picWidth) {
		this.picWidth = picWidth;
	}
	public int getPicThumbHeight() {
		return picThumbHeight;
	}
	public void setPicThumbHeight(int picThumbHeight) {
		this.picThumbHeight = picThumbHeight;
	}
	public int getPicThumbWidth() {
		return picThumbWidth;
	}
	public void setPicThumbWidth(int picThumbWidth) {
		this.picThumbWidth = picThumbWidth;
	}
	public String getPicMimeFormat() {
		return picMimeFormat;
	}
	public void setPicMimeFormat(String picMimeFormat) {
		this.picMimeFormat = picMimeFormat;
	}
	public String getPicThumbMimeFormat() {
		return picThumbMimeFormat;
	}
	public void setPicThumbMimeFormat(String picThumbMimeFormat) {
		this.picThumbMimeFormat = picThumbMimeFormat;
	}
	public String getMessageActionUrl() {
		return messageActionUrl;
	}
	public void setMessageActionUrl(String messageActionUrl) {
		this.messageActionUrl = messageActionUrl;
	}
	public String getMessageActionLabel() {
		return messageActionLabel;
	}
	public void setMessageActionLabel(String messageActionLabel) {
		this.messageActionLabel = messageActionLabel;
	}
	
	
	
	/**
	 * Prints only id, alias, text, type and binaryUrl. Sender, picture, read and action fields are
	 * left out, so two messages can print the same and still differ.
	 */
	@Override
	public String toString() {
		return "Message [messageId=" + messageId + ", alias=" + alias
				+ ", text=" + text + ", messageType=" + messageType
				+ ", binaryUrl=" + binaryUrl + "]";
	}
	
    /**
     * Builder to build {@link Message}.
     */
    public static class Builder {
        private long messageId;
        private String alias;
        private String text;
        private int messageType;
        private String binaryUrl;
        private long messageUserId;
        private String messageUserAlias;
        private long bytes;
        private long hostConversationId;
        private String hostConversationAlias;
        private long appId;
        private int durationInSecs;
        private boolean read;
        private long createdMillis;
        private String messageUserName;
        private boolean readByUser;
        private long marketingId;
        /**
         * The builder keeps uploadState like any other field, so a freshly built Message carries
         * it. A serialized copy that skips transient fields reads 0, which is
         * UPLOAD_STATE_UPLOADING.
         */
        private int uploadState;
        private int messageUserType;
        private String picUrl;
        private String picThumbUrl;
        private int picHeight;
        private int picWidth;
        private int picThumbHeight;
        private int picThumbWidth;
        private String picMimeFormat;
        private String picThumbMimeFormat;
        private String messageActionUrl;
        private String messageActionLabel;

        public Builder messageId(long messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder messageType(int messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder binaryUrl(String binaryUrl) {
            this.binaryUrl = binaryUrl;
            return this;
        }

        public Builder messageUserId(long messageUserId) {
            this.messageUserId = messageUserId;
            return this;
        }

        public Builder messageUserAlias(String messageUserAlias) {
            this.messageUserAlias = messageUserAlias;
            return this;
        }

        public Builder bytes(long bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder hostConversationId(long hostConversationId) {
            this.hostConversationId = hostConversationId;
            return this;
        }

        public Builder hostConversationAlias(String hostConversationAlias) {
            this.hostConversationAlias = hostConversationAlias;
            return this;
        }

        public Builder appId(long appId) {
            this.appId = appId;
            return this;
        }

        public Builder durationInSecs(int durationInSecs) {
            this.durationInSecs = durationInSecs;
            return this;
        }

        public Builder read(boolean read) {
            this.read = read;
            return this;
        }

        public Builder createdMillis(long createdMillis) {
            this.createdMillis = createdMillis;
            return this;
        }

        public Builder messageUserName(String messageUserName) {
            this.messageUserName = messageUserName;
            return this;
        }

        public Builder readByUser(boolean readByUser) {
            this.readByUser = readByUser;
            return this;
        }

        public Builder marketingId(long marketingId) {
            this.marketingId = marketingId;
            return this;
        }

        public Builder uploadState(int uploadState) {
            this.uploadState = uploadState;
            return this;
        }

        public Builder messageUserType(int messageUserType) {
            this.messageUserType = messageUserType;
            return this;
        }

        public Builder picUrl(String picUrl) {
            this.picUrl = picUrl;
            return this;
        }

        public Builder picThumbUrl(String picThumbUrl) {
            this.picThumbUrl = picThumbUrl;
            return this;
        }

        public Builder picHeight(int picHeight) {
            this.picHeight = picHeight;
            return this;
        }

        public Builder picWidth(int picWidth) {
            this.picWidth = picWidth;
            return this;
        }

        public Builder picThumbHeight(int picThumbHeight) {
            this.picThumbHeight = picThumbHeight;
            return this;
        }

        public Builder picThumbWidth(int picThumbWidth) {
            this.picThumbWidth = picThumbWidth;
            return this;
        }

        public Builder picMimeFormat(String picMimeFormat) {
            this.picMimeFormat = picMimeFormat;
            return this;
        }

        public Builder picThumbMimeFormat(String picThumbMimeFormat) {
            this.picThumbMimeFormat = picThumbMimeFormat;
            return this;
        }

        public Builder messageActionUrl(String messageActionUrl) {
            this.messageActionUrl = messageActionUrl;
            return this;
        }

        public Builder messageActionLabel(String messageActionLabel) {
            this.messageActionLabel = messageActionLabel;
            return this;
        }

        /**
         * Copies all twenty-nine fields through the setters. Unset fields keep their defaults: 0,
         * false or null.
         */
        public Message build() {
            // A new Message is created on each call, and all fields are primitives or Strings.
            // Changing the builder after build therefore never affects a message it already
            // returned.
            Message message = new Message();
            message.setMessageId(messageId);
            message.setAlias(alias);
            message.setText(text);
            message.setMessageType(messageType);
            message.setBinaryUrl(binaryUrl);
            message.setMessageUserId(messageUserId);
            message.setMessageUserAlias(messageUserAlias);
            message.setBytes(bytes);
            message.setHostConversationId(hostConversationId);
            message.setHostConversationAlias(hostConversationAlias);
            message.setAppId(appId);
            message.setDurationInSecs(durationInSecs);
            message.setRead(read);
            message.setCreatedMillis(createdMillis);
            message.setMessageUserName(messageUserName);
            message.setReadByUser(readByUser);
            message.setMarketingId(marketingId);
            message.setUploadState(uploadState);
            message.setMessageUserType(messageUserType);
            message.setPicUrl(picUrl);
            message.setPicThumbUrl(picThumbUrl);
            message.setPicHeight(picHeight);
            message.setPicWidth(picWidth);
            message.setPicThumbHeight(picThumbHeight);
            message.setPicThumbWidth(picThumbWidth);
            message.setPicMimeFormat(picMimeFormat);
            message.setPicThumbMimeFormat(picThumbMimeFormat);
            message.setMessageActionUrl(messageActionUrl);
            message.setMessageActionLabel(messageActionLabel);
            return message;
        }
    }
}
