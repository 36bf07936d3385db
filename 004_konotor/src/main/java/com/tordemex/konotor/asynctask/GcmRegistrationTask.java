package com.tordemex.konotor.asynctask;

import android.content.Context;

import com.tordemex.konotor.client.ApiClient;
import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.config.KonotorPrefs;
import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

/**
 * This class handles registering gcm
 */
public class GcmRegistrationTask implements Callable {
	private static String TAG = GcmRegistrationTask.class.getName();
	private Context context;
	private static int RESULT_OK = 1;
	private static int RESULT_ERROR = -1;

	public GcmRegistrationTask() {}
	public GcmRegistrationTask(Context context) {
		this.context = context;
	}
	
	private Integer register() {
		try {
			Context localContext = context;
			try {
				// Make sure the device has the proper dependencies.
				GCMRegistrar.checkDevice(localContext);

				// Make sure the manifest was properly set.
				GCMRegistrar.checkManifest(localContext);

				// Get GCM registration id
				final String regId = GCMRegistrar.getRegistrationId(localContext);
				String userId = KonotorPrefs.getUserId(localContext);
				String appId = KonotorPrefs.getAppId(localContext);
				// Check if regid already presents
				if (regId != null && !regId.equals("")) {
					// Device is already registered on GCM, notify server.
					try {
						ApiClient.registerPushId(appId, userId, regId);
					} catch (Exception x) {
						CommonUtils.logException(x);
					}
				} else {
					if (KonotorPrefs.getNoGcm(localContext)) {
						return RESULT_OK;
					}
					String projectId = KonotorPrefs.getGcmProjectId(localContext);
					if (projectId!= null) {
						GCMRegistrar.register(localContext, new String[]{projectId});
					} else {
						GCMRegistrar.register(localContext, new String[] { "YOUR_GCM_SENDER_ID" });
					}
				}
			}catch (Exception x) {
				CommonUtils.logException(x);
			}
		} catch (Exception e) {
			CommonUtils.logException(e);
			return RESULT_ERROR;
		}
		return RESULT_OK;
	}
	
	private static void registerDevice(Context context) {
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(context);

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(context);

			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(context);
			String userId = KonotorPrefs.getUserId(context);
			String appId = KonotorPrefs.getAppId(context);
			// Check if regid already presents
			if (regId != null && !regId.equals("")) {
				// Device is already registered on GCM, notify server.
				try {
					ApiClient.registerPushId(appId, userId, regId);
				} catch (Exception x) {
					CommonUtils.logException(x);
				}
			} else {
				if (KonotorPrefs.getNoGcm(context)) {
					return;
				}
				String projectId = KonotorPrefs.getGcmProjectId(context);
				if (projectId!= null) {
					GCMRegistrar.register(context, new String[]{projectId});
				} else {
					GCMRegistrar.register(context, new String[] { "YOUR_GCM_SENDER_ID" });
				}
			}
		}catch (Exception e) {
			CommonUtils.logException(e);
		}
	}
	
	@Override
	public Object call() {
		return registerAsync();
	}
	
	private Integer registerAsync() {
		return register();
	}
	
}
