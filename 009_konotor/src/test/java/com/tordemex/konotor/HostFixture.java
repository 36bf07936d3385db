package com.tordemex.konotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.stubs.server.ReplacementServer;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host app around flavour 009 as the tests drive it: a fresh process (the SDK's statics as loaded, empty
 * settings and store), the replacement server holding this class's app, and the steps a host takes.
 */
abstract class HostFixture {

	static ReplacementServer server;

	final String appId;
	final String appKey;
	Application app;

	HostFixture(String appId) {
		this.appId = appId;
		this.appKey = "key-" + appId;
	}

	@Before
	public void startProcess() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL and NTP classes read their settings
		SntpServer.shared();
		server.addApp(appId, appKey);
		app = RuntimeEnvironment.getApplication();
		restartProcess();
		// Robolectric hosts have no app icon; the screen and the notifications show it.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
	}

	/** A new process of the host app: the SDK's static state as loaded; what it stored stays. */
	void restartProcess() throws Exception {
		Field initCompleted = Konotor.class.getDeclaredField("initCompleted");
		initCompleted.setAccessible(true);
		((AtomicBoolean) initCompleted.get(null)).set(false);
		KonotorPrefs.userMeta.clear();
		KonotorPrefs.speakerPhoneEnabled = true;
		KonotorPrefs.playingMessageAlias = null;
		// DatabaseHelper keeps the konotor.db it opened first; this test's app opens its own.
		for (String name : new String[] {"instance", "database"}) {
			Field field = DatabaseHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		DatabaseHelper.getInstance(app, 5);
	}

	Konotor konotor() {
		return Konotor.getInstance(app);
	}

	/** The first start of the app: init creates the user; returns its id once the server holds it. */
	String initNewUser() throws Exception {
		konotor().init(appId, appKey);
		waitFor(() -> KonotorPrefs.isUserCreated(app));
		final String userId = KonotorPrefs.getUserId(app);
		// The tasks that follow the creation are done when the server holds the client version.
		waitFor(() -> server.getClientVersion(appId, userId) != null);
		return userId;
	}

	/** The feedback screen as the host opens it: launchFeedbackScreen from one of its activities. */
	ActivityController<KonotorFeedbackActivity> openScreen() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Konotor.getInstance(host).launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(KonotorFeedbackActivity.class, open).setup();
	}

	List<Integer> backlogTypes() {
		List<Integer> types = new ArrayList<Integer>();
		for (BacklogEntry entry : new BacklogStore(app).getAll()) {
			types.add(entry.getType());
		}
		return types;
	}

	/** Runs the main looper until the SDK's background work makes the condition true (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
