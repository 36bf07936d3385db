/*
 * Replays a queued messaging registration, but only once a user exists. Until the user-created
 * flag is set, it returns without touching the entry, so the entry waits for a later pass.
 * Otherwise it calls KonotorPrefs.registerGcm with the entry id and blocks on the returned future.
 * The entry is deleted only when the result is true; false or an exception keeps it.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Future;

public class GcmUpdateBacklogTask implements BacklogTask {

    private static String TAG = GcmUpdateBacklogTask.class.getName();

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try{
            final String entryId = entry.getId();
            boolean userExists = KonotorPrefs.isUserCreated(context);
            if(!userExists){
                // The user does not exist yet; the entry is processed later
                return;
            }
            Future<Boolean> future = KonotorPrefs.registerGcm(context,entryId);
            // get() holds the backlog service's worker thread until registration completes, so the
            // next entry does not start before then.
            boolean result = future.get();
            if(!result) {
                return;
            } else {
                BacklogStore backlogStore = new BacklogStore(context);
                backlogStore.remove(entry.getId());
            }
        }catch(Exception e){
            CommonUtils.logException(e);
        }
    }


    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private BacklogEntry getEntry() {
        return entry;
    }

    private void setEntry(BacklogEntry entry) {
        this.entry = entry;
    }

    public static final class Builder{
        private Context context;
        private BacklogEntry entry;

        public final Builder withContext(Context context){
            this.context = context;
            return this;
        }

        public final Builder withEntry(BacklogEntry entry){
            this.entry = entry;
            return this;
        }

        public final GcmUpdateBacklogTask build(){
            GcmUpdateBacklogTask task = new GcmUpdateBacklogTask();
            task.context = context;
            task.entry = entry;
            return task;
        }

    }
}
