/*
 * Holds one chat message as a mutable bean: its ids, text, type code, sender, host conversation,
 * read flags, media links, picture and thumbnail details, and an optional action link. Values
 * arrive either through the plain setters or through the nested Builder, whose chained calls fill
 * the builder's own fields until build() copies them into a new Message. No setter or builder
 * method checks its input, so type codes, upload states, sizes and ids are only as valid as the
 * caller makes them. Five string fields have setters but no Builder method, so they stay null
 * after build() until set directly.
 */
package com.tordemex.konotor.model;

public class Message {
	private long messageId;
	private String alias;
	private String text;
	// one of the MESSAGE_TYPE_* values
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
	/**
	 * Kept apart from createdMillis; no code here derives one from the other, so a caller that
	 * sets one must set the other to keep them in step.
	 */
	private String createdMillisStr;
	private String messageUserName;
	// true if user has read the message, false otherwise
	private boolean readByUser;
	// if this message rep was generated from a marketing msg then the
	// marketingId is stored here.
	private long marketingId;
	private String picMimeFormat;
	private String picName;
	private String picThumbName;
	private String picThumbMimeFormat;
	private String picUrl;
	private String picThumbUrl;
	private int picBytes;
	private int picThumbBytes;
	private int picHeight;
	private int picWidth;
	private int picThumbHeight;
	private int picThumbWidth;
	// whether the pic binary is uploading or uploaded successfully
	private transient int uploadState;
	private int messageUserType;
	private int source;
	/**
	 * Held separately from binaryUrl; neither URL is derived from the other, so each must be set
	 * on its own.
	 */
	private String secureBinaryUrl;
	// link shown under the message: its target url and label
	private String messageActionUrl;
	private String messageActionLabel;

	// message sources, e.g. API
	public static final int SOURCE_API = 1;

	/**
	 * The four message type codes for messageType; a picture message carries its links and sizes
	 * in the pic* fields.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_VOICE = 2;
	public static final int MESSAGE_TYPE_PICTURE = 3;
	public static final int MESSAGE_TYPE_HTML = 4;

	/**
	 * UPLOADING is 0, the int default, so any Message whose upload state was never set reports
	 * UPLOADING until setUploadState(UPLOAD_STATE_UPLOADED) is called.
	 */
	public static final int UPLOAD_STATE_UPLOADING = 0;
	public static final int UPLOAD_STATE_UPLOADED = 1;

	public String getSecureBinaryUrl() {
		return secureBinaryUrl;
	}

	public void setSecureBinaryUrl(String secureBinaryUrl) {
		this.secureBinaryUrl = secureBinaryUrl;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getPicBytes() {
		return picBytes;
	}

	public void setPicBytes(int picBytes) {
		this.picBytes = picBytes;
	}

	public int getPicThumbBytes() {
		return picThumbBytes;
	}

	public void setPicThumbBytes(int picThumbBytes) {
		this.picThumbBytes = picThumbBytes;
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

	public String getPicThumbName() {
		return picThumbName;
	}

	public void setPicThumbName(String picThumbName) {
		this.picThumbName = picThumbName;
	}

	public String getPicThumbMimeFormat() {
		return picThumbMimeFormat;
	}

	public void setPicThumbMimeFormat(String picThumbMimeFormat) {
		this.picThumbMimeFormat = picThumbMimeFormat;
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

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getCreatedMillisStr() {
		return createdMillisStr;
	}

	public void setCreatedMillisStr(String createdMillisStr) {
		this.createdMillisStr = createdMillisStr;
	}

	public long getMarketingId() {
		return marketingId;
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

	public void setMarketingId(long marketingId) {
		this.marketingId = marketingId;
	}

	public int getMessageUserType() {
		return messageUserType;
	}

	public void setMessageUserType(int messageUserType) {
		this.messageUserType = messageUserType;
	}

	public int getUploadState() {
		return uploadState;
	}

	/**
	 * Accepts any int; nothing here limits it to the two UPLOAD_STATE_* values.
	 */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public String getMessageUserName() {
		return messageUserName;
	}

	public void setMessageUserName(String messageUserName) {
		this.messageUserName = messageUserName;
	}

	public String getHostConversationAlias() {
		return hostConversationAlias;
	}

	public void setHostConversationAlias(String hostConversationAlias) {
		this.hostConversationAlias = hostConversationAlias;
	}

	public String getMessageUserAlias() {
		return messageUserAlias;
	}

	public void setMessageUserAlias(String messageUserAlias) {
		this.messageUserAlias = messageUserAlias;
	}

	public long getAppId() {
		return appId;
	}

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

	/**
	 * Prints only five fields, leaving out sender, conversation, read flags and picture data; text
	 * is printed whole and any null field appears as "null".
	 */
	@Override
	public String toString() {
		return "Message [messageId=" + messageId + ", alias=" + alias + ", text=" + text + ", messageType="
				+ messageType + ", binaryUrl=" + binaryUrl + "]";
	}

	/**
	 * Each setter-style method stores one value and returns this same builder for chaining; any
	 * value never supplied keeps its Java default of 0, false or null in the built Message.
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
		 * Unlike the field in Message, this copy is not transient; the value still reaches the
		 * built message through build().
		 */
		private int uploadState;
		private int messageUserType;
		private String picUrl;
		private String picThumbUrl;
		private int picHeight;
		private int picWidth;
		private int picThumbHeight;
		private int picThumbWidth;
		private int picBytes;
		private int picThumbBytes;
		private int source;
		private String secureBinaryUrl;
		private String messageActionUrl;
		private String messageActionLabel;

		/**
		 * The action URL and label are set independently; a built message can carry one without
		 * the other.
		 */
		public Builder messageActionUrl(String messageActionUrl) {
			this.messageActionUrl = messageActionUrl;
			return this;
		}

		public Builder messageActionLabel(String messageActionLabel) {
			this.messageActionLabel = messageActionLabel;
			return this;
		}

		public Builder secureBinaryUrl(String secureBinaryUrl) {
			this.secureBinaryUrl = secureBinaryUrl;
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

		public Builder picBytes(int picBytes) {
			this.picBytes = picBytes;
			return this;
		}

		public Builder picThumbBytes(int picThumbBytes) {
			this.picThumbBytes = picThumbBytes;
			return this;
		}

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

		public Builder source(int source) {
			this.source = source;
			return this;
		}

		/**
		 * Makes a fresh Message on every call and copies the current builder values into it, so
		 * the builder can be reused and later calls on it do not change messages already built.
		 * For example, new Builder().messageId(7).text("hi").build() yields messageId 7, text
		 * "hi", messageType 0 and uploadState 0.
		 */
		public Message build() {
			Message message = new Message();
			message.messageId = messageId;
			message.alias = alias;
			message.text = text;
			message.messageType = messageType;
			message.binaryUrl = binaryUrl;
			message.messageUserId = messageUserId;
			message.messageUserAlias = messageUserAlias;
			message.bytes = bytes;
			message.hostConversationId = hostConversationId;
			message.hostConversationAlias = hostConversationAlias;
			message.appId = appId;
			message.durationInSecs = durationInSecs;
			message.read = read;
			message.createdMillis = createdMillis;
			message.messageUserName = messageUserName;
			message.readByUser = readByUser;
			message.marketingId = marketingId;
			message.uploadState = uploadState;
			message.messageUserType = messageUserType;
			// Only picture URLs, dimensions and byte counts are copied here; picName,
			// picMimeFormat, picThumbName and picThumbMimeFormat have no builder counterpart and
			// remain null, as does createdMillisStr.
			message.picUrl = picUrl;
			message.picThumbUrl = picThumbUrl;
			message.picHeight = picHeight;
			message.picWidth = picWidth;
			message.picThumbHeight = picThumbHeight;
			message.picThumbWidth = picThumbWidth;
			message.picBytes = picBytes;
			message.picThumbBytes = picThumbBytes;
			message.source = source;
			message.secureBinaryUrl = secureBinaryUrl;
			message.messageActionUrl = messageActionUrl;
			message.messageActionLabel = messageActionLabel;
			return message;
		}
	}

}
