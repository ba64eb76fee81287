/*
 * Lists the friend-list actions, with NONE for no action.
 */
package app.state;

public enum FriendAction {
    NONE,
    ADD_FRIEND,
    MESSAGE_FRIEND,
    ADD_IGNORE
}
