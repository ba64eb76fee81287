/*
 * Parses "@vscannon@" chat broadcasts carrying nine pipe-separated fields and turns each valid one
 * into a ScanRecord. Valid records go into a 128-slot ring and also become latest. A broadcast is
 * dropped if it is malformed, over-long, not newer than the last accepted stamp, or describes a
 * move with a short duration or a long distance.
 */
package app.scan;

import java.util.Arrays;

/**
 * Parses vScannon broadcasts into a bounded ring of recent records.
 * Malformed broadcasts are ignored.
 */
public final class ScanParser {

    public static final class ScanRecord {
        public long time;
        public long startTime;
        public int startX;
        public int startY;
        public int targetIndex;
        public Object target;
        public int value;
        public int endX;
        public int endY;
        public int durationMs;
        public boolean done;

        /**
         * When reached through handleMessage, durationMs is at least 100. The result is not capped
         * at 1: a start of 1000, a duration of 500 and now = 1250 give 0.5, while now = 2000 gives
         * 2.0.
         */
        public double progressAt(long now) {
            return Math.max(0.0, (double) (now - startTime) / durationMs);
        }
    }

    private long lastStamp;
    private int writeIndex;
    public final ScanRecord[] records = new ScanRecord[128];
    public ScanRecord latest;

    private static long parseBoundedLong(String value, long max) {
        // Only ASCII digits pass, so signs are rejected. A 19-digit value above Long.MAX_VALUE
        // still throws from parseLong as a NumberFormatException, which handleMessage also
        // catches.
        if (value.isEmpty() || value.length() > 19) throw new IllegalArgumentException();
        for (var i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') throw new IllegalArgumentException();
        }
        var parsed = Long.parseLong(value);
        if (parsed > max) throw new IllegalArgumentException();
        return parsed;
    }

    /**
     * Returns true if the message is a vScannon envelope; such envelopes are
     * consumed even when they are malformed.
     */
    public boolean handleMessage(String message, long now, Object[] players) {
        if (message == null || !message.startsWith("@vscannon@")) return false;
        if (message.length() > 150) return true;
        // The substring skips the 10-character prefix. The -1 limit keeps trailing empty fields,
        // so a message such as "v1|…|" still fails the count check.
        var fields = message.substring(10).split("\\|", -1);
        if (fields.length != 9 || !"v1".equals(fields[0])) return true;
        try {
            var scan = new ScanRecord();
            scan.time = parseBoundedLong(fields[1], Long.MAX_VALUE);
            scan.startX = (int) parseBoundedLong(fields[2], 0xFFFFL);
            scan.startY = (int) parseBoundedLong(fields[3], 0xFFFFL);
            scan.targetIndex = (int) parseBoundedLong(fields[4], 0xFFFFL);
            scan.value = (int) parseBoundedLong(fields[5], 0xFFFFL);
            scan.endX = (int) parseBoundedLong(fields[6], 0xFFFFL);
            scan.endY = (int) parseBoundedLong(fields[7], 0xFFFFL);
            scan.durationMs = (int) parseBoundedLong(fields[8], 1500L);
            // Stamps must rise strictly, so duplicates and older broadcasts are dropped without
            // advancing lastStamp.
            if (scan.time <= lastStamp) return true;
            // Moves of more than 8 on either axis, or durations under 100, are discarded.
            if (scan.durationMs < 100 || Math.abs(scan.startX - scan.endX) > 8 || Math.abs(scan.startY - scan.endY) > 8) return true;
            lastStamp = scan.time;
            scan.startTime = now;
            // An index past the end of the players array leaves the target null.
            scan.target = scan.targetIndex < players.length ? players[scan.targetIndex] : null;
            // Once the ring is full, each new record overwrites the oldest slot.
            records[writeIndex++ % records.length] = scan;
            latest = scan;
            // Wrapping at 128 keeps writeIndex from growing without bound.
            if (writeIndex == records.length) writeIndex = 0;
        } catch (IllegalArgumentException ignored) {}
        return true;
    }

    public void clear() {
        Arrays.fill(records, null);
        latest = null;
        writeIndex = 0;
        lastStamp = 0L;
    }
}
