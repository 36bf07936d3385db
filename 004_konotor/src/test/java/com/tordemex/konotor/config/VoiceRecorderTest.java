/*
 * Checks three behaviours under Robolectric. Cancelling a VoiceRecorder ends recording and deletes
 * the file that start returned. Stop still releases the MediaRecorder when that recorder's own
 * stop throws. A task given to CommonUtils.submitTask leaves no worker thread running once it is
 * done.
 */
package com.tordemex.konotor.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The recorder every flavour's voice reply uses, and the task pool of CommonUtils. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
	/**
	 * These are instance fields, so JUnit builds a fresh activity and recorder for each test
	 * method.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final VoiceRecorder recorder = new VoiceRecorder("u7", activity.getApplicationContext(), activity);

	@Test
	public void cancel_stopsTheRecording_andKeepsNoFile() throws Exception {
		recorder.setConversationAlias("c7");
		recorder.setCallback(m -> { recorder.stop(); return true; }); // as the screen's listeners do
		File file = recorder.start();
		// Puts content on disk, so the later exists check proves that cancel deleted a file that
		// was really written.
		Files.write(file.toPath(), "clip".getBytes("UTF-8")); // what the microphone would have written

		recorder.cancel();

		assertFalse(recorder.isRecording());
		assertFalse(file.exists());
	}

	@Test
	public void stop_whenTheRecorderHasNoValidAudio_stillReleasesIt() {
		final boolean[] released = new boolean[1];
		recorder.recorder = new MediaRecorder() {
			@Override
			public void stop() {
				throw new RuntimeException("stop failed"); // what a device does right after start
			}

			@Override
			public void release() {
				released[0] = true;
				super.release();
			}
		};

		// The failure still escapes stop, and the flag shows that release ran on that path anyway.
		assertThrows(RuntimeException.class, recorder::stop);
		assertTrue(released[0]);
	}

	@Test
	public void submitTask_leavesNoIdleThreadBehind() throws Exception {
		final Thread[] worker = new Thread[1];
		CommonUtils.submitTask(new Callable<Integer>() {
			public Integer call() {
				worker[0] = Thread.currentThread();
				return 1;
			}
		}).get();

		// Waits at most five seconds for the worker to end; a thread the pool kept idle would
		// still be alive afterwards.
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
	}
}
