/*
 * Holds one chat message as a mutable record: its text, voice or binary attachment, picture and
 * thumbnail details, sender, host conversation, read flags, creation time, upload state, origin
 * and an optional action link. The integer type codes fall into two bands with exclusive bounds:
 * user content lies strictly between 0 and 1000, and status changes lie strictly between 1000 and
 * 2000. Values arrive either through the plain setters or through the nested Builder, whose
 * chained calls fill its own fields until build() copies them into a fresh Message. No method
 * checks or links fields to one another, so every field holds exactly what was last assigned.
 */
package com.tordemex.konotor.model;

public class Message {
    /**
     * Both bounds are exclusive, so a user message type t satisfies 0 < t < 1000; for example
     * MESSAGE_TYPE_PICTURE_V2 = 5 passes, while 0 (the default of an unset messageType) and 1000
     * do not.
     */
    public static final int MESSAGE_TYPE_USER_MESSAGES_LOWER_BOUNDARY_EXCLUSIVE = 0;
    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_VOICE = 2;
    public static final int MESSAGE_TYPE_PICTURE = 3;
    public static final int MESSAGE_TYPE_HTML = 4;
    public static final int MESSAGE_TYPE_PICTURE_V2 = 5;
    /**
     * This upper bound equals the status-change lower bound, and both are exclusive, so the value
     * 1000 falls in neither band.
     */
    public static final int MESSAGE_TYPE_USER_MESSAGES_UPPER_BOUNDARY_EXCLUSIVE = 1000;

    /**
     * A status-change type t satisfies 1000 < t < 2000; the defined codes use 1001–1003 and
     * 1010–1011, leaving 1004–1009 without a constant here.
     */
    public static final int MESSAGE_TYPE_STATUSCHANGE_LOWER_BOUNDARY_EXCLUSIVE = 1000;
    public static final int MESSAGE_TYPE_STATUSCHANGE_ASSIGNED = 1001;
    public static final int MESSAGE_TYPE_STATUSCHANGE_RESOLVED = 1002;
    public static final int MESSAGE_TYPE_STATUSCHANGE_REOPENED = 1003;
    public static final int MESSAGE_TYPE_STATUSCHANGE_DELETED = 1010;
    public static final int MESSAGE_TYPE_STATUSCHANGE_UNDELETED = 1011;

    public static final int MESSAGE_TYPE_STATUSCHANGE_UPPER_BOUNDARY_EXCLUSIVE = 2000;

    // upload states, kept in the transient uploadState field
    public static final int UPLOAD_STATE_UPLOADING = 0;
    /**
     * Because an int field starts at 0, a Message or Builder whose upload state is never set reads
     * as UPLOAD_STATE_UPLOADING rather than UPLOADED.
     */
    public static final int UPLOAD_STATE_UPLOADED = 1;

    // message status to not display
    public static final int DO_NOT_DISPLAY = -1;

    // where the message original  comes from
    public static final int SOURCE_DEVICE = 0;
    /**
     * An unset source field defaults to 0, which matches SOURCE_DEVICE, so a Message built without
     * calling source(...) reports the device origin.
     */
    public static final int SOURCE_API = 1;
    public static final int SOURCE_AGENT = 32;
    public static final int SOURCE_AUTOMATED_RESPONSE = 64;
    public static final int SOURCE_AWAY_MESSAGE = 96;

    /**
     * Primitive id with no sentinel of its own; an unset id reads as 0.
     */
    private long messageId;
    private String alias;
    private String text;
    /**
     * Meant to hold one of the MESSAGE_TYPE_* codes, but setMessageType and Builder.messageType
     * accept any int without a range check.
     */
    private int messageType;
    /**
     * binaryUrl and secureBinaryUrl are stored independently; nothing here derives one from the
     * other, so callers must set each one they need.
     */
    private String binaryUrl;
    private String secureBinaryUrl;
    private long messageUserId;
    private String messageUserAlias;
    /**
     * Attachment size is a long, while the picture sizes below are ints and so top out at
     * Integer.MAX_VALUE, 2,147,483,647 bytes.
     */
    private long bytes;
    private long hostConversationId;
    private String hostConversationAlias;
    private long appId;
    private int durationInSecs;
    private boolean read;
    /**
     * createdMillis and createdMillisStr are separate fields; setting one never updates the other,
     * and the Builder only fills createdMillis, so createdMillisStr stays null after build() until
     * setCreatedMillisStr is called.
     */
    private long createdMillis;
    private String createdMillisStr;
    private String messageUserName;
    /**
     * Kept apart from read; the two flags are set and read independently, and both default to
     * false.
     */
    private boolean readByUser;
    private long marketingId;
    /**
     * Builder has no fields for picMimeFormat, picName, picThumbName or picThumbMimeFormat, so on
     * a built Message these four start null and can only be filled through their setters.
     */
    private String picMimeFormat;
    private String picName;
    private String picThumbName;
    private String picThumbMimeFormat;
    private String picUrl;
    private String picThumbUrl;
    /**
     * Picture and thumbnail sizes and dimensions are ints defaulting to 0, so an unset width or
     * height reads as 0 rather than as unknown.
     */
    private int picBytes;
    private int picThumbBytes;
    private int picHeight;
    private int picWidth;
    private int picThumbHeight;
    private int picThumbWidth;
    private String picCaption;
    /**
     * The secure picture and thumbnail URLs sit beside picUrl and picThumbUrl with no link between
     * them; each pair member is set on its own.
     */
    private String securePicUrl;
    private String securePicThumbUrl;
    /**
     * Action URL and label are stored as an unlinked pair; either may be set while the other stays
     * null.
     */
    private String messageActionUrl;
    private String messageActionLabel;

    /**
     * Marked transient so serializers that honor the modifier skip it; after such a round trip it
     * comes back as 0, which is UPLOAD_STATE_UPLOADING.
     */
    private transient int uploadState;
    private int messageUserType;
    /**
     * Expected to hold one of the SOURCE_* codes, but the setter accepts any int.
     */
    private int source;

    /**
     * Each accessor below returns or assigns its field directly, with no validation, null check or
     * side effect on other fields.
     */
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

	public String getSecurePicUrl() {
		return securePicUrl;
	}

	public void setSecurePicUrl(String securePicUrl) {
		this.securePicUrl = securePicUrl;
	}

	public String getSecurePicThumbUrl() {
		return securePicThumbUrl;
	}

	public void setSecurePicThumbUrl(String securePicThumbUrl) {
		this.securePicThumbUrl = securePicThumbUrl;
	}

	public String getPicCaption() {
		return picCaption;
	}

	public void setPicCaption(String picCaption) {
		this.picCaption = picCaption;
	}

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

    public void setMarketingId(long marketingId) {
        this.marketingId = marketingId;
    }

    public int getMessageUserType() {
        return messageUserType;
    }

    public void setMessageUserType(int messageUserType) {
        this.messageUserType = messageUserType;
    }

    /**
     * Returns the in-memory upload state, which may differ from what a serialized copy carried
     * because the field is transient.
     */
    public int getUploadState() {
        return uploadState;
    }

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

    /**
     * Accepts values outside both type bands; code that relies on the boundary constants must test
     * the range itself.
     */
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
     * Only five fields appear in the output; text and alias are concatenated in full, and a null
     * value prints as the word null.
     */
    @Override
    public String toString() {
        // Example: an id of 7, no alias, text hi and type 1 give Message [messageId=7, alias=null,
        // text=hi, messageType=1, binaryUrl=null].
        return "Message [messageId=" + messageId + ", alias=" + alias + ", text=" + text + ", messageType=" + messageType + ", binaryUrl="
               + binaryUrl + "]";
    }

    /**
     * Collects values through chained calls that each assign one field and return this, then
     * build() copies them into a new Message. Unset fields keep Java defaults of 0, false or null.
     * The Builder keeps its state after build(), so calling build() again yields a second,
     * separate Message with the same values, and changing a field between calls affects only later
     * builds.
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
         * Unlike the Message field this one is not transient; it only exists until build() copies
         * it across.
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
        /**
         * The Builder has no counterparts for picMimeFormat, picName, picThumbName,
         * picThumbMimeFormat or createdMillisStr, so those are absent from this list.
         */
        private String picCaption;  
        private String securePicUrl;
        private String securePicThumbUrl;
        private String messageActionUrl;
        private String messageActionLabel;
        
        /**
         * Takes no arguments; every field starts at its default, so build() on a fresh Builder
         * yields a Message with type 0, which lies outside both type bands.
         */
        public Builder(){
        	
        }
        
        /**
         * Each setter can be called more than once; the last value wins, because each call simply
         * overwrites the field.
         */
        public Builder messageActionUrl(String messageActionUrl){
        	this.messageActionUrl = messageActionUrl;
        	return this;
        }
        
        public Builder messageActionLabel(String messageActionLabel){
        	this.messageActionLabel = messageActionLabel;
        	return this;
        }
        
        public Builder securePicUrl(String securePicUrl){
        	this.securePicUrl = securePicUrl;
        	return this;
        }
        
        public Builder securePicThumbUrl(String securePicThumbUrl){
        	this.securePicThumbUrl = securePicThumbUrl;
        	return this;
        }

        public Builder picCaption(String picCaption){
            this.picCaption = picCaption;
            return this;
        }

        public Builder secureBinaryUrl(String secureBinaryUrl){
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

        /**
         * Stores the code as given; build() does not check it against the type boundaries.
         */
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

        /**
         * Only the numeric time is taken here; no string form is produced, so the built Message
         * keeps createdMillisStr null.
         */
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

        /**
         * Without this call the built Message has upload state 0, UPLOAD_STATE_UPLOADING.
         */
        public Builder uploadState(int uploadState) {
            this.uploadState = uploadState;
            return this;
        }

        public Builder messageUserType(int messageUserType) {
            this.messageUserType = messageUserType;
            return this;
        }

        /**
         * Without this call the built Message has source 0, SOURCE_DEVICE.
         */
        public Builder source(int source) {
            this.source = source;
            return this;
        }

        /**
         * Creates the Message through its implicit no-argument constructor and assigns its private
         * fields directly, which the nested class is allowed to do, bypassing the setters. String
         * fields are copied as references, so the Message and the Builder point to the same String
         * objects.
         */
        public Message build() {
            Message message = new Message();
            message.messageId = this.messageId;
            message.alias = this.alias;
            message.text = this.text;
            message.messageType = this.messageType;
            message.binaryUrl = this.binaryUrl;
            message.messageUserId = this.messageUserId;
            message.messageUserAlias = this.messageUserAlias;
            message.bytes = this.bytes;
            message.hostConversationId = this.hostConversationId;
            message.hostConversationAlias = this.hostConversationAlias;
            message.appId = this.appId;
            message.durationInSecs = this.durationInSecs;
            message.read = this.read;
            message.createdMillis = this.createdMillis;
            message.messageUserName = this.messageUserName;
            message.readByUser = this.readByUser;
            message.marketingId = this.marketingId;
            // The transient uploadState is still copied here, so a built Message starts with
            // whatever state the Builder held.
            message.uploadState = this.uploadState;
            message.messageUserType = this.messageUserType;
            message.picUrl = this.picUrl;
            message.picThumbUrl = this.picThumbUrl;
            message.picHeight = this.picHeight;
            message.picWidth = this.picWidth;
            message.picThumbHeight = this.picThumbHeight;
            message.picThumbWidth = this.picThumbWidth;
            message.picBytes = this.picBytes;
            message.picThumbBytes = this.picThumbBytes;
            // Source is copied with the rest; the fields after it are the secure URLs, caption and
            // action link, which arrive together with everything else in one build() call.
            message.source = this.source;
            message.secureBinaryUrl = this.secureBinaryUrl;
            message.picCaption = this.picCaption;
            message.securePicUrl = this.securePicUrl;
            message.securePicThumbUrl = this.securePicThumbUrl;
            message.messageActionUrl = this.messageActionUrl;
            message.messageActionLabel = this.messageActionLabel;
            // The returned Message shares no mutable state with the Builder, so later Builder
            // calls leave it unchanged.
            return message;
        }
    }
}
