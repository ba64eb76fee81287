/*
 * Maps Ironman mode codes to display names, descriptions and stored values. getName,
 * getDescription and getModeValue read parallel tables by position and fall back to the first
 * entry, or 0, when the position is out of range. resolveName turns a stored triple of mode,
 * version and fallen flag into a label, and describe picks its text by comparing against that
 * label, so the strings in both methods must stay identical.
 */
package app.overlay;

public abstract class IronmanModes {

    // Mode constant integers
    private static final int REGULAR = 0;
    /**
     * Codes skip 2: STANDARD is 1 and HARDCORE is 3.
     */
    private static final int STANDARD = 1;
    private static final int HARDCORE = 3;

    // Lookup tables
    private static final int[] modeValues = { REGULAR, STANDARD, HARDCORE };
    private static final String[] names = {
        "Regular",
        "Standard Ironman",
        "Hardcore Ironman"
    };
    private static final String[] descriptions = {
        "The normal game. Recommended.",
        "No trading. Do it all yourself.",
        "Ironman with only one life."
    };

    // Static methods
    public static String getName(int mode) {
        // getName(2) gives "Hardcore Ironman", while getName(3) or getName(-1) falls back to
        // "Regular".
        if (mode >= 0 && mode < names.length)
            return names[mode];
        return names[0];
    }

    public static String getDescription(int mode) {
        if (mode >= 0 && mode < descriptions.length)
            return descriptions[mode];
        return descriptions[0];
    }

    public static int count() {
        return modeValues.length;
    }

    public static String resolveName(int ironman, int ironmanVersion, int ironmanFallen) {
        // The version is checked first, so any version other than 1 is unsupported whatever the
        // mode. A fallen flag of 1 is accepted only with STANDARD; for example (3, 1, 1) ends in
        // the final unsupported label.
        if (ironmanVersion != 1) return "Unsupported Ironman state";
        if (ironman == REGULAR && ironmanFallen == 0) return names[REGULAR];
        if (ironman == STANDARD && ironmanFallen == 0) return names[STANDARD];
        if (ironman == STANDARD && ironmanFallen == 1) return "Fallen Ironman";
        if (ironman == HARDCORE && ironmanFallen == 0) return "Hardcore Ironman";
        return "Unsupported Ironman state";
    }

    public static String describe(int ironman, int ironmanVersion, int ironmanFallen) {
        String name = resolveName(ironman, ironmanVersion, ironmanFallen);
        // Each branch matches a label that resolveName can return; the unsupported label and
        // anything else reach the final message.
        if ("Regular".equals(name)) return "This character has no Ironman restrictions.";
        if ("Standard Ironman".equals(name)) return "Self-sufficient play: no trading, staking, PK loot, or scavenging other players' drops.";
        if ("Hardcore Ironman".equals(name)) return "Standard Ironman restrictions with one dangerous-death life.";
        if ("Fallen Ironman".equals(name)) return "This character lost Hardcore status in a dangerous death and now follows Standard rules.";
        return "This legacy state is not supported. Contact staff; it cannot be changed here.";
    }

    public static int getModeValue(int mode) {
        if (mode >= 0 && mode < modeValues.length)
            return modeValues[mode];
        return 0;
    }
}
