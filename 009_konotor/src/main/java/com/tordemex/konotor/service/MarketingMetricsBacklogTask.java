/*
 * Replays a queued marketing-message status report. The status JSON is read from the entry data
 * and deserialized, then wrapped in a MarketingStatusTask. That task runs on its own one-thread
 * executor while this thread waits for it. Only a result of exactly 1 deletes the entry; any other
 * value, or an exception, keeps it for a later pass.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.asynctask.MarketingStatusTask;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.MarketingMessageStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MarketingMetricsBacklogTask implements BacklogTask {

    private static String TAG = MarketingMetricsBacklogTask.class.getName();

    private Context context;
    private BacklogEntry entry;

    @Override
    public final void execute() {
        try {
            ApiClient.setAccessToken(KonotorPrefs.getAppKey(context));
            Map<String,String> data = entry.getData();
            String statusStr = data.get("kon_marketing_metrics");
            MarketingMessageStatus status = new ConversationSerializer().fromJson(statusStr,MarketingMessageStatus.class);
            MarketingStatusTask task = new MarketingStatusTask.Builder()
                    .setContext(context)
                    .setStatus(status)
                    .build();
            // A new pool is made for each execution. Calling shutdown() right after submit still
            // lets the submitted task finish, and then lets the pool's thread end, so no thread
            // outlives the task.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Future<Integer> future = executor.submit(task);
            executor.shutdown();
            // get() blocks until the task ends. An exception thrown inside the task comes back
            // here as an ExecutionException, is caught below, and the entry is kept.
            int result = future.get();
            // For example, a result of 0 or 2 returns here without removing anything.
            if(result != 1) {
                return;
            } else {
                BacklogStore backlogStore = new BacklogStore(context);
                backlogStore.remove(entry.getId());
            }
        } catch (Exception e) {
            CommonUtils.logException(e);
        }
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

        public final MarketingMetricsBacklogTask build(){
            MarketingMetricsBacklogTask task = new MarketingMetricsBacklogTask();
            task.context = context;
            task.entry = entry;
            return task;
        }

    }
}
