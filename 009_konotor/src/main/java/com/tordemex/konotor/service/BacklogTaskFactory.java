/*
 * Maps a stored backlog entry to the task that replays it, choosing the task class from the
 * entry's integer type code and giving each task the same entry and context. The backlog service
 * calls this once for each entry in a pass and runs the returned task straight away.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.db.BacklogEntry;

public final class BacklogTaskFactory {

    /**
     * For example, an entry whose getType() returns 2 becomes a MessageUploadBacklogTask. A type
     * of 7 throws; the backlog service catches that per entry, so the entry stays stored and fails
     * again on every later pass.
     */
    public static BacklogTask create(BacklogEntry entry, Context context){
        int type = entry.getType();
        switch(type){
            case 1:
                return new CreateUserBacklogTask.Builder()
                        .withEntry(entry)
                        .withContext(context)
                        .build();
            case 2:
                return new MessageUploadBacklogTask.Builder()
                        .withEntry(entry)
                        .withContext(context)
                        .build();
            case 3:
                return new SyncBacklogTask.Builder()
                        .withContext(context)
                        .withEntry(entry)
                        .build();
            case 4:
                return new GcmUpdateBacklogTask.Builder()
                        .withContext(context)
                        .withEntry(entry)
                        .build();
            case 5:
                return new UpdateUserBacklogTask.Builder()
                        .withContext(context)
                        .withEntry(entry)
                        .build();
            case 6:
                return new MarketingMetricsBacklogTask.Builder()
                        .withContext(context)
                        .withEntry(entry)
                        .build();
            default:
                throw new RuntimeException("Unknown type " + type);
        }
    }
}
