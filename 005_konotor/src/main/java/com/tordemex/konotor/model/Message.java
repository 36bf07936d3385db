/*
 * Carries one chat message, text or voice, with its sender, host conversation, timestamps, read
 * flags, picture details and an optional action link. Fields are set through plain setters or
 * filled in one pass by the nested Builder, whose build copies its values into a new Message. The
 * listeners in this document create messages with the no-argument constructor and setters, store
 * them through MessageStore, and hand them to SendMessageTask inside a Conversation. Unset numeric
 * fields are 0, booleans false and strings null.
 */
package com.tordemex.konotor.model;

public class Message 
{
	/**
	 * UPLOAD_STATE_UPLOADED and MESSAGE_TYPE_TEXT are both 1, so a bare number says nothing
	 * without the field it was read from.
	 */
	public static final int UPLOAD_STATE_UPLOADING = 0;
	public static final int UPLOAD_STATE_UPLOADED = 1;
	/**
	 * Values for messageType: the audio listener sets VOICE and the text listener sets TEXT. A new
	 * Message has messageType 0, which matches neither.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_VOICE = 2;

	public String getCreatedMillisStr() {
		return createdMillisStr;
	}

	public void setCreatedMillisStr(String createdMillisStr) {
		this.createdMillisStr = createdMillisStr;
	}

	/**
	 * Creation time kept as text next to the numeric createdMillis; nothing in this class keeps
	 * the two in step, so setting one leaves the other unchanged.
	 */
	private String createdMillisStr;

	public long getMarketingId() {
		return marketingId;
	}

	public void setMarketingId(long marketingId) {
		this.marketingId = marketingId;
	}

	/**
	 * Marketing id for this message, 0 when unset; it pairs with MarketingMessageStatus, whose
	 * equality is keyed on a marketingId and a userId.
	 */
	private long marketingId;


	public int getMessageUserType() {
		return messageUserType;
	}

	public void setMessageUserType(int messageUserType) {
		this.messageUserType = messageUserType;
	}

	public int getUploadState() 
	{
		return uploadState;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}
	private int messageUserType;
	/**
	 * Marked transient, so serializers that honor the modifier leave it out. A Message rebuilt by
	 * such a serializer without a setter call keeps the default 0, the value of
	 * UPLOAD_STATE_UPLOADING.
	 */
	private transient int uploadState;
	private String messageUserName;
	public String getMessageUserName()	{		return messageUserName;	}
	public void setMessageUserName(String messageUserName)	{		this.messageUserName = messageUserName;	}
	public String getHostConversationAlias() {		return hostConversationAlias;	}
	public void setHostConversationAlias(String hostConversationAlias) {		this.hostConversationAlias = hostConversationAlias;	}
	public String getMessageUserAlias() {		return messageUserAlias;	}
	public void setMessageUserAlias(String messageUserAlias) {		this.messageUserAlias = messageUserAlias;	}
	public long getAppId() {		return appId;	}
	public void setAppId(long appId) {		this.appId = appId;	}
	public long getMessageId() {		return messageId;	}
	public void setMessageId(long messageId) {		this.messageId = messageId;	}
	public String getAlias() {		return alias;	}
	public void setAlias(String alias) {		this.alias = alias;	}
	public String getText() {		return text;	}
	public void setText(String text) {		this.text = text;	}
	public int getMessageType() {		return messageType;	}
	public void setMessageType(int messageType) {		this.messageType = messageType;	}
	public String getBinaryUrl() {		return binaryUrl;	}
	public void setBinaryUrl(String binaryUrl) {		this.binaryUrl = binaryUrl;	}
	public long getMessageUserId() {		return messageUserId;	}
	public void setMessageUserId(long messageUserId) {		this.messageUserId = messageUserId;	}
	public long getBytes() {		return bytes;	}
	public void setBytes(long bytes) {		this.bytes = bytes;	}
	public long getHostConversationId() {		return hostConversationId;	}
	public void setHostConversationId(long hostConversationId) {		this.hostConversationId = hostConversationId;	}
	public int getDurationInSecs() {		return durationInSecs;	}
	public void setDurationInSecs(int durationInSecs) {		this.durationInSecs = durationInSecs;	}
	public boolean isRead() {		return read;	}
	public void setRead(boolean read) {		this.read = read;	}
	public long getCreatedMillis() {		return createdMillis;	}
	public void setCreatedMillis(long createdMillis) {		this.createdMillis = createdMillis;	}

	private long messageId;
	private long appId;
	private String alias;
	private String text;
	private int messageType;
	private String binaryUrl;
	private long messageUserId;
	private long bytes;
	private long hostConversationId;
	private int durationInSecs;
	/**
	 * read and readByUser are separate flags; both listeners here set read to true for the
	 * sender's own new message and leave readByUser false.
	 */
	private boolean read;
	/**
	 * Milliseconds value; the listeners fill it from CommonUtils.getCorrectedTime rather than from
	 * the raw device clock.
	 */
	private long createdMillis;
	private String hostConversationAlias;
	private String messageUserAlias;
	private boolean readByUser;

	public boolean isReadByUser() {
		return readByUser;
	}

	public void setReadByUser(boolean readByUser) {
		this.readByUser = readByUser;
	}

	/**
	 * Picture fields for the full image and its thumbnail: URL, pixel size and MIME format, each 0
	 * or null when the message has no picture.
	 */
	private String picUrl;
	private String picThumbUrl;
	private int picHeight;
	private int picWidth;
	private int picThumbHeight;
	private int picThumbWidth;
	private String picMimeFormat;
	private String picThumbMimeFormat;
	/**
	 * Optional link and its label for an action attached to the message; both stay null unless
	 * set.
	 */
	private String messageActionUrl;
	private String messageActionLabel;

	public String getPicUrl() {		return picUrl;	}
	public void setPicUrl(String picUrl) {		this.picUrl = picUrl;	}
	public String getPicThumbUrl() {		return picThumbUrl;	}
	public void setPicThumbUrl(String picThumbUrl) {		this.picThumbUrl = picThumbUrl;	}
	public int getPicHeight() {		return picHeight;	}
	public void setPicHeight(int picHeight) {		this.picHeight = picHeight;	}
	public int getPicWidth() {		return picWidth;	}
	public void setPicWidth(int picWidth) {		this.picWidth = picWidth;	}
	public int getPicThumbHeight() {		return picThumbHeight;	}
	public void setPicThumbHeight(int picThumbHeight) {		this.picThumbHeight = picThumbHeight;	}
	public int getPicThumbWidth() {		return picThumbWidth;	}
	public void setPicThumbWidth(int picThumbWidth) {		this.picThumbWidth = picThumbWidth;	}
	public String getPicMimeFormat() {		return picMimeFormat;	}
	public void setPicMimeFormat(String picMimeFormat) {		this.picMimeFormat = picMimeFormat;	}
	public String getPicThumbMimeFormat() {		return picThumbMimeFormat;	}
	public void setPicThumbMimeFormat(String picThumbMimeFormat) {		this.picThumbMimeFormat = picThumbMimeFormat;	}
	public String getMessageActionUrl() {		return messageActionUrl;	}
	public void setMessageActionUrl(String messageActionUrl) {		this.messageActionUrl = messageActionUrl;	}
	public String getMessageActionLabel() {		return messageActionLabel;	}
	public void setMessageActionLabel(String messageActionLabel) {		this.messageActionLabel = messageActionLabel;	}

	/**
	 * Mirrors the Message fields so a message can be built in one chained expression. Every setter
	 * stores its argument and returns this builder, and nothing is checked, so a missing id or
	 * alias only shows up as 0 or null on the result.
	 */
	public static class Builder
	{
		private long messageId;
		private String alias;
		private String text;
		private int messageType;
		private String binaryUrl;
		private long messageUserId;
		private long bytes;
		private long hostConversationId;
		private int durationInSecs;
		private boolean read;
		private long createdMillis;
		private String hostConversationAlias;
		private String messageUserAlias;
		private long appId;
		private String messageUserName;
		private boolean readByUser;
		private long marketingId;
		/**
		 * Unlike the field on Message, this one is not transient; build copies it across like any
		 * other value.
		 */
		private int uploadState;
		private int messageUserType;
		private String picUrl;
		private String picThumbUrl;
		private int picHeight;
		private int picWidth;
		private int picThumbHeight;
		private int picThumbWidth;
		private String messageActionUrl;
		private String messageActionLabel;

		public Builder()
		{
		}

		public Builder messageId(long messageId)	{		this.messageId = messageId;	return this;	}

		public Builder alias(String alias) {		this.alias = alias;	return this;	}

		public Builder text(String text) {		this.text = text;	return this;	}

		public Builder messageType(int messageType)	{		this.messageType = messageType;	return this;	}	

		public Builder binaryUrl(String binaryUrl) {		this.binaryUrl = binaryUrl;	return this;	}

		public Builder messageUserId(long messageUserId)	{		this.messageUserId = messageUserId;	return this;	}

		public Builder messageUserAlias(String messageUserAlias)	{		this.messageUserAlias = messageUserAlias;	return this;	}

		public Builder bytes(long bytes)	{		this.bytes = bytes;	return this;	}

		public Builder hostConversationId(long hostConversationId)	{		this.hostConversationId = hostConversationId;	return this;	}

		public Builder hostConversationAlias(String hostConversationAlias)	{		this.hostConversationAlias = hostConversationAlias;	return this;	}

		public Builder appId(long appId)	{		this.appId = appId;	return this;	}

		public Builder durationInSecs(int durationInSecs)	{		this.durationInSecs = durationInSecs;	return this;	}

		public Builder read(boolean read) {		this.read = read;	return this;	}

		public Builder createdMillis(long createdMillis) {		this.createdMillis = createdMillis;	return this;	}

		public Builder messageUserName(String messageUserName)	{		this.messageUserName = messageUserName;	return this;	}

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

		public Builder picUrl(String picUrl) {		this.picUrl = picUrl;	return this;	}

		public Builder picThumbUrl(String picThumbUrl) {		this.picThumbUrl = picThumbUrl;	return this;	}

		public Builder picHeight(int picHeight) {		this.picHeight = picHeight;	return this;	}

		public Builder picWidth(int picWidth) {		this.picWidth = picWidth;	return this;	}

		public Builder picThumbHeight(int picThumbHeight) {		this.picThumbHeight = picThumbHeight;	return this;	}

		public Builder picThumbWidth(int picThumbWidth) {		this.picThumbWidth = picThumbWidth;	return this;	}

		public Builder messageActionUrl(String messageActionUrl) {		this.messageActionUrl = messageActionUrl;	return this;	}

		public Builder messageActionLabel(String messageActionLabel) {		this.messageActionLabel = messageActionLabel;	return this;	}

		/**
		 * Creates a new Message on each call and assigns the builder's values to its fields
		 * directly, bypassing the setters. Reusing the builder after build yields independent
		 * messages that share only string references.
		 */
		public Message build()
		{
			Message m = new Message();

			m.messageId = messageId;
			m.alias=alias;
			m.text=text;

			m.messageType=messageType;
			m.binaryUrl=binaryUrl;

			m.messageUserId=messageUserId;
			m.messageUserAlias=messageUserAlias;
			m.bytes=bytes;

			m.hostConversationId=hostConversationId;
			m.hostConversationAlias=hostConversationAlias;
			m.appId = appId;

			m.durationInSecs=durationInSecs;
			m.read=read;
			m.createdMillis=createdMillis;
			m.messageUserName=messageUserName;
			m.readByUser = readByUser;
			m.marketingId = marketingId;
			m.uploadState=uploadState;
			m.messageUserType=messageUserType;
			m.picUrl=picUrl;
			m.picThumbUrl=picThumbUrl;
			m.picHeight=picHeight;
			m.picWidth=picWidth;
			m.picThumbHeight=picThumbHeight;
			m.picThumbWidth=picThumbWidth;
			m.messageActionUrl=messageActionUrl;
			m.messageActionLabel=messageActionLabel;
			return m;

		}
	}
	@Override
	public String toString() 
	{
		// Prints only the id, alias, text, type and binary URL, so two messages that differ in
		// sender, conversation or picture data can log identically.
		return "Message [messageId=" + messageId + ", alias=" + alias
				+ ", text=" + text + ", messageType=" + messageType
				+ ", binaryUrl=" + binaryUrl + "]";
	}
}
