/*
 * Record of a categorized, leveled message; the constructor stamps the creation time in
 * milliseconds, which expiry checks compare against.
 */
package app.history;

public class HistoryEntry {

    public int level;

    public String category;

    public String message;

    public long timestamp;

    public HistoryEntry(String category, String message, int level) {
        this.category = category;
        this.message = message;
        this.level = level;
        this.timestamp = System.currentTimeMillis();
    }
}
