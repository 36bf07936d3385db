package com.tordemex.konotor.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Records a session (KonotorPrefs.startSession) each time the app comes to the foreground, that
 * is when the first of its activities starts. The callbacks run on the main thread.
 */
public class SessionLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private int startedActivities = 0;

	public SessionLifecycleCallbacks(){
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if(startedActivities == 0){
			KonotorPrefs.startSession(activity.getApplicationContext());
		}
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if(startedActivities > 0){
			startedActivities--;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
