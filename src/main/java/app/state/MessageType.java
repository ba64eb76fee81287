package app.state;

/**
 * Kind of a line posted to the chat box, for the chat tabs: GAME lines are the game's own
 * messages, CHAT lines what players say, QUEST lines also show under the quest tab, PRIVATE and
 * GLOBAL lines (players' private messages and global chat) under their tabs.
 */
public enum MessageType {
    GAME,
    CHAT,
    QUEST,
    PRIVATE,
    GLOBAL
}
