/*
 * Turns two-character card codes (rank, then suit) into names such as "Ace of spades". Each
 * character's position in a code string picks the name at the same index of a parallel array, and
 * describeCards joins the valid names while dropping the rest.
 */
package app.overlay;

/** Formats two-character card codes as readable card names. */
public abstract class CardNames {

    /**
     * A character's index here selects the name at that index in RANK_NAMES, so both must keep the
     * same order and length; SUITS pairs with SUIT_NAMES in the same way.
     */
    private static final String RANKS = "A23456789TJQK";
    private static final String SUITS = "CDHS";
    private static final String[] RANK_NAMES = new String[] {
            "Ace", "Two", "Three", "Four", "Five", "Six", "Seven",
            "Eight", "Nine", "Ten", "Jack", "Queen", "King"
    };
    private static final String[] SUIT_NAMES = new String[] {
            "clubs", "diamonds", "hearts", "spades"
    };

    /** Returns only labels for valid two-character codes, comma separated, in the given order. */
    public static String describeCards(String[] codes) {
        if (codes == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder();
        for (String code : codes) {
            final String name = describeCard(code);
            // Invalid codes decode to an empty string and are skipped, which adds neither a name
            // nor a stray separator; {"AS","XX","TD"} gives "Ace of spades, Ten of diamonds".
            if (!name.isEmpty()) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(name);
            }
        }
        return out.toString();
    }

    /** Strictly decodes one card code; invalid input yields an empty string. */
    public static String describeCard(String code) {
        if (code == null || code.length() != 2) {
            return "";
        }
        final String rank = rankName(code.charAt(0));
        final String suit = suitName(code.charAt(1));
        if (rank.isEmpty() || suit.isEmpty()) {
            return "";
        }
        return rank + " of " + suit;
    }

    public static String rankName(char rank) {
        // indexOf is case-sensitive, so a lowercase rank such as 'a' is rejected and yields an
        // empty name.
        final int id = RANKS.indexOf(rank);
        return id < 0 ? "" : RANK_NAMES[id];
    }

    public static String suitName(char suit) {
        final int id = SUITS.indexOf(suit);
        return id < 0 ? "" : SUIT_NAMES[id];
    }
}
