package com.tordemex.konotor;

import android.app.Application;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared setup of this module's tests: a fresh host app that talks to the replacement server under its
 * own app id, an empty message store and backlog, and the SDK's process-wide flags as in a new process.
 */
abstract class KonotorHost {

	final String appId;
	final String appKey;
	ReplacementServer server;
	Application app;
	Konotor konotor;

	KonotorHost(String appId) {
		this.appId = appId;
		this.appKey = "key" + appId;
	}

	@Before
	public void freshHost() throws Exception {
		server = ReplacementServer.shared();
		server.addApp(appId, appKey);
		app = RuntimeEnvironment.getApplication();
		konotor = Konotor.getInstance(app);
		restartProcess();
		staticField(KonotorFeedbackActivity.class, "inboxVisible").set(null, false);
		KonotorPrefs.speakerPhoneEnabled = true;
		KonotorPrefs.userMeta.clear();
		new MessageStore(app);
		// konotor.db stays open for the whole run (DatabaseHelper keeps it), so earlier tests' rows go here.
		DatabaseHelper.getDatabase().delete("message", null, null);
		DatabaseHelper.getDatabase().delete("bl", null, null);
	}

	/** Clears the SDK's once-per-process init flag, as a new process of the host app has it. */
	static void restartProcess() throws Exception {
		((AtomicBoolean) staticField(Konotor.class, "initCompleted").get(null)).set(false);
	}

	/** The host's first start: init, then wait until the SDK has created the user on the server. */
	String startNewUser() throws Exception {
		konotor.init(appId, appKey);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return KonotorPrefs.isUserCreated(app) && KonotorPrefs.getUserId(app) != null;
			}
		});
		return KonotorPrefs.getUserId(app);
	}

	/** Runs the main looper until the SDK's background work makes the condition true (20 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
