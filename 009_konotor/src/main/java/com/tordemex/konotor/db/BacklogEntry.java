package com.tordemex.konotor.db;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the backlog table bl: a job that failed and waits to be retried. The type says which
 * job it is (1 create user, 2 message upload, 3 session/sync, 4 GCM, 5 update user, 6 marketing),
 * the data map holds what the job needs to run again.
 */
public class BacklogEntry {

    private String id;
    private int type;
    private int flags;
    private long createdMillis;
    private Map<String, String> data = new HashMap<String, String>();

    private BacklogEntry() {
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Never null; an entry stored without data gives an empty map.
     */
    public Map<String, String> getData() {
        return data;
    }

    int getFlags() {
        return flags;
    }

    long getCreatedMillis() {
        return createdMillis;
    }

    void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    @Override
    public String toString() {
        return "BacklogEntry[id=" + id + ", type=" + type + ", flags=" + flags + ", data=" + data + "]";
    }

    public static class TaskRequestBuilder {
        private String id;
        private int type;
        private int flags;
        private Map<String, String> data;

        public TaskRequestBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public TaskRequestBuilder setData(Map<String, String> data) {
            this.data = data;
            return this;
        }

        public TaskRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Stored in the priority column; 0 when never set.
         */
        public TaskRequestBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public BacklogEntry build() {
            BacklogEntry entry = new BacklogEntry();
            entry.id = id;
            entry.type = type;
            entry.flags = flags;
            entry.createdMillis = System.currentTimeMillis();
            if (data != null) {
                entry.data = new HashMap<String, String>(data);
            }
            return entry;
        }
    }
}
