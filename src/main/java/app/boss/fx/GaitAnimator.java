package app.boss.fx;

public final class GaitAnimator {
	private static final int[] gaitFrames = { 0, 1, 0, 2 };
	private int frameIndex;
	private long lastTime;
	private String sourceKey = "";
	private int sourceId = -1;
	private int lastX, lastY;

	// Advances the walk cycle by the distance moved; a new source, a time jump back or a large jump restarts it.
	public int nextFrame(String key, int id, int x, int y, long now, int phaseLength) {
		if (phaseLength < 1 || phaseLength > 1024)
			throw new IllegalArgumentException("Gait distance");
		long delta = Math.max(Math.abs((long) x - lastX), Math.abs((long) y - lastY));
		boolean reset = !sourceKey.equals(key) || sourceId != id || now < lastTime || delta > 384;
		lastX = x;
		lastY = y;
		if (reset) {
			sourceKey = key;
			sourceId = id;
			frameIndex = 0;
			lastTime = now;
		} else if (delta > 0) {
			// Index counts distance within a cycle of 4*phaseLength. For phaseLength 8, index 10
			// maps to gaitFrames[1].
			frameIndex = (frameIndex + (int) delta) % (gaitFrames.length * phaseLength);
			lastTime = now;
		} else
			return now - lastTime > 180 ? frameIndex = 0 : gaitFrames[frameIndex / phaseLength];
		return gaitFrames[frameIndex / phaseLength];
	}
}
