/*
 * Holds one application record: name, numeric id, alias, key, logo location, type, creation time
 * and users, with a Builder that fills it in a single chain. Equality and hashing use only alias
 * and appKey. Two records with the same pair are therefore equal even when their ids, names or
 * types differ, which matters when Apps are kept in sets or used as map keys.
 */
package com.tordemex.konotor.model;

import java.util.List;

public class App {

    public static final String INDEX_OWNER_ID = "app_owner_id";

    /**
     * Intended values for appType. The field accepts any int, and an App whose type was never set
     * holds 0, which matches neither constant.
     */
    public static final int APP_TYPE_ANDROID = 1;
    public static final int APP_TYPE_IPHONE = 2;

    private String appName;
    private long appId;
    private String alias;

    private String appKey;

    private String appLogoUrl;
    private int appType;
    private long createdMillis;

    /**
     * users has no getter or setter. Only Builder.build and toString touch it.
     */
    private List<User> users;

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppLogoUrl() {
        return appLogoUrl;
    }

    public void setAppLogoUrl(String appLogoUrl) {
        this.appLogoUrl = appLogoUrl;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    /**
     * Mixes alias and appKey with the multiplier 31, and a null field counts as 0. Example with
     * both null: 31*1+0 = 31, then 31*31+0 = 961. Any field added to equals must also be added
     * here, or equal objects could hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        result = prime * result + ((appKey == null) ? 0 : appKey.hashCode());
        return result;
    }

    /**
     * Equal when both are the same class and alias and appKey each match, with null matching only
     * null. Ids, names and other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // getClass instead of instanceof, so an instance of a subclass never equals a plain App,
        // and the relation stays symmetric.
        if (getClass() != obj.getClass()) return false;
        App other = (App) obj;
        if (alias == null) {
            if (other.alias != null) return false;
        } else if (!alias.equals(other.alias)) return false;
        if (appKey == null) {
            if (other.appKey != null) return false;
        } else if (!appKey.equals(other.appKey)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "App [appName=" + appName + ", appId=" + appId + ", alias=" + alias + ", appKey=" + appKey + ", appLogoUrl="
                + appLogoUrl + ", appType=" + appType + ", createdMillis=" + createdMillis + ", users=" + users
                + "]";
    }


    /**
     * Builder to build {@link App}.
     */
    public static class Builder {
        private String appName;
        private long appId;
        private String alias;
        private String appKey;
        private String appLogoUrl;
        private int appType;
        private long createdMillis;
        private List<User> users;

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appId(long appId) {
            this.appId = appId;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appLogoUrl(String appLogoUrl) {
            this.appLogoUrl = appLogoUrl;
            return this;
        }

        public Builder appType(int appType) {
            this.appType = appType;
            return this;
        }

        public Builder createdMillis(long createdMillis) {
            this.createdMillis = createdMillis;
            return this;
        }

        public Builder users(List<User> users) {
            this.users = users;
            return this;
        }

        /**
         * Unset builder fields stay 0 or null. users is assigned directly because App has no
         * setter for it, so the App and the builder hold the same list reference, and changes made
         * through one show through the other.
         */
        public App build() {
            App app = new App();
            app.setAppName(appName);
            app.setAppId(appId);
            app.setAlias(alias);
            app.setAppKey(appKey);
            app.setAppLogoUrl(appLogoUrl);
            app.setAppType(appType);
            app.setCreatedMillis(createdMillis);
            app.users = this.users;
            return app;
        }
    }
}
