package com.tordemex.konotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.konotor.model.Message;
import com.tordemex.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/** Setup shared by 003's tests: a host app that starts the SDK against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTest {
	protected static ReplacementServer server;
	protected final String appId;
	protected final String appKey;
	protected Application app;

	protected HostAppTest(String appId) {
		this.appId = appId;
		this.appKey = "key-" + appId;
	}

	@Before
	public void newProcess() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL class is read
		server.addApp(appId, appKey);
		app = RuntimeEnvironment.getApplication();
		// A new process: Konotor's init flag starts false, the database (kept open for the run) starts empty.
		Field initCompleted = Konotor.class.getDeclaredField("initCompleted");
		initCompleted.setAccessible(true);
		((AtomicBoolean) initCompleted.get(null)).set(false);
		DatabaseHelper.getInstance(app, 5);
		DatabaseHelper.getDatabase().delete("message", null, null);
		DatabaseHelper.getDatabase().delete("bl", null, null);
	}

	/** The host's Application.onCreate: init, then the user the first start creates on the server. */
	protected String initUser() throws Exception {
		Konotor.getInstance(app).init(appId, appKey);
		waitFor(() -> KonotorPrefs.isUserCreated(app), created -> created);
		return KonotorPrefs.getUserId(app);
	}

	/** The host opens the feedback screen from its own activity; the screen is then created and resumed. */
	protected ActivityController<KonotorFeedbackActivity> openScreen() {
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Konotor.getInstance(host).launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(KonotorFeedbackActivity.class, open).setup();
	}

	/** The texts of the rows a screen's list shows. */
	protected static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((Message) list.getAdapter().getItem(i)).getText());
		}
		return texts;
	}

	/** Runs the main looper until the SDK's background work gives a value that passes the check (10 s at most). */
	protected static <T> T waitFor(Callable<T> value, Predicate<T> check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		T v = value.call();
		while ((v == null || !check.test(v)) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			v = value.call();
		}
		assertTrue("timed out, last value " + v, v != null && check.test(v));
		return v;
	}
}
