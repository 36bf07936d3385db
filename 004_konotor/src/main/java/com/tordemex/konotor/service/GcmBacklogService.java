/*
 * Retries registering a push registration id kept as a backlog entry, but only once a user exists.
 * It returns early until KonotorPrefs reports the user as created, then waits on registerGcm's
 * future and deletes the entry only when that result is true. Exceptions are logged and the entry
 * is kept.
 */
package com.tordemex.konotor.service;

import android.content.Context;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.concurrent.Future;

public class GcmBacklogService implements BacklogTask {
	public GcmBacklogService() {

	}
	@Override
	public final void execute() {
		try {
			// The entry's id is itself the registration id, so no payload is read from the data
			// map.
			String regId = pendingData.getId();
			
			boolean isUserExists = KonotorPrefs.isUserCreated(context);
			if(isUserExists == false) {
				return;
			}
			
			Future<Boolean> result = KonotorPrefs.registerGcm(this.context, regId);
			
			// get blocks until registration finishes. A null result would throw when it is unboxed
			// below, and that exception is caught.
			Boolean isGcmUpdated = result.get();
			
			if(isGcmUpdated == false) {
				return;
			}
			
			BacklogStore bstore = new BacklogStore(context);
			bstore.remove(pendingData.getId());
			
		} catch(Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	public static final class GcmBacklogServiceBuilder {
		private Context context;
		private BacklogEntry pendingData;
		
		public GcmBacklogServiceBuilder() {
			
		}
		
		public final GcmBacklogServiceBuilder setContext(Context context) {
			this.context = context;
			return this;
		}
		
		public final GcmBacklogServiceBuilder setPendingData(BacklogEntry pendingData) {
			this.pendingData = pendingData;
			return this;
		}
		
		public final GcmBacklogService build() {
			GcmBacklogService service = new GcmBacklogService();
			service.context = this.context;
			service.pendingData = this.pendingData;
			return service;
		}
		
	}
	private Context getContext() {
		return context;
	}
	private void setContext(Context context) {
		this.context = context;
	}
	private BacklogEntry getPendingData() {
		return pendingData;
	}
	private void setPendingData(BacklogEntry pendingData) {
		this.pendingData = pendingData;
	}
	private Context context;
	private BacklogEntry pendingData;
	private static String LOG_TAG = GcmBacklogService.class.getName();
}
