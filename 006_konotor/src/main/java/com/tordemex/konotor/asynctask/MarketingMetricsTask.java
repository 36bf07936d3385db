/*
 * Reports one marketing message's seen, delivered and clicked state to the server for the stored
 * app and user ids. It returns 1 on success and -1 otherwise. A failed call serializes the status
 * into a type 6 BacklogEntry keyed by the marketing id so it can be sent later. A task built with
 * recordOnFailure set also queues the status, without trying the call at all. The builder sets the
 * status, context and flag.
 */
package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.model.MarketingMessageStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings("UnusedDeclaration")
public class MarketingMetricsTask implements Callable {
    private MarketingMessageStatus status;
    private Context context;

    private static String TAG = MarketingMetricsTask.class.getName();
    private boolean recordOnFailure;

    /**
     * When recordOnFailure is true the server is never contacted. The status goes straight to the
     * backlog and -1 is returned.
     */
    private Integer syncMetrics() {
        if (recordOnFailure) {
            recordFailure();
            return -1;
        }

        try {
            String appId = KonotorPrefs.getAppId(context);
            String userId = KonotorPrefs.getUserId(context);

            // The status must be non-null. A null status throws here and is caught, and
            // recordFailure then fails at getMarketingId and only logs.
            ApiClient.updateMarketingStatus(appId, status.getMarketingId(), userId, status.getSeen(),
                    status.getDelivered(), status.getClicked());

            return 1;
        } catch (Exception pe) {
            CommonUtils.logException(pe);
            // Any exception, from prefs or the network call, is both logged and queued.
            recordFailure();
        }
        return -1;
    }

    private void recordFailure() {
        try {
            BacklogStore eventQueue = new BacklogStore(context);

            // The whole status object is stored as JSON under kon_marketing_metrics, so a retry
            // has the id and all three flags.
            String data = new ConversationSerializer().toJson(status);
            Map<String, String> payload = new HashMap<String, String>();
            payload.put("kon_marketing_metrics", data);

            // Keyed by marketing id, so it replaces an older entry for the same id.
            BacklogEntry event = new BacklogEntry.TaskRequestBuilder()
                    .setId(String.valueOf(status.getMarketingId()))
                    .setData(payload)
                    .setType(6)
                    .setFlags(16384)
                    .build();
            eventQueue.addBacklog(event);
        } catch (Exception e) {
            // Queueing errors are swallowed after logging, so the caller still sees only -1.
            CommonUtils.logException(e);
        }

    }

    @Override
    public Object call() {
        return syncMetrics();
    }

    public static final class MarketingMetricsTaskBuilder {
        private MarketingMessageStatus status;
        private Context context;
        private boolean recordOnFailure;

        public final MarketingMetricsTaskBuilder setStatus(MarketingMessageStatus status) {
            this.status = status;
            return this;
        }

        public final MarketingMetricsTaskBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        private MarketingMetricsTaskBuilder
        setRecordOnFailure(boolean recordOnFailure) {
            this.recordOnFailure = recordOnFailure;
            return this;
        }

        /**
         * Each call returns a new task copying the builder's status, context and flag.
         */
        public final MarketingMetricsTask build() {
            MarketingMetricsTask instance = new MarketingMetricsTask();
            instance.status = this.status;
            instance.context = this.context;
            instance.recordOnFailure = this.recordOnFailure;
            return instance;
        }
    }
}
