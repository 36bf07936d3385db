package com.tordemex.konotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.db.MessageStore;
import com.tordemex.stubs.server.ReplacementServer;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fresh host app of flavour 010 against the replacement server, with the SDK's process-wide state (Konotor's init
 * flag and lifecycle callback, the shared meta, the open database, the screen's visibility) as at a process start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	protected static ReplacementServer server;
	protected Application app;
	protected Konotor konotor;

	/** Each test class uses its own numeric app id. */
	protected abstract String appId();

	protected String appKey() {
		return "key-" + appId();
	}

	@Before
	public void freshProcess() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL class reads its setting
		server.addApp(appId(), appKey());
		SntpServer.shared();
		app = RuntimeEnvironment.getApplication();
		// The host app's icon, which the screen shows beside support's messages (Robolectric hosts have none).
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		startNewProcess();
		KonotorPrefs.userMeta.clear();
		new MessageStore(app);
		DatabaseHelper.getDatabase().delete("message", null, null);
		DatabaseHelper.getDatabase().delete("bl", null, null);
		konotor = Konotor.getInstance(app);
	}

	/** What a new process of the host app starts with: no init done, no lifecycle callback, no open screen. */
	protected void startNewProcess() throws Exception {
		((AtomicBoolean) field(Konotor.class, "initCompleted").get(null)).set(false);
		Field callback = field(Konotor.class, "lifecycleCallback");
		Object installed = callback.get(Konotor.getInstance(app));
		if (installed != null) {
			app.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) installed);
		}
		callback.set(Konotor.getInstance(app), null);
		field(KonotorFeedbackActivity.class, "inboxVisible").set(null, false);
	}

	/** init as the host's Application does, then waits until the user exists on the server. */
	protected String initAndWait() throws Exception {
		Konotor.getInstance(app).init(appId(), appKey());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return KonotorPrefs.isUserCreated(app);
			}
		});
		return KonotorPrefs.getUserId(app);
	}

	protected static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs the main looper until the SDK's background work makes the condition true (10 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
