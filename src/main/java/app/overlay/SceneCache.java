/*
 * Holds per-scene state in two 257-entry arrays for frames and slots, plus current entries, texts,
 * timestamps and flags. onUpdate ignores its arguments and calls clear, which returns every field
 * to its empty value. Node pairs a copied child array with a parent slot and never changes after
 * construction.
 */
package app.overlay;

import java.util.Arrays;

public final class SceneCache {
    private final Frame[] frames = new Frame[257];
    private final Slot[] slots = new Slot[257];
    private Frame currentFrame;
    private Slot currentSlot;
    private boolean ready;
    private String headerText;
    private String footerText;
    private String subtitleText;
    private long timestampA;
    private long timestampB;
    private long updateTime;
    private boolean dirty;
    private long expiryTime;
    private String titleText;
    private int count;
    private int selectedIndex = -1;

    /**
     * Every update wipes all cached frames, slots and text, so nothing read before an update
     * survives it.
     */
    public void onUpdate(String title, Update update, String subtitle, long subtitleColor) {
        clear();
    }

    public void clear() {
        Arrays.fill(frames, null);
        Arrays.fill(slots, null);
        currentFrame = null;
        currentSlot = null;
        titleText = null;
        headerText = null;
        footerText = null;
        subtitleText = null;
        timestampA = 0;
        timestampB = 0;
        updateTime = 0;
        selectedIndex = -1;
        count = 0;
        ready = false;
        dirty = false;
        expiryTime = 0;
    }

    public static final class Node {
        /**
         * Shared instance handed out by empty().
         */
        private static final Node EMPTY = new Node(new Slot[0], null);
        private final Slot[] children;
        private final Slot parent;

        private Node(Slot[] children, Slot parent) {
            // Copied so later changes to the caller's array do not reach the node.
            this.children = children.clone();
            this.parent = parent;
        }

        public static Node empty() {
            return EMPTY;
        }
    }

    public static abstract class Slot {
        public boolean visible;

        public abstract int[] getBounds();
    }

    private static abstract class Frame {
    }

    /** What onUpdate is handed; the cache only clears on it. */
    public static final class Update {
    }
}
