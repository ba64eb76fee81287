/*
 * Parses comma-separated text commands into fixed-size, preallocated arrays that hold a four-group
 * item catalogue, per-item source entries, per-tier settings and collection progress. parseLine
 * dispatches on the first field, and each handler checks every field before writing anything, so a
 * rejected line returns false and stored state stays as it was. An item must be in the catalogue
 * before src, have or first lines can update it, and every accepted cat line empties all source
 * lists, so src lines have to come after the last cat. The public getters read the arrays; reset
 * empties everything.
 */
package app.overlay;

public final class RuleParser {
    /**
     * Caps the whole catalogue across all groups and is also the upper bound for tier min and max.
     */
    private static final int MAX_ITEMS = 148;
    private static final int NUM_GROUPS = 4;
    private static final int MAX_GROUP_SIZE = 96;
    private static final int MAX_HAVE = 12;
    private static final int MAX_SOURCE = 12;
    /**
     * 148 items times 96 entries: each item index owns one block of MAX_GROUP_SIZE source slots.
     */
    private static final int MAX_ENTRIES = 14208;
    /**
     * The only type characters a source token may start with.
     */
    private static final char T_NOISKIP = 'n';
    private static final char T_SKILL = 's';
    private static final char T_ACHIEVE = 'a';

    // Item catalogue
    private final int[] itemIds = new int[MAX_ITEMS];
    private final int[] itemGroups = new int[MAX_ITEMS];
    /**
     * Group arrays are indexed by group number 1 to 4; slot 0 is never written by a parser, and
     * reset clears slots 0 to 5.
     */
    private final int[] groupOffsets = new int[6];
    private final int[] groupSizes = new int[6];
    private final boolean[] groupDefined = new boolean[6];
    /**
     * Number of catalogue items stored; it bounds every item-index lookup and findItemIndex.
     */
    private int entryCount = 0;
    /**
     * Set to the item id of the last accepted first line; reset sets it to -1.
     */
    private int lastFirstIndex = -1;

    // Progress state
    private final boolean[] itemMarked = new boolean[MAX_ITEMS];
    private final int[] itemValues = new int[MAX_ITEMS];
    private final boolean[] itemFlagged = new boolean[MAX_ITEMS];
    private int prizeSlot = 0;
    /**
     * Stays -1 until a prize line is accepted.
     */
    private int prizeValue = -1;
    private boolean offFlag = false;

    // Source data, stored per item in blocks of MAX_GROUP_SIZE entries
    private final int[] groupLengths = new int[MAX_ITEMS];
    private final char[] entryType = new char[MAX_ENTRIES];
    private final int[] entryKeyA = new int[MAX_ENTRIES];
    private final int[] entryKeyB = new int[MAX_ENTRIES];
    private final int[] entryValue = new int[MAX_ENTRIES];

    // Tier data
    private final int[] tierMin = new int[6];
    private final int[] tierMax = new int[6];
    private final boolean[] tierFlag = new boolean[6];
    private final int[] tierLevel = new int[6];
    private final boolean[] tierDefined = new boolean[6];

    // Pre-allocated temporary buffers
    private final int[] tempIds = new int[64];
    /**
     * Pending buffers keep a line's parsed values until every field has passed, so a failing field
     * leaves stored data untouched.
     */
    private final int[] pendingKeyA = new int[MAX_HAVE];
    private final int[] pendingKeyB = new int[MAX_HAVE];
    private final boolean[] pendingStackable = new boolean[MAX_HAVE];
    private final char[] pendingType = new char[MAX_SOURCE];
    private final int[] pendingValueA = new int[MAX_SOURCE];
    private final int[] pendingValueB = new int[MAX_SOURCE];
    private final int[] pendingValueC = new int[MAX_SOURCE];

    // Temporary arrays for rebuild operations
    private final int[] tmpIds = new int[MAX_ITEMS];
    private final int[] tmpGroups = new int[MAX_ITEMS];
    private final boolean[] tmpMarked = new boolean[MAX_ITEMS];
    private final int[] tmpValues = new int[MAX_ITEMS];
    private final boolean[] tmpFlagged = new boolean[MAX_ITEMS];

    public interface ParseListener {
        /**
         * Called after the item's progress has been updated, and also for ids that are not in the
         * catalogue.
         */
        void onFirstParsed(int itemId, int value, int tierIndex);
    }

    // Static utility methods

    public static int clamp(int current, int delta, int max) {
        // Only the sign of delta matters: the result is current stepped by one, then held within
        // [0, max], with a negative max treated as 0. clamp(5, 10, 5) gives min(5, 6) = 5;
        // clamp(0, -3, 4) gives 0; a delta of 0 steps down.
        return Math.max(0, Math.min(Math.max(0, max), current + (delta > 0 ? 1 : -1)));
    }

    private boolean isValidEntry(int group, int index) {
        // The first argument is checked against entryCount and used as an item index, selecting
        // that item's block of source slots.
        return group >= 0 && group < entryCount
                && index >= 0 && index < groupLengths[group];
    }

    public int getEntryValue(int group, int index) {
        // For group 2 and index 3 the value is read from position 2 * 96 + 3 = 195; invalid
        // positions give -1.
        return isValidEntry(group, index)
                ? entryValue[group * MAX_GROUP_SIZE + index]
                : -1;
    }

    public int getGroupSize(int group) {
        return (group < 1 || group > NUM_GROUPS) ? 0 : groupSizes[group];
    }

    public boolean isTierFlagged(int tier) {
        return tier >= 1 && tier <= 5 && tierFlag[tier];
    }

    public int getTierMin(int tier) {
        return (tier < 1 || tier > 5) ? 0 : tierMin[tier];
    }

    public int getTierLevel(int tier) {
        return (tier < 1 || tier > 5) ? 0 : tierLevel[tier];
    }

    public int getGroupOffset(int group) {
        return (group < 1 || group > NUM_GROUPS) ? 0 : groupOffsets[group];
    }

    public int getTierMax(int tier) {
        return (tier < 1 || tier > 5) ? 0 : tierMax[tier];
    }

    // Line dispatcher

    public boolean parseLine(String line, ParseListener listener) {
        if (line == null) return false;
        // A limit of -1 keeps trailing empty fields, so "have,1,5:2:d," splits into 4 parts and
        // fails the count check instead of passing.
        String[] p = line.split(",", -1);
        if (p.length < 1) return false;
        String cmd = p[0];
        if ("cat".equals(cmd))   return parseCatalog(p);
        if ("src".equals(cmd))   return parseSource(p);
        if ("have".equals(cmd))  return parseHave(p);
        if ("tier".equals(cmd))  return parseTier(p);
        if ("first".equals(cmd)) return parseFirst(p, listener);
        if ("prize".equals(cmd)) return parsePrize(p);
        if ("off".equals(cmd))   return parseOff(p);
        // Unknown commands, and any case variant such as "CAT", are rejected.
        return false;
    }

    // Integer parsing

    static int parseInRange(String str, int min, int max) {
        if (str == null) return -1;
        int len = str.length();
        // Only plain digits are accepted, so signs, spaces and negatives fail. At most 10 digits
        // go into a long, so "2147483648" is caught as too large rather than wrapping. "007" gives
        // 7. Every caller's range starts at 0 or more, so -1 cannot be a valid result.
        if (len < 1 || len > 10) return -1;
        long val = 0;
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') return -1;
            val = val * 10 + (c - '0');
            if (val > Integer.MAX_VALUE) return -1;
        }
        if (val < min || val > max) return -1;
        return (int) val;
    }

    // cat,<group>,<count>,<ids...>: replaces one group's item list, keeping progress of known items

    private boolean parseCatalog(String[] parts) {
        if (parts.length < 3) return false;
        int group = parseInRange(parts[1], 1, 4);
        int size = parseInRange(parts[2], 0, 64);
        // The line must carry exactly size ids after the header, so "cat,1,2,5" fails.
        if (group < 0 || size < 0 || parts.length != size + 3) return false;
        for (int i = 0; i < size; i++) {
            int id = parseInRange(parts[i + 3], 0, 65535);
            if (id < 0) return false;
            // An id repeated within the same line rejects the line.
            for (int j = 0; j < i; j++)
                if (tempIds[j] == id) return false;
            tempIds[i] = id;
        }
        int[] newOffsets = new int[6];
        int[] newSizes = new int[6];
        int total = 0;
        // All four groups are repacked in group order, and each offset is the running total so
        // far: sizes 3, 0, 5, 2 give offsets 0, 3, 3, 8 and a total of 10.
        for (int g = 1; g <= NUM_GROUPS; g++) {
            newOffsets[g] = total;
            int count = (g == group) ? size : groupSizes[g];
            newSizes[g] = count;
            for (int j = 0; j < count; j++) {
                // Groups other than the one being replaced are copied from their old offsets.
                int id = (g == group) ? tempIds[j] : itemIds[groupOffsets[g] + j];
                // Stops once the packed total would pass 148; for example three groups of 64 need
                // 192 slots and the line fails.
                if (total >= MAX_ITEMS) return false;
                tmpIds[total] = id;
                tmpGroups[total] = g;
                // entryCount still holds the old count here, so the lookup searches the old
                // catalogue; ids not found start unmarked with value 0.
                int idx = findItemIndex(id);
                tmpMarked[total] = idx >= 0 && itemMarked[idx];
                tmpValues[total] = idx >= 0 ? itemValues[idx] : 0;
                tmpFlagged[total] = idx >= 0 && itemFlagged[idx];
                total++;
            }
        }
        System.arraycopy(tmpIds, 0, itemIds, 0, total);
        System.arraycopy(tmpGroups, 0, itemGroups, 0, total);
        System.arraycopy(tmpMarked, 0, itemMarked, 0, total);
        System.arraycopy(tmpValues, 0, itemValues, 0, total);
        System.arraycopy(tmpFlagged, 0, itemFlagged, 0, total);
        // Clears progress in slots past the new total so that shrinking leaves no old marks.
        for (int i = total; i < MAX_ITEMS; i++) {
            itemMarked[i] = false;
            itemValues[i] = 0;
            itemFlagged[i] = false;
        }
        System.arraycopy(newOffsets, 0, groupOffsets, 0, 6);
        System.arraycopy(newSizes, 0, groupSizes, 0, 6);
        // entryCount is updated only after the copy, which keeps the lookups above on the old
        // catalogue.
        entryCount = total;
        groupDefined[group] = true;
        // Item indexes can shift in a rebuild, so every item's source list is emptied and must be
        // sent again.
        for (int i = 0; i < MAX_ITEMS; i++) groupLengths[i] = 0;
        return true;
    }

    // src,<itemId>,<currentLen>,<count>,<type:a:b:value...>: appends source entries to an item

    private boolean parseSource(String[] parts) {
        if (parts.length < 5) return false;
        int itemId = parseInRange(parts[1], 0, 65535);
        // currentLen must equal the item's stored length, which works as a sequence check: a
        // repeated or out-of-order batch is rejected.
        int currentLen = parseInRange(parts[2], 0, MAX_GROUP_SIZE - 1);
        int numNew = parseInRange(parts[3], 1, MAX_SOURCE);
        if (itemId < 0 || currentLen < 0 || numNew < 0) return false;
        // For example currentLen 90 plus 7 new entries makes 97, over the 96-slot block, and is
        // rejected.
        if (currentLen + numNew > MAX_GROUP_SIZE) return false;
        if (parts.length != numNew + 4) return false;
        int idx = findItemIndex(itemId);
        if (idx < 0 || groupLengths[idx] != currentLen) return false;
        for (int i = 0; i < numNew; i++) {
            String token = parts[i + 4];
            int c1 = token.indexOf(':');
            int c2 = c1 < 0 ? -1 : token.indexOf(':', c1 + 1);
            int c3 = c2 < 0 ? -1 : token.indexOf(':', c2 + 1);
            // A token must be a one-character type, then three non-empty colon-separated numbers
            // with nothing after the third, such as "s:12:3:40"; "s::3:40" or "s:12:3:" fail.
            if (c1 != 1 || c2 <= c1 + 1 || c3 <= c2 + 1 || c3 >= token.length() - 1) return false;
            if (token.indexOf(':', c3 + 1) >= 0) return false;
            char type = token.charAt(0);
            int keyA = parseInRange(token.substring(c1 + 1, c2), 0, 65535);
            int keyB = parseInRange(token.substring(c2 + 1, c3), 0, 65535);
            int valueC = parseInRange(token.substring(c3 + 1), 0, 255);
            if (type != T_NOISKIP && type != T_SKILL && type != T_ACHIEVE) return false;
            if (keyA < 0 || keyB < 0 || valueC < 0) return false;
            // For type n the second key must be 0, as in "n:5:0:1".
            if (type == T_NOISKIP && keyB != 0) return false;
            // Reject duplicates of stored or already pending entries
            for (int j = 0; j < currentLen + i; j++) {
                int pos = idx * MAX_GROUP_SIZE + j;
                char storedType = (j < currentLen) ? entryType[pos] : pendingType[j - currentLen];
                int storedA = (j < currentLen) ? entryKeyA[pos] : pendingValueA[j - currentLen];
                int storedB = (j < currentLen) ? entryKeyB[pos] : pendingValueB[j - currentLen];
                int storedC = (j < currentLen) ? entryValue[pos] : pendingValueC[j - currentLen];
                if (storedType == type && storedA == keyA && storedB == keyB && storedC == valueC)
                    return false;
            }
            pendingType[i] = type;
            pendingValueA[i] = keyA;
            pendingValueB[i] = keyB;
            pendingValueC[i] = valueC;
        }
        // Commits the batch only after every token has passed.
        int base = idx * MAX_GROUP_SIZE + currentLen;
        System.arraycopy(pendingType, 0, entryType, base, numNew);
        System.arraycopy(pendingValueA, 0, entryKeyA, base, numNew);
        System.arraycopy(pendingValueB, 0, entryKeyB, base, numNew);
        System.arraycopy(pendingValueC, 0, entryValue, base, numNew);
        groupLengths[idx] = currentLen + numNew;
        return true;
    }

    // have,<count>,<itemId:value:d|s...>: marks items as obtained

    private boolean parseHave(String[] parts) {
        if (parts.length < 2) return false;
        int count = parseInRange(parts[1], 1, MAX_HAVE);
        if (count < 0 || parts.length != count + 2) return false;
        for (int i = 0; i < count; i++) {
            String field = parts[i + 2];
            int first = field.indexOf(':');
            int second = first < 0 ? -1 : field.indexOf(':', first + 1);
            // Each field must be id:value:flag with a one-character flag at the end, such as
            // "4151:1:d"; a longer flag or an empty id or value fails.
            if (first <= 0 || second <= first + 1 || second != field.length() - 2) return false;
            int itemId = parseInRange(field.substring(0, first), 0, 65535);
            int value = parseInRange(field.substring(first + 1, second), 0, 65535);
            char flag = field.charAt(second + 1);
            if (itemId < 0 || value < 0 || (flag != 'd' && flag != 's')) return false;
            pendingKeyA[i] = itemId;
            pendingKeyB[i] = value;
            pendingStackable[i] = flag == 's';
        }
        for (int i = 0; i < count; i++) {
            int idx = findItemIndex(pendingKeyA[i]);
            // Ids that are not in the catalogue are skipped, and the line still counts as
            // accepted.
            if (idx >= 0) {
                itemMarked[idx] = true;
                itemValues[idx] = pendingKeyB[i];
                // The flag 's' sets itemFlagged and 'd' clears it.
                itemFlagged[idx] = pendingStackable[i];
            }
        }
        return true;
    }

    // tier,<tier>,<min>,<max>,<flag>,<level>: configures one tier

    private boolean parseTier(String[] parts) {
        if (parts.length != 6) return false;
        int tier = parseInRange(parts[1], 1, 5);
        // min and max may range from 0 to MAX_ITEMS.
        int min = parseInRange(parts[2], 0, MAX_ITEMS);
        int max = parseInRange(parts[3], 0, MAX_ITEMS);
        int flag = parseInRange(parts[4], 0, 1);
        int level = parseInRange(parts[5], 0, 3);
        if (tier < 0 || min < 0 || max < 0 || flag < 0 || level < 0) return false;
        if (min > max) return false;
        // Flag 1 needs min equal to a non-zero max: "tier,2,10,10,1,0" is accepted, while
        // "tier,2,5,10,1,0" and "tier,2,0,0,1,0" are rejected.
        if (flag == 1 && (max == 0 || min != max)) return false;
        tierMin[tier] = min;
        tierMax[tier] = max;
        tierFlag[tier] = flag == 1;
        tierLevel[tier] = level;
        tierDefined[tier] = true;
        return true;
    }

    // first,<itemId>,<value>,<tier>: an item obtained for the first time

    private boolean parseFirst(String[] parts, ParseListener listener) {
        if (parts.length != 4) return false;
        int itemId = parseInRange(parts[1], 0, 65535);
        int value = parseInRange(parts[2], 0, 65535);
        // Only tiers 1 to 4 are accepted here, while tier and prize lines take 1 to 5.
        int tier = parseInRange(parts[3], 1, 4);
        if (itemId < 0 || value < 0 || tier < 0) return false;
        int idx = findItemIndex(itemId);
        if (idx >= 0) {
            itemMarked[idx] = true;
            itemValues[idx] = value;
            // First-time pickups always clear itemFlagged.
            itemFlagged[idx] = false;
        }
        lastFirstIndex = itemId;
        if (listener != null) {
            listener.onFirstParsed(itemId, value, tier);
        }
        return true;
    }

    // prize,<tier>,<level>,<value>: prize state of a tier

    private boolean parsePrize(String[] parts) {
        if (parts.length != 4) return false;
        int tier = parseInRange(parts[1], 1, 5);
        int level = parseInRange(parts[2], 0, 3);
        int value = parseInRange(parts[3], 0, 9);
        if (tier < 0 || level < 0 || value < 0) return false;
        // Overwrites the tier's level set by a tier line; the value must be a single digit from 0
        // to 9.
        tierLevel[tier] = level;
        prizeSlot = tier;
        prizeValue = value;
        return true;
    }

    // off: sets the off flag

    private boolean parseOff(String[] parts) {
        // Extra fields, even an empty one as in "off,", reject the line.
        if (parts.length != 1) return false;
        offFlag = true;
        return true;
    }

    // Progress queries

    public int getEntryCount() {
        return entryCount;
    }

    public void clearOffFlag() {
        offFlag = false;
    }

    public int findItemIndex(int itemId) {
        // A linear scan that returns the first match, or -1 for ids outside the current catalogue.
        for (int i = 0; i < entryCount; i++)
            if (itemIds[i] == itemId) return i;
        return -1;
    }

    public boolean isItemMarked(int index) {
        return index >= 0 && index < entryCount && itemMarked[index];
    }

    public boolean isItemFlagged(int index) {
        return index >= 0 && index < entryCount && itemFlagged[index];
    }

    public int getItemId(int index) {
        return (index < 0 || index >= entryCount) ? -1 : itemIds[index];
    }

    public int getPrizeValue() {
        return prizeValue;
    }

    public int getPrizeSlot() {
        return prizeSlot;
    }

    public int countMarked() {
        int count = 0;
        for (int i = 0; i < entryCount; i++)
            if (itemMarked[i]) count++;
        return count;
    }

    public boolean isComplete() {
        // True only after each of groups 1 to 4 has received an accepted cat line since the last
        // reset; a cat line with size 0 also counts.
        for (int i = 1; i <= NUM_GROUPS; i++)
            if (!groupDefined[i]) return false;
        return true;
    }

    public int getItemValue(int index) {
        return (index < 0 || index >= entryCount) ? 0 : itemValues[index];
    }

    public boolean isOffFlag() {
        return offFlag;
    }

    public int getGroupLength(int index) {
        // Indexed by item index, not by group.
        return (index < 0 || index >= entryCount) ? 0 : groupLengths[index];
    }

    public int getEntryKeyB(int group, int index) {
        return isValidEntry(group, index)
                ? entryKeyB[group * MAX_GROUP_SIZE + index]
                : -1;
    }

    public int getEntryKeyA(int group, int index) {
        return isValidEntry(group, index)
                ? entryKeyA[group * MAX_GROUP_SIZE + index]
                : -1;
    }

    public char getEntryType(int group, int index) {
        return isValidEntry(group, index)
                ? entryType[group * MAX_GROUP_SIZE + index]
                : '\0';
    }

    // Reset

    public void reset() {
        entryCount = 0;
        lastFirstIndex = -1;
        prizeSlot = 0;
        prizeValue = -1;
        offFlag = false;
        // Covers every slot 0 to 5 of the six-slot group and tier arrays.
        for (int i = 0; i <= NUM_GROUPS + 1; i++) {
            groupDefined[i] = false;
            tierDefined[i] = false;
            groupOffsets[i] = 0;
            groupSizes[i] = 0;
            tierMin[i] = 0;
            tierMax[i] = 0;
            tierFlag[i] = false;
            tierLevel[i] = 0;
        }
        // Item ids are zeroed along with progress and source lengths; the entry arrays are not
        // cleared, but groupLengths at 0 makes them unreachable through the getters.
        for (int i = 0; i < MAX_ITEMS; i++) {
            itemIds[i] = 0;
            itemGroups[i] = 0;
            itemMarked[i] = false;
            itemValues[i] = 0;
            itemFlagged[i] = false;
            groupLengths[i] = 0;
        }
    }
}
