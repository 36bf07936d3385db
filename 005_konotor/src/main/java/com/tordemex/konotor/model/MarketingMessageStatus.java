/*
 * Holds per-user delivery, seen and click counters for one marketing message, built either through
 * setters or through the nested Builder. Two statuses are equal, and hash alike, when their
 * marketingId and userId match. The three counters play no part, so statuses that differ only in
 * counts collapse to one entry in a HashSet or a HashMap key.
 */
package com.tordemex.konotor.model;

public class MarketingMessageStatus {
    private int delivered;
    private int seen;
    private int clicked;
    private long marketingId;
    private long userId;

    public int getDelivered() {
        return delivered;
    }

    public void setDelivered(int delivered) {
        this.delivered = delivered;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getClicked() {
        return clicked;
    }

    public void setClicked(int clicked) {
        this.clicked = clicked;
    }

    public long getMarketingId() {
        return marketingId;
    }

    public void setMarketingId(long marketingId) {
        this.marketingId = marketingId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Collects the five values and copies them into a fresh status on build. Anything not set
     * stays 0, and each build call returns a new object, so one Builder can yield several.
     */
    public static class Builder {
        private int delivered;

        private int seen;

        private int clicked;

        private long marketingId;

        private long userId;

        public Builder() {

        }

        public Builder delivered(int delivered) {
            this.delivered = delivered;
            return this;
        }

        public Builder seen(int seen) {
            this.seen = seen;
            return this;
        }

        public Builder clicked(int clicked) {
            this.clicked = clicked;
            return this;
        }

        public Builder marketingId(long marketingId) {
            this.marketingId = marketingId;
            return this;
        }

        public Builder userId(long userId) {
            this.userId = userId;
            return this;
        }

        public MarketingMessageStatus build() {
            MarketingMessageStatus status = new MarketingMessageStatus();
            status.delivered = delivered;
            status.seen = seen;
            status.clicked = clicked;
            status.marketingId = marketingId;
            status.userId = userId;
            return status;
        }
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines them with
        // the usual 31 multiplier; for marketingId 5 and userId 7 this gives 31*1+5 = 36, then
        // 31*36+7 = 1123.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (marketingId ^ (marketingId >>> 32));
        result = prime * result + (int) (userId ^ (userId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MarketingMessageStatus other = (MarketingMessageStatus) obj;
        if (marketingId != other.marketingId)
            return false;
        if (userId != other.userId)
            return false;
        return true;
    }
}
