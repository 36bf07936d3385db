package com.tordemex.konotor.model;

import java.sql.Timestamp;

/***
 * Campaign part of a marketing record: what is sent and when. The fields are package-visible,
 * so Marketing and its Builder copy them directly.
 */
public class MarketingCampaign {
    String title;
    String message;
    Timestamp executeAt;
    Timestamp recurringEndsAt;
    int recurringFrequencyInSeconds;
    String description;
    long picId;

    public MarketingCampaign() {}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "MarketingCampaign{" +
                "title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", executeAt=" + executeAt +
                ", recurringEndsAt=" + recurringEndsAt +
                ", recurringFrequencyInSeconds=" + recurringFrequencyInSeconds +
                ", description='" + description + '\'' +
                ", picId=" + picId +
                '}';
    }
}
