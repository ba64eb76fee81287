package com.zenvivel.android.render;

import graphics.Canvas;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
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

	/** Whether the frame shows the text, in the font and colour, anywhere. */
	protected boolean showsAnywhere(String text, int font, int colour) throws InterruptedException {
		int w = program.client.getGameWidth();
		int h = program.client.getGameHeight();
		Canvas expected = new Canvas(w, 40);
		expected.drawString(text, 0, 30, colour, font);
		List<Integer> lit = new ArrayList<>();
		for (int i = 0; i < expected.pixels.length; i++) {
			if (expected.pixels[i] == (0xff000000 | colour)) {
				lit.add((i / w - 30) * w + i % w);
			}
		}
		int[] frame = program.frame();
		for (int origin = 0; origin < w * h; origin++) {
			// Nine in ten of the text's pixels, as sparkles may cross it.
			int missed = 0;
			for (int k = 0; k < lit.size() && missed * 10 <= lit.size(); k++) {
				int p = origin + lit.get(k);
				missed += p >= 0 && p < frame.length && frame[p] == (0xff000000 | colour) ? 0 : 1;
			}
			if (missed * 10 <= lit.size()) {
				return true;
			}
		}
		return false;
	}

	@After
	public void stop() {
		program.stop();
	}
}
