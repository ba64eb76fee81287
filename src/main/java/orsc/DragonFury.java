/*
 * Drives a timed sprite effect bound to one actor and target. Frames are loaded or double-cut mode
 * is enabled first; then start, startMasterCombat or startFromRequest binds the effect.
 * currentFrame derives the animation step from elapsed time, and snapshot packs the frame,
 * placement and settings into an immutable view. Every instance method is synchronized on the
 * instance, so the state string and the binding stay consistent across threads. The static
 * buildFrame and layout methods are pure functions that turn elapsed time and screen geometry into
 * Frame and Placement values, and expiry in currentFrame clears the binding.
 */
package orsc;

public final class DragonFury {
    /**
     * Four entries; loadFrames accepts only a sprite array of this same length.
     */
    public static final String[] frameFiles = new String[]{"charge.png", "form.png", "roar.png", "embers.png"};

    private Object actor;
    private int actorId = -1;
    private String targetKey;
    private long startTime;
    /**
     * -1 means live playback; a value of 0 or more freezes the animation at that elapsed value.
     */
    private int previewElapsed = -1;
    private String state = "idle";
    private graphics.Sprite[] frames;
    private Placement placement;
    private int placementSlot = -1;
    private long placementTime;
    private int width = 1480;
    private int height = 591;
    private int slotIndex = 4;
    private long extraValue;
    private boolean toolFury;
    private boolean doubleCutMode;

    /**
     * Builds five phases over 2100 elapsed units. Charge fades in layer 0, two cross-fades move to
     * layers 1 and 2, layer 2 holds while it grows, and embers fade from layer 2 to 3. At 560,
     * secondary is 140*255/280 = 127 and alpha is 128. At 1660, local 440 gives fade 127, alpha
     * max(0, 200-381) = 0, secondary 128 and offset 4.
     */
    public static Frame buildFrame(int elapsed) {
        // Outside the timeline there is no frame, so callers get null.
        if(elapsed < 0 || elapsed >= 2100) return null;
        String kind; int from; int to; int alpha; int secondary; int size; int offset;
        if(elapsed < 420) {
            kind = "charge"; from = 0; to = -1; alpha = 60 + elapsed * 180 / 420; secondary = 0; size = 78 + elapsed * 22 / 420; offset = 0;
        } else if(elapsed < 700) {
            kind = "flare"; from = 0; to = 1; secondary = (elapsed - 420) * 255 / 280; alpha = 255 - secondary; size = 100; offset = 0;
        } else if(elapsed < 930) {
            kind = "flare"; from = 1; to = 2; secondary = (elapsed - 700) * 255 / 230; alpha = 255 - secondary; size = 100; offset = 0;
        } else if(elapsed < 1220) {
            kind = "flare"; from = 2; to = -1; alpha = 255; secondary = 0; size = 100 + (elapsed - 930) * 5 / 290; offset = 0;
        } else {
            int local = elapsed - 1220; int fade = local * 255 / 880; kind = "embers"; from = 2; to = 3; alpha = Math.max(0, 200 - fade * 3); secondary = Math.min(220, 255 - fade); size = 105; offset = local * 8 / 880;
        }
        return new Frame(kind, elapsed, from, to, alpha, secondary, size, offset);
    }

    /**
     * Any id other than the two listed falls back to the last directory.
     */
    public static String assetPath(int npcId) {
        if(npcId == 1726) return "voidscape/fx/oathbreaker-fury/";
        if(npcId == 1731) return "voidscape/fx/dragon-lance-fury/";
        return "voidscape/fx/dragon-axe-fury/";
    }

    public static Placement layoutFromSprite(graphics.Sprite sprite, int npcId, int screenX, int screenY, int boundsSize, int baseSizeForDepth, int yOffsetForDepth, boolean mirroredWalk, Frame frame) {
        if(sprite == null || frame == null || boundsSize <= 0 || baseSizeForDepth <= 0 || sprite.getFullWidth() <= 0 || sprite.getFullHeight() <= 0) return null;
        // Twice the centre x of the topmost non-empty pixel row, in canvas coordinates.
        int doubledCenterX = -1; int yTop = -1;
        // Scans rows top down and stops after the first row with any non-zero pixel; doubling
        // keeps a half-pixel centre exact. A row spanning x 20..29 at xShift 10 gives 2*10+20+29+1
        // = 70, which is a centre of 35.
        for(int y = 0; y < sprite.getHeight() && yTop < 0; ++y) {
            int rowMinX = -1; int rowMaxX = -1;
            int rowOffset = y * sprite.getWidth();
            for(int x = 0; x < sprite.getWidth(); ++x) {
                if(sprite.getPixel(rowOffset + x) == 0) continue;
                if(rowMinX < 0) rowMinX = x;
                rowMaxX = x;
            }
            if(rowMinX < 0) continue;
            doubledCenterX = sprite.getXShift() * 2 + rowMinX + rowMaxX + 1;
            yTop = sprite.getYShift() + y + 2;
        }
        // A sprite with no non-zero pixel yields no placement.
        if(yTop < 0) return null;
        int w = sprite.getFullWidth(); int h = sprite.getFullHeight();
        // Mirroring reflects the doubled centre across the full width, as 2*w - doubledCenterX.
        int sampleX = mirroredWalk ? w * 2 - doubledCenterX : doubledCenterX;
        // Scales the centre from the sprite width to boundsSize, then adds a depth skew that grows
        // as yTop moves up from the bottom. With w 64, boundsSize 128 and a doubled centre of 70,
        // the first term is 70*128/128 = 70.
        int centerX = screenX + (sampleX * boundsSize / (w * 2)) + (h - yTop) * yOffsetForDepth / h;
        int centerY = screenY + yTop * baseSizeForDepth / h;
        // At base 102 and frame size 100 this is 64*102*100/10200 = 64, the loaded sprite size;
        // the result scales with both values.
        int size = Math.max(1, (64 * baseSizeForDepth * frame.size) / 10200);
        // The square's top sits 54/64 of its size above centerY and is lifted further by the frame
        // offset scaled to depth. The fields column, row and frame store doubledCenterX, yTop and
        // npcId.
        return new Placement(centerX - size / 2, centerY - (54 * size / 64) - frame.offset * baseSizeForDepth / 102, size, centerX, centerY, doubledCenterX, yTop, npcId, mirroredWalk);
    }

    /**
     * Fallback when no sprite is sampled: it centres on the bounds, uses the same size and offset
     * maths, and stores -1 for column, row and frame.
     */
    public static Placement layoutFromBounds(int screenX, int screenY, int boundsSize, int baseSizeForDepth, int yOffsetForDepth, boolean mirroredWalk, Frame frame) {
        if(frame == null || boundsSize <= 0 || baseSizeForDepth <= 0) return null;
        int centerX = screenX + boundsSize / 2 + yOffsetForDepth / 2;
        int centerY = screenY + baseSizeForDepth / 2;
        int size = Math.max(1, (64 * baseSizeForDepth * frame.size) / 10200);
        return new Placement(centerX - size / 2, centerY - (54 * size / 64) - frame.offset * baseSizeForDepth / 102, size, centerX, centerY, -1, -1, -1, mirroredWalk);
    }

    private synchronized graphics.Sprite[] getFrames() { return frames; }
    public synchronized int getHeight() { return height; }
    /**
     * True once frames are loaded, or in double-cut mode, which needs none.
     */
    public synchronized boolean isAvailable() { return frames != null || doubleCutMode; }
    /**
     * Clears only the actor binding and placement; frames, mode and dimensions survive.
     */
    public synchronized void resetTo(String nextState) { actor = null; actorId = -1; targetKey = null; previewElapsed = -1; placement = null; placementSlot = -1; state = nextState; }

    public synchronized boolean loadFrames(graphics.Sprite[] candidate) {
        // Resetting first means any rejection leaves the state missing-assets with no frames.
        resetTo("missing-assets"); frames = null;
        if(candidate == null || candidate.length != frameFiles.length) return false;
        for(graphics.Sprite sprite : candidate) {
            // Each frame must be exactly 64 by 64 with a full pixel array and at least one pixel
            // whose top byte is non-zero.
            if(sprite == null || sprite.getWidth() != 64 || sprite.getHeight() != 64 || sprite.getPixels() == null || sprite.getPixels().length != 64 * 64) return false;
            boolean visible = false;
            for(int pixel : sprite.getPixels()) {
                if(pixel >>> 24 != 0) { visible = true; break; }
            }
            if(!visible) return false;
        }
        // The copy keeps later changes to the caller's array out of the loaded set.
        frames = candidate.clone(); state = "ready"; return true;
    }

    public synchronized void enableDoubleCut() { resetTo("ready"); frames = null; doubleCutMode = true; }

    public synchronized boolean matchesActor(Object candidateActor, int candidateActorId, String candidateTargetKey) {
        // The actor is compared by identity. targetKey is non-null whenever actor is, because
        // start rejects a null key and resetTo clears both together.
        return actor != null && actor == candidateActor && candidateActorId == actorId && targetKey.equals(candidateTargetKey);
    }

    public synchronized boolean isToolFury() { return toolFury; }
    public synchronized boolean isDoubleCutMode() { return doubleCutMode; }
    /**
     * A tool fury matches regardless; otherwise the entry at slotIndex must equal height.
     */
    public synchronized boolean matchesSlot(int[] activeEffects) { return toolFury || (activeEffects != null && activeEffects.length > slotIndex && activeEffects[slotIndex] == height); }
    /**
     * The receive time lets snapshot drop placements that are 250 or more old.
     */
    public synchronized void setPlacement(Placement nextPlacement, long receivedAt, int expectedSlotIndex) { placement = nextPlacement; placementTime = receivedAt; placementSlot = expectedSlotIndex; }

    public synchronized Frame currentFrame(long now) {
        if(actor == null) return null;
        // Clamped so that a clock reading before startTime counts as zero.
        long localElapsed = Math.max(0, now - startTime);
        int totalDuration = doubleCutMode ? 900 : 2100;
        // Live effects last 2100, or 900 in double-cut mode; previews last 15000 but keep showing
        // the fixed previewElapsed. With startTime 1000 and now 3100, a live effect reaches 2100
        // and expires, which clears the actor so later calls also return null.
        if(localElapsed >= (previewElapsed >= 0 ? 30000 / 2 : totalDuration)) { resetTo("expired"); return null; }
        int elapsed = previewElapsed >= 0 ? previewElapsed : (int)localElapsed;
        return doubleCutMode ? new Frame("double-cut", elapsed, 0, -1, 255, 0, 100, 0) : buildFrame(elapsed);
    }

    /**
     * Shares the other instance's array reference and mode, taking the other's lock while holding
     * this one.
     */
    public synchronized void copyFrom(DragonFury other) { frames = other.getFrames(); doubleCutMode = other.isDoubleCutMode(); }
    public synchronized int getSlotIndex() { return slotIndex; }

    public synchronized Snapshot snapshot(long now) {
        Frame frame = currentFrame(now);
        // Calling currentFrame first lets expiry update the state before it is captured. A
        // placement is offered only alongside a live frame and only while it is under 250 old.
        Placement usablePlacement = frame != null && now - placementTime < 250L ? placement : null;
        // extraValue is passed into the field named startedAt.
        return new Snapshot(frame, state, actorId, targetKey, previewElapsed >= 0, usablePlacement, placementSlot, isAvailable(), width, height, slotIndex, extraValue, toolFury);
    }

    public synchronized graphics.Sprite getFrame(int index) { return frames != null && index >= 0 && index < frames.length ? frames[index] : null; }

    public synchronized void start(Object candidateActor, int candidateActorId, String candidateTargetKey, long receivedAt, int previewTime) {
        // Dimensions and flags are reset before validation, so even a thrown exception leaves the
        // old binding cleared under the state replaced.
        resetTo("replaced"); width = 1480; height = 591; slotIndex = 4; extraValue = 0; toolFury = false;
        // previewTime -1 selects live playback, and 0 to 2099 selects a frozen preview.
        if(candidateActor == null || candidateTargetKey == null || candidateActorId < 0 || previewTime < -1 || previewTime >= 2100) {
            throw new IllegalArgumentException("Invalid Dragon's Fury preview actor or elapsed time");
        }
        if(frames == null && !doubleCutMode) {
            throw new IllegalStateException("Dragon's Fury assets are unavailable");
        }
        actor = candidateActor; actorId = candidateActorId; targetKey = candidateTargetKey; startTime = receivedAt; previewElapsed = previewTime; state = "preview";
    }

    synchronized void startMasterCombat(Object candidateActor, String candidateTargetKey, long candidateExtraValue, int candidateActorId, int candidateWidth, int candidateHeight, long receivedAt) {
        // start must run first, because it resets the width, height and slotIndex that this method
        // then sets.
        start(candidateActor, candidateActorId, candidateTargetKey, receivedAt, -1);
        width = candidateWidth; height = candidateHeight; slotIndex = 4; extraValue = candidateExtraValue; state = "server-master-combat-fury";
    }

    public synchronized void startFromRequest(Object candidateActor, String candidateTargetKey, EntityCache.Header request, long receivedAt) {
        start(candidateActor, request.key, candidateTargetKey, receivedAt, -1);
        // The request's key becomes the actor id, and its checksum becomes the height that
        // matchesSlot compares against.
        width = request.width; height = request.checksum; slotIndex = request.checkIndex; extraValue = request.stamp; toolFury = request.legacy;
        // legacy takes priority over tagged when naming the state.
        state = toolFury ? "server-tool-fury" : request.tagged ? "server-woodcutting-fury" : "server-combat-fury";
    }

    /**
     * Immutable copy of the effect as seen at one instant.
     */
    public static final class Snapshot {
        public final Frame frame; public final String state; public final int actorId; public final String target; public final boolean hasPreviewTime; public final Placement placement; public final int placementSlot; public final boolean available; public final int width; public final int height; public final int slotIndex; public final long startedAt; public final boolean toolFury;
        Snapshot(Frame frame, String state, int actorId, String target, boolean hasPreviewTime, Placement placement, int placementSlot, boolean available, int width, int height, int slotIndex, long startedAt, boolean toolFury) {
            this.frame = frame; this.state = state; this.actorId = actorId; this.target = target; this.hasPreviewTime = hasPreviewTime; this.placement = placement; this.placementSlot = placementSlot; this.available = available; this.width = width; this.height = height; this.slotIndex = slotIndex; this.startedAt = startedAt; this.toolFury = toolFury;
        }
    }

    /**
     * One animation step. index holds the elapsed value, the layer fields index into frames with
     * -1 for none, and the alphas built here stay within 0 to 255.
     */
    public static final class Frame {
        public final String kind; public final int index; public final int fromLayer; public final int toLayer; public final int alpha; public final int secondaryAlpha; public final int size; public final int offset;
        Frame(String kind, int index, int fromLayer, int toLayer, int alpha, int secondaryAlpha, int size, int offset) {
            this.kind = kind; this.index = index; this.fromLayer = fromLayer; this.toLayer = toLayer; this.alpha = alpha; this.secondaryAlpha = secondaryAlpha; this.size = size; this.offset = offset;
        }
    }

    /**
     * Screen square for drawing a frame, together with the sampled values behind it.
     */
    public static final class Placement {
        public final int x; public final int y; public final int size; public final int centerX; public final int centerY; public final int column; public final int row; public final int frame; public final boolean mirrored;
        Placement(int x, int y, int size, int centerX, int centerY, int column, int row, int frame, boolean mirrored) { this.x = x; this.y = y; this.size = size; this.centerX = centerX; this.centerY = centerY; this.column = column; this.row = row; this.frame = frame; this.mirrored = mirrored; }
    }
}
