/*
 * Runs a small host app under Robolectric that exercises the SDK end to end against the
 * replacement server and prints what it sees. The Application subclass configures and initialises
 * the SDK, and the test waits for the user that init creates before opening the feedback screen
 * from a host activity. The test sends a typed message and confirms it on the server, then
 * backgrounds the screen and posts an agent reply. It delivers that reply as a push intent and
 * reports notifications and the unread count. Last, it resumes the screen, waits until the reply
 * shows in the list, and writes a PNG of the screen.
 */
package com.tordemex.konotor.example;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordemex.konotor.Konotor;
import com.tordemex.konotor.KonotorFeedbackActivity;
import com.tordemex.konotor.access.R;
import com.tordemex.konotor.config.KonotorPrefs;
import com.tordemex.konotor.model.Message;
import com.tordemex.stubs.server.ReplacementServer;
import com.tordemex.stubs.server.SntpServer;

/**
 * The example host: one small app that does with the SDK what a host app does, run under Robolectric against the
 * replacement server (stubs/server). The same class serves every flavour (001, 003, 004, 006, 009, 010); start it
 * with {@code mvn -B -q clean verify -Pexample -pl NNN_konotor -am} (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

	static final String APP_ID = "1001";
	static final String APP_KEY = "example-key";

	static ReplacementServer server;

	/** The host's Application: inits the SDK with its app id and key and sets some options. */
	public static class App extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// The builder options are set before init, and init runs with APP_ID and APP_KEY,
			// which startServers registers on the server.
			Konotor.getInstance(this)
					.withFeedbackScreenTitle("Talk to us")
					.withSupportName("Ana from support")
					.withWelcomeMessage("Hi! Ask us anything.")
					.withUserName("Sam Host")
					.withUserEmail("sam@host.example")
					.init(APP_ID, APP_KEY);
		}
	}

	/** The host's own screen, from which it opens the feedback screen. */
	public static class HostActivity extends Activity {
	}

	@BeforeClass
	public static void startServers() throws Exception {
		server = ReplacementServer.shared();
		server.addApp(APP_ID, APP_KEY);
		// The SNTP stub is started alongside the API server; only its shared instance is fetched
		// here.
		SntpServer.shared();
	}

	@Test
	public void run() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// init creates the user in the background, so nothing that needs the user id may run until
		// this poll succeeds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return KonotorPrefs.isUserCreated(app);
			}
		});
		final String userId = KonotorPrefs.getUserId(app);
		System.out.println("server, user created by init: " + server.getUser(APP_ID, userId));

		// The host app's icon, which the screen shows beside support's messages.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
				app.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Under Robolectric the launch only records the started intent on the host, so the
		// feedback screen is built from that captured intent.
		Konotor.getInstance(host).launchFeedbackScreen(host);
		Intent open = shadowOf(host).getNextStartedActivity();
		ActivityController<KonotorFeedbackActivity> screen =
				Robolectric.buildActivity(KonotorFeedbackActivity.class, open).setup();
		KonotorFeedbackActivity activity = screen.get();
		System.out.println("screen title: " + ((TextView) activity.findViewById(R.id.conv_heading)).getText());

		((EditText) activity.findViewById(R.id.m_message_reply_text_bt)).setText("Hello! The app logs me out.");
		// A real down/up touch pair goes through the button's own click handling, not a direct
		// listener call.
		tap(activity.findViewById(R.id.m_message_send_bt));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getMessages(APP_ID, userId).isEmpty();
			}
		});
		System.out.println("server, text reply received: " + server.getMessages(APP_ID, userId).get(0));

		// The host leaves the screen; a support agent answers and the push reaches the host's GCM service.
		screen.pause().stop();
		Map<String, Object> answer = server.postAgentReply(APP_ID, userId, "Thanks! Which version do you use?");
		// Extras are copied from the server's reply map; String.valueOf yields "null" for a
		// missing key, while a missing createdMillis would throw on the cast.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("source", "konotor")
				.putExtra("kon_c", String.valueOf(answer.get("hostConversationAlias")))
				.putExtra("kon_m", String.valueOf(answer.get("alias")))
				.putExtra("kon_message_userid", "support")
				.putExtra("kon_message_type", "1")
				.putExtra("kon_m_he", "Ana from support")
				.putExtra("kon_m_bo", String.valueOf(answer.get("text")))
				.putExtra("kon_m_text", String.valueOf(answer.get("text")))
				.putExtra("kon_created_mill", String.valueOf(((Number) answer.get("createdMillis")).longValue()));
		Konotor konotor = Konotor.getInstance(app);
		// Only intents the SDK recognises as its own are handed to handleGcmOnMessage, as a host's
		// GCM receiver would filter them.
		if (konotor.isKonotorMessage(push)) {
			konotor.handleGcmOnMessage(push);
		}
		// Runs work the push handling posted to the main looper before the notification manager is
		// read.
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
		}
		System.out.println("unread count: " + unreadCount(konotor));

		// Bringing the screen back lets it pick up the new message; the poll below waits until a
		// list row's text equals the reply text.
		screen.start().resume();
		final ListView list = (ListView) activity.findViewById(R.id.conversation_haed_list);
		final Object answerText = answer.get("text");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (answerText.equals(((Message) list.getAdapter().getItem(i)).getText())) {
						return true;
					}
				}
				return false;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Message m = (Message) list.getAdapter().getItem(i);
			System.out.println("screen row " + i + ": " + m.getMessageUserAlias() + ": " + m.getText());
		}
		System.out.println("screen saved to " + savePng(activity));
	}

	/** getUnreadMessageCount() where the flavour's Konotor offers it (003's does not). */
	static String unreadCount(Konotor konotor) throws Exception {
		try {
			// Looked up by reflection so one class compiles against every flavour; a missing
			// method gives the fallback text, while exceptions from the call itself propagate.
			return String.valueOf(Konotor.class.getMethod("getUnreadMessageCount").invoke(konotor));
		} catch (NoSuchMethodException e) {
			return "not offered by this flavour";
		}
	}

	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events are at (1,1) in the view's coordinates, with the up 50 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Runs the main looper until the SDK's background work makes the condition true (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Unlike a JUnit assertion, a timeout here throws AssertionError directly; the
			// condition is still checked first on each pass.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/**
	 * Lays the decor view out at exactly 480×800 and draws it into an ARGB_8888 bitmap; NATIVE
	 * graphics mode makes that drawing produce real pixels.
	 */
	static File savePng(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is resolved against the working directory, so the file lands in that module's
		// target folder and is overwritten on each run.
		File file = new File("target/feedback-screen.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
