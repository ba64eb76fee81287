/*
 * Checks under Robolectric that an exception escaping a background thread is written as a single
 * pending- report in the crash folder of the no-backup files directory. It also checks that the
 * same throwable still reaches the default handler that was installed before onCreate ran.
 * restoreHandler puts the earlier handler back after each test.
 */
package com.zenvivel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoidscapeApplicationTest {

	/**
	 * Read when the test instance is built, before any test replaces the default handler.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void workerCrashIsSavedAsPendingReportAndPassedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof VoidscapeApplication);
		// On a device the platform's handler is in place before the application starts.
		List<Throwable> platform = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> platform.add(e));
		app.onCreate();

		IllegalStateException crash = new IllegalStateException("worker broke");
		Thread worker = new Thread(() -> { throw crash; }, "worker");
		worker.start();
		worker.join();

		File[] pending = new File(app.getNoBackupFilesDir(), "crash").listFiles((dir, name) -> name.startsWith("pending-"));
		assertEquals(1, pending.length);
		String report = new String(Files.readAllBytes(pending[0].toPath()), "UTF-8");
		assertTrue(report, report.contains("worker broke"));
		assertEquals(1, platform.size());
		assertSame(crash, platform.get(0));
	}
}
