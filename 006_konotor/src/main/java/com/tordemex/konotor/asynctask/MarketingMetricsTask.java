package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.util.AppState;
import com.tordemex.konotor.util.ErrorReporter;
import com.tordemex.konotor.util.Serializer;
import com.tordemex.konotor.storage.Event;
import com.tordemex.konotor.storage.EventQueue;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.model.MarketingMessageStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sends seen/delivered/clicked counts for one marketing message. On failure it queues the status
 * and returns -1.
 */
@SuppressWarnings("UnusedDeclaration")
public class MarketingMetricsTask implements Callable {
    private MarketingMessageStatus status;
    private Context context;

    private static String TAG = MarketingMetricsTask.class.getName();
    /**
     * When true, the network call is skipped and the status is only queued. Its builder setter is
     * private, so only code inside this class can set it.
     */
    private boolean recordOnFailure;

    private Integer syncMetrics() {
        if (recordOnFailure) {
            recordFailure();
            return -1;
        }

        try {
            String serverId = AppState.getAppId(context);
            String userId = AppState.getUserAlias(context);

            ApiClient.updateMarketingMetrics(serverId, status.getMarketingId(), userId, status.getSeen(),
                    status.getDelivered(), status.getClicked());

            return 1;
        } catch (Exception pe) {
            ErrorReporter.report(pe);
            // The status is queued for a later retry. The result is still -1.
            recordFailure();
        }
        return -1;
    }

    private void recordFailure() {
        try {
            EventQueue eventQueue = new EventQueue(context);

            // The whole status is serialized, so the retry can resend every count without this
            // task.
            String data = new Serializer().serialize(status);
            Map<String, String> payload = new HashMap<String, String>();
            payload.put("kon_marketing_metrics", data);

            // Keyed by marketing id. enqueueUnique is given the same type 6 as the event.
            Event event = new Event.EventBuilder()
                    .setKey(String.valueOf(status.getMarketingId()))
                    .setData(payload)
                    .setType(6)
                    .setFlags(16384)
                    .build();
            eventQueue.enqueueUnique(event, 6);
        } catch (Exception e) {
            ErrorReporter.report(e);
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

        public final MarketingMetricsTask build() {
            MarketingMetricsTask instance = new MarketingMetricsTask();
            instance.status = this.status;
            instance.context = this.context;
            instance.recordOnFailure = this.recordOnFailure;
            return instance;
        }
    }
}
