/*
 * Tracks a duel session, its round and coached position, a 3-by-2 grid of option item lists, and a
 * six-entry piece order made of digit character codes. applyUpdate parses prefixed pipe-separated
 * messages: "live" starts or renews a session, "coach" moves the round forward in stakeking mode,
 * and "clear" resets the matching session. Once a session exists and a coach message has set row
 * to 0 or above, isLive becomes true, and getOptions and getOptionId return fixed values for row 1
 * instead of custom ones. UpdateThrottle decides when a view of this state should refresh. No
 * method is synchronized.
 */
package orsc;

import java.util.Arrays;

public final class DuelState {
  /**
   * Character codes of the digits 1 to 6, so the default passes isValidPieces.
   */
  private static final int[] DEFAULT_ORDER = {49, 50, 51, 52, 53, 54};
  /**
   * Indexed [row][column]; each cell is a one-item list.
   */
  private static final int[][][] DEFAULT_OPTIONS = {{{593}, {594}}, {{401}, {1006}}, {{597}, {744}}};
  private long sessionId, winningSession, serverTime;
  private String mode = "";
  /**
   * row stays at -1 until a coach message is accepted, and that keeps isLive false.
   */
  private int round, row = -1, column, choice, pieceType;
  /**
   * A null cell means the default list from DEFAULT_OPTIONS is used.
   */
  private final int[][][] customOptions = new int[3][2][];
  private int[] pieceOrder = Arrays.copyOf(DEFAULT_ORDER, DEFAULT_ORDER.length);

  public static boolean isDigit(final int value) {
    return value >= '0' && value <= '9';
  }

  /**
   * Returns -1 for null, empty, non-digit, zero or overflowing text; because only digits are
   * allowed, a sign never reaches parseLong.
   */
  private static long parseDigits(final String value) {
    if (value == null || value.isEmpty()) return -1L;
    for (int i = 0; i < value.length(); i++) {
      if (!isDigit(value.charAt(i))) return -1L;
    }
    try {
      final long parsed = Long.parseLong(value);
      return parsed > 0L ? parsed : -1L;
    } catch (final NumberFormatException ignored) {
      return -1L;
    }
  }

  /**
   * Requires exactly six distinct character codes, each in the range '0' to '9'.
   */
  private static boolean isValidPieces(final int[] pieces) {
    if (pieces == null || pieces.length != 6) return false;
    for (int i = 0; i < pieces.length; i++) {
      if (!isDigit(pieces[i])) return false;
      for (int j = 0; j < i; j++) {
        if (pieces[j] == pieces[i]) return false;
      }
    }
    return true;
  }

  /**
   * Requires one to three distinct, non-negative values.
   */
  private static boolean isDistinctList(final int[] values) {
    if (values == null || values.length < 1 || values.length > 3) return false;
    for (int i = 0; i < values.length; i++) {
      if (values[i] < 0) return false;
      for (int j = 0; j < i; j++) {
        if (values[j] == values[i]) return false;
      }
    }
    return true;
  }

  /**
   * For example, " 12,7 " gives [12, 7]; "1, 2" fails because only the outer spaces are trimmed,
   * "1,,2" fails on the empty part, and "5,5" fails the distinctness check.
   */
  private static int[] parseList(final String raw) {
    if (raw == null || raw.trim().isEmpty()) return null;
    final String[] parts = raw.trim().split(",", -1);
    if (parts.length < 1 || parts.length > 3) return null;
    final int[] result = new int[parts.length];
    try {
      for (int i = 0; i < parts.length; i++) {
        result[i] = Integer.parseInt(parts[i]);
      }
      return isDistinctList(result) ? result : null;
    } catch (final NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * For example, "v1|3,1,2,6,5,4" gives the character codes of those six digits; each part must be
   * exactly one character.
   */
  private static int[] parseEncoded(final String raw) {
    if (raw == null || !raw.startsWith("v1|")) return null;
    final String[] parts = raw.substring(3).split(",", -1);
    if (parts.length != 6) return null;
    final int[] result = new int[6];
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].length() != 1) return null;
      result[i] = parts[i].charAt(0);
    }
    return isValidPieces(result) ? result : null;
  }

  /**
   * Returns "" for any list that parseList would reject; otherwise returns text that parseList
   * reads back to the same values.
   */
  public static String encodeList(final int[] values) {
    if (!isDistinctList(values)) return "";
    final StringBuilder out = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) out.append(',');
      out.append(values[i]);
    }
    return out.toString();
  }

  /**
   * Produces the "v1|" form that parseEncoded reads, or "" if the pieces are invalid.
   */
  public static String encodePieces(final int[] pieces) {
    if (!isValidPieces(pieces)) return "";
    final StringBuilder out = new StringBuilder("v1|");
    for (int i = 0; i < pieces.length; i++) {
      if (i > 0) out.append(',');
      out.append((char) pieces[i]);
    }
    return out.toString();
  }

  /**
   * Item ids 522 and 597 match each other in isSameOrEquivalent.
   */
  public static boolean isEquivalentType(final int itemId) {
    return itemId == 522 || itemId == 597;
  }

  public static boolean isSameOrEquivalent(final int want, final int have) {
    return want == have || isEquivalentType(want) && isEquivalentType(have);
  }

  private static boolean inBounds(final int row, final int column) {
    return row >= 0 && row < 3 && column >= 0 && column < 2;
  }

  /**
   * Leaves winningSession, serverTime, the options and the piece order untouched.
   */
  private void resetRound() {
    round = column = choice = pieceType = 0;
    row = -1;
  }

  /**
   * Clears only the session, the mode and the round fields; custom options, piece order,
   * serverTime and winningSession stay as they are.
   */
  public void reset() {
    sessionId = 0L;
    mode = "";
    resetRound();
  }

  public boolean setOptions(final int row, final int column, final int[] itemIds) {
    if (!inBounds(row, column) || !isDistinctList(itemIds)) return false;
    // Stores a copy, so later changes to the caller's array do not reach this state.
    customOptions[row][column] = Arrays.copyOf(itemIds, itemIds.length);
    return true;
  }

  public void setCustomOption(final int row, final int column, final String itemId) {
    if (!inBounds(row, column)) return;
    // Invalid or empty text stores null, which sends that cell back to its default.
    customOptions[row][column] = parseList(itemId);
  }

  public boolean setPieceOrder(final int[] order) {
    if (!isValidPieces(order)) return false;
    pieceOrder = Arrays.copyOf(order, order.length);
    return true;
  }

  public void setPieceOrderEncoded(final String raw) {
    final int[] parsed = parseEncoded(raw);
    // Invalid text restores the default order instead of keeping the current one.
    pieceOrder = Arrays.copyOf(parsed == null ? DEFAULT_ORDER : parsed, 6);
  }

  public void setServerTime(final long serverTime) {
    // Negative times are clamped to 0, which hasServerTime treats as unset.
    this.serverTime = Math.max(0L, serverTime);
  }

  public int[] getOptions(final int row, final int column) {
    // While live, row 1 returns its default list and every other row returns an empty array.
    if (isLive()) return row == 1 ? getDefaultOptions(row, column) : new int[0];
    if (!inBounds(row, column)) return new int[0];
    final int[] custom = customOptions[row][column];
    return Arrays.copyOf(
        custom == null ? DEFAULT_OPTIONS[row][column] : custom,
        custom == null ? DEFAULT_OPTIONS[row][column].length : custom.length);
  }

  public int[] getDefaultOptions(final int row, final int column) {
    return !inBounds(row, column)
        ? new int[0]
        : Arrays.copyOf(DEFAULT_OPTIONS[row][column], DEFAULT_OPTIONS[row][column].length);
  }

  public int getOptionId(final int row, final int column) {
    // While live, row 1 gives 401 for column 0 and 1006 for any other column; every other row
    // gives -1.
    if (isLive()) return row == 1 ? (column == 0 ? 401 : 1006) : -1;
    if (!inBounds(row, column)) return -1;
    // Without a custom list, row 1, column 1 returns 1006.
    if (row == 1 && column == 1 && customOptions[row][column] == null) return 1006;
    final int[] options = getOptions(row, column);
    return options.length == 0 ? -1 : options[0];
  }

  public int getPiece(final int row, final int column) {
    if (!inBounds(row, column)) return -1;
    // Row-major: row 2, column 1 reads index 5.
    return pieceOrder[row * 2 + column];
  }

  public int indexOfPiece(final int keyCode) {
    for (int i = 0; i < pieceOrder.length; i++) {
      if (pieceOrder[i] == keyCode) return i;
    }
    return -1;
  }

  public int[] getPieceOrder() {
    return Arrays.copyOf(pieceOrder, pieceOrder.length);
  }

  public String getMode() {
    return mode;
  }

  public long getSessionId() {
    return sessionId;
  }

  public boolean hasSession() {
    return sessionId > 0L;
  }

  public boolean isSession(final long session) {
    return session > 0L && session == sessionId;
  }

  public long getServerTime() {
    return serverTime;
  }

  public boolean matchesServerTime(final long time) {
    return time > 0L && serverTime == time;
  }

  public boolean hasServerTime() {
    return serverTime > 0L;
  }

  public boolean isLive() {
    return hasSession() && row >= 0;
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }

  public int getChoice() {
    return choice;
  }

  public int getRound() {
    return round;
  }

  public int getPieceType() {
    return pieceType;
  }

  public long getWinningSession() {
    return winningSession;
  }

  public boolean applyUpdate(final String message) {
    // Returns false only when the prefix is missing; unknown commands, rejected values and bad
    // numbers still return true.
    if (message == null || !message.startsWith("@vsduelchips@v1|")) return false;
    final String[] parts = message.substring("@vsduelchips@v1|".length()).split("\\|", -1);
    if (parts.length == 3 && "live".equals(parts[0])) {
      final long session = parseDigits(parts[1]);
      if (session > 0L && ("ordinary".equals(parts[2]) || "stakeking".equals(parts[2]))) {
        // A new session id clears the round fields and winningSession; repeating the current id
        // only updates the mode.
        if (sessionId != session) {
          resetRound();
          winningSession = 0L;
        }
        sessionId = session;
        mode = parts[2];
      }
    } else if (parts.length == 7 && "coach".equals(parts[0])) {
      try {
        final long session = parseDigits(parts[1]);
        final int parsedRound = Integer.parseInt(parts[2]),
            parsedRow = Integer.parseInt(parts[3]),
            parsedColumn = Integer.parseInt(parts[4]),
            parsedPiece = Integer.parseInt(parts[5]),
            parsedChoice = Integer.parseInt(parts[6]);
        // Accepted only for the current session in stakeking mode with a strictly higher round;
        // row 0..4 and column 0..3 go past the option grid's 3-by-2 bounds, and piece 0 is allowed
        // only on row 4.
        if (isSession(session)
            && "stakeking".equals(mode)
            && parsedRound > round
            && parsedRow >= 0
            && parsedRow <= 4
            && parsedColumn >= 0
            && parsedColumn <= 3
            && (parsedPiece == 401
                || parsedPiece == 1006
                || parsedRow == 4 && parsedPiece == 0)
            && parsedChoice >= 0
            && parsedChoice <= 2) {
          round = parsedRound;
          row = parsedRow;
          column = parsedColumn;
          pieceType = parsedPiece;
          choice = parsedChoice;
          // Row 4, column 3 marks this session as the winning one.
          if (parsedRow == 4 && parsedColumn == 3) winningSession = session;
        }
      } catch (final NumberFormatException ignored) {
        // A field that is not a number leaves every value unchanged.
        return true;
      }
    } else if (parts.length == 2 && "clear".equals(parts[0])) {
      final long session = parseDigits(parts[1]);
      if (session > 0L && session == sessionId) reset();
    }
    return true;
  }

  public static final class UpdateThrottle {
    private long lastStamp = Long.MIN_VALUE, lastSession;
    private int lastRound;
    private boolean lastLive;

    public boolean shouldUpdate(final long now, final DuelState state) {
      // True when the session, round or live flag differs from the values stored at the last
      // update.
      final boolean badge =
          lastSession != state.getSessionId()
              || lastRound != state.getRound()
              || lastLive != state.isLive();
      // Skips the update only when it comes less than 1000 ms after the last one and nothing has
      // changed; the first call, or a clock that went backwards, always updates. For example, last
      // 5000 and now 5600 unchanged returns false, while now 6000 returns true.
      if (lastStamp != Long.MIN_VALUE
          && now >= lastStamp
          && now - lastStamp < 1_000L
          && !badge) return false;
      lastStamp = now;
      lastSession = state.getSessionId();
      lastRound = state.getRound();
      lastLive = state.isLive();
      return true;
    }
  }
}
