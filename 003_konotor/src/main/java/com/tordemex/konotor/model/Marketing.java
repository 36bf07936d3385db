/*
 * Describes one marketing message sent to an app's users: title, selection criteria, message text,
 * user count, progress, starting user and creation time. The creation time is held twice, as a
 * Timestamp and as a String, and each has its own setter. Nothing in the class keeps the two
 * consistent, so a caller that sets one must set the other. A Builder fills every field through
 * the setters, so a built object and one filled by hand by the same calls end up the same.
 */
package com.tordemex.konotor.model;

import java.sql.Timestamp;

public class Marketing {

	private long marketingId;

	/**
	 * The app this marketing message belongs to. It is stored as given and is not checked against
	 * any App.
	 */
	private long appId;

	private String title;

	private String criteria;

	/**
	 * Neither userCount nor progress is range-checked. Any int, including negative values, is
	 * stored unchanged, and both default to 0.
	 */
	private int userCount;

	private int progress;
	
	private String message;

	/**
	 * A java.sql.Timestamp, which may be null. createdTime is a separate string form that is never
	 * computed from this value in this class.
	 */
	private Timestamp created;
	
	private String createdTime;
	
	/**
	 * The id of the user who started this marketing message. It defaults to 0 when never set.
	 */
	private long startedByUserId;
	
	
	/**
	 * @return the createdTime
	 */
	public String getCreatedTime() {
		return createdTime;
	}

	/**
	 * @param createdTime the createdTime to set
	 */
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * @return the created
	 */
	public Timestamp getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
	
	/**
	 * 
	 * @return the started by user id
	 */
	public long getStartedByUserId() {
		return startedByUserId;
	}

	/**
	 * @param startedByUserId the startedByUserId to set
	 */
	public void setStartedByUserId(long startedByUserId) {
		this.startedByUserId = startedByUserId;
	}

	/**
	 * startedByUserId is not printed, so two objects that differ only in that field print the
	 * same.
	 */
	@Override
	public String toString() {
		return "Marketing [marketingId=" + marketingId + ", appId=" + appId
				+ ", title=" + title + ", criteria=" + criteria + ", userCount="
				+ userCount + ", progress=" + progress + ", message=" + message
				+ ", created=" + created + ", createdTime=" + createdTime + "]";
	}


    /**
     * Builder to build {@link Marketing}.
     */
    public static class Builder {
        private long marketingId;
        private long appId;
        private String title;
        private String criteria;
        private int userCount;
        private int progress;
        private String message;
        private Timestamp created;
        private String createdTime;
        private long startedByUserId;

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

        public Builder created(Timestamp created) {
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

        /**
         * Every field goes through its setter, and unset fields stay 0 or null. Each call returns
         * a new object, so one builder can produce several Marketing instances.
         */
        public Marketing build() {
            Marketing marketing = new Marketing();
            marketing.setMarketingId(marketingId);
            marketing.setAppId(appId);
            marketing.setTitle(title);
            marketing.setCriteria(criteria);
            marketing.setUserCount(userCount);
            marketing.setProgress(progress);
            marketing.setMessage(message);
            marketing.setCreated(created);
            marketing.setCreatedTime(createdTime);
            marketing.setStartedByUserId(startedByUserId);
            return marketing;
        }
    }
}
