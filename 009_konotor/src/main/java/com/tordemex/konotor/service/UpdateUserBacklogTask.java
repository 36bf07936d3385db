/*
 * Replays a queued user update. The request JSON under the data key "update" is deserialized and
 * handed to an UpdateUserTask. That task runs on a private one-thread executor while this thread
 * waits for its integer result. Any positive result deletes the entry; zero, a negative value or
 * an exception keeps it for a later pass.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.asynctask.UpdateUserTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.client.model.CreateUserRequest;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class UpdateUserBacklogTask implements BacklogTask {

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            ApiClient.setAccessToken(KonotorPrefs.getAppKey(context));
            Map<String,String> data = entry.getData();
            String updateStr = data.get("update");
            CreateUserRequest request = new ConversationSerializer().fromJson(updateStr, CreateUserRequest.class);
            UpdateUserTask task = new UpdateUserTask.Builder()
                    .context(context)
                    .request(request)
                    .build();
            // Each execution builds its own pool and shuts it down. Calling shutdown() after
            // submit still lets the task run to the end, and then lets the thread exit.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Future<Integer> future = executor.submit(task);
            executor.shutdown();
            int result = future.get();
            // Any value above 0 counts as success, unlike the marketing task, which accepts
            // exactly 1. For example, 1 and 5 both remove the entry, but 0 and -1 do not.
            if (result > 0) {
                BacklogStore backlogStore = new BacklogStore(context);
                backlogStore.remove(entry.getId());
            }
        }catch (Exception e){
            // The failure is only logged, and the backlog service goes on to the next entry.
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

        public final UpdateUserBacklogTask build(){
            UpdateUserBacklogTask task = new UpdateUserBacklogTask();
            task.context = context;
            task.entry = entry;
            return task;
        }

    }
}
