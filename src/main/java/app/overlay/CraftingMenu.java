/*
 * Runs a making menu drawn on the game canvas, driven by text messages that carry a versioned
 * prefix. An "open" message, one "r" message per recipe and an "end" message build a pending
 * batch, which the end message promotes to a confirmed batch. The menu opens only when the game
 * then shows an option menu whose entry count and FNV-1a hash match a "step" message that arrived
 * within ten seconds. While open (state 1), render lays out, draws and reads clicks, and the key,
 * scroll and click handlers read the same bound arrays that layout fills. Choosing an amount sends
 * a make packet and moves to state 2, where each matching step lets advanceBatch pick the recipe's
 * next option until all are chosen or ten seconds pass.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;
import data.Definitions;
import graphics.Canvas;
import graphics.Graphics;
import model.ItemDefinition;
import orsc.ClientConfig;
import orsc.GameClient;
import orsc.GameConfig;
import client.ClientContext;
import app.history.UiTheme;

/**
 * Making/crafting menu drawn on the game canvas.
 * <p>
 * Parses {@code @vsprod@v2} packets, tracks categories and local favorites,
 * and sends make requests for the chosen recipe and quantity.
 * </p>
 */
public final class CraftingMenu {
    /**
     * Mode 1 hides level, experience and missing-material wording; any other value shows the full
     * make layout.
     */
    private static final int MODE_MAKE = 0;
    private static final int MODE_BASIC = 1;
    /**
     * Written back as the client's mouse click so the game does not act on a click the menu has
     * handled.
     */
    private static final int INPUT_CLICK = 0;

    /**
     * Immutable recipe definition parsed from the server dialogue packet.
     */
    public static final class Recipe {
        /**
         * recipeId is unique within a batch, because handleRecipePacket rejects duplicates, and it
         * is the id sent in make packets and kept as a favorite.
         */
        private final int recipeId;
        private final int itemId;
        private final int resultCount;
        private final int level;
        private final int xp;
        private final boolean batched;
        /**
         * status 0 means makeable, 1 means the level is too low and 2 means materials are missing,
         * as getStatusText words it.
         */
        private final int status;
        /**
         * Upper limit for any amount the player may request; parsed from 0 to 1000.
         */
        private final int craftable;
        private final int categoryId;
        private final String categoryName;
        /**
         * slotIds[i] is the option index to pick in the i-th option menu of the batch, and
         * slotTypes[i] is that menu's expected entry count, so each slotIds[i] is below
         * slotTypes[i].
         */
        private final int[] slotIds;
        private final int[] slotTypes;
        /**
         * Each row is {itemId, amount, flag}; an amount of 0 is shown as "(kept)" and counted as
         * needing one.
         */
        private final int[][] materials;
        private final String name;
        private final String note;

        private Recipe(int recipeId, int itemId, int resultCount, int level,
                       int xp, boolean batched, int status, int craftable,
                       int categoryId, String categoryName, int[] slotIds,
                       int[] slotTypes, int[][] materials, String name,
                       String note) {
            this.recipeId = recipeId;
            this.itemId = itemId;
            this.resultCount = resultCount;
            this.level = level;
            this.xp = xp;
            this.batched = batched;
            this.status = status;
            this.craftable = craftable;
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.slotIds = slotIds;
            this.slotTypes = slotTypes;
            this.materials = materials;
            this.name = name;
            this.note = note;
        }
    }

    /**
     * Collects the fields of one open message and the recipes that follow it, until an end message
     * confirms it or a bad message drops it.
     */
    private static final class Batch {
        private final long batchId;
        private final int skillId;
        private final int maxPerBatch;
        private final int slotCount;
        /**
         * Holds the open message's sixth field, which beginSession copies into menuType.
         */
        private final int timeoutTicks;
        /**
         * Holds the open message's seventh field, which beginSession copies into filterId.
         */
        private final int interval;
        private final String note;
        private final int minLevel;
        /**
         * Entry count of the option menu that must appear to open the session; every recipe's
         * slotTypes[0] has to equal it.
         */
        private final int groupKey;
        private final int mode;
        /**
         * Filled in arrival order by handleRecipePacket, and an end message is accepted only when
         * no slot is still null.
         */
        private final Recipe[] recipes;

        private Batch(long batchId, int skillId, int maxPerBatch,
                      int slotCount, int timeoutTicks, int interval,
                      String note, int minLevel, int groupKey, int recipeCount,
                      int mode) {
            this.batchId = batchId;
            this.skillId = skillId;
            this.maxPerBatch = maxPerBatch;
            this.slotCount = slotCount;
            this.timeoutTicks = timeoutTicks;
            this.interval = interval;
            this.note = note;
            this.minLevel = minLevel;
            this.groupKey = groupKey;
            this.mode = mode;
            recipes = new Recipe[recipeCount];
        }
    }

    /**
     * One parsed step message that describes the option menu the server expects next.
     */
    private static final class Step {
        private final long id;
        private final int stage;
        /**
         * Holds the 32-bit value that applyBatchState compares with fnvHash of the option texts.
         */
        private final long timeout;
        private final int count;

        private Step(long id, int stage, long timeout, int count) {
            this.id = id;
            this.stage = stage;
            this.timeout = timeout;
            this.count = count;
        }
    }

    private final GameClient client;
    /**
     * 0 closed, 1 menu open for choosing, 2 a make batch running that picks options by itself.
     */
    private int state = 0;
    /**
     * Start of the two-minute idle timeout, refreshed by every key, scroll and click in state 1.
     */
    private long openTime;
    private long batchId;
    private int skillId;
    private int maxPerBatch;
    private int slotCount;
    private int menuType;
    private int filterId;
    private int mode = MODE_MAKE;
    private String note = "";
    private int minLevel = 1;
    private Recipe[] recipes = new Recipe[0];
    private int[] categoryIds = new int[0];
    private String[] categoryNames = new String[0];
    private int categoryIndex;
    private boolean categoryPicker;
    /**
     * Index into recipes, not into the visible rows; -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    /**
     * Parallel to recipes; favoriteIds keeps the stored recipe ids in the order they are saved.
     */
    private boolean[] favorites = new boolean[0];
    private int[] favoriteIds = new int[0];
    private String preferenceKey = "";
    private boolean quantityOpen;
    private String quantityText = "";
    private boolean favoriteHeld;
    private Recipe activeRecipe;
    /**
     * Index of the next slot of activeRecipe to pick in the game's option menu.
     */
    private int batchIndex;

    private long batchStartTime;
    private boolean batchStepReady;
    private Batch pendingBatch;
    private Batch confirmedBatch;
    private Step pendingStep;
    private long confirmedAt;
    private int scrollOffset;

    /**
     * Every bounds array holds {x, y, width, height}, and layout refills them before each draw or
     * click test.
     */
    private final int[] panelBounds = new int[4];
    private final int[] buttonBounds = new int[4];
    /**
     * Ten entries match the digit shortcuts 1 to 9 and 0, so at most ten tabs or rows are laid
     * out.
     */
    private final int[][] categoryBounds = new int[10][4];
    private final int[][] rowBounds = new int[10][4];
    private final int[][] favoriteBounds = new int[10][4];
    /**
     * Maps each visible row to its index in recipes.
     */
    private final int[] visibleIds = new int[10];
    private int visibleCount;
    private final int[][] quantityButtons = new int[5][4];
    private final int[] quantityPanelBounds = new int[4];
    private final int[] makeButtonBounds = new int[4];
    /**
     * Eleven lines fit the largest tooltip: the name, the level, up to eight materials and
     * experience.
     */
    private final String[] infoTexts = new String[11];
    private final int[] infoTypes = new int[11];
    private int infoCount;

    /**
     * Binds the controller to a client instance.
     *
     * @param client game client used for drawing, input and packets
     */
    public CraftingMenu(GameClient client) {
        this.client = client;
    }

    /**
     * Same answer as isOpen, so running batches count as active too.
     */
    public boolean isActive() {
        return isOpen();
    }

    /**
     * Closes the making interface, dismissing the game's option menu when the
     * interface was open.
     */
    public synchronized void cancel() {
        // Only an open session has a game option menu to dismiss; reset runs in every case.
        if (isOpen()) {
            client.selectMenuOption(-1);
        }
        reset();
    }

    public boolean isOpen() {
        return state == 1 || state == 2;
    }

    /**
     * Hides the soft keyboard on Android or iOS outside debug mode; reset calls it, so every reset
     * does this.
     */
    private void syncIfNeeded() {
        if ((ClientConfig.isAndroid() || ClientConfig.isIos()) && !GameConfig.debugMode) {
            client.hideKeyboard();
        }
    }

    /**
     * Only state 1 sends, which keeps a second request out while a batch is running.
     */
    private void sendMakeRequest(Recipe recipe, int type, int amount) {
        if (state != 1) {
            return;
        }
        // The packet holds opcode 199, bytes 20 and 2, the batch id truncated to an int, the
        // recipe id as a short, then the type (0 exact amount, 1 all) and the amount as a short.
        // An amount is at most craftable, 1000, so it fits.
        client.packetHandler.getClientStream().newPacket(199);
        client.packetHandler.getClientStream().buffer.putByte(20);
        client.packetHandler.getClientStream().buffer.putByte(2);
        client.packetHandler.getClientStream().buffer.putInt((int) batchId);
        client.packetHandler.getClientStream().buffer.putShort(recipe.recipeId);
        client.packetHandler.getClientStream().buffer.putByte(type);
        client.packetHandler.getClientStream().buffer.putShort(amount);
        client.packetHandler.getClientStream().finishPacket();
        // The switch to state 2 has to come before advanceBatch, which resets unless the state is
        // 2.
        state = 2;
        activeRecipe = recipe;
        batchIndex = 0;
        batchStartTime = System.currentTimeMillis();
        quantityOpen = false;
        syncIfNeeded();
        // Picks slot 0 at once, on the option menu already showing, whose entry count equals the
        // batch groupKey.
        advanceBatch();
    }

    /**
     * Returns true for every message with the prefix, even a rejected one, and false for any other
     * text.
     */
    public synchronized boolean handlePacket(String message) {
        if (message == null || !message.startsWith("@vsprod@v2|")) {
            return false;
        }
        // Strips the 11-character prefix; the -1 limit keeps trailing empty fields, so the
        // field-count checks are exact.
        String[] parts = message.substring(11).split("\\|", -1);
        try {
            if (parts.length == 0) {
                return true;
            } else if ("open".equals(parts[0])) {
                handleOpenPacket(parts);
            } else if ("r".equals(parts[0])) {
                handleRecipePacket(parts);
            } else if ("end".equals(parts[0])) {
                handleEndPacket(parts);
            } else if ("step".equals(parts[0])) {
                handleStepPacket(parts);
            } else {
                // An unknown message kind drops all state, including an open session.
                reset();
            }
        } catch (RuntimeException ignored) {
            // Any runtime failure while parsing, such as a field index past the end, also drops
            // all state.
            reset();
        }
        return true;
    }

    /**
     * Fields are: 1 batch id, 2 skill id, 3 maxPerBatch, 4 slotCount, 5 menu type, 6 filter id, 7
     * note, 8 min level, 9 group key, 10 recipe count, with an optional field 11 for the mode.
     */
    private void handleOpenPacket(String[] parts) {
        // A new open message discards any session, pending batch or confirmed batch before it is
        // parsed.
        reset();
        if (parts.length != 11 && parts.length != 12) {
            return;
        }
        int openMode = parts.length == 12 ? parseBounded(parts[11], 0, 1) : MODE_MAKE;
        long newBatchId = parseBoundedLong(parts[1], 1, 0xffffffffL);
        int newSkillId = parseBounded(parts[2], 1, 65535);
        int newMaxPerBatch = parseBounded(parts[3], 1, Integer.MAX_VALUE);
        int newSlotCount = parseBounded(parts[4], 1, Integer.MAX_VALUE);
        int newMenuType = parseBounded(parts[5], 0, 50);
        int newFilterId = parseBounded(parts[6], 1, Integer.MAX_VALUE);
        int newMinLevel = parseBounded(parts[8], 1, 1000);
        int newGroupKey = parseBounded(parts[9], 1, 30);
        int newRecipeCount = parseBounded(parts[10], 1, 64);
        // parseBounded returns min - 1 when a value fails, so each check below its minimum finds a
        // missing or out-of-range field.
        if (newBatchId < 1 || newSkillId < 1 || newMaxPerBatch < 1
            || newSlotCount < 1 || newMenuType < 0 || newFilterId < 1
            || newMinLevel < 1 || newGroupKey < 1 || newRecipeCount < 1) {
            return;
        }
        String newNote = clampText(parts[7]);
        pendingBatch = new Batch(newBatchId, newSkillId, newMaxPerBatch,
                                 newSlotCount, newMenuType, newFilterId,
                                 newNote, newMinLevel, newGroupKey,
                                 newRecipeCount, openMode);
    }

    /**
     * Fields are: 1 batch id, 2 recipe id, 3 item id, 4 result count, 5 level, 6 xp, 7 batched
     * flag, 8 status, 9 craftable, 10 category id, 11 category name, 12 slot ids, 13 slot types,
     * 14 materials, 15 name, 16 note.
     */
    private void handleRecipePacket(String[] parts) {
        if (pendingBatch == null || parts.length != 17) {
            // Any bad recipe message drops the whole pending batch, so a partial batch can never
            // be confirmed.
            pendingBatch = null;
            return;
        }
        long id = parseBoundedLong(parts[1], 1, 0xffffffffL);
        int recipeId = parseBounded(parts[2], 1, 65535);
        int itemId = parseBounded(parts[3], 0, 65535);
        int resultCount = parseBounded(parts[4], 1, 65535);
        int level = parseBounded(parts[5], 1, 200);
        int xp = parseBounded(parts[6], 0, 1000000);
        int batched = parseBounded(parts[7], 0, 1);
        int status = parseBounded(parts[8], 0, 2);
        int craftable = parseBounded(parts[9], 0, 1000);
        int categoryId = parseBounded(parts[10], 1, 65535);
        int[] slotIds = parseIntList(parts[12], 1, 8, 0, 29);
        int[] slotTypes = parseIntList(parts[13], 1, 8, 1, 30);
        int[][] materials = parseRequirements(parts[14]);
        // The first empty slot; -1 once the declared recipe count is full, which rejects extra
        // recipes.
        int offset = indexOfNull(pendingBatch.recipes);
        if (id != pendingBatch.batchId
            || recipeId < 1 || itemId < 0 || resultCount < 1 || level < 1
            || xp < 0 || batched < 0
            || status < 0 || craftable < 0 || categoryId < 1
            || slotIds == null || slotTypes == null
            || slotIds.length != slotTypes.length || materials == null
            || offset < 0
            || containsRecipeId(pendingBatch.recipes, recipeId)) {
            pendingBatch = null;
            return;
        }
        // Each chosen option must lie inside its menu; for example slot id 2 with slot type 5
        // passes, while 5 with 5 fails.
        for (int index = 0; index < slotIds.length; index++) {
            if (slotIds[index] >= slotTypes[index]) {
                pendingBatch = null;
                return;
            }
        }
        String categoryName = clampText(parts[11]);
        String name = clampText(parts[15]);
        String note = clampText(parts[16]);
        pendingBatch.recipes[offset] = new Recipe(recipeId, itemId,
                resultCount, level, xp, batched == 1, status, craftable,
                categoryId, categoryName, slotIds, slotTypes, materials, name, note);
    }

    /**
     * Fields are: 1 batch id and 2 recipe count, which must equal the count the open message
     * declared.
     */
    private void handleEndPacket(String[] parts) {
        if (pendingBatch == null || parts.length != 3) {
            pendingBatch = null;
            return;
        }
        long id = parseBoundedLong(parts[1], 1, 0xffffffffL);
        int count = parseBounded(parts[2], 1, 64);
        if (id != pendingBatch.batchId || count != pendingBatch.recipes.length) {
            pendingBatch = null;
            return;
        }
        for (Recipe recipe : pendingBatch.recipes) {
            // A null slot means a recipe never arrived; slotTypes[0] must match groupKey because
            // the opening menu is checked against groupKey.
            if (recipe == null || recipe.slotTypes[0] != pendingBatch.groupKey) {
                pendingBatch = null;
                return;
            }
        }
        confirmedBatch = pendingBatch;
        pendingBatch = null;
        // Starts the ten-second window in which a matching step and option menu may open the
        // session.
        confirmedAt = System.currentTimeMillis();
    }

    /**
     * Fields are: 1 batch id, 2 stage (option menu index, 0 to 7), 3 hash of the option texts, 4
     * option count (1 to 30).
     */
    private void handleStepPacket(String[] parts) {
        if (parts.length != 5) {
            // A malformed step resets everything, including an open session or a running batch.
            reset();
            return;
        }
        long id = parseBoundedLong(parts[1], 1, 0xffffffffL);
        int stage = parseBounded(parts[2], 0, 7);
        long timeout = parseBoundedLong(parts[3], 0, 0xffffffffL);
        int count = parseBounded(parts[4], 1, 30);
        if (id < 1 || stage < 0 || timeout < 0 || count < 1) {
            reset();
            return;
        }
        // A newer step replaces an unused older one.
        pendingStep = new Step(id, stage, timeout, count);
    }

    /**
     * Called when the game shows an option menu; opens the confirmed making
     * menu or advances a running batch when the options match the server's
     * step.
     */
    public synchronized void applyRecipeList(String[] parts, int slots) {
        applyBatchState(parts, slots, false);
    }

    /**
     * Only the first slots texts are hashed, so extra array entries from the caller do not affect
     * matching.
     */
    private void applyBatchState(String[] parts, int slots,
                                 boolean allowUnprefixedDialogue) {
        if (parts == null || slots < 1 || slots > parts.length) {
            return;
        }
        String[] normalized = new String[slots];
        System.arraycopy(parts, 0, normalized, 0, slots);
        // Opening path: with applyRecipeList passing false, ClientConfig.C_CUSTOM_UI must be on,
        // because && binds tighter than ||. For example, a confirmed batch with groupKey 3 opens
        // only on a stage-0 step with count 3 whose hash equals that of the three option texts.
        if (state == 0) {
            if (!ClientConfig.C_CUSTOM_UI && !allowUnprefixedDialogue
                || confirmedBatch == null || pendingStep == null
                || System.currentTimeMillis() - confirmedAt > 10000L
                || pendingStep.id != confirmedBatch.batchId
                || pendingStep.stage != 0 || pendingStep.count != slots
                || confirmedBatch.groupKey != slots
                || pendingStep.timeout != fnvHash(normalized)) {
                // A failed match drops the confirmed batch and step, so the same batch can't open
                // on a later menu.
                confirmedBatch = null;
                pendingStep = null;
                return;
            }
            beginSession(confirmedBatch);
            confirmedBatch = null;
            pendingStep = null;
        } else {
            // For a running batch, the step must name the next slot (stage equals batchIndex), and
            // its count and hash must match the menu that the recipe expects at that slot.
            if (state != 2 || activeRecipe == null || pendingStep == null
                || System.currentTimeMillis() - batchStartTime > 10000L
                || pendingStep.id != batchId
                || pendingStep.stage != batchIndex
                || batchIndex >= activeRecipe.slotTypes.length
                || pendingStep.count != slots
                || activeRecipe.slotTypes[batchIndex] != slots
                || pendingStep.timeout != fnvHash(normalized)) {
                cancelBatch();
                return;
            }
            pendingStep = null;
            // The pick itself waits for render to call tickBatch, outside the option-menu
            // callback.
            batchStepReady = true;
        }
    }

    /**
     * resetState runs rather than reset, so the batch passed in is still usable while its fields
     * are copied.
     */
    private void beginSession(Batch batch) {
        resetState();
        state = 1;
        openTime = System.currentTimeMillis();
        batchId = batch.batchId;
        skillId = batch.skillId;
        maxPerBatch = batch.maxPerBatch;
        slotCount = batch.slotCount;
        menuType = batch.timeoutTicks;
        filterId = batch.interval;
        mode = batch.mode;
        note = batch.note;
        minLevel = batch.minLevel;
        recipes = batch.recipes;
        loadPreferences();
        rebuildCategories();
        categoryIndex = 0;
        // With one category the list shows at once; with more, the player first picks a tab.
        categoryPicker = categoryNames.length > 1;
    }

    /**
     * Returns min - 1 for unparsable or out-of-range text, which callers test for with a
     * less-than-min check.
     */
    private static long parseBoundedLong(String text, long min, long max) {
        try {
            long value = Long.parseLong(text);
            return value >= min && value <= max ? value : min - 1;
        } catch (RuntimeException ignored) {
            return min - 1;
        }
    }

    /**
     * Same min - 1 convention: with min 1 a bad value gives 0, and with min 0 it gives -1.
     */
    private static int parseBounded(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text);
            return value >= min && value <= max ? value : min - 1;
        } catch (RuntimeException ignored) {
            return min - 1;
        }
    }

    /**
     * Trims, then cuts to at most 80 characters; null becomes the empty string.
     */
    private static String clampText(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        return trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
    }

    /**
     * Parses comma-separated integers; returns null when the text is empty, the count falls
     * outside min to max, or any value is out of range.
     */
    private static int[] parseIntList(String text, int min, int max,
                                      int valueMin, int valueMax) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String[] parts = text.split(",", -1);
        if (parts.length < min || parts.length > max) {
            return null;
        }
        int[] values = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            values[index] = parseBounded(parts[index], valueMin, valueMax);
            if (values[index] < valueMin) {
                return null;
            }
        }
        return values;
    }

    /**
     * Parses up to eight ";"-separated "item:amount" or "item:amount:flag" entries; for example
     * "10:2;20:0:1" gives {{10,2,0},{20,0,1}}. Any bad entry returns null.
     */
    private static int[][] parseRequirements(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String[] items = text.split(";", -1);
        if (items.length < 1 || items.length > 8) {
            return null;
        }
        int[][] requirements = new int[items.length][3];
        for (int index = 0; index < items.length; index++) {
            String[] pair = items[index].split(":", -1);
            if (pair.length != 2 && pair.length != 3) {
                return null;
            }
            // A missing third field makes the flag 0; present, it must be 0 or 1.
            requirements[index][2] = pair.length == 3
                ? parseBounded(pair[2], 0, 1) : 0;
            if (requirements[index][2] < 0) {
                return null;
            }
            requirements[index][0] = parseBounded(pair[0], 0, 65535);
            requirements[index][1] = parseBounded(pair[1], 0, 65535);
            if (requirements[index][0] < 0 || requirements[index][1] < 0) {
                return null;
            }
        }
        return requirements;
    }

    /**
     * 32-bit FNV-1a over each character, with 0xff mixed in after each part so that splitting text
     * differently changes the hash. The multiply overflows the long, but the low 32 bits kept by
     * the final mask stay correct.
     */
    private static long fnvHash(String[] parts) {
        long hash = 0x811c9dc5L;
        for (String part : parts) {
            String value = part == null ? "" : part;
            for (int index = 0; index < value.length(); index++) {
                hash ^= value.charAt(index);
                hash *= 0x01000193L;
            }
            hash ^= 0xff;
            hash *= 0x01000193L;
        }
        return hash & 0xffffffffL;
    }

    /**
     * Linear scan that skips unfilled null slots; batches hold at most 64 recipes.
     */
    private static boolean containsRecipeId(Recipe[] recipes,
                                            int recipeId) {
        for (Recipe recipe : recipes) {
            if (recipe != null && recipe.recipeId == recipeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first unfilled slot, or -1 when the array is full.
     */
    private static int indexOfNull(Recipe[] recipes) {
        for (int index = 0; index < recipes.length; index++) {
            if (recipes[index] == null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Picks the current slot's option and moves the index on; once the last slot is picked the
     * session ends, with the state back at 0.
     */
    private void advanceBatch() {
        if (state != 2 || activeRecipe == null
            || batchIndex >= activeRecipe.slotIds.length) {
            reset();
            return;
        }
        client.selectMenuOption(activeRecipe.slotIds[batchIndex]);
        batchIndex++;
        batchStepReady = false;
        if (batchIndex >= activeRecipe.slotIds.length) {
            reset();
        }
    }

    /**
     * The ten seconds run from the make request across the whole batch, not from each step.
     */
    private void tickBatch() {
        if (System.currentTimeMillis() - batchStartTime > 10000L) {
            cancelBatch();
        } else if (batchStepReady) {
            advanceBatch();
        }
    }

    /**
     * Dismisses the game's option menu only while a batch is running, then drops all state.
     */
    private void cancelBatch() {
        if (state == 2) {
            client.selectMenuOption(-1);
        }
        reset();
    }

    /**
     * Full reset: it also forgets the protocol state (pending batch, confirmed batch, step) and
     * hides the mobile keyboard.
     */
    public synchronized void reset() {
        syncIfNeeded();
        pendingBatch = null;
        confirmedBatch = null;
        pendingStep = null;
        resetState();
    }

    /**
     * Clears session and UI fields but leaves the pending batch, confirmed batch and step alone;
     * beginSession depends on that.
     */
    private void resetState() {
        state = 0;
        openTime = 0;
        batchId = 0;
        skillId = 0;
        maxPerBatch = 0;
        slotCount = 0;
        menuType = 0;
        filterId = 0;
        mode = MODE_MAKE;
        note = "";
        minLevel = 1;
        recipes = new Recipe[0];
        categoryIds = new int[0];
        categoryNames = new String[0];
        batchIndex = 0;
        categoryPicker = false;
        selectedIndex = -1;
        scrollOffset = 0;
        categoryIndex = 0;
        preferenceKey = "";
        favoriteIds = new int[0];
        favorites = new boolean[0];
        quantityText = "";
        favoriteHeld = false;
        activeRecipe = null;
        batchIndex = 0;
        batchStepReady = false;
        quantityOpen = false;
        quantityText = "";
        visibleCount = 0;
    }

    /**
     * Reads the bounds layout filled this frame; the tooltip is drawn last so it sits over the
     * rows.
     */
    private void draw() {
        Canvas g = client.getSurface();
        g.drawBoxAlpha(0, 0, client.getGameWidth(), client.getGameHeight(),
                         UiTheme.voidScrim, 50);
        boolean hover = isHovered(buttonBounds);
        DrawUtil.drawPanel(g, panelBounds[0], panelBounds[1],
                            panelBounds[2], panelBounds[3],
                            headerText(), hover);
        // Tabs show only with more than one category; a tab is highlighted only once the picker is
        // closed.
        if (categoryNames.length > 1) {
            for (int row = 0; row < categoryNames.length
                && row < categoryBounds.length; row++) {
                DrawUtil.drawButton(g, categoryBounds[row][0],
                                       categoryBounds[row][1],
                                       categoryBounds[row][2],
                                       categoryBounds[row][3],
                                       numberedLabel(row, categoryNames[row]),
                                       1, !categoryPicker && row == categoryIndex,
                                       false, client.getMouseX(), client.getMouseY());
            }
        }
        for (int row = 0; row < visibleCount; row++) {
            drawRecipeRow(row, recipes[visibleIds[row]]);
        }
        // With no selection the footer shows a prompt instead of the amount controls.
        if (selectedIndex < 0) {
            String message = categoryPicker
                ? "Choose a category" : "Choose what to make";
            g.drawCenteredString(panelBounds[0] + panelBounds[2] / 2, message,
                                   UiTheme.textDim, 0, 1, panelBounds[1]
                                       + panelBounds[3] - 14);
            drawInfoLines();
            return;
        }
        Recipe recipe = recipes[selectedIndex];
        drawRecipeDetails(recipe);
        if (quantityOpen) {
            UiTheme.drawField(g, quantityPanelBounds[0],
                                           quantityPanelBounds[1],
                                           quantityPanelBounds[2],
                                           quantityPanelBounds[3], true);
            // The trailing "*" acts as a cursor after the typed digits.
            String amount = quantityText.length() == 0
                ? "Quantity" : quantityText + "*";
            g.drawString(amount, quantityPanelBounds[0] + 8,
                                   quantityPanelBounds[1] + 21,
                                   quantityText.length() == 0
                                       ? UiTheme.textDim
                                       : UiTheme.textBody, 1);
            DrawUtil.drawButton(g, makeButtonBounds[0],
                                   makeButtonBounds[1], makeButtonBounds[2],
                                   makeButtonBounds[3], "Make", 1, false,
                                   !canMakeSelected(recipe), client.getMouseX(),
                                   client.getMouseY());
            drawInfoLines();
            return;
        }
        // Button order matches canMakeQuantity and onMouseClick: 0 one, 1 five, 2 ten, 3 typed
        // amount, 4 all.
        String[] labels = new String[]{"1", "5", "10", "X", "All"};
        for (int row = 0; row < labels.length; row++) {
            boolean disabled = !canMakeQuantity(recipe, row);
            DrawUtil.drawButton(g, quantityButtons[row][0],
                                   quantityButtons[row][1], quantityButtons[row][2],
                                   quantityButtons[row][3], labels[row], 1,
                                   false, disabled, client.getMouseX(),
                                   client.getMouseY());
        }
        drawInfoLines();
    }

    /**
     * Fits the panel within the game area minus an 8-pixel margin. For example, a game width of
     * 512 gives width 496 at x 8, and height is held between 260 and 440 the same way.
     */
    private void layout() {
        int width = Math.max(280, Math.min(620, client.getGameWidth() - 16));
        int height = Math.max(260, Math.min(440, client.getGameHeight() - 16));
        panelBounds[0] = (client.getGameWidth() - width) / 2;
        panelBounds[1] = Math.max(8, (client.getGameHeight() - height) / 2);
        panelBounds[2] = width;
        panelBounds[3] = height;
        buttonBounds[0] = DrawUtil.closeButtonX(panelBounds[0], width);
        buttonBounds[1] = DrawUtil.closeButtonY(panelBounds[1]);
        buttonBounds[2] = 20;
        buttonBounds[3] = 20;
        int inset = 10;
        int contentX = panelBounds[0] + inset;
        int contentWidth = width - inset - inset;
        int y = panelBounds[1] + 31;
        if (categoryNames.length > 1) {
            // Tabs share the content width, at least 54 pixels each; with 476 content pixels and
            // three categories each gets 158, drawn 155 wide. Tabs past the right edge shrink to a
            // minimum width of 1.
            int columnWidth = Math.max(54, contentWidth
                / Math.min(10, categoryNames.length));
            for (int row = 0; row < categoryNames.length
                && row < categoryBounds.length; row++) {
                int x = contentX + row * columnWidth;
                setBounds(categoryBounds[row], x, y,
                                       Math.min(columnWidth - 3,
                                           contentX + contentWidth - x), 28);
            }
            y += 34;
        }
        // A selection adds the amount footer and tooltip room, which shrinks the list.
        int footer = selectedIndex >= 0 ? 80 : 32;
        int info = selectedIndex >= 0 ? 50 : 0;
        int rowHeight = 48;
        int listHeight = panelBounds[1] + height - y - footer - info - 10;
        // Row count is at least 1 and at most 10, the size of the row arrays.
        int rows = Math.max(1, Math.min(10, listHeight / rowHeight));
        List visible = getVisibleRecipes();
        // scrollOffset is clamped here, so scrollList can move it past the end and be pulled back
        // on the next layout.
        scrollOffset = Math.max(0, Math.min(scrollOffset,
            Math.max(0, visible.size() - rows)));
        visibleCount = 0;
        for (int row = scrollOffset;
             row < visible.size() && visibleCount < rows;
             row++, visibleCount++) {
            visibleIds[visibleCount] = ((Integer) visible.get(row)).intValue();
            setBounds(rowBounds[visibleCount], contentX, y
                + visibleCount * rowHeight, contentWidth, rowHeight - 4);
            // The star sits inside the row's right edge, so click tests must check it before the
            // row.
            setBounds(favoriteBounds[visibleCount], contentX + contentWidth
                - 34, y + visibleCount * rowHeight + 5, 28, 34);
        }
        if (selectedIndex >= 0) {
            int quantityY = panelBounds[1] + height - 46;
            // Five equal buttons with 4-pixel gaps; a width of 496 gives (496 - 36) / 5 = 92
            // pixels each.
            int buttonWidth = (width - inset * 2 - 16) / 5;
            for (int row = 0; row < quantityButtons.length; row++) {
                setBounds(quantityButtons[row], contentX + row
                    * (buttonWidth + 4), quantityY, buttonWidth, 32);
            }
            // With the field open, the input (width - 124 wide) and the 100-pixel Make button
            // share the footer row with a 4-pixel gap, so a Make click never falls inside the
            // field.
            setBounds(quantityPanelBounds, contentX, quantityY,
                                   Math.max(80, width - 124), 32);
            setBounds(makeButtonBounds, contentX + contentWidth - 100,
                                   quantityY, 100, 32);
        }
    }

    /**
     * Width and height are held at 1 or more so the drawing and hit tests get no empty or negative
     * box.
     */
    private static void setBounds(int[] bounds, int x, int y, int width,
                                  int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = Math.max(1, width);
        bounds[3] = Math.max(1, height);
    }

    private boolean isInside(int[] bounds, int x, int y) {
        return UiTheme.containsPoint(bounds[0], bounds[1],
                                            bounds[2], bounds[3], x, y);
    }

    /**
     * Loads local favorites from the client's local preference store.
     */
    private void loadPreferences() {
        // Sized to this batch's recipes; stored ids that match no recipe here are kept in
        // favoriteIds but flag nothing.
        favorites = new boolean[recipes.length];
        preferenceKey = PreferenceCodec.buildKey(skillId,
            maxPerBatch, slotCount, menuType, filterId);
        ClientContext local = GameClient.clientContext;
        if (preferenceKey.length() == 0 || local == null) {
            return;
        }
        String encoded = local.loadLocalClientPreference(preferenceKey);
        PreferenceCodec.Parsed parsed = PreferenceCodec.decode(encoded);
        favoriteIds = parsed.ids;
        for (int id : favoriteIds) {
            int index = findRecipeIndex(id);
            if (index >= 0) {
                favorites[index] = true;
            }
        }
        // When the decode step marks the stored text dirty, its cleaned text is saved back at
        // once.
        if (parsed.dirty) {
            local.storeLocalClientPreference(preferenceKey, parsed.text);
        }
    }

    /**
     * Recomputes categories in server packet order.
     */
    private void rebuildCategories() {
        // First-seen order, with each category's name taken from its first recipe; the linear
        // contains check is cheap for at most 64 recipes.
        List ids = new ArrayList();
        List names = new ArrayList();
        for (Recipe recipe : recipes) {
            if (!ids.contains(Integer.valueOf(recipe.categoryId))) {
                ids.add(Integer.valueOf(recipe.categoryId));
                names.add(recipe.categoryName);
            }
        }
        categoryIds = new int[ids.size()];
        categoryNames = new String[ids.size()];
        for (int row = 0; row < ids.size(); row++) {
            categoryIds[row] = ((Integer) ids.get(row)).intValue();
            categoryNames[row] = (String) names.get(row);
        }
    }

    /**
     * Empty while the category picker shows. Otherwise the current category's favorites come
     * first, then the rest, each in packet order, as recipe indices.
     */
    private List getVisibleRecipes() {
        List visible = new ArrayList();
        if (categoryPicker || categoryIds.length == 0) {
            return visible;
        }
        for (int row = 0; row < recipes.length; row++) {
            if (recipes[row].categoryId == categoryIds[categoryIndex]
                && favorites[row]) {
                visible.add(Integer.valueOf(row));
            }
        }
        for (int row = 0; row < recipes.length; row++) {
            if (recipes[row].categoryId == categoryIds[categoryIndex]
                && !favorites[row]) {
                visible.add(Integer.valueOf(row));
            }
        }
        return visible;
    }

    /**
     * Returns the first match; recipe ids are unique within a batch, so the match is the only one.
     */
    private int findRecipeIndex(int recipeId) {
        for (int row = 0; row < recipes.length; row++) {
            if (recipes[row].recipeId == recipeId) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Returns a new array each time: an unchanged copy when nothing changes, null when adding past
     * 64 ids, and otherwise the ids with one appended or one removed in order.
     */
    private static int[] addOrRemoveId(int[] ids, int id, boolean add) {
        int existing = -1;
        for (int index = 0; index < ids.length; index++) {
            if (ids[index] == id) {
                existing = index;
            }
        }
        if (add) {
            if (existing >= 0) {
                return ids.clone();
            }
            if (ids.length >= 64) {
                return null;
            }
            int[] expanded = new int[ids.length + 1];
            System.arraycopy(ids, 0, expanded, 0, ids.length);
            expanded[ids.length] = id;
            return expanded;
        }
        if (existing < 0) {
            return ids.clone();
        }
        int[] reduced = new int[ids.length - 1];
        System.arraycopy(ids, 0, reduced, 0, existing);
        System.arraycopy(ids, existing + 1, reduced, existing,
            ids.length - existing - 1);
        return reduced;
    }

    private boolean isHovered(int[] bounds) {
        return UiTheme.containsPoint(bounds[0], bounds[1],
                                            bounds[2], bounds[3],
                                            client.getMouseX(),
                                            client.getMouseY());
    }

    private void drawRecipeRow(int row, Recipe recipe) {
        int[] bounds = rowBounds[row];
        // Any non-zero status dims the row and draws its note in the bad color.
        boolean impossible = recipe.status != 0;
        boolean selected = visibleIds[row] == selectedIndex;
        boolean hover = isHovered(bounds);
        // Selected rows are drawn nearly opaque, hovered rows brighter than idle ones.
        client.getSurface().drawBoxAlpha(bounds[0], bounds[1], bounds[2],
                                 bounds[3], selected
                                     ? UiTheme.purpleSelect
                                     : UiTheme.voidBox,
                                 selected ? 235 : hover ? 200 : 112);
        client.getSurface().drawBoxEdge(bounds[0], bounds[1], bounds[2],
                                 bounds[3], impossible ? UiTheme.voidLine
                                     : hover ? UiTheme.goldHot
                                     : UiTheme.goldLine);
        int imageX = bounds[0];
        // A missing definition or sprite only leaves the icon out of the row.
        try {
            ItemDefinition definition = Definitions.getItemDef(recipe.itemId);
            client.getSurface().drawSpriteClipping(client.getItemSprite(definition), imageX + 14,
                bounds[1] + 6, 40, 28, definition.getPictureMask(), 0,
                definition.getBlueMask(), false, 0, 1);
        } catch (RuntimeException ignored) {
        }
        int color = impossible ? UiTheme.textDim
            : hover ? UiTheme.goldHot : UiTheme.textBody;
        client.getSurface().drawString(numberedLabel(row, recipe.name),
                               bounds[0] + 64, bounds[1] + 17, color, 1);
        String note = getStatusText(recipe);
        client.getSurface().drawString(note, bounds[0] + 64, bounds[1] + 34,
                               impossible ? UiTheme.bad : UiTheme.textLabel, 0);
        if (recipe.resultCount > 1) {
            client.getSurface().drawString("x" + recipe.resultCount,
                                   bounds[0] + bounds[2] - 64, bounds[1] + 24,
                                   color, 1);
        }
        // favorites is indexed by recipe index, so the visible row is mapped through visibleIds.
        drawRing(favoriteBounds[row], favorites[visibleIds[row]],
            isHovered(favoriteBounds[row]));
    }

    /**
     * Traces a ten-point star around the box centre, alternating radius 9 and 4 every 36 degrees
     * from the top; a filled star also gets a centre dot.
     */
    private void drawRing(int[] bounds, boolean filled, boolean hover) {
        Graphics g = client.getSurface();
        int cx = bounds[0] + bounds[2] / 2;
        int cy = bounds[1] + bounds[3] / 2;
        int[] xs = new int[10];
        int[] ys = new int[10];
        for (int index = 0; index < 10; index++) {
            double angle = -Math.PI / 2
                + index * Math.PI / 5.0D;
            double radius = (index & 1) == 0 ? 9.0d : 4.0d;
            xs[index] = cx + (int) Math.round(Math.cos(angle) * radius);
            ys[index] = cy + (int) Math.round(Math.sin(angle) * radius);
        }
        int color = filled ? UiTheme.goldHot
            : hover ? UiTheme.goldTitle : UiTheme.textDim;
        for (int index = 0; index < 10; index++) {
            g.drawLineAlpha(xs[index], ys[index],
                                 xs[(index + 1) % 10], ys[(index + 1) % 10],
                                 color, 255);
        }
        if (filled) {
            g.drawCircle(cx, cy, 2, UiTheme.goldHot, 255, 0);
        }
    }

    private void drawRecipeDetails(Recipe recipe) {
        // The details block sits 120 pixels above the panel's bottom, above the amount footer.
        int y = panelBounds[1] + panelBounds[3] - 120;
        DrawUtil.drawInset(client.getSurface(), panelBounds[0] + 12, y,
                            panelBounds[2] - 24, 22);
        client.getSurface().drawString(getRecipeTitle(recipe), panelBounds[0] + 19, y + 16,
                               recipe.status == 0 ? UiTheme.goldTitle
                                   : UiTheme.textDim, 1);
        String requirement = requirementText(recipe);
        client.getSurface().drawString(ellipsize(requirement, panelBounds[2] - 36),
                               panelBounds[0] + 18, y + 39, UiTheme.textBody,
                               0);
        String description = getDescription(recipe);
        client.getSurface().drawString(ellipsize(description, panelBounds[2] - 36),
                               panelBounds[0] + 18, y + 58, UiTheme.textLabel,
                               0);
    }

    /**
     * The one, typed-amount and all buttons need only one craftable; five and ten need that many.
     * Rows outside 0 to 4 return false.
     */
    private boolean canMakeQuantity(Recipe recipe, int row) {
        if (recipe == null || recipe.status != 0
            || recipe.craftable < 1) {
            return false;
        }
        if (row == 1) {
            return recipe.craftable >= 5;
        }
        if (row == 2) {
            return recipe.craftable >= 10;
        }
        return row >= 0 && row < quantityButtons.length;
    }

    /**
     * The typed amount must be between 1 and craftable; empty text counts as 0 and fails.
     */
    private boolean canMakeSelected(Recipe recipe) {
        int count = getQuantityValue(recipe);
        return recipe != null && recipe.status == 0
            && count >= 1 && count <= recipe.craftable;
    }

    /**
     * Input is at most five digits, so parseInt can't overflow; the catch covers anything else.
     */
    private int getQuantityValue(Recipe recipe) {
        if (recipe == null || quantityText.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(quantityText);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Places the tooltip just below the previewed row, flips it above when it would pass the panel
     * bottom, then clamps it inside the panel. Four lines give a height of 12 + 4 * 13 = 64.
     */
    private void drawInfoLines() {
        int recipeId = previewRecipeId();
        if (recipeId < 0 || recipeId >= recipes.length) {
            return;
        }
        Recipe recipe = recipes[recipeId];
        addRecipeInfo(recipe);
        if (infoCount == 0) {
            return;
        }
        int[] row = getRowBounds(recipeId);
        int widest = 0;
        for (int line = 0; line < infoCount; line++) {
            widest = Math.max(widest,
                client.getSurface().stringWidth(0, infoTexts[line]));
        }
        int width = Math.max(120, Math.min(panelBounds[2] - 24, widest + 18));
        int height = 12 + infoCount * 13;
        int left = panelBounds[0];
        int minY = panelBounds[1] + 28;
        int maxY = panelBounds[1] + panelBounds[3] - height - 8;
        int y = row[1] + row[3] + 2;
        if (y > maxY) {
            y = row[1] - height - 2;
        }
        int x = Math.max(left + 12, Math.min(row[0] + 24,
            left + panelBounds[2] - 12 - width));
        y = Math.max(minY, Math.min(y, Math.max(minY, maxY)));
        UiTheme.drawGlassPanel(client.getSurface(), x, y, width, height, 255);
        for (int line = 0; line < infoCount; line++) {
            client.getSurface().drawString(ellipsize(infoTexts[line], width - 14), x + 8,
                y + 14 + line * 13, getInfoColor(infoTypes[line]), 0);
        }
    }

    /**
     * Android shows no hover preview, so only the selection gets a tooltip there; hovering the
     * star doesn't count as hovering its row.
     */
    private int previewRecipeId() {
        if (categoryPicker) {
            return -1;
        }
        if (!ClientConfig.isAndroid()) {
            for (int row = 0; row < visibleCount; row++) {
                if (isHovered(rowBounds[row])
                    && !isHovered(favoriteBounds[row])) {
                    return visibleIds[row];
                }
            }
        }
        return selectedIndex;
    }

    /**
     * A recipe scrolled out of view gets a zero-height box at the panel top, so the tooltip lands
     * near the top.
     */
    private int[] getRowBounds(int recipeId) {
        for (int row = 0; row < visibleCount; row++) {
            if (visibleIds[row] == recipeId) {
                return rowBounds[row];
            }
        }
        return new int[]{panelBounds[0] + 12, panelBounds[1] + 28,
                         panelBounds[2] - 24, 0};
    }

    /**
     * Line types: 3 title, 1 met, 0 unmet, 2 neutral; getInfoColor maps them to colors.
     */
    private void addRecipeInfo(Recipe recipe) {
        infoCount = 0;
        if (recipe == null) {
            return;
        }
        addInfoLine(recipe.name, 3);
        if (!isBasicMode()) {
            int have = getLevel();
            addInfoLine(getSkillName() + " level " + recipe.level
                + "   you have " + have, have >= recipe.level ? 1 : 0);
        }
        for (int row = 0; row < recipe.materials.length; row++) {
            int itemId = recipe.materials[row][0];
            int required = recipe.materials[row][1];
            // A kept material still has to be owned once, so 0 counts as 1.
            int amount = required == 0 ? 1 : required;
            // A set flag passes null to countInventoryItem, otherwise Boolean.FALSE.
            int owned = getInventoryCount(itemId,
                recipe.materials[row][2] != 0);
            addInfoLine(getItemName(itemId) + "   " + owned + " / "
                + amount + (required == 0 ? "  (kept)" : ""),
                owned >= amount ? 1 : 0);
        }
        if (!isBasicMode()) {
            addInfoLine(recipe.xp == 0 ? "Experience varies"
                : "Experience " + formatXp(recipe.xp), 2);
        }
    }

    private void addInfoLine(String text, int type) {
        // Extra lines are dropped once all eleven slots are used.
        if (infoCount >= infoTexts.length) {
            return;
        }
        infoTexts[infoCount] = text;
        infoTypes[infoCount] = type;
        infoCount++;
    }

    private int getInfoColor(int type) {
        if (type == 3) {
            return UiTheme.goldTitle;
        }
        if (type == 2) {
            return UiTheme.textLabel;
        }
        return type == 1 ? UiTheme.good : UiTheme.bad;
    }

    /**
     * Passes menuType as the skill index; a failure or negative level reads as 0.
     */
    private int getLevel() {
        try {
            return Math.max(0, client.getSkillLevel(menuType));
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int getInventoryCount(int itemId, boolean headwear) {
        try {
            return client.countInventoryItem(itemId, headwear ? null : Boolean.FALSE);
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private String getItemName(int itemId) {
        try {
            return Definitions.getItemDef(itemId).getName();
        } catch (RuntimeException ignored) {
            return "Unknown item";
        }
    }

    private String requirementText(Recipe recipe) {
        StringBuilder text = new StringBuilder("You need: ");
        for (int index = 0; index < recipe.materials.length; index++) {
            if (index > 0) {
                text.append(", ");
            }
            int itemId = recipe.materials[index][0];
            int amount = recipe.materials[index][1];
            String name = getItemName(itemId);
            if (amount == 0) {
                text.append(name).append(" (kept)");
            } else {
                text.append(amount).append(" ").append(name);
            }
        }
        return text.toString();
    }

    /**
     * A level shortfall is reported before missing materials; basic mode words the status as
     * handing over items and prefers the note.
     */
    private String getStatusText(Recipe recipe) {
        if (recipe.status == 1) {
            return "Requires level " + recipe.level;
        }
        if (recipe.status == 2) {
            return isBasicMode() ? "Nothing to hand over"
                : "Missing materials";
        }
        if (isBasicMode()) {
            return recipe.note.length() > 0 ? recipe.note : recipe.name;
        }
        return "Level " + recipe.level + "  |  You can make "
            + recipe.craftable;
    }

    private String getDescription(Recipe recipe) {
        if (recipe.note.length() > 0) {
            return recipe.note;
        }
        if (isBasicMode()) {
            return "";
        }
        return recipe.batched ? "Made in batches" : "Made one at a time";
    }

    private boolean isBasicMode() {
        return mode == MODE_BASIC;
    }

    private String getRecipeTitle(Recipe recipe) {
        if (isBasicMode()) {
            return recipe.note.length() > 0
                ? recipe.name + "  |  " + recipe.note : recipe.name;
        }
        String xp = recipe.xp == 0 ? "XP varies"
            : "XP " + formatXp(recipe.xp);
        return recipe.name + "  |  Level " + recipe.level + "  |  " + xp;
    }

    /**
     * Maps the keys 1-9 to rows 0-8 and the key 0 to row 9.
     */
    private static int digitKey(int keyCode) {
        if (keyCode >= 49 && keyCode <= 57) {
            return keyCode - 49;
        }
        if (keyCode == 48) {
            return 9;
        }
        return -1;
    }

    /**
     * Row 9 is labeled 0 to match digitKey, where the 0 key selects the tenth entry.
     */
    private static String numberedLabel(int row, String text) {
        return (row == 9 ? "0" : Integer.toString(row + 1)) + ". " + text;
    }

    /**
     * Tries "skill - title", then the title alone, then the skill name, keeping the first that
     * fits in font 4.
     */
    private String headerText() {
        String skill = getSkillName();
        String selected = displayTitle();
        String title = selected.length() == 0 ? skill : skill + " - " + selected;
        if (client.getSurface().stringWidth(4, title) <= getInfoWidth()) {
            return title;
        }
        if (selected.length() > 0
            && client.getSurface().stringWidth(4, selected) <= getInfoWidth()) {
            return selected;
        }
        return skill;
    }

    /**
     * For menu type 13, a trailing " anvil" (6 characters) is cut from the title.
     */
    private String displayTitle() {
        String value = note == null ? "" : note.trim();
        return menuType == 13 && value.endsWith(" anvil")
            ? value.substring(0, value.length() - 6).trim() : value;
    }

    private String getSkillName() {
        if (menuType == 9) {
            return "Fletching";
        }
        if (menuType == 12) {
            return "Crafting";
        }
        if (menuType == 13) {
            return "Smithing";
        }
        return "Make";
    }

    private int getInfoWidth() {
        return Math.max(60, panelBounds[2] - 64);
    }

    /**
     * XP comes in quarter points: 37 gives "9.25", 38 gives "9.50" and 40 gives "10".
     */
    private String formatXp(int xp) {
        int whole = xp / 4;
        int quarter = xp % 4;
        if (quarter == 0) {
            return Integer.toString(whole);
        }
        return whole + "." + (quarter * 25);
    }

    private void handleMouseInput() {
        int buttons = client.getMouseClick();
        if (buttons == 0) {
            return;
        }
        onMouseClick(client.getMouseX(), client.getMouseY(), buttons);
    }

    /**
     * Drops one character at a time until the text fits, keeping at least three, then swaps the
     * last three for "..."; text that already fits comes back unchanged.
     */
    private String ellipsize(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        String value = text;
        while (value.length() > 3
            && client.getSurface().stringWidth(0, value) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.equals(text)) {
            return value;
        }
        return value.substring(0, Math.max(0, value.length() - 3)) + "...";
    }

    private void consumeInput() {
        client.setMouseClick(INPUT_CLICK);
    }

    /**
     * Drops the interface when it is open but no batch is running.
     */
    public synchronized void abandon() {
        if (state == 1) {
            reset();
        }
    }

    /**
     * Closes the quantity input, or else the whole making interface.
     *
     * @return {@code true} when the interface was open
     */
    public synchronized boolean onBack() {
        if (!isActive()) {
            return false;
        }
        if (quantityOpen) {
            closeQuantityInput();
        } else {
            cancel();
        }
        return true;
    }

    /**
     * Draws the interface while it is open, closes it after two idle minutes
     * and drives a running batch.
     */
    public synchronized void render() {
        // The idle timeout applies only in state 1; a running batch has its own ten-second limit.
        if (!isOpen()) {
            return;
        }
        if (state == 1 && System.currentTimeMillis() - openTime > 120000L) {
            cancel();
            return;
        }
        // While a batch runs nothing is drawn, and clicks are swallowed so they can't disturb the
        // option selections.
        if (state == 2) {
            tickBatch();
            consumeInput();
            return;
        }
        // Layout comes before both draw and click handling because both read the bounds it fills.
        layout();
        draw();
        handleMouseInput();
    }

    /**
     * Leaving the picker clears the selection and scroll, since the list now shows another
     * category.
     */
    private void selectCategory(int row) {
        if (row < 0 || row >= categoryNames.length) {
            return;
        }
        categoryIndex = row;
        categoryPicker = false;
        selectedIndex = -1;
        scrollOffset = 0;
    }

    /**
     * Changes memory only after the store succeeds; at 64 favorites adding does nothing.
     */
    private void toggleFavorite(int recipeIndex) {
        if (recipeIndex < 0 || recipeIndex >= recipes.length
            || preferenceKey.length() == 0) {
            return;
        }
        ClientContext local = GameClient.clientContext;
        if (local == null) {
            return;
        }
        boolean add = !favorites[recipeIndex];
        int[] updated = addOrRemoveId(favoriteIds,
            recipes[recipeIndex].recipeId, add);
        if (updated == null) {
            return;
        }
        String encoded = PreferenceCodec.encode(updated);
        if (!local.storeLocalClientPreference(preferenceKey, encoded)) {
            return;
        }
        // Reloads the ids from the encoded text so memory matches what was stored.
        favoriteIds = PreferenceCodec.decode(encoded).ids;
        favorites[recipeIndex] = add;
        selectedIndex = recipeIndex;
        // The favorites-first order has changed, so scrolling restarts at the top.
        scrollOffset = 0;
    }

    private void openQuantityInput() {
        quantityOpen = true;
        quantityText = "";
        if ((ClientConfig.isAndroid() || ClientConfig.isIos())
            && !GameConfig.debugMode) {
            client.showKeyboard();
        }
    }

    private void closeQuantityInput() {
        quantityOpen = false;
        quantityText = "";
        syncIfNeeded();
    }

    /**
     * Ignores amounts outside 1 to craftable and recipes whose status is not 0.
     */
    private void makeQuantity(int amount) {
        if (selectedIndex >= 0) {
            Recipe recipe = recipes[selectedIndex];
            if (recipe.status == 0
                && amount >= 1 && amount <= recipe.craftable) {
                sendMakeRequest(recipe, 0, amount);
            }
        }
    }

    private void makeAll() {
        if (selectedIndex >= 0) {
            Recipe recipe = recipes[selectedIndex];
            if (recipe.status == 0 && recipe.craftable >= 1) {
                // Type 1 with amount 0 asks for as many as possible.
                sendMakeRequest(recipe, 1, 0);
            }
        }
    }

    /**
     * Moves the recipe list by one row.
     *
     * @param clicks positive for down, negative for up
     * @return {@code true} when making captured the scroll event
     */
    public synchronized boolean scrollList(int clicks) {
        // A running batch captures scrolls without acting on them; a closed menu does not capture
        // them.
        if (state != 1) {
            return state == 2;
        }
        openTime = System.currentTimeMillis();
        if (clicks != 0 && !categoryPicker) {
            // Moves one row per event whatever the click count; layout clamps the far end.
            scrollOffset = Math.max(0, scrollOffset + (clicks > 0 ? 1 : -1));
        }
        return true;
    }

    public synchronized boolean onKeyPressed(int keyCode) {
        if (!isActive()) {
            return false;
        }
        // While a batch runs, keys are swallowed.
        if (state != 1) {
            return true;
        }
        openTime = System.currentTimeMillis();
        if (quantityOpen) {
            // Escape
            if (keyCode == 27) {
                closeQuantityInput();
            // Backspace
            } else if (keyCode == 8) {
                if (quantityText.length() > 0) {
                    quantityText = quantityText.substring(0,
                        quantityText.length() - 1);
                }
            // Enter
            } else if (keyCode == 10 || keyCode == 13) {
                Recipe recipe = selectedIndex < 0 ? null : recipes[selectedIndex];
                if (recipe != null && canMakeSelected(recipe)) {
                    makeQuantity(getQuantityValue(recipe));
                }
            } else if (keyCode >= 48 && keyCode <= 57) {
                // At most five digits, and a leading zero is refused, so any typed value is at
                // least 1.
                if (quantityText.length() < 5
                    && (quantityText.length() != 0
                    || keyCode != 48)) {
                    quantityText += (char) keyCode;
                }
            }
            return true;
        }
        if (keyCode == 27) {
            cancel();
            return true;
        }
        if (keyCode == 10 || keyCode == 13) {
            // Enter outside the amount field makes one of the selected recipe, if allowed.
            makeQuantity(1);
            return true;
        }
        // Page up or arrow up
        if (keyCode == 33 || keyCode == 38) {
            scrollList(-1);
            return true;
        }
        // Page down or arrow down
        if (keyCode == 34 || keyCode == 40) {
            scrollList(1);
            return true;
        }
        // 'f' or 'F'
        if (keyCode == 102 || keyCode == 70) {
            // Held-key repeats toggle only once, until onKeyReleased clears the flag.
            if (!favoriteHeld) {
                favoriteHeld = true;
                toggleFavorite(selectedIndex);
            }
            return true;
        }
        int shortcut = digitKey(keyCode);
        if (shortcut >= 0) {
            if (categoryPicker) {
                if (shortcut < categoryNames.length) {
                    selectCategory(shortcut);
                }
            } else if (shortcut < visibleCount) {
                selectedIndex = visibleIds[shortcut];
            }
            return true;
        }
        // Every other key is swallowed while the menu is open.
        return true;
    }

    public synchronized void onKeyReleased(int keyCode) {
        if (keyCode == 102 || keyCode == 70) {
            favoriteHeld = false;
        }
    }

    public synchronized boolean onMouseClick(int mouseX, int mouseY, int buttons) {
        if (!isActive()) {
            return false;
        }
        // In state 2, or with no button, the click is consumed but ignored.
        if (state != 1 || buttons == 0) {
            consumeInput();
            return true;
        }
        openTime = System.currentTimeMillis();
        // Layout runs again because this method can be called without a render just before it.
        layout();
        if (isInside(buttonBounds, mouseX, mouseY)) {
            cancel();
            consumeInput();
            return true;
        }
        // Tabs are tested even while the picker shows, because the picker is the tab row.
        if (categoryNames.length > 1) {
            for (int row = 0; row < categoryNames.length
                && row < categoryBounds.length; row++) {
                if (isInside(categoryBounds[row], mouseX, mouseY)) {
                    selectCategory(row);
                    consumeInput();
                    return true;
                }
            }
        }
        if (!categoryPicker) {
            for (int row = 0; row < visibleCount; row++) {
                // Stars come before rows, because each star lies inside its row's bounds.
                if (isInside(favoriteBounds[row], mouseX, mouseY)) {
                    toggleFavorite(visibleIds[row]);
                    consumeInput();
                    return true;
                }
            }
            for (int row = 0; row < visibleCount; row++) {
                if (isInside(rowBounds[row], mouseX, mouseY)) {
                    selectedIndex = visibleIds[row];
                    quantityOpen = false;
                    quantityText = "";
                    syncIfNeeded();
                    consumeInput();
                    return true;
                }
            }
        }
        if (selectedIndex >= 0) {
            Recipe recipe = recipes[selectedIndex];
            // With the field open, Make is tested before the field-outside check; any other click
            // outside the field closes it.
            if (quantityOpen) {
                if (isInside(makeButtonBounds, mouseX, mouseY)
                    && canMakeSelected(recipe)) {
                    makeQuantity(getQuantityValue(recipe));
                } else if (!isInside(quantityPanelBounds, mouseX, mouseY)) {
                    closeQuantityInput();
                }
                consumeInput();
                return true;
            }
            for (int row = 0; row < quantityButtons.length; row++) {
                if (isInside(quantityButtons[row], mouseX, mouseY)) {
                    if (canMakeQuantity(recipe, row)) {
                        if (row == 3) {
                            openQuantityInput();
                        } else if (row == 4) {
                            makeAll();
                        } else {
                            makeQuantity(row == 0 ? 1 : row == 1 ? 5 : 10);
                        }
                    }
                    consumeInput();
                    return true;
                }
            }
        }
        // Clicks that hit no control are still consumed, so the game beneath never gets them.
        consumeInput();
        return true;
    }

}
