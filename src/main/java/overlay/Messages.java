/*
 * Draws timed celebration overlays on top of the game view. There are three kinds: step banners
 * shown one at a time, a task toast that slides in from the right, and a full-screen tutorial
 * fanfare that hides the other two while it is open. Callers push events through enqueue or its
 * alias methods. Tutorial-complete and task-complete events go straight to their own state, title
 * events become fanfare lines while the fanfare is open, and other kinds wait in a six-slot ring
 * buffer. Each draw call first promotes or expires the current step. It then either only runs
 * timers (mode 2), paints the fanfare alone, or paints the step and the task. Clocks start on the
 * first frame that handles an item, not when it is enqueued, and decorative effects hash an index
 * with a per-effect seed so their positions stay stable from frame to frame.
 */
package overlay;

import graphics.Graphics;
import app.history.UiTheme;

public final class Messages {
	/**
	 * Kind codes accepted by enqueue; anything outside 1 to 6 is ignored.
	 */
	private static final int TYPE_TUTORIAL_STEP = 1;
	private static final int TYPE_LEVEL_UP = 2;
	private static final int TYPE_QUEST_COMPLETE = 3;
	private static final int TYPE_TUTORIAL_COMPLETE = 4;
	private static final int TYPE_TASK_COMPLETE = 5;
	private static final int TYPE_TITLE_EARNED = 6;
	/**
	 * Ring buffer capacity; a seventh pending step evicts the oldest.
	 */
	private static final int MAX_QUEUE = 6;
	/**
	 * Most extra rows the fanfare panel lists, matching the four entries of lineCaches.
	 */
	private static final int MAX_LINES = 4;
	/**
	 * Refreshed every frame from overlayClipRight and floored at 0; drawStep compares it with the
	 * current bottom clip before drawing the glow.
	 */
	private int clipLimit;

	private final orsc.GameClient context;
	/**
	 * 0 draws everything including glows, pulses, sparkles and confetti (see isIdle), 1 draws the
	 * overlays without those effects, and 2 draws nothing and only runs timers.
	 */
	private int mode = 0;
	/**
	 * When non-negative it replaces every elapsed time, fixes the seeds, mutes cues and stops the
	 * fanfare and task from closing on their own; reset returns it to -1.
	 */
	private long forcedTime = -1L;

	// ring buffer of pending step messages
	private final int[] queueKinds = new int[MAX_QUEUE];
	private final int[] queueValues = new int[MAX_QUEUE];
	private final String[] queueTexts = new String[MAX_QUEUE];
	/**
	 * Index of the oldest pending entry; the next free slot is (queueHead + queueSize) %
	 * MAX_QUEUE.
	 */
	private int queueHead;
	private int queueSize;

	/**
	 * 0 means no step is showing; otherwise the kind taken from the queue head.
	 */
	private int stepType;
	/**
	 * Index into the text sprites and OverlayText.labels, or -1 to fall back to a default label
	 * for the kind.
	 */
	private int messageIndex = -1;
	private String messageText = "";
	private long stepStart;
	/**
	 * Cleared for each new step so its clock starts on the first frame that draws or times it.
	 */
	private boolean stepStarted;
	/**
	 * Keeps the "tutpop" cue to once per step.
	 */
	private boolean popPlayed;
	/**
	 * Mixed into hash; reseeded at the start of each step and fanfare so every showing scatters
	 * its effects differently.
	 */
	private int seed = 49734321;

	private boolean taskActive;
	private boolean taskStarted;
	private long taskStart;
	private String taskText = "";

	private boolean tutorialActive;
	private boolean fanfareStarted;
	private long fanfareStart;
	/**
	 * Picks the stage sprite and label; 11 is the default and also adds the "complete" banner.
	 */
	private int phase = 11;
	private final String[] lines = new String[MAX_LINES];
	private int lineCount;
	private String completionText = "";

	/**
	 * Step lengths by kind; the title-earned length is written directly in stepDuration.
	 */
	private static final long STEP_SKILL_LEVEL_MS = 2700L;
	private static final long STEP_TASK_COMPLETE_MS = 3200L;
	private static final long STEP_OTHER_MS = 2300L;
	/**
	 * drawTask slides in over the first 300 ms and out over the last 300 ms, finishing exactly at
	 * this lifetime.
	 */
	private static final long TASK_LIFETIME_MS = 3000L;
	/**
	 * The fanfare closes after PLAY_MS, fades in over FADE_MS, and shows its hint and accepts
	 * closing clicks only after ORB_REVEAL_MS.
	 */
	private static final long FANFARE_PLAY_MS = 5500L;
	private static final long FANFARE_FADE_MS = 300L;
	private static final long FANFARE_ORB_REVEAL_MS = 600L;

	/**
	 * The glow alpha oscillates between the minimum and the minimum plus 60 over the given period.
	 */
	private static final int HINT_WAVE_MIN_ALPHA = 170;
	private static final int HINT_WAVE_PERIOD_MS = 900;
	private static final int HINT_TYPE_WAVE_MIN_ALPHA = 150;
	private static final int HINT_TYPE_WAVE_PERIOD_MS = 1100;

	/**
	 * Each holds x, y, width and height of what was last drawn: the step badge, the task toast,
	 * and the fanfare's continue hint.
	 */
	private final int[] fanfareBounds = new int[4];
	private final int[] taskBounds = new int[4];
	private final int[] lineBounds = new int[4];
	/**
	 * Mouse position for this frame; a negative value makes the +1 rise in place instead of flying
	 * to it.
	 */
	private int targetX = -1;
	private int targetY = -1;

	private final WrapCache taskTextCache = new WrapCache();
	private final WrapCache completionTextCache = new WrapCache();
	/**
	 * One cache per fanfare line, indexed like lines.
	 */
	private final WrapCache[] lineCaches = new WrapCache[] {
			new WrapCache(), new WrapCache(), new WrapCache(), new WrapCache()
	};

	public Messages(final orsc.GameClient context) {
		this.context = context;
	}

	/**
	 * Stays silent when time is forced, in mode 2, or without a client. Runtime exceptions from
	 * the player are swallowed so the frame still finishes drawing.
	 */
	private void playCue(final String name) {

		if (forcedTime >= 0L || mode == 2 || context == null) {
			return;
		}
		try {
			orsc.SoundPlayer.play(name);
		} catch (final RuntimeException ignored) {

		}
	}

	/**
	 * Ramps linearly from 0 up to 1 at half a period and back. With a period of 900: elapsed 225
	 * gives 0.5, 450 gives 1.0, 675 gives 0.5 again.
	 */
	private static double triangleWave(final long elapsed, final long periodMs) {
		final long m = Math.abs(elapsed) % periodMs;
		final long tri = m >= periodMs / 2L ? periodMs - m : m;
		return (2.0 * tri) / periodMs;
	}

	/**
	 * Per-frame entry point; the queue is advanced before the mode check so steps still start and
	 * expire in mode 2.
	 */
	public void draw(final Graphics g, final int width, final int height, final int contentBottom,
			final int overlayClipRight, final int mouseX, final int mouseY, final boolean allowClickDismiss) {
		clipLimit = Math.max(0, overlayClipRight);
		final long now = System.currentTimeMillis();
		targetX = mouseX;
		targetY = mouseY;

		advanceQueue(now);

		if (mode == 2) {
			updateTimers(now, allowClickDismiss);

			return;
		}

		// While the fanfare is open, a pending task keeps taskStarted false, so its 3 s lifetime
		// only starts after the fanfare closes.
		if (tutorialActive) {
			drawFanfare(g, now, width, height, allowClickDismiss);
			return;
		}
		if (stepType != 0) {
			drawStep(g, now, width, height, contentBottom);
		} else {
			clearBounds(fanfareBounds);
		}
		if (taskActive) {
			drawTask(g, now, width, height);
		} else {
			clearBounds(taskBounds);
		}
	}

	/**
	 * Clears every overlay and the queue but leaves the mode unchanged.
	 */
	public void reset() {
		queueHead = 0;
		queueSize = 0;
		stepType = 0;
		messageIndex = -1;
		messageText = "";
		stepStarted = false;
		taskActive = false;
		taskStarted = false;
		taskText = "";
		tutorialActive = false;
		fanfareStarted = false;
		lineCount = 0;
		completionText = "";
		forcedTime = -1L;
		clearBounds(fanfareBounds);
		clearBounds(taskBounds);
		clearBounds(lineBounds);
	}

	public void setMode(final int mode) {
		// Out-of-range values such as 3 or -1 become mode 0.
		this.mode = mode < 0 || mode > 2 ? 0 : mode;
	}

	/**
	 * If the fanfare is already open, its lines and clock are kept and only the phase and
	 * completion text change. Either way the current step and all queued steps are dropped.
	 */
	public void startTutorial(final int phase, final String completionMessage) {
		if (!tutorialActive) {
			lineCount = 0;
			fanfareStarted = false;
		}
		tutorialActive = true;
		this.phase = phase < 0 ? 11 : phase;
		completionText = completionMessage == null ? "" : completionMessage;
		stepType = 0;
		stepStarted = false;
		queueSize = 0;
	}

	/**
	 * Null, empty and duplicate lines are ignored, and lines beyond the fourth are silently
	 * dropped.
	 */
	public void addLine(final String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (int i = 0; i < lineCount; i++) {
			if (text.equals(lines[i])) {
				return;
			}
		}
		if (lineCount < MAX_LINES) {
			lines[lineCount++] = text;
		}
	}

	public void dismiss() {
		tutorialActive = false;
		clearBounds(lineBounds);
	}

	/**
	 * Any click while the fanfare shows returns true, telling the caller it was consumed. Only
	 * button 1 closes it, and only after 600 ms. Before the first fanfare frame the elapsed time
	 * counts as 0, so such a click cannot close it.
	 */
	public boolean handleClick(final int button) {
		if (!tutorialActive || mode == 2) {
			return false;
		}
		final long now = forcedTime >= 0L ? forcedTime
				: fanfareStarted ? System.currentTimeMillis() - fanfareStart : 0L;
		if (button == 1 && now >= FANFARE_ORB_REVEAL_MS) {
			tutorialActive = false;
			clearBounds(lineBounds);
		}

		return true;
	}

	public void enqueue(final int type, final int value, final String text) {
		if (type < TYPE_TUTORIAL_STEP || type > TYPE_TITLE_EARNED) {
			return;
		}
		final String label = text == null ? "" : text;
		// Tutorial-complete and task-complete bypass the queue and replace any current fanfare or
		// task text.
		if (type == TYPE_TUTORIAL_COMPLETE) {
			startTutorial(value, label);
			return;
		}
		if (type == TYPE_TASK_COMPLETE) {
			taskActive = true;
			taskStarted = false;
			taskText = label;
			return;
		}

		// While the fanfare is open, a title becomes a panel line and a tutorial step is
		// discarded.
		if (tutorialActive && type == TYPE_TITLE_EARNED) {
			addLine(label.length() == 0 ? "New title" : "New title: " + label);
			return;
		}

		if (tutorialActive && type == TYPE_TUTORIAL_STEP) {
			return;
		}
		// a full queue drops its oldest entry
		if (queueSize == MAX_QUEUE) {
			queueHead = (queueHead + 1) % MAX_QUEUE;
			queueSize--;
		}
		// For example, head 4 with size 3 writes slot (4 + 3) % 6 = 1.
		final int slot = (queueHead + queueSize) % MAX_QUEUE;
		queueKinds[slot] = type;
		queueValues[slot] = value;
		queueTexts[slot] = label;
		queueSize++;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Title-earned steps do not count as active here.
	 */
	public boolean isStepActive() {
		return tutorialActive || stepType == TYPE_TUTORIAL_STEP
				|| stepType == TYPE_LEVEL_UP || stepType == TYPE_QUEST_COMPLETE;
	}

	public boolean isTutorialActive() {
		return tutorialActive;
	}

	// The names the tutorial overlay calls these by.
	public boolean isOpen() { return isTutorialActive(); }
	public void showCelebration(final int kind, final int message, final String text) { enqueue(kind, message, text); }
	public void showDoneMessage(final String text) { addLine(text); }
	public void openPanel(final int phase, final String completion) { startTutorial(phase, completion); }
	public boolean isCelebrating() { return isStepActive(); }
	public int getChatMode() { return getMode(); }
	public void close() { dismiss(); }

	/**
	 * Runs only while tutorialActive and not in mode 2, so nothing else is drawn under it.
	 */
	private void drawFanfare(final Graphics g, final long now, final int width,
			final int height, final boolean allowClickDismiss) {
		if (!fanfareStarted) {
			fanfareStarted = true;
			fanfareStart = now;
			// Forced time gets a fixed seed; otherwise the seed comes from the clock, with | 1
			// keeping it odd and non-zero.
			seed = forcedTime >= 0L ? 94469179 : (int) ((now >>> 13) ^ now) | 1;
			playCue("tutfanfare");
		}
		final long elapsed = forcedTime >= 0L ? forcedTime : now - fanfareStart;
		// Closes after 5.5 s, or after 2.5 s when allowClickDismiss is set; never while time is
		// forced.
		if (forcedTime < 0L && (elapsed >= FANFARE_PLAY_MS
				|| (allowClickDismiss && elapsed >= 2500L))) {
			tutorialActive = false;
			clearBounds(lineBounds);
			return;
		}
		// Compact layout applies below 360 px tall or 560 px wide.
		final boolean compact = height < 360 || width < 560;
		// Fades in over 300 ms: at 150 ms alpha is 127, and the backdrop gets 127 * 138 / 255 =
		// 68.
		final int alpha = elapsed < FANFARE_FADE_MS
				? (int) (255L * elapsed / FANFARE_FADE_MS)
				: 255;
		g.fillRect(0, 0, width, height, 0, alpha * 138 / 255);
		final int cx = width / 2;
		int y = height / 2 - (compact ? 58 : 78);
		final int titleY = y;
		if (isIdle()) {
			final String hint = OverlayText.glowSprite(compact ? 160 : 200);
			final int hintA = (int) (HINT_TYPE_WAVE_MIN_ALPHA + 60.0
					* triangleWave(elapsed, HINT_TYPE_WAVE_PERIOD_MS));
			OverlayText.drawCentered(context, g, hint, cx, y, Math.min(alpha, hintA), false);
			drawConfetti(g, elapsed, width, height);
		}
		final String title = OverlayText.orbSprite(compact ? 64 : 96);
		// drawCentered returns false when the sprite is not drawn, so a drawn orb stands in for
		// it.
		if (!OverlayText.drawCentered(context, g, title, cx, y, alpha, false)) {
			drawOrb(g, cx, y, compact ? 26 : 38, alpha);
		}
		// Moves below the orb by half the taller of the minimum and the sprite height, plus a gap:
		// with a 60 px sprite, non-compact, that is 76 / 2 + 26 = 64.
		y += Math.max(compact ? 52 : 76, OverlayText.spriteHeight(context, title)) / 2
				+ (compact ? 18 : 26);
		final String stage = OverlayText.textSprite(phase, compact ? 16 : 32);
		if (!OverlayText.drawCentered(context, g, stage, cx, y, alpha, false)) {
			// The fallback label index is clamped into the labels array, so any phase is accepted.
			g.drawStringCenter(cx, OverlayText.labels[Math.max(0,
					Math.min(OverlayText.labels.length - 1, phase))], UiTheme.goldHot, 0, 4,
					y + 5);
		}
		y += compact ? 16 : 26;
		if (phase == 11) {
			final String complete = OverlayText.textSprite(8, 16);
			if (!OverlayText.drawCentered(context, g, complete, cx, y, alpha, false)) {
				g.drawStringCenter(cx, "TUTORIAL COMPLETE!", UiTheme.goldTitle, 0, 1, y + 4);
			}
			y += compact ? 16 : 20;
		}
		// One 14 px row per line plus one for the completion text if present.
		final int visibleRows = lineCount + (completionText.length() > 0 ? 1 : 0);
		if (visibleRows > 0) {
			final int panelWidth = Math.min(width - 24, compact ? 300 : 360);
			final int panelHeight = 14 * visibleRows;
			UiTheme.drawGlassPanel(g, cx - panelWidth / 2, y - 2, panelWidth,
					panelHeight + 8, 168);
			int ty = y + 10;
			if (completionText.length() > 0) {
				g.drawStringCenter(cx, completionTextCache.wrap(g, completionText, panelWidth - 12, 1),
						UiTheme.goldTitle, 0, 1, ty);
				// With completion text, lines start 14 px lower than the y + 10 used without it.
				ty = y + 24;
			}
			for (int i = 0; i < lineCount; i++) {
				g.drawStringCenter(cx, lineCaches[i].wrap(g, lines[i], panelWidth - 12, 1),
						UiTheme.textBody, 0, 1, ty);
				ty += 14;
			}
			y += panelHeight + 14;
		}
		if (isIdle()) {
			// Side pulses start 120 ms and 260 ms in, framing the orb at its original height.
			drawPulse(g, cx - (compact ? 70 : 110), titleY, elapsed - 120L,
					compact ? 32 : 48);
			drawPulse(g, cx + (compact ? 70 : 110), titleY, elapsed - 260L,
					compact ? 32 : 48);
			drawSpread(g, cx, titleY, compact ? 60 : 90, compact ? 60 : 90,
					elapsed, FANFARE_PLAY_MS);
		}
		final String hint = context != null && orsc.ClientConfig.isTouchDevice()
				? "Tap to continue"
				: "Click to continue";
		final int hw = g.textWidth(1, hint) + 24;
		final int hy = Math.min(height - 26, y + 6);
		// Hidden for 600 ms, matching the click threshold in handleClick, then pulsing between 160
		// and 250 over 1.2 s.
		final int hintAlpha = elapsed < FANFARE_ORB_REVEAL_MS ? 0
				: (int) (160 + 90.0 * triangleWave(elapsed, 1200L));
		if (hintAlpha > 0) {
			UiTheme.drawGlassPanel(g, cx - hw / 2, hy, hw, 20, 168);
			g.drawStringCenter(cx, hint, UiTheme.goldHot, 0, 1, hy + 14);
		}
		// The hint rectangle is recorded even while the hint is still hidden.
		setBounds(lineBounds, cx - hw / 2, hy, hw, 20);
	}

	/**
	 * Draws the current queued step; advanceQueue decides when it ends.
	 */
	private void drawStep(final Graphics g, final long now, final int width,
			final int height, final int contentBottom) {
		if (!stepStarted) {
			stepStarted = true;
			stepStart = now;
			popPlayed = false;
			// Forced time uses a fixed seed; otherwise it is derived from the clock and kept odd.
			seed = forcedTime >= 0L ? 49734321 : (int) ((now >>> 17) ^ now) | 1;
			// Level ups play "advance", tutorial steps "tutstep", and every other kind
			// "tutfanfare".
			playCue(stepType == TYPE_LEVEL_UP ? "advance"
					: stepType == TYPE_TUTORIAL_STEP ? "tutstep" : "tutfanfare");
		}
		final long elapsed = forcedTime >= 0L ? forcedTime : now - stepStart;
		final long duration = stepDuration(stepType);
		final boolean compact = height < 360 || width < 560;
		final int alpha = fadeAlpha(elapsed, duration, 220L, 380L);
		final int cx = width / 2;
		// The banner follows contentBottom, clamped between 110 (90 compact) and height - 90:
		// height 500 with contentBottom 450 gives 410.
		int y = Math.max(compact ? 90 : 110, Math.min(height - 90, contentBottom));
		// Drop-in: at 0 ms the banner is 22 px higher (14 compact), at 110 ms 11 px, settling at
		// 220 ms.
		if (elapsed < 220L) {
			y -= (int) ((220L - elapsed) * (compact ? 14 : 22) / 220L);
		}
		String leadOrbText = null;
		int leadOrbBaseY = -1;
		int leadOrbH = 0;
		// Title steps draw an orb above and push the banner down by half its height plus a gap.
		if (stepType == TYPE_TITLE_EARNED) {
			leadOrbText = OverlayText.orbSprite(compact ? 48 : 64);
			leadOrbBaseY = y - 4;
			leadOrbH = Math.max(compact ? 40 : 52,
					OverlayText.spriteHeight(context, leadOrbText));
			y += leadOrbH / 2 + (compact ? 14 : 20);
		}
		// The glow sits behind the orb when there is one, otherwise behind the banner.
		if ((stepType == TYPE_LEVEL_UP || stepType == TYPE_QUEST_COMPLETE
				|| stepType == TYPE_TITLE_EARNED) && isIdle()) {
			final String hint = OverlayText.glowSprite(compact ? 160 : 200);
			final int hintA = (int) (HINT_WAVE_MIN_ALPHA + 60.0
					* triangleWave(elapsed, HINT_WAVE_PERIOD_MS));
			// widen the clip so the glow is not cut off
			final int hintClip = g.getClipBottom();
			if (clipLimit > hintClip) {
				g.setClip(g.getClipLeft(), g.getClipRight(), clipLimit, g.getClipTop());
			}
			OverlayText.drawCentered(context, g, hint, cx,
					leadOrbBaseY >= 0 ? leadOrbBaseY : y, Math.min(alpha, hintA),
					false);
			// Restores the bottom clip saved before the glow, so the rest of the step keeps the
			// caller's clip.
			if (clipLimit > hintClip) {
				g.setClip(g.getClipLeft(), g.getClipRight(), hintClip, g.getClipTop());
			}
		}
		if (leadOrbText != null && !OverlayText.drawCentered(context, g, leadOrbText, cx,
				leadOrbBaseY, alpha, false)) {
			drawOrb(g, cx, leadOrbBaseY, compact ? 20 : 26, alpha);
		}
		final String message = messageIndex >= 0
				? OverlayText.textSprite(messageIndex, compact ? 16 : 32)
				: null;
		final int staticMessageWidth = message == null ? 0
				: OverlayText.spriteWidth(context, message);
		final String label = OverlayText.panelSprite(compact ? 30
				: stepType == TYPE_TUTORIAL_STEP ? 40 : 52);
		int labelHeight = OverlayText.spriteHeight(context, label);
		// Badge width is the message width plus padding, at least 220 (170 compact) and at most
		// width - 16: a 150 px sprite gives 260.
		final int wrapWidth = Math.min(width - 16,
				Math.max((staticMessageWidth > 0 ? staticMessageWidth
						: g.textWidth(4, currentMessage())) + (compact ? 70 : 110),
						compact ? 170 : 220));
		final int badgeX = cx - wrapWidth / 2;
		final int badgeY = y - (labelHeight > 0 ? labelHeight : (compact ? 26 : 36))
				/ 2;
		// When the stretched sprite is missing, a glass panel replaces it and labelHeight becomes
		// the fallback height, so the bounds and subtitle line up with what was drawn.
		if (!OverlayText.drawStretched(context, g, label, badgeX, badgeY, wrapWidth, alpha)) {
			labelHeight = compact ? 26 : 36;
			UiTheme.drawGlassPanel(g, badgeX, badgeY, wrapWidth,
					labelHeight, alpha * 168 / 255);
		}
		setBounds(fanfareBounds, badgeX, badgeY, wrapWidth, labelHeight);
		if (staticMessageWidth > 0) {
			OverlayText.drawCentered(context, g, message, cx, y, alpha, false);
		} else {
			g.drawStringCenter(cx, currentMessage(), UiTheme.goldHot, 0, 4, y + 5);
		}
		if (messageText.length() > 0) {
			// The subtitle sits under the badge, capped to the screen width minus 24.
			final int sy = badgeY + labelHeight + (compact ? 12 : 16);
			final int sw = Math.min(width - 24, g.textWidth(1, messageText) + 18);
			UiTheme.drawGlassPanel(g, cx - sw / 2, sy - 12, sw, 17, alpha * 168 / 255);
			g.drawStringCenter(cx, messageText, UiTheme.goldTitle, 0, 1, sy + 1);
		}
		if (isIdle()) {
			// Pulses start 0, 70 and 140 ms in at the badge ends and above the centre.
			final int side = wrapWidth / 2 - (compact ? 10 : 14);
			drawPulse(g, cx - side, y, elapsed, compact ? 24 : 32);
			drawPulse(g, cx + side, y, elapsed - 70L, compact ? 24 : 32);
			if (stepType != TYPE_TUTORIAL_STEP) {
				drawPulse(g, cx, y - (compact ? 20 : 30), elapsed - 140L,
						compact ? 32 : 48);
			}
			drawSpread(g, cx, y, wrapWidth / 2 + 10, labelHeight, elapsed,
					duration);
			// Quest completion throws 40 particles, tutorial steps 18, other kinds 26.
			drawParticles(g, cx, y, elapsed, stepType == TYPE_QUEST_COMPLETE ? 40
					: stepType == TYPE_TUTORIAL_STEP ? 18 : 26, compact);
		}
		if (stepType == TYPE_TUTORIAL_STEP) {
			drawPlusOne(g, cx, y, elapsed, compact);
		}
	}

	/**
	 * Waits 420 ms, then spends 640 ms flying to the mouse (or rising 30 px and fading), then
	 * shows a 260 ms burst at the target.
	 */
	private void drawPlusOne(final Graphics g, final int cx, final int cy, final long elapsed,
			final boolean compact) {
		final long pe = elapsed - 420L;
		if (pe < 0L) {
			return;
		}
		final String text = OverlayText.textSprite(14, compact ? 16 : 32);
		final int startY = cy - (compact ? 22 : 34);
		final boolean travel = targetX >= 0 && targetY >= 0;
		// The flight is over; the cue and burst happen only when there is a target.
		if (pe >= 640L) {

			if (!popPlayed) {
				popPlayed = true;
				if (travel) {
					playCue("tutpop");
				}
			}
			if (travel && pe <= 900L) {
				// ge runs 0 to 260 ms: at 130 ms the circle radius grows by 3 and alpha is 220 -
				// 100 = 120.
				final long ge = elapsed - 1060L;
				final int size = (int) (ge / 40L);
				final int ga = 220 - (int) (ge * 200L / 260L);
				g.fillCircle(targetX, targetY, size + 5, UiTheme.celebrateGold, Math.max(0, ga / 3),
						0);
				g.fillCircle(targetX, targetY, size + 3, UiTheme.celebrateCream, Math.max(0, ga), 0);
				return;
			}
			return;
		}
		int y = startY;
		int x = cx;
		if (travel) {
			// ease-in-out flight towards the target, arcing upwards
			final int ms = (int) (1000L * pe / 640L);
			// Quadratic ease in permille: ms 250 gives 125, and ms 500 gives 500 with the arc at
			// its full 26 px lift.
			final int prog = ms < 500 ? 2 * ms * ms / 1000 : 1000 - 2 * (1000 - ms) * (1000 - ms) / 1000;
			x = cx + (targetX - cx) * prog / 1000;
			y = startY + (targetY - startY) * prog / 1000
					- (int) (26.0 * Math.sin(Math.PI * prog / 1000.0));
		} else {

			// Without a target it rises 30 px while fading to transparent.
			final int rise = (int) (30L * pe / 640L);
			y -= rise;
		}
		final int alpha = travel ? 255 : 255 - (int) (255L * pe / 640L);
		if (!OverlayText.drawCentered(context, g, text, x, y, alpha, false)) {
			g.drawStringCenter(x, "+1", UiTheme.goldHot, 0, 4, y + 5);
		}
	}

	private void drawTask(final Graphics g, final long now, final int width, final int height) {
		if (!taskStarted) {
			taskStarted = true;
			taskStart = now;

			playCue("tutstep");
		}
		// Forced time freezes the toast and keeps it open.
		final long elapsed = forcedTime >= 0L ? forcedTime : now - taskStart;
		if (forcedTime < 0L && elapsed >= TASK_LIFETIME_MS) {
			taskActive = false;
			clearBounds(taskBounds);
			return;
		}
		final boolean compact = height < 360 || width < 560;
		final int panelWidth = Math.min(compact ? 220 : 270, width - 16);
		final int panelHeight = compact ? 40 : 48;
		int x = width - panelWidth - 8;
		// Slides in from off-screen right: at 150 ms with a 270 px panel the offset is 150 * 282 /
		// 300 = 141 px, mirrored after 2700 ms.
		if (elapsed < 300L) {
			x += (int) ((300L - elapsed) * (panelWidth + 12) / 300L);
		} else if (elapsed > 2700L) {
			x += (int) ((elapsed - 2700L) * (panelWidth + 12) / 300L);
		}
		final int y = Math.max(60, height / 2 - panelHeight);
		UiTheme.drawGlassPanel(g, x, y, panelWidth, panelHeight, 168);
		g.fillRect(x + 2, y + 2, 3, panelHeight - 4, UiTheme.good, 200);
		drawTick(g, x + 18, y + panelHeight / 2, compact ? 8 : 10);
		final String header = OverlayText.textSprite(9, 16);
		if (!OverlayText.drawSprite(context, g, header, x + 34, y + 5, 255, false)) {
			g.drawString("TASK COMPLETE!", x + 34, y + 15, UiTheme.goldHot, 1);
		}
		final String value = OverlayText.textSprite(14, 16);
		final int valueWidth = OverlayText.spriteWidth(context, value);
		// Gently bobs the +1 by up to 2 px.
		final int bob = (int) (2.0 * Math.sin(elapsed / 140.0));
		if (valueWidth > 0) {
			OverlayText.drawSprite(context, g, value,
					x + panelWidth - valueWidth - 8, y + 6 + bob, 255, false);
		} else {
			g.drawString("+1", x + panelWidth - 22, y + 16 + bob, UiTheme.goldHot, 1);
		}
		// Task text is shortened with "..." to fit beside the tick and header.
		g.drawString(taskTextCache.wrap(g, taskText, panelWidth - 44, 0), x + 34,
				y + panelHeight - 9, UiTheme.textBody, 0);
		setBounds(taskBounds, x, y, panelWidth, panelHeight);
	}

	/**
	 * Skipped while the fanfare is open. An expired step and its successor are swapped in the same
	 * frame, and the dequeued text slot is nulled.
	 */
	private void advanceQueue(final long now) {
		if (!tutorialActive) {
			long stepElapsed;
			if (stepType != 0 && stepStarted) {
				stepElapsed = forcedTime >= 0L ? forcedTime : now - stepStart;
				if (stepElapsed >= stepDuration(stepType)) {
					stepType = 0;
					messageIndex = -1;
					messageText = "";
					stepStarted = false;
				}
			}
			if (stepType == 0 && queueSize > 0) {
				stepType = queueKinds[queueHead];
				messageIndex = queueValues[queueHead];
				messageText = queueTexts[queueHead];
				queueTexts[queueHead] = null;
				queueHead = (queueHead + 1) % MAX_QUEUE;
				queueSize--;
				stepStarted = false;
			}
		}
	}

	/**
	 * Timer-only path for mode 2. It starts clocks and closes the fanfare after 5.5 s or when
	 * clickDismiss is set, and closes the task after its lifetime. Steps are only started here,
	 * because advanceQueue expires them. All bounds are zeroed since nothing was drawn.
	 */
	private void updateTimers(final long now, final boolean clickDismiss) {
		if (tutorialActive) {
			if (!fanfareStarted) {
				fanfareStarted = true;
				fanfareStart = now;
			}
			if (now - fanfareStart >= FANFARE_PLAY_MS || clickDismiss) {
				tutorialActive = false;
			}
		}
		if (stepType != 0 && !stepStarted) {
			stepStarted = true;
			stepStart = now;
		}
		if (taskActive) {
			if (!taskStarted) {
				taskStarted = true;
				taskStart = now;
			}
			if (now - taskStart >= TASK_LIFETIME_MS) {
				taskActive = false;
			}
		}
		clearBounds(fanfareBounds);
		clearBounds(taskBounds);
		clearBounds(lineBounds);
	}

	private static long stepDuration(final int type) {
		if (type == TYPE_LEVEL_UP) {
			return STEP_SKILL_LEVEL_MS;
		}
		if (type == TYPE_TITLE_EARNED) {
			return 3400L;
		}
		if (type == TYPE_QUEST_COMPLETE) {
			return STEP_TASK_COMPLETE_MS;
		}
		return STEP_OTHER_MS;
	}

	/**
	 * Fade-in never drops below 40: with in = 220, 20 ms gives 23, raised to 40. Fade-out for a
	 * 2300 ms step with out = 380 starts at 1920 ms, and 2110 ms gives 255 * 190 / 380 = 127.
	 */
	private static int fadeAlpha(final long elapsed, final long total, final long in,
			final long out) {
		if (elapsed < in) {
			return (int) Math.max(40L, 255L * elapsed / in);
		}
		if (elapsed > total - out) {
			return (int) Math.max(0L, 255L * (total - elapsed) / out);
		}
		return 255;
	}

	private boolean isIdle() {
		return mode == 0;
	}

	/**
	 * An in-range index wins; otherwise each kind has its own default text.
	 */
	private String currentMessage() {
		if (messageIndex >= 0 && messageIndex < OverlayText.labels.length) {
			return OverlayText.labels[messageIndex];
		}
		if (stepType == TYPE_LEVEL_UP) {
			return "LEVEL UP!";
		}
		if (stepType == TYPE_QUEST_COMPLETE) {
			return "QUEST COMPLETE!";
		}
		if (stepType == TYPE_TITLE_EARNED) {
			return "NEW TITLE!";
		}
		return "GREAT JOB!";
	}

	private static int colorFor(final int hash) {
		// Masking before the modulo keeps the index in 0 to 5 even for negative input.
		return switch ((hash & 0x7fffffff) % 6) {
		case 0 -> UiTheme.celebrateGold;
		case 1 -> UiTheme.celebrateViolet;
		case 2 -> UiTheme.celebrateMint;
		case 3 -> UiTheme.celebrateRose;
		case 4 -> UiTheme.celebrateSky;
		default -> UiTheme.celebrateCream;
		};
	}

	// deterministic per-effect pseudo-random value, varied by the current seed
	private int hash(final int i, final int salt) {
		// The result is non-negative; callers read separate bit ranges of it as independent random
		// values.
		int h = i * 0x9e3779b1 ^ seed ^ salt * 0x85ebca6b;
		h = (h ^ h >>> 15) * 0x2c1b3c6d;
		h = (h ^ h >>> 12) * 0x297a2d39;
		h = h ^ h >>> 15;
		return h & 0x7fffffff;
	}

	/**
	 * A negative elapsed delays the pulse. It then steps through four frames, 90 ms each, and
	 * fades out from 360 ms to 520 ms.
	 */
	private void drawPulse(final Graphics g, final int cx, final int cy, final long elapsed,
			final int size) {
		if (elapsed < 0L || elapsed > 520L) {
			return;
		}
		final int f = (int) Math.min(3L, elapsed / 90L);
		final int a = elapsed > 360L ? (int) (255L - 255L * (elapsed - 360L) / 160L) : 255;
		if (!OverlayText.drawCentered(context, g, OverlayText.sparkleSprite(f, size), cx, cy, a, false)) {
			drawCross(g, cx, cy, 3 + f * size / 10, UiTheme.celebrateGold, a);
		}
	}

	private static void drawCross(final Graphics g, final int cx, final int cy, final int len,
			final int color, final int a) {
		if (a <= 0) {
			return;
		}
		g.drawLine(cx - len, cy, cx + len, cy, color, a);
		g.drawLine(cx, cy - len, cx, cy + len, color, a);
		g.fillRect(cx - 1, cy - 1, 3, 3, color, Math.min(256, a));
	}

	/**
	 * Draws a green disc with a two-pixel-thick check mark made of paired lines.
	 */
	private static void drawTick(final Graphics g, final int x, final int y, final int len) {
		g.fillCircle(x, y, len, UiTheme.good, 200, 0);
		final int s = Math.max(3, len / 2);
		g.drawLine(x - s, y, x - s / 3, y + s - 1, UiTheme.celebrateCream, 255);
		g.drawLine(x - s, y + 1, x - s / 3, y + s, UiTheme.celebrateCream, 255);
		g.drawLine(x - s / 3, y + s - 1, x + s, y - s + 1, UiTheme.celebrateCream, 255);
		g.drawLine(x - s / 3, y + s, x + s, y - s + 2, UiTheme.celebrateCream, 255);
	}

	private static void drawOrb(final Graphics g, final int cx, final int cy, final int size,
			final int a) {
		g.fillCircle(cx, cy, size + 3, UiTheme.goldBevel, a * 3 / 4, 0);
		g.fillCircle(cx, cy, size, UiTheme.goldHot, a, 0);
		g.fillCircle(cx, cy, size * 2 / 3, UiTheme.purpleSelect, a, 0);
		final int hs = size / 5;
		g.fillCircle(cx - hs, cy - hs, Math.max(2, hs), UiTheme.celebrateCream, a, 0);
	}

	/**
	 * Twelve sparkles spread over total - 600 ms: for 2300 ms the start times are 120 + i * 1700 /
	 * 12, the last at 1678. Each lasts 520 ms and peaks at 260 ms, placed within halfW and at
	 * least 10 px vertically of the centre.
	 */
	private void drawSpread(final Graphics g, final int cx, final int cy, final int halfW,
			final int halfH, final long elapsed, final long total) {
		for (int i = 0; i < 12; i++) {
			final long showAt = 120L + i * (total - 600L) / 12L;
			final long local = elapsed - showAt;
			if (local < 0L || local > 520L) {
				continue;
			}
			final int h = hash(i, 7);
			final int x = cx + ((h & 0xff) - 128) * halfW / 128;
			final int y = cy + (((h >> 8) & 0xff) - 128) * Math.max(10, halfH) / 128;
			final int a = local < 260L ? (int) (255L * local / 260L)
					: (int) (255L * (520L - local) / 260L);
			drawCross(g, x, y, 2 + ((h >> 16) & 1),
					(h & 0x100) != 0 ? UiTheme.celebrateCream : UiTheme.celebrateGold, a);
		}
	}

	private void drawParticles(final Graphics g, final int cx, final int cy, final long elapsed,
			final int count, final boolean compact) {
		// Each particle starts up to 63 ms late and lives 1500 ms. The angles between 1.08 and
		// 1.92 pi point upward on screen, then 210 * t^2 pulls them back down. Alpha fades from
		// 900 ms to 0 at 1500.
		if (elapsed > 1700L) {
			return;
		}
		final int shown = Math.min(64, count);
		for (int i = 0; i < shown; i++) {
			final int h = hash(i, 3);
			final long local = elapsed - (h & 63);
			if (local < 0L || local > 1500L) {
				continue;
			}
			final double t = local / 1000.0;
			final double angle = Math.PI * (1.08 + ((h >> 6) & 255) / 255.0 * 0.84);
			final double distance = (compact ? 90 : 130) + ((h >> 14) & 127);
			final double dx = Math.cos(angle) * distance;
			final double dy = Math.sin(angle) * distance;
			final int x = cx + (int) (dx * t + 4.0 * Math.sin(9.0 * t + i));
			final int y = cy + (int) (dy * t + 210.0 * t * t);
			final int a = local > 900L ? (int) (255L * (1500L - local) / 600L) : 255;
			drawParticle(g, x, y, h, local, a);
		}
	}

	private static void drawParticle(final Graphics g, final int x, final int y, final int h,
			final long local, final int a) {
		if (a <= 0) {
			return;
		}
		final int color = colorFor(h >> 20);
		// Flips between a horizontal and a vertical bar every 110 ms to look like tumbling; the
		// long side is 3 to 5 px.
		final boolean tumble = ((local / 110L) + (h & 1)) % 2L == 0L;
		final int size = 3 + ((h >> 3) & 1) + ((h >> 4) & 1);
		g.fillRect(x, y, tumble ? size : 2, tumble ? 2 : size, color, Math.min(256, a));
	}

	private void drawConfetti(final Graphics g, final long elapsed, final int width,
			final int height) {
		// 64 pieces start 55 ms apart. Each restarts every 2600 ms with a new hash per cycle, so
		// it falls from a fresh x across the width. All fade out between 5000 and 5500 ms to end
		// with the fanfare.
		for (int i = 0; i < 64; i++) {
			final long age = elapsed - i * 55L;
			if (age < 0L) {
				continue;
			}
			final int cycle = (int) (age / 2600L);
			final long local = age % 2600L;
			final int h = hash(i, cycle * 31 + 11);
			final double t = local / 1000.0;
			final int x = (int) ((long) (h & 1023) * width / 1024L) + (int) (10.0 * Math.sin(3.0 * t + i));
			final int y = (int) ((((h >> 10) & 63) + 70) * t + 22.0 * t * t) - 8;
			// Pieces that have fallen below the screen are skipped until their next cycle.
			if (y <= height) {
				final int a = elapsed > 5000L ? (int) Math.max(0L, (5500L - elapsed) * 255L / 500L)
						: 235;
				drawParticle(g, x, y, h, local, a);
			}
		}
	}

	private static void setBounds(final int[] bounds, final int x, final int y, final int w,
			final int h) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = w;
		bounds[3] = h;
	}

	private static void clearBounds(final int[] bounds) {
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = 0;
		bounds[3] = 0;
	}

	// remembers the last shortened text so it is only measured again on change
	public static final class WrapCache {
		private String sourceText;
		private int maxWidth = -1;
		private int font = -1;
		private String wrappedText = "";

		/**
		 * Compares by reference, so an equal but different String object is measured again. Null
		 * text returns "" and leaves the cache untouched.
		 */
		public String wrap(final Graphics g, final String text, final int width, final int fontId) {
			if (text == null) {
				return "";
			}
			if (text != sourceText || width != maxWidth || fontId != font) {
				sourceText = text;
				maxWidth = width;
				font = fontId;
				wrappedText = ellipsize(g, text, width, fontId);
			}
			return wrappedText;
		}
	}

	/**
	 * Drops one character at a time until the text plus "..." fits. If no prefix fits, it returns
	 * "..." alone, even when that is wider than the limit.
	 */
	static String ellipsize(final Graphics g, final String text, final int width,
			final int fontId) {
		if (text == null) {
			return "";
		}
		if (g.textWidth(fontId, text) <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && g.textWidth(fontId, text.substring(0, end) + "...") > width) {
			end--;
		}
		return end == 0 ? "..." : text.substring(0, end) + "...";
	}
}
