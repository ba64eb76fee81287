/*
 * Keeps a fixed list of flag names and maps each one to a static boolean in ClientConfig, both to
 * write it and to read it. applyFlags walks FLAG_NAMES and writes flags[i] through setFlag, while
 * currentFlags walks the same list and reads through getFlag. Because both use one order, a
 * snapshot from currentFlags can be passed back to applyFlags index for index. Both switches must
 * cover every listed name, or both loops throw.
 */
package app.definitions;

import orsc.ClientConfig;

/** Config flags that take part in the definitions, by their config field name. */
public abstract class DefinitionFlags {

    /** The flag names, in the order of the arrays used by applyFlags and currentFlags. */
    public static final String[] FLAG_NAMES = {
            "MEMBER_WORLD",
            "S_ALLOW_BEARDED_LADIES", "S_BATCH_PROGRESSION",
            "S_IMPROVED_ITEM_OBJECT_NAMES", "S_PRIDE_MONTH", "S_RIGHT_CLICK_BANK",
            "S_RIGHT_CLICK_TRADE", "S_SHOW_UNIDENTIFIED_HERB_NAMES",
            "S_SPAWN_AUCTION_NPCS", "S_WANT_BANK_NOTES", "S_WANT_CERT_AS_NOTES",
            "S_WANT_CUSTOM_SPRITES", "S_WANT_EQUIPMENT_TAB",
            "S_WANT_EXTENDED_CATS_BEHAVIOR", "S_WANT_LEFTCLICK_WEBS",
            "S_WANT_OPENPK_POINTS"
    };

    /** True when the name is one of {@link #FLAG_NAMES}. */
    public static boolean isKnownFlag(String name) {
        // A linear scan over the list. A null name returns false, since equals(null) is false for
        // each known name.
        for (final String known : FLAG_NAMES) if (known.equals(name)) return true;
        return false;
    }

    /**
     * The array must have at least FLAG_NAMES.length entries, or this throws
     * ArrayIndexOutOfBoundsException; extra entries are ignored. For example, flags[0] sets
     * MEMBER_WORLD and flags[1] sets S_ALLOW_BEARDED_LADIES.
     */
    static void applyFlags(boolean[] flags) {
        for (int i = 0; i < FLAG_NAMES.length; i++) setFlag(FLAG_NAMES[i], flags[i]);
    }

    /** Set one flag by name. Unknown names throw. */
    public static void setFlag(String name, boolean value) {
        // A switch on a null String throws NullPointerException before any case is tried. A name
        // added to FLAG_NAMES needs a case here and in getFlag.
        switch (name) {
            case "MEMBER_WORLD" -> ClientConfig.MEMBER_WORLD = value;
            case "S_IMPROVED_ITEM_OBJECT_NAMES" -> ClientConfig.S_IMPROVED_ITEM_OBJECT_NAMES = value;
            case "S_WANT_EQUIPMENT_TAB" -> ClientConfig.S_WANT_EQUIPMENT_TAB = value;
            case "S_WANT_CUSTOM_SPRITES" -> ClientConfig.S_WANT_CUSTOM_SPRITES = value;
            case "S_WANT_EXTENDED_CATS_BEHAVIOR" -> ClientConfig.S_WANT_EXTENDED_CATS_BEHAVIOR = value;
            case "S_SPAWN_AUCTION_NPCS" -> ClientConfig.S_SPAWN_AUCTION_NPCS = value;
            case "S_WANT_BANK_NOTES" -> ClientConfig.S_WANT_BANK_NOTES = value;
            case "S_WANT_CERT_AS_NOTES" -> ClientConfig.S_WANT_CERT_AS_NOTES = value;
            case "S_SHOW_UNIDENTIFIED_HERB_NAMES" -> ClientConfig.S_SHOW_UNIDENTIFIED_HERB_NAMES = value;
            case "S_RIGHT_CLICK_TRADE" -> ClientConfig.S_RIGHT_CLICK_TRADE = value;
            case "S_RIGHT_CLICK_BANK" -> ClientConfig.S_RIGHT_CLICK_BANK = value;
            case "S_PRIDE_MONTH" -> ClientConfig.S_PRIDE_MONTH = value;
            case "S_WANT_LEFTCLICK_WEBS" -> ClientConfig.S_WANT_LEFTCLICK_WEBS = value;
            case "S_WANT_OPENPK_POINTS" -> ClientConfig.S_WANT_OPENPK_POINTS = value;
            case "S_BATCH_PROGRESSION" -> ClientConfig.S_BATCH_PROGRESSION = value;
            case "S_ALLOW_BEARDED_LADIES" -> ClientConfig.S_ALLOW_BEARDED_LADIES = value;
            default -> throw new IllegalArgumentException("unknown definitions flag " + name);
        }
    }

    /** The current value of every flag, in {@link #FLAG_NAMES} order. */
    public static boolean[] currentFlags() {
        // The result is sized from FLAG_NAMES, so each index lines up with the order applyFlags
        // expects.
        final boolean[] result = new boolean[FLAG_NAMES.length];
        for (int i = 0; i < result.length; i++) {
            // Passing the live ClientConfig.MEMBER_WORLD makes this snapshot hold the current
            // member state, just like every other flag.
            result[i] = getFlag(FLAG_NAMES[i], ClientConfig.MEMBER_WORLD);
        }
        return result;
    }

    /** Read one flag by name. {@code MEMBER_WORLD} comes from
     *  {@code memberWorldValue}. Unknown names throw. */
    public static boolean getFlag(String name, boolean memberWorldValue) {
        // Every flag except MEMBER_WORLD is read from ClientConfig. MEMBER_WORLD echoes the
        // argument instead, so a caller can fill in any member value without changing the config.
        return switch (name) {
            case "MEMBER_WORLD" -> memberWorldValue;
            case "S_IMPROVED_ITEM_OBJECT_NAMES" -> ClientConfig.S_IMPROVED_ITEM_OBJECT_NAMES;
            case "S_WANT_EQUIPMENT_TAB" -> ClientConfig.S_WANT_EQUIPMENT_TAB;
            case "S_WANT_CUSTOM_SPRITES" -> ClientConfig.S_WANT_CUSTOM_SPRITES;
            case "S_WANT_EXTENDED_CATS_BEHAVIOR" -> ClientConfig.S_WANT_EXTENDED_CATS_BEHAVIOR;
            case "S_SPAWN_AUCTION_NPCS" -> ClientConfig.S_SPAWN_AUCTION_NPCS;
            case "S_WANT_BANK_NOTES" -> ClientConfig.S_WANT_BANK_NOTES;
            case "S_WANT_CERT_AS_NOTES" -> ClientConfig.S_WANT_CERT_AS_NOTES;
            case "S_SHOW_UNIDENTIFIED_HERB_NAMES" -> ClientConfig.S_SHOW_UNIDENTIFIED_HERB_NAMES;
            case "S_RIGHT_CLICK_TRADE" -> ClientConfig.S_RIGHT_CLICK_TRADE;
            case "S_RIGHT_CLICK_BANK" -> ClientConfig.S_RIGHT_CLICK_BANK;
            case "S_PRIDE_MONTH" -> ClientConfig.S_PRIDE_MONTH;
            case "S_WANT_LEFTCLICK_WEBS" -> ClientConfig.S_WANT_LEFTCLICK_WEBS;
            case "S_WANT_OPENPK_POINTS" -> ClientConfig.S_WANT_OPENPK_POINTS;
            case "S_BATCH_PROGRESSION" -> ClientConfig.S_BATCH_PROGRESSION;
            case "S_ALLOW_BEARDED_LADIES" -> ClientConfig.S_ALLOW_BEARDED_LADIES;
            default -> throw new IllegalArgumentException("unknown definitions flag " + name);
        };
    }
}
