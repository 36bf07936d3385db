/*
 * Replays a marketing message status report. It deserializes a MarketingMessageStatus stored under
 * "kon_marketing_metrics", runs a MarketingStatusTask on a one-thread executor and blocks for its
 * Integer result. The backlog entry is removed only when that result is 1. Any other code, or any
 * exception, keeps the entry queued.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.asynctask.MarketingStatusTask;
import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.ConversationSerializer;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.model.MarketingMessageStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MarketingMetricsService implements BacklogTask {
	public MarketingMetricsService() {

	}
	@Override
    public final void execute() {
		try {
			String appKey = KonotorPrefs.getAppKey(context);
			// The token must be set before the status task contacts the server.
			ApiClient.setAccessToken(appKey);
			
			Map backlogPayLoad = pendingData.getData();
			String serializedStatus =  (String)backlogPayLoad.get("kon_marketing_metrics");
			ConversationSerializer convSerializer = new ConversationSerializer();
			MarketingMessageStatus status = convSerializer.fromJson(serializedStatus, MarketingMessageStatus.class);
			
			MarketingStatusTask task = new MarketingStatusTask.Builder().setContext(context).setStatus(status).build();
            // Each run creates its own one-thread pool. Calling shutdown right after submit still
            // lets the queued task finish, but the pool accepts no more work and its thread ends
            // when the task completes.
            ExecutorService excs = Executors.newFixedThreadPool(1);
            Future<Integer> result = excs.submit(task);

			excs.shutdown();

			// Blocks the calling thread until the task completes. An exception thrown inside the
			// task arrives as an ExecutionException and is caught below.
			Integer rc = result.get();
			
			// If the task returns null, unboxing throws a NullPointerException, which is caught,
			// so the entry stays queued. For example, a result of 0 or 2 also keeps the entry.
			if(rc != 1) {
				return;
			}
			
			BacklogStore store = new BacklogStore(context);
			store.remove(pendingData.getId());
            
        } catch(Exception e) {
            CommonUtils.logException(e);
        }
    	
    }
    
    public static final class MarketingMetricsServiceBuilder {
    	private Context context;
    	private BacklogEntry pendingData;
    	
    	public MarketingMetricsServiceBuilder() {
    		
    	}
    	
    	public final MarketingMetricsServiceBuilder setContext(Context context) {
    		this.context = context;
    		return this;
    	}
    	
    	public final MarketingMetricsServiceBuilder setPendingData(BacklogEntry pendingData) {
    		this.pendingData = pendingData;
    		return this;
    	}
    	
    	public final MarketingMetricsService build() {
    		MarketingMetricsService service = new MarketingMetricsService();
    		service.context = context;
    		service.pendingData = pendingData;
    		return service;
    	}
    }
    
    private Context context;
    private BacklogEntry pendingData;
    private static String LOG_TAG = MarketingMetricsService.class.getName();
}
