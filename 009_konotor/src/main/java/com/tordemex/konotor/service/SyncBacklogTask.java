package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.util.ChatSettings;
import com.tordemex.konotor.util.ErrorLogger;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Future;

/**
 * Handles backlog type 3 by retrying a message sync.
 */
public final class SyncBacklogTask implements BacklogTask {

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            ApiClient.configure(ChatSettings.getApiKey(context));
            Future<Integer> future = ChatSettings.syncMessages(context, false);
            // A null future means no sync was started, so the entry is kept for the next pass.
            if (future == null) {
                return;
            }
            Integer unreadCount = future.get();
            // A null or negative count counts as failure and keeps the entry. Zero unread is a
            // success.
            if (unreadCount == null || unreadCount < 0) {
                return;
            }
            BacklogStore store = new BacklogStore(context);
            store.remove(entry.getId());
        } catch (Throwable t) {
            ErrorLogger.logException(t);
        }
    }

    public static final class Builder {

        private Context context;
        private BacklogEntry entry;

        public final Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public final Builder withEntry(BacklogEntry entry) {
            this.entry = entry;
            return this;
        }

        public final SyncBacklogTask build() {
            SyncBacklogTask task = new SyncBacklogTask();
            task.context = context;
            task.entry = entry;
            return task;
        }
    }
}
