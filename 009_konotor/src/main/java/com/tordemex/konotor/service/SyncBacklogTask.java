/*
 * Replays a queued sync. It starts both a session ping and a message sync without waiting in
 * between, then waits for each result, and deletes the entry only when both report success. A null
 * future skips the wait and keeps the entry.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Future;

public final class SyncBacklogTask implements BacklogTask {

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            ApiClient.setAccessToken(KonotorPrefs.getAppKey(context));
            // Type 3 is queued by a failed session ping, so the ping is replayed as well as the sync.
            Future<Integer> session = KonotorPrefs.startSession(context, false);
            Future<Integer> future = KonotorPrefs.syncMessages(context, false);
            if (future == null || session == null) {
                return;
            }
            Integer unreadCount = future.get();
            Integer sessionStatus = session.get();
            // A null or negative count or status counts as failure and keeps the entry. Zero
            // unread is a success.
            if (unreadCount == null || unreadCount < 0 || sessionStatus == null || sessionStatus < 0) {
                return;
            }
            BacklogStore store = new BacklogStore(context);
            // For example, 0 unread with status 0 removes the entry, while -1 for either value
            // keeps it.
            store.remove(entry.getId());
        } catch (Throwable t) {
            CommonUtils.logException(t);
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
