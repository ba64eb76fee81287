/*
 * Maps numeric chat-channel ids to constants through a lookup table built once from the constants'
 * own ids.
 */
package app.state;

public enum ChatChannel {
    ALL(0),
    CHAT(1),
    QUEST(2),
    PRIVATE(3),
    GLOBAL(4);

    private static final ChatChannel[] byId;
    static {
        var ids = values();
        var len = 0;
        for (var c : ids) len = Math.max(c.channelId + 1, len);
        // The table is sized to the largest id plus one, so byId throws for negative ids and for
        // ids of 5 or more.
        byId = new ChatChannel[len];
        for (var c : values()) {
            if (c.channelId >= 0) byId[c.channelId] = c;
        }
    }

    private final int channelId;

    ChatChannel(int type) {
        this.channelId = type;
    }

    public static ChatChannel byId(int id) {
        return byId[id];
    }

    public int id() {
        return channelId;
    }
}
