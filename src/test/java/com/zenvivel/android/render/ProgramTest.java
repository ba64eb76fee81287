package com.zenvivel.android.render;

import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A job test through the running program: the launcher, the stand-in's log, and the stop after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {

	protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
	protected final StartProgram program = new StartProgram();

	@BeforeClass
	public static void platformCrashHandler() {
		StartProgram.platformCrashHandler();
	}

	@After
	public void stop() {
		program.stop();
	}
}
