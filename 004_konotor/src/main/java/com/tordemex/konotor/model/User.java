package com.tordemex.konotor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A user of the host app as the server knows it. The JSON names are the field names:
 * identifier, name, email, meta and alias.
 */
public class User {

    private String identifier;
    private String name;
    private String email;
    private Map<String, String> meta;
    private String alias;

    private User() {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The map is the user's own and may be written to; it is null when no meta was given.
     */
    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public static class Builder {
        private String identifier;
        private String name;
        private String email;
        private String alias;
        private Map<String, String> meta;

        public Builder() {
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder meta(Map<String, String> meta) {
            this.meta = meta;
            return this;
        }

        /**
         * The meta map is copied, so entries added to the user later do not reach the map given to
         * {@link #meta(Map)}.
         */
        public User build() {
            User user = new User();
            user.identifier = identifier;
            user.name = name;
            user.email = email;
            user.alias = alias;
            if (meta != null) {
                user.meta = new HashMap<String, String>(meta);
            }
            return user;
        }
    }
}
