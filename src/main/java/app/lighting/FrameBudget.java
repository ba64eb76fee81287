/*
 * Watches what lighting costs each frame and signals when quality should step down. recordFrame
 * skips unlit and warm-up frames and averages lighting time over blocks of blockFrames frames into
 * one sample. Each sample is stored with the frame gap in two parallel arrays. When a window of
 * samples fills, it takes percentiles, and if the median exceeds budgetUs it returns true, at most
 * twice until reset. configure and setViewSize recompute budgetUs, and toJson reports the state.
 */
package app.lighting;

import java.util.Arrays;

final class FrameBudget
{

	int baseUs = 1_000;

	int capUs = 3_000;

	int budgetUs = 1_000;

	// fixed budget in microseconds; 0 uses the budget scaled by view size
	private int budgetOverrideUs;

	/**
	 * Reference pixel count: a view this size or smaller gets exactly baseUs as its budget.
	 */
	private int viewPixels = 177_152;

	int blockFrames = 8;

	private int windowSize = 30;

	private int stepCount;

	private int windowCount;

	/**
	 * One per-block average per slot; sampleCount indexes this and gapMicros together, and only
	 * resizeWindow reallocates them.
	 */
	private int[] frameMicros = new int[30];

	private int sampleCount;

	private long sumFrameMicros;

	private int framesInWindow;

	private long windowStartNanos;

	/**
	 * Values here are in hundredths of a millisecond, the unit later held in lastFrameCs.
	 */
	private int[] gapMicros = new int[30];

	private int warmupFrames = 90;

	private String lastStep;

	private int lastMedianUs = -1;

	private int lastP95Us = -1;

	private int lastFrameCs = -1;

	private int onPaceWindows;

	static int percentile(int[] values, int count, int percent)
	{
		int[] sorted = new int[count];
		System.arraycopy(values, 0, sorted, 0, count);
		Arrays.sort(sorted);
		// Nearest-rank index ceil(count*percent/100)-1, clamped into range: 30 samples give index
		// 14 for the median and 28 for the 95th percentile; count must be at least 1.
		return sorted[Math.max(0, Math.min(count - 1, (count * percent + 99) / 100 - 1))];
	}

	private void updateBudget()
	{
		if (budgetOverrideUs > 0)
		{
			budgetUs = budgetOverrideUs;
			return;
		}
		// The budget grows linearly above the reference size: 354,304 pixels with baseUs 1,000
		// gives 2,000, then it is capped at capUs.
		long scaled = (long) baseUs * Math.max(viewPixels, 177_152) / 177_152L;
		budgetUs = (int) Math.min(capUs, scaled);
	}

	private void resizeWindow()
	{
		if (frameMicros.length != windowSize)
		{
			frameMicros = new int[windowSize];
			gapMicros = new int[windowSize];
		}
		clearWindow();
	}

	void reset()
	{
		stepCount = 0;
		lastStep = null;
		warmupFrames = 90;
		clearWindow();
	}

	void configure(boolean compact, long sourceFps)
	{
		baseUs = compact ? 1_500 : 1_000;
		capUs = compact ? 4_000 : 3_000;
		// A rate of zero or less, or above 10,000, picks 25-frame blocks and 20 samples (a
		// 500-frame window) instead of 8 × 30 = 240 frames.
		boolean slowSource = sourceFps <= 0 || sourceFps > 10_000;
		blockFrames = slowSource ? 25 : 8;
		windowSize = slowSource ? 20 : 30;
		updateBudget();
		// Runs after windowSize changes so the arrays match it; clearing also restarts warm-up.
		resizeWindow();
	}

	int overBudget(int remainingUs)
	{
		return Math.max(0, remainingUs - stepCount);
	}

	String toJson()
	{
		// lastFrameMs prints hundredths as milliseconds with two decimals, so 2,222 becomes 22.22.
		return "{\"budgetUs\":" + budgetUs +
				",\"baseUs\":" + baseUs +
				",\"capUs\":" + capUs +
				",\"viewPixels\":" + viewPixels +
				",\"windowFrames\":" + windowSpanFrames() +
				",\"blockFrames\":" + blockFrames +
				",\"samples\":" + sampleCount +
				",\"window\":" + frameMicros.length +
				",\"warmup\":" + warmupFrames +
				",\"windows\":" + windowCount +
				",\"lastMedianUs\":" + lastMedianUs +
				",\"lastP95Us\":" + lastP95Us +
				",\"lastFrameMs\":" + (lastFrameCs < 0 ? "-1" : (lastFrameCs / 100 + "." + (lastFrameCs / 10) % 10 + (lastFrameCs) % 10)) +
				",\"paceFps\":" + 45 +
				",\"onPaceWindows\":" + onPaceWindows +
				",\"steps\":" + stepCount +
				",\"lastStep\":" + (lastStep == null ? "null" : "\"" + lastStep + "\"") + "}";
	}

	boolean recordFrame(long lightingNanos, int level, long deltaNanos)
	{
		if (level <= 0) return false;
		if (warmupFrames > 0)
		{
			--warmupFrames;
			return false;
		}
		if (framesInWindow == 0) windowStartNanos = deltaNanos;
		sumFrameMicros += Math.max(0, lightingNanos);
		++framesInWindow;
		if (framesInWindow < blockFrames) return false;
		// The sum is of nanoseconds, so dividing by the frame count and by 1,000 gives the block's
		// mean in microseconds.
		int blockMicros = (int) Math.min(Integer.MAX_VALUE, sumFrameMicros / framesInWindow / 1_000);
		long elapsed = deltaNanos - windowStartNanos;
		// A gap needs a nonzero start time and at least two frames; otherwise 0, which the pace
		// check below treats as no pace data.
		int gapCs = windowStartNanos > 0 && elapsed > 0 && framesInWindow > 1 ? (int) Math.min(Integer.MAX_VALUE, elapsed * 100 / (framesInWindow - 1)) : 0;
		sumFrameMicros = 0;
		framesInWindow = 0;
		gapMicros[sampleCount] = gapCs;
		frameMicros[sampleCount++] = blockMicros;
		if (sampleCount < frameMicros.length) return false;
		++windowCount;
		lastMedianUs = percentile(frameMicros, sampleCount, 50);
		lastP95Us = percentile(frameMicros, sampleCount, 95);
		lastFrameCs = percentile(gapMicros, sampleCount, 50);
		sampleCount = 0;
		// A slow median with frames on pace only counts in onPaceWindows; otherwise a step is
		// taken, at most two until reset.
		if (lastMedianUs > budgetUs && stepCount < 2)
		{
			// frames of up to 22.22 ms still keep the 45 fps pace
			if (lastFrameCs > 0 && lastFrameCs <= 2_222)
			{
				++onPaceWindows;
				return false;
			}
			++stepCount;
lastStep = "median " + lastMedianUs + " us over " + budgetUs + " us at " + app.lighting.WorldLights.levelName(level) + (lastFrameCs > 0 ? ", frames " + lastFrameCs / 100 + "." + (lastFrameCs / 10) % 10 + " ms" : "");
			// Thirty warm-up frames let the stepped-down level settle before the next window
			// starts.
			warmupFrames = 30;
			return true;
		}
		return false;
	}

	void clearWindow()
	{
		sampleCount = 0;
		sumFrameMicros = 0;
		framesInWindow = 0;
		// Raises warm-up to at least 30 but keeps a longer pending one, such as the 90 set by
		// reset.
		if (warmupFrames < 30) warmupFrames = 30;
	}

	void setViewSize(int viewWidth, int viewHeight)
	{
		// A non-positive dimension falls back to the reference pixel count, and an unchanged count
		// skips the recompute.
		int pixels = viewWidth > 0 && viewHeight > 0 ? viewWidth * viewHeight : 177_152;
		if (pixels == viewPixels) return;
		viewPixels = pixels;
		updateBudget();
	}

	int windowSpanFrames()
	{
		return windowSize * blockFrames;
	}
}
