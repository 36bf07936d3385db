/*
 * Holds one marketing record as a plain data object that extends MarketingCampaign with ids,
 * targeting criteria, send progress, picture metadata, scheduling and deeplink data. There are
 * three ways to make one: the no-argument constructor followed by setters, the copy constructor
 * that takes only the campaign fields, or the nested Builder, whose build() writes its collected
 * values straight into a new instance's fields. The copy constructor and build() assign the
 * inherited title, message, executeAt, recurringEndsAt, recurringFrequencyInSeconds, description
 * and picId fields directly. Collections and Timestamps are passed around by reference, not
 * copied, by the getters, setters, copy constructor and builder.
 */
package com.tordemex.konotor.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * model version of Marketing record
 */
public class Marketing extends MarketingCampaign {
    /**
     * Names for the delayed, one-off schedule queue and its job. Any code that registers or looks
     * up that queue depends on these exact strings, so renaming one changes what it matches.
     */
    public final static String DELAYED_QUEUE_NAME = "marketingSchedule";
    public final static String DELAYED_JOB_NAME = "marketingScheduleJob";

    /**
     * Recurring counterpart of the delayed queue and job names above. It is kept separate so
     * recurring sends are queued apart from one-off ones.
     */
    public final static String RECURRING_QUEUE_NAME = "marketingRecurring";
    public final static String RECURRING_JOB_NAME = "marketingRecurringJob";

    /**
     * Keys read from each map in deeplinkActions, one entry for the target URL and one for its
     * display label. Nothing in this class checks that a map holds them.
     */
    public static final String DEEPLINK_ACTION_URL_KEY = "url";
    public static final String DEEPLINK_ACTION_LABEL_KEY = "label";

	private long marketingId;
    private int marketingType;
	private long appId;
	private String criteria;
	private int userCount;
	private int progress;
	/**
	 * The created Timestamp and the createdTime string are stored independently. Setting one never
	 * updates the other, so a caller that needs both must set both.
	 */
	private java.sql.Timestamp created;
	private String createdTime;
	private long startedByUserId;
    /**
     * This is an int flag, not a boolean. It is stored and returned as given and is not
     * interpreted anywhere in this class.
     */
    private int doNotSave;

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

    private String picCaption;
    private String securePicUrl;
    private String securePicThumbUrl;

    /**
     * Kept as one opaque string. This class never parses or validates it.
     */
    private String notificationParams;

    private boolean recurringPaused;
    /**
     * Defaults to -1 only on the constructor paths. Builder.recurringId defaults to 0 and build()
     * always copies it, so a built record that never had recurringId(...) called holds 0, not -1.
     */
    private long recurringId = -1;
    /**
     * Defaults to -1 here and in the Builder, so the value survives build() unchanged when the
     * caller never sets it.
     */
    private long notificationExpiresInSeconds = -1;
    private long segmentId;
    private String segmentName;
    /**
     * Starts as an empty set, so the getter returns a non-null set until a setter or the Builder
     * stores null in its place.
     */
    private Set<Long> deeplinkIds = new HashSet<Long>();
    /**
     * The Builder has no field for this list, so every built record starts with an empty list. It
     * can only be filled through the setter or by adding to the list the getter returns.
     */
    private List<Map<String,String>> deeplinkActions = new ArrayList<Map<String,String>>();

    /**
     * Leaves every field at its default: recurringId and notificationExpiresInSeconds at -1, both
     * collections empty, and inherited fields as MarketingCampaign initialises them.
     */
    public Marketing(){}

    // copies the campaign fields into a new record
    public Marketing(MarketingCampaign mk){
        // Only seven campaign fields are copied. Every Marketing-specific field keeps its default,
        // for example recurringId -1 and empty deeplink collections. executeAt and recurringEndsAt
        // end up as the same mutable Timestamp objects as in mk, so changing one changes both
        // records. A null mk throws NullPointerException on the first field read.
        super();
        this.title = mk.title;
        this.message = mk.message;
        this.executeAt = mk.executeAt;
        this.recurringEndsAt = mk.recurringEndsAt;
        this.recurringFrequencyInSeconds = mk.recurringFrequencyInSeconds;
        this.description = mk.description;
        this.picId = mk.picId;
    }

    /**
     * Prints every field declared here in declaration order, then appends MarketingCampaign's own
     * toString(). Collections print through their standard List, Set and Map string forms, so the
     * order of deeplinkIds follows the HashSet's iteration order.
     */
    @Override
    public String toString() {
        return "Marketing{" +
                "marketingId=" + marketingId +
                ", marketingType=" + marketingType +
                ", appId=" + appId +
                ", criteria='" + criteria + '\'' +
                ", userCount=" + userCount +
                ", progress=" + progress +
                ", created=" + created +
                ", createdTime='" + createdTime + '\'' +
                ", startedByUserId=" + startedByUserId +
                ", doNotSave=" + doNotSave +
                ", picMimeFormat='" + picMimeFormat + '\'' +
                ", picName='" + picName + '\'' +
                ", picThumbName='" + picThumbName + '\'' +
                ", picThumbMimeFormat='" + picThumbMimeFormat + '\'' +
                ", picUrl='" + picUrl + '\'' +
                ", picThumbUrl='" + picThumbUrl + '\'' +
                ", picBytes=" + picBytes +
                ", picThumbBytes=" + picThumbBytes +
                ", picHeight=" + picHeight +
                ", picWidth=" + picWidth +
                ", picThumbHeight=" + picThumbHeight +
                ", picThumbWidth=" + picThumbWidth +
                ", picCaption='" + picCaption + '\'' +
                ", securePicUrl='" + securePicUrl + '\'' +
                ", securePicThumbUrl='" + securePicThumbUrl + '\'' +
                ", notificationParams='" + notificationParams + '\'' +
                ", recurringPaused=" + recurringPaused +
                ", recurringId=" + recurringId +
                ", notificationExpiresInSeconds=" + notificationExpiresInSeconds +
                ", segmentId=" + segmentId +
                ", segmentName='" + segmentName + '\'' +
                ", deeplinkIds=" + deeplinkIds +
                ", deeplinkActions=" + deeplinkActions +
                "} " + super.toString();
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public long getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(long segmentId) {
        this.segmentId = segmentId;
    }

    /**
     * Returns -1 when nothing set it, on either the constructor or Builder path.
     */
    public long getNotificationExpiresInSeconds() {
        return notificationExpiresInSeconds;
    }

    public void setNotificationExpiresInSeconds(long notificationExpiresInSeconds) {
        this.notificationExpiresInSeconds = notificationExpiresInSeconds;
    }

    /**
     * Returns the live set, so adding to it changes this record directly. If a Builder produced
     * the record, the set is also the one still held by that Builder.
     */
    public Set<Long> getDeeplinkIds() {
        return deeplinkIds;
    }

    /**
     * Stores the given reference without copying. Passing null makes later getDeeplinkIds() calls
     * return null.
     */
    public void setDeeplinkIds(Set<Long> deeplinkIds) {
        this.deeplinkIds = deeplinkIds;
    }

    /**
     * Returns the live list. Adding a map here is the only way a built record gets deeplink
     * actions besides the setter.
     */
    public List<Map<String, String>> getDeeplinkActions() {
        return deeplinkActions;
    }

    /**
     * Stores the caller's list by reference, so later edits the caller makes to it show up in this
     * record.
     */
    public void setDeeplinkActions(List<Map<String, String>> deeplinkActions) {
        this.deeplinkActions = deeplinkActions;
    }

    public int getMarketingType() {
        return marketingType;
    }

    public void setMarketingType(int marketingType) {
        this.marketingType = marketingType;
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

    /**
     * A free-form string with no link to getCreated(). Nothing here formats or parses it.
     */
    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Returns the stored Timestamp object itself, so a caller that mutates it changes this
     * record's value too.
     */
    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    public long getMarketingId() {
		return marketingId;
	}
	public void setMarketingId(long marketingId) {
		this.marketingId = marketingId;
	}
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public String getCriteria() {
		return criteria;
	}
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getStartedByUserId() {
		return startedByUserId;
	}
	public void setStartedByUserId(long startedByUserId) {
		this.startedByUserId = startedByUserId;
	}

    /**
     * Returns the raw int exactly as stored. This class gives no meaning to particular values.
     */
    public int getDoNotSave() {
        return doNotSave;
    }

    public void setDoNotSave(int doNotSave) {
        this.doNotSave = doNotSave;
    }

    public void setNotificationParams(String notificationParams) {
        this.notificationParams = notificationParams;
    }

    public String getNotificationParams() {
        return notificationParams;
    }

    /**
     * Backed by recurringPaused. The Builder sets it under the name recurringIsPaused.
     */
    public boolean isRecurringPaused() {
        return recurringPaused;
    }
    
    public void setRecurringPaused(boolean recurringPaused) {
        this.recurringPaused = recurringPaused;
    }

    /**
     * Returns -1 for records built by constructor without a set value, but 0 for records made by
     * the Builder without recurringId(...).
     */
    public long getRecurringId() {
        return recurringId;
    }

    public void setRecurringId(long recurringId) {
        this.recurringId = recurringId;
    }


	
	/**
	 * Collects values through chainable setters that each return this, then build() copies them
	 * into a new Marketing. The Builder has no setters for picMimeFormat, picName, picThumbName,
	 * picThumbMimeFormat or deeplinkActions, so built records leave those at their defaults.
	 * build() can be called more than once. Each call makes a new record, but all of them share
	 * the one deeplinkIds set.
	 */
	public static class Builder {

		private long marketingId;
        private int marketingType;
		private long appId;
		private String title;
        private String criteria;
        private int userCount;
        private int progress;

        private String message;
        private java.sql.Timestamp created;
		private String createdTime;
		private long startedByUserId;
		private int doNotSave;

        private String picUrl;
        private String picThumbUrl;
        private int picHeight;
        private int picWidth;
        private int picThumbHeight;
        private int picThumbWidth;
        private int picBytes;
        private int picThumbBytes;

        private String picCaption;
        /**
         * Defaults to -1 and is always copied into the inherited picId by build(), so a built
         * record without picId(...) carries -1.
         */
        private long picId = -1;

        private String securePicUrl;
        private String securePicThumbUrl;
        private String notificationParams;

        private Timestamp executeAt;
        /**
         * An int, matching the inherited field it is copied into.
         */
        private int recurringFrequencyInSeconds;

        private java.sql.Timestamp recurringEndsAt;
        /**
         * Copied into Marketing.recurringPaused. The names differ, but the meaning is the same
         * flag.
         */
        private boolean recurringIsPaused;
        /**
         * Defaults to 0 here, unlike Marketing's -1 default, because build() copies it
         * unconditionally.
         */
        private long recurringId;
		private String description;

        /**
         * Same -1 default as in Marketing, so an unset value survives build() unchanged.
         */
        private long notificationExpiresInSeconds = -1;
        /**
         * This empty set is handed to every record the Builder builds unless deeplinkIds(...)
         * replaces it, so the records share one instance.
         */
        private Set<Long> deeplinkIds = new HashSet<Long>();
        private long segmentId;
        private String segmentName;

        public Builder notificationExpiresInSeconds(long notificationExpiresInSeconds) {
            this.notificationExpiresInSeconds = notificationExpiresInSeconds;
            return this;
        }

        public Builder segmentId(long segmentId) {
            this.segmentId = segmentId;
            return this;
        }

        public Builder segmentName(String segmentName) {
            this.segmentName = segmentName;
            return this;
        }

        public Builder marketingType(int marketingType){
            this.marketingType = marketingType;
            return this;
        }

        public Builder securePicUrl(String securePicUrl) {
            this.securePicUrl = securePicUrl;
            return this;
        }

        public Builder securePicThumbUrl(String securePicThumbUrl) {
            this.securePicThumbUrl = securePicThumbUrl;
            return this;
        }

        public Builder picCaption(String picCaption) {
            this.picCaption = picCaption;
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

        public Builder marketingId(long marketingId) {
			this.marketingId = marketingId;
			return this;
		}
		public Builder appId(long appId) {
			this.appId = appId;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

        public Builder criteria(String criteria) {
			this.criteria = criteria;
			return this;
		}
        public Builder userCount(int userCount) {
			this.userCount = userCount;
			return this;
		}
        public Builder progress(int progress) {
			this.progress = progress;
			return this;
		}
        public Builder message(String message) {
			this.message = message;
			return this;
		}
        public Builder created(java.sql.Timestamp created) {
			this.created = created;
			return this;
		}
        public Builder createdTime(String createdTime) {
			this.createdTime = createdTime;
			return this;
		}
		public Builder startedByUserId(long startedByUserId) {
			this.startedByUserId = startedByUserId;
			return this;
		}
        public Builder doNotSave(int doNotSave) {
			this.doNotSave = doNotSave;
			return this;
		}

        public Builder notificationParams(String notificationParams) {
            this.notificationParams = notificationParams;
            return this;
        }

        /**
         * The Timestamp reference is stored as given and passed on to the built record without
         * copying.
         */
        public Builder executeAt(Timestamp executeAt) {
            this.executeAt = executeAt;
            return this;
        }

        /**
         * Stored by reference like executeAt. A null here gives the built record a null
         * recurringEndsAt.
         */
        public Builder recurringEndsAt(java.sql.Timestamp recurringEndsAt) {
            this.recurringEndsAt = recurringEndsAt;
            return this;
        }

        public Builder recurringFrequencyInSeconds(int recurringFrequencyInSeconds) {
            this.recurringFrequencyInSeconds = recurringFrequencyInSeconds;
            return this;
        }

        public Builder recurringIsPaused(boolean recurringIsPaused) {
            this.recurringIsPaused = recurringIsPaused;
            return this;
        }

        public Builder recurringId(long recurringId) {
            this.recurringId = recurringId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder picId(long picId) {
            this.picId = picId;
            return this;
        }

        /**
         * Stores the caller's set by reference. A null makes the built record's getDeeplinkIds()
         * return null.
         */
        public Builder deeplinkIds(Set<Long> deeplinkIds) {
            this.deeplinkIds = deeplinkIds;
            return this;
        }

        /**
         * Assigns the fields directly instead of calling setters, so no setter logic runs. Fields
         * with no Builder setter are not touched.
         */
        public Marketing build(){
            Marketing m = new Marketing();
            m.marketingId = marketingId;
            m.marketingType = marketingType;
            m.appId = appId;
            m.title = title;
            m.criteria = criteria;
            m.userCount = userCount;
            m.progress = progress;
            m.message = message;
            m.created = created;
            m.createdTime = createdTime;
            m.startedByUserId = startedByUserId;
            m.doNotSave = doNotSave;
            // Inherited fields such as title, message and description are written directly here.
            // build() relies on them being accessible from this class.
            m.description = description;
            m.picUrl = picUrl;
            m.picThumbUrl = picThumbUrl;
            m.picHeight = picHeight;
            m.picWidth = picWidth;
            m.picThumbHeight = picThumbHeight;
            m.picThumbWidth = picThumbWidth;
            m.picBytes = picBytes;
            m.picThumbBytes = picThumbBytes;
            m.picCaption = picCaption;
            m.securePicUrl = securePicUrl;
            m.securePicThumbUrl = securePicThumbUrl;
            m.notificationParams = notificationParams;
            m.notificationExpiresInSeconds = notificationExpiresInSeconds;
            m.executeAt = executeAt;
            m.segmentId = segmentId;
            m.segmentName = segmentName;
            // Moves the Builder's recurringIsPaused into the record's recurringPaused field.
            m.recurringPaused = recurringIsPaused;
            m.recurringFrequencyInSeconds = recurringFrequencyInSeconds;
            m.recurringEndsAt = recurringEndsAt;
            // Copied even when never set, which overwrites Marketing's -1 default with the
            // Builder's 0.
            m.recurringId = recurringId;
            m.picId = picId;
            // Hands over the Builder's own set instead of a copy, so later builds and edits
            // through either object share it.
            m.deeplinkIds = deeplinkIds;
            return m;
        }
	}

}
