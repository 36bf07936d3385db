package com.tordemex.konotor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.db.DatabaseHelper;
import com.tordemex.stubs.server.ReplacementServer;
import com.tordemex.stubs.server.SntpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * Setup shared by 001's tests: a host app that drives 001's Konotor against the replacement server. Each test
 * starts as a new process of the host app would: no init done, no open screen, no open database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostApp.Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostApp {
	static final byte[] VOICE = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};

	/** The shadowed recorder writes nothing; this microphone leaves a short clip in the output file. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(VOICE);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static ReplacementServer server;
	protected final String appId;
	protected final String appKey;
	protected Application app;

	protected HostApp(String appId) {
		this.appId = appId;
		this.appKey = "key-" + appId;
	}

	@Before
	public void newProcess() throws Exception {
		server = ReplacementServer.shared(); // before the SDK's URL class reads its setting
		server.addApp(appId, appKey);
		SntpServer.shared();
		app = RuntimeEnvironment.getApplication();
		// The host app's icon, which the screen shows beside support's messages.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		((AtomicBoolean) field(Konotor.class, "initCompleted").get(null)).set(false);
		field(Konotor.class, "lifecycleCallback").set(Konotor.getInstance(app), null);
		field(KonotorFeedbackActivity.class, "inboxVisible").set(null, false);
		SQLiteDatabase open = DatabaseHelper.getDatabase();
		if (open != null) {
			open.close();
		}
		field(DatabaseHelper.class, "instance").set(null, null);
		field(DatabaseHelper.class, "database").set(null, null);
		field(KonotorPrefs.class, "appContext").set(null, null);
		field(KonotorPrefs.class, "resumeRequested").set(null, false);
		KonotorPrefs.userMeta.clear();
	}

	/**
	 * The host's Application.onCreate: init, then the user that the first start creates on the server and the push
	 * registration that follows it (none with the no-GCM option).
	 */
	protected String initUser() throws Exception {
		Konotor.getInstance(app).init(appId, appKey);
		waitFor(() -> KonotorPrefs.isUserCreated(app), created -> created);
		waitFor(() -> KonotorPrefs.getNoGcm(app) || registrationBroadcast() != null, settled -> settled);
		return KonotorPrefs.getUserId(app);
	}

	/** The REGISTRATION broadcast with which GCM hands the app its id, if it was sent. */
	protected Intent registrationBroadcast() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (GCMRegistrar.ACTION_REGISTRATION.equals(i.getAction())) return i;
		}
		return null;
	}

	/** The host opens the feedback screen from its own activity; the screen is then created and resumed. */
	protected ActivityController<KonotorFeedbackActivity> openScreen() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Konotor.getInstance(host).launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		return Robolectric.buildActivity(KonotorFeedbackActivity.class, open).setup();
	}

	/** A support reply pushed to the host's GCM service, with the extras the server sends. */
	protected static Intent push(Map<String, Object> reply) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("source", "konotor")
				.putExtra("kon_c", String.valueOf(reply.get("hostConversationAlias")))
				.putExtra("kon_m", String.valueOf(reply.get("alias")))
				.putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", "1")
				.putExtra("kon_m_he", "Support")
				.putExtra("kon_m_bo", String.valueOf(reply.get("text")))
				.putExtra("kon_m_text", String.valueOf(reply.get("text")))
				.putExtra("kon_created_mill", String.valueOf(((Number) reply.get("createdMillis")).longValue()));
	}

	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	protected static Field field(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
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
