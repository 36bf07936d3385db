package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.util.AppState;
import com.tordemex.konotor.util.ErrorReporter;
import com.tordemex.konotor.storage.Event;
import com.tordemex.konotor.storage.EventQueue;
import com.tordemex.konotor.client.ApiClient;

import java.util.concurrent.Callable;

/**
 * Callable that syncs app data for the current user. Returns 1 when synced, 0 when no user has
 * been created yet, and -1 when the sync failed.
 */
public class AppDataSyncTask implements Callable {
    private static String TAG = AppDataSyncTask.class.getName();
    private Context context;

    /**
     * Defaults to true here, but the builder's flag defaults to false. A task from build() only
     * queues a retry if setReportFailures(true) was called.
     */
    private boolean reportFailures = true;

    private Integer syncAppData() {

        try {
            if (!AppState.isUserCreated(context)) {
                return 0;
            }

            String userId = AppState.getUserAlias(context);
            String serverId = AppState.getAppId(context);

            ApiClient.syncAppData(serverId, userId);
            return 1;
        } catch (Exception ex) {
            // A failure while queuing the retry is only reported, so call() does not throw from
            // this path.
            try {
                if (reportFailures) {
                    // Queue the sync so that it is retried later
                    Event event = new Event.EventBuilder()
                            .setKey(String.valueOf(System.currentTimeMillis()))
                            .setType(3)
                            .build();

                    EventQueue queue = new EventQueue(context);
                    queue.enqueue(event);
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        // Reached only through the catch above.
        return -1;
    }

    @Override
    public Object call() {
        return syncAppData();
    }

    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static final class AppDataSyncTaskBuilder {
        private Context context;
        private boolean reportFailures;

        public final AppDataSyncTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public final AppDataSyncTaskBuilder setReportFailures(boolean reportFailures) {
            this.reportFailures = reportFailures;
            return this;
        }

        public final AppDataSyncTask build() {
            AppDataSyncTask instance = new AppDataSyncTask();
            instance.setContext(context);
            instance.reportFailures = this.reportFailures;
            return instance;
        }

    }


}
