/*
 * Lists the two top-level screens, login and in-game.
 */
package app.state;

public enum ScreenState {
    LOGIN,
    GAME
}
