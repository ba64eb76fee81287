/*
 * Holds the Construction guide as fixed tables of GuideEntry records, and turns numeric item ids
 * into readable names and material entries. GUIDE_TOPICS carries prose only. PIECES lists each
 * buildable piece with its level, base XP, placement text and a bill of materials. MATERIALS
 * explains how each ingredient or tool is made or obtained. Bills store item ids, which
 * getItemName turns into labels; getMaterial turns an id into its how-to entry by comparing that
 * label with entry titles. All tables are filled during class initialization, and nothing in this
 * class changes them afterwards.
 */
package app.overlay;

/** Static Construction guide content: topics, buildable pieces, materials and item names. */
public abstract class ConstructionGuide {
    /**
     * One record shape shared by all three tables. The fields are final, so an entry's references
     * cannot be swapped once it is built. The arrays themselves are stored exactly as passed and
     * are not copied, so any change to them is seen through every reference to the entry. Topics
     * use only the text fields; pieces and made materials also fill the two int arrays with item
     * ids that resolve through ITEM_IDS and ITEM_NAMES.
     */
    public static final class GuideEntry {
        /**
         * Identifier text for the entry. Topics and pieces use lowercase snake case, such as
         * "home_cottage" or "flower_bed". Materials use uppercase, such as "OAK_PLANK". No method
         * here looks entries up by key. getMaterial matches on title instead, so a key can be
         * renamed without affecting that lookup.
         */
        public final String key;
        /**
         * Display name. For MATERIALS entries it is also the lookup key: getMaterial compares it
         * with String.equals against the ITEM_NAMES label, so case and spelling must match
         * exactly, for example "restore prayer Potion" or "adamantite bar". If a material is
         * retitled without the same change in ITEM_NAMES, getMaterial returns null for that item's
         * id.
         */
        public final String title;
        /**
         * Short heading text. Pieces use "Level N | X base XP", for example "Level 17 | 220 base
         * XP" for the kitchen range. Made materials name the skill and level of their recipe, such
         * as "Smithing 70". Gathered, bought or dropped items say "Obtaining materials". Topics
         * use a free label. Level and XP exist only inside this string, not as separate numeric
         * fields.
         */
        public final String subtitle;
        /**
         * Body paragraphs in display order. For pieces, lines[0] gives placement and category, and
         * lines[1] gives the per-home limit: either a "Limit: N per home." sentence or the shared
         * noLimit text. Masterwork pieces add a third line about studying their blueprint first,
         * so code must not assume a fixed length of two.
         */
        public final String[] lines;
        /**
         * Flat list of item-id and count pairs, read two at a time. Each even index holds an id
         * found in ITEM_IDS, and the following odd index holds its quantity. For example, the
         * wooden stool's {410,1,419,1} is one Plank and one Nails, and incense sticks'
         * {445,1,280,5} is one Marrentill and five arrow shafts. The count is the input per build
         * or recipe, not the output: Nails lists {171,1}, one steel bar, although its text says a
         * bar makes 6 nails. The length must stay even so that no id is left without a count.
         */
        public final int[] materials;
        /**
         * Ids of items that must be carried but are not used up: one id per element, with no
         * counts. Through ITEM_IDS, 168 resolves to hammer and 1783 to Saw, so pieces list {168}
         * or {168,1783}. Workbench recipes use others, such as 13 (Knife) for the carved panel, 39
         * (Needle) for the woven rug and 621 (glassblowing pipe) for the window pane. An empty
         * array means no tool is listed.
         */
        public final int[] tools;
        /**
         * Stores the six values in field order, with no validation and no copying. A null, empty
         * or odd-length array is accepted here and only shows up where the entry is later read.
         * The constructor is package-private, so only code in app.overlay can create entries,
         * while the public fields can be read from anywhere.
         */
        GuideEntry(String key,String title,String subtitle,String[] lines,int[] materials,int[] tools){this.key=key;this.title=title;this.subtitle=subtitle;this.lines=lines;this.materials=materials;this.tools=tools;}
    }
    /**
     * Prose-only guide pages. Each of the 13 topics passes new int[0] for both materials and
     * tools, so readers see zero-length arrays here, never null. Array order is the only ordering
     * topics have. General topics come first, then the five home tiers from "home_cottage" to
     * "home_estate", rising from Construction 1 to Construction 85 as each subtitle shows. Home
     * prices and supply counts exist only as text inside lines, not as values any code can read.
     */
    public static final GuideEntry[] GUIDE_TOPICS={
        new GuideEntry("begin","Getting started","Construction",new String[]{
            "Travel to Halcyon Isle or Kingfisher Isle through a city Void Rift, or use Sail on the Lumbridge rowboat for a free one-way trip to Halcyon.",
            "Visit Carpenter's Yard for the sawmill, workbench, kiln and commission board. The Town Hall has the Steward and a bank chest.",
            "Carry a hammer; wooden pieces also need a saw. Browse Pieces anywhere to see every requirement and your carried materials."},
            new int[0],new int[0]),
        new GuideEntry("training","Train without a home","Commission board",new String[]{
            "Read the commission board in Carpenter's Yard. Pick an order that suits your level and bring its materials and tools.",
            "Return to the board to build the ordered pieces. The commission note shows your progress. Each piece gives its usual Construction XP; finishing the order also pays coins and bonus XP.",
            "You can train from level 1 without buying a home. Preparing planks at the sawmill gives no Construction XP. Crafting, Smithing and kiln recipes train their own skills."},
            new int[0],new int[0]),
        new GuideEntry("build","Building at home","Build mode",new String[]{
            "Buy a home from the Steward, enter your own home and choose Build. Select a piece, choose a valid position, then place it.",
            "Building consumes the listed unnoted materials from your pack; carried tools are kept. The Pieces tab shows base XP before server rates or incense.",
            "Removing furniture does not return its materials. Moving home packs furniture; placing a packed piece costs no materials and gives no XP."},
            new int[0],new int[0]),
        new GuideEntry("spell","Plank Make","Magic 60",new String[]{
            "Cast Plank Make on a log in the standard spellbook. It needs the same Construction level as the sawmill bench.",
            "Each plank costs 1 Nature-Rune, 2 Earth-Rune. An earth staff can cover earth runes. The spell trains Magic."},
            new int[0],new int[0]),
        new GuideEntry("incense","Incense","Building bonus",new String[]{
            "Make incense sticks at the workbench; see Materials for the recipe. Light incense at home before building for a temporary Construction XP bonus."},
            new int[0],new int[0]),
        new GuideEntry("master","Master Builder","Construction 99",new String[]{
            "Level 99 unlocks the Master Builder title and the dragon throne. Construction does not change the original 19-skill Max cape requirement."},
            new int[0],new int[0]),
        new GuideEntry("grades","Home grades","After level 99",new String[]{
            "Past 99, Construction experience milestones open five home grades: 15M, 25M, 50M, 100M and 200M. Ask the Steward about Home grades.",
            "Each grade has a material bill. Hand it over in as many trips as you like; bank notes count. Each grade adds a tenth more room to every home you keep.",
            "Your grade belongs to you, so it stays when you move home."},
            new int[0],new int[0]),
        new GuideEntry("masterworks","Masterworks","Construction 99",new String[]{
            "Bosses drop blueprints for level-99 masterwork pieces. Study a blueprint once to learn its piece for good; the blueprint is used up.",
            "Each masterwork is built from its boss's components: the Stone Guardian's archway, Vharok's shackled oathstone, the Blood Abbot's bloodglass reliquary, Akaoni's oni-ward shrine and the King Black Dragon's dragonfire brazier.",
            "Blueprints are rare: about 1 in 250 Guardian clears, 1 in 256 King Black Dragon kills, 1 in 64 Vharok kills, 1 in 256 Blood Abbot kills and 1 in 128 Akaoni kills (one qualifier per group kill). Components drop far more often."},
            new int[0],new int[0]),
        new GuideEntry("home_cottage","Cottage","Construction 1 | Limited",new String[]{
            "Limited supply: 34 cottages in total. These may already be owned. Ask the Steward how many are still for sale.",
            "Buy from the Steward in Halcyon Isle Town Hall for 125,000 coins. One home per account; the deed comes with a hearthstone.",
            "Cottages stand on Halcyon Isle and on Kingfisher Isle, over the bridge west of Lantern Row.",
            "Moving credits the full price of your previous home. Moving down gives no coin refund. Furniture is packed into storage."},
            new int[0],new int[0]),
        new GuideEntry("home_townhouse","Townhouse","Construction 25 | Limited",new String[]{
            "Limited supply: 28 townhouses in total. These may already be owned. Ask the Steward how many are still for sale.",
            "Buy from the Steward in Halcyon Isle Town Hall for 1,000,000 coins. One home per account; the deed comes with a hearthstone.",
            "Townhouses stand on Halcyon Isle and on Kingfisher Isle, over the bridge west of Lantern Row.",
            "Moving credits the full price of your previous home. Moving down gives no coin refund. Furniture is packed into storage."},
            new int[0],new int[0]),
        new GuideEntry("home_manor","Manor","Construction 50 | Limited",new String[]{
            "Limited supply: 21 manors in total. These may already be owned. Ask the Steward how many are still for sale.",
            "Buy from the Steward in Halcyon Isle Town Hall for 4,000,000 coins. One home per account; the deed comes with a hearthstone.",
            "Manors stand on Halcyon Isle and on Kingfisher Isle, over the bridge west of Lantern Row.",
            "Moving credits the full price of your previous home. Moving down gives no coin refund. Furniture is packed into storage."},
            new int[0],new int[0]),
        new GuideEntry("home_villa","Villa","Construction 70 | Limited",new String[]{
            "Limited supply: 14 villas in total. These may already be owned. Ask the Steward how many are still for sale.",
            "Buy from the Steward in Halcyon Isle Town Hall for 12,500,000 coins. One home per account; the deed comes with a hearthstone.",
            "Villas stand on Halcyon Isle and on Kingfisher Isle, over the bridge west of Lantern Row.",
            "Moving credits the full price of your previous home. Moving down gives no coin refund. Furniture is packed into storage."},
            new int[0],new int[0]),
        new GuideEntry("home_estate","Estate","Construction 85 | Limited",new String[]{
            "Limited supply: 4 estates in total. These may already be owned. Ask the Steward how many are still for sale.",
            "Buy from the Steward in Halcyon Isle Town Hall for 75,000,000 coins. One home per account; the deed comes with a hearthstone.",
            "Estates stand on Kingfisher Isle, over the bridge west of Lantern Row.",
            "Moving credits the full price of your previous home. Moving down gives no coin refund. Furniture is packed into storage."},
            new int[0],new int[0])};

    /**
     * One how-to entry for each of the 63 labels in ITEM_NAMES, each title matching exactly one
     * label. Made items carry a recipe: materials holds the inputs per recipe and tools the items
     * that are kept. For example, BRICK {1790,1} fires one Clay brick in the kiln, and PLANK
     * {14,1} with tool {1783} saws one Logs with a Saw. Gathered, bought or dropped items have
     * empty arrays and only text. Input lists do not identify a recipe: STEEL_FITTINGS and NAILS
     * both list {171,1}, and CLAY_BRICK and UNFIRED_TILE both list {243,1}. getMaterial scans from
     * the start and returns the first title match.
     */
    public static final GuideEntry[] MATERIALS={
        new GuideEntry("ADAMANT_FITTINGS","Adamant fittings","Smithing 70",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{174,1},new int[]{168}),
        new GuideEntry("ADAMANTITE_BAR","adamantite bar","Obtaining materials",new String[]{
            "Smelt adamantite ore with coal at a furnace. Use the Smithing guide for ore and level requirements."},
            new int[0],new int[0]),
        new GuideEntry("ARROW_SHAFTS","arrow shafts","Obtaining materials",new String[]{
            "Use a knife on logs and choose arrow shafts in the Fletching menu."},
            new int[0],new int[0]),
        new GuideEntry("BALL_OF_WOOL","Ball of wool","Obtaining materials",new String[]{
            "Shear sheep with shears, then use the wool on a spinning wheel. A shearing batch continues after misses within a fixed attempt limit based on your starting free inventory slots. Moving away, losing your shears, or a moving sheep ends the batch."},
            new int[0],new int[0]),
        new GuideEntry("BLOODGLASS_SHARD","Bloodglass shard","Obtaining materials",new String[]{
            "Dropped by the Blood Abbot, about once in every 8 kills, to one qualifier weighted by damage. The shards stack. They are the bloodglass reliquary's masterwork material."},
            new int[0],new int[0]),
        new GuideEntry("BOLT_OF_CLOTH","Bolt of cloth","Crafting 12",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{207,4},new int[0]),
        new GuideEntry("BRICK","Brick","Firemaking 25",new String[]{
            "Fire the shaped clay in the kiln in Carpenter's Yard. Carry logs as fuel. By default the kiln uses the cheapest log you can light; use a log on the kiln to select that fuel.",
            "One plain log fires 2 pieces; one magic log fires 8. Leftover heat carries over."},
            new int[]{1790,1},new int[0]),
        new GuideEntry("BROKEN_SHACKLE","Broken shackle","Obtaining materials",new String[]{
            "Dropped by Vharok, about once in every 3 kills, to one qualifier weighted by damage. The shackles stack. They are the shackled oathstone's masterwork material."},
            new int[0],new int[0]),
        new GuideEntry("CARVED_PANEL","Carved panel","Fletching 35",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{1784,1},new int[]{13}),
        new GuideEntry("CLAY_BRICK","Clay brick","Crafting 15",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{243,1},new int[0]),
        new GuideEntry("COAL","coal","Obtaining materials",new String[]{
            "Mine coal rocks with a pickaxe. The Mining skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("CRACKED_ONI_MASK","Cracked oni mask","Obtaining materials",new String[]{
            "Dropped by Akaoni, about once in every 3 kills, to one qualifier weighted by damage. The masks stack. They are the oni-ward shrine's masterwork material."},
            new int[0],new int[0]),
        new GuideEntry("DIAMOND","diamond","Obtaining materials",new String[]{
            "Use a chisel on an uncut diamond. Uncut gems can come from mining and monster drops."},
            new int[0],new int[0]),
        new GuideEntry("DRAGON_BAR","Dragon bar","Obtaining materials",new String[]{
            "Obtain dragon bars as drops from red or black dragons. The Bestiary shows their locations and loot. Dragon bars are rare inputs."},
            new int[0],new int[0]),
        new GuideEntry("DRAGON_BONES","Dragon Bones","Obtaining materials",new String[]{
            "Kill dragons and take their bones. The Bestiary shows dragon locations and loot."},
            new int[0],new int[0]),
        new GuideEntry("DRAGON_FITTINGS","Dragon fittings","Smithing 90",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{1365,1},new int[]{168}),
        new GuideEntry("DRAGONFIRE_EMBER","Dragonfire ember","Obtaining materials",new String[]{
            "Dropped by the King Black Dragon, about once in every 12 kills. The embers stack. They are the dragonfire brazier's masterwork material."},
            new int[0],new int[0]),
        new GuideEntry("DRAGONSTONE","Dragonstone","Obtaining materials",new String[]{
            "Use a chisel on an uncut dragonstone. The Slayer chest can award uncut dragonstones; check the Bestiary for other drops."},
            new int[0],new int[0]),
        new GuideEntry("GLASSBLOWING_PIPE","glassblowing pipe","Obtaining materials",new String[]{
            "Pick up a glassblowing pipe in the glassmaker's house on Entrana. Entrana boat travel forbids weapons and armour."},
            new int[0],new int[0]),
        new GuideEntry("GOLD_BAR","gold bar","Obtaining materials",new String[]{
            "Smelt gold ore at a furnace. Use the Smithing guide for the required level."},
            new int[0],new int[0]),
        new GuideEntry("GOLD_LEAF","Gold leaf","Smithing 50",new String[]{
            "Use a gold bar on any anvil; choose gold leaf. One bar makes one gold leaf."},
            new int[]{172,1},new int[]{168}),
        new GuideEntry("HAMMER","hammer","Obtaining materials",new String[]{
            "Buy a hammer from a general store, such as Lumbridge general store. Carry it while building or working bars at an anvil."},
            new int[0],new int[0]),
        new GuideEntry("INCENSE_STICKS","Incense sticks","Herblaw 12",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 5 per recipe. Tools are kept."},
            new int[]{445,1,280,5},new int[0]),
        new GuideEntry("IRON_BAR","iron bar","Obtaining materials",new String[]{
            "Smelt iron ore at a furnace. Use the Smithing guide for ore and level requirements."},
            new int[0],new int[0]),
        new GuideEntry("IRON_FITTINGS","Iron fittings","Smithing 15",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{170,1},new int[]{168}),
        new GuideEntry("KNIFE","Knife","Obtaining materials",new String[]{
            "Pick up a knife from a ground spawn, such as Lumbridge Castle."},
            new int[0],new int[0]),
        new GuideEntry("LAW_RUNE","Law-Rune","Obtaining materials",new String[]{
            "Obtain law runes as monster drops; the Bestiary shows drop sources."},
            new int[0],new int[0]),
        new GuideEntry("LOGS","Logs","Obtaining materials",new String[]{
            "Chop ordinary trees with an axe. Logs are used directly for garden pieces and can also become planks or kiln fuel."},
            new int[0],new int[0]),
        new GuideEntry("MAGIC_LOGS","Magic Logs","Obtaining materials",new String[]{
            "Chop magic trees with an axe. The Woodcutting skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("MAGIC_PLANK","Magic plank","Construction 75",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 2,000 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{636,1},new int[]{1783}),
        new GuideEntry("MAPLE_LOGS","Maple Logs","Obtaining materials",new String[]{
            "Chop maple trees with an axe. The Woodcutting skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("MAPLE_PLANK","Maple plank","Construction 45",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 500 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{634,1},new int[]{1783}),
        new GuideEntry("MARRENTILL","Marrentill","Obtaining materials",new String[]{
            "After Druidic Ritual, identify herbs using Herblaw to obtain marrentill. Herbs drop from monsters; check their Bestiary loot lists."},
            new int[0],new int[0]),
        new GuideEntry("MITHRIL_BAR","mithril bar","Obtaining materials",new String[]{
            "Smelt mithril ore with coal at a furnace. Use the Smithing guide for ore and level requirements."},
            new int[0],new int[0]),
        new GuideEntry("MITHRIL_FITTINGS","Mithril fittings","Smithing 50",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{173,1},new int[]{168}),
        new GuideEntry("MOLTEN_GLASS","molten glass","Obtaining materials",new String[]{
            "Heat a bucket of sand and soda ash together at a furnace. Cook seaweed on a fire or range to make soda ash. Fill a bucket at a sand pit."},
            new int[0],new int[0]),
        new GuideEntry("NAILS","Nails","Smithing 34",new String[]{
            "Use a steel bar on an anvil; choose Make Nails. Each steel bar makes 6 nails. Choose a quantity; the batch is limited by your Smithing level and carried bars."},
            new int[]{171,1},new int[]{168}),
        new GuideEntry("NEEDLE","Needle","Obtaining materials",new String[]{
            "Buy a needle from a crafting shop, such as Al Kharid crafting shop."},
            new int[0],new int[0]),
        new GuideEntry("OAK_LOGS","Oak Logs","Obtaining materials",new String[]{
            "Chop oak trees with an axe. The Woodcutting skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("OAK_PLANK","Oak plank","Construction 15",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 125 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{632,1},new int[]{1783}),
        new GuideEntry("PLANK","Plank","Construction 1",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 50 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{14,1},new int[]{1783}),
        new GuideEntry("POT","pot","Obtaining materials",new String[]{
            "Buy a pot at a general store, or shape soft clay at a pottery wheel and fire the unfired pot in a pottery oven."},
            new int[0],new int[0]),
        new GuideEntry("RAW_TROUT","Raw Trout","Obtaining materials",new String[]{
            "Fly-fish with a fly fishing rod and feathers at a river lure spot. Keep the trout raw for fish tanks."},
            new int[0],new int[0]),
        new GuideEntry("REDDYE","Reddye","Obtaining materials",new String[]{
            "Ask Aggie in Draynor Village to make red dye. Choose Make 1, Make 5, or Make All (up to 30). Each dye needs 3 redberries and 5 coins; the batch is limited by your carried ingredients and can be cancelled."},
            new int[0],new int[0]),
        new GuideEntry("FULL_RESTORE_PRAYER_POTION","restore prayer Potion","Obtaining materials",new String[]{
            "After Druidic Ritual, add ranarr weed to a vial of water, then add snape grass to make a restore prayer potion. See the Herblaw guide for its level. The pool uses full, three-dose potions."},
            new int[0],new int[0]),
        new GuideEntry("RUNE_FITTINGS","Rune fittings","Smithing 85",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{408,1},new int[]{168}),
        new GuideEntry("RUNED_GUARDIAN_STONE","Runed guardian stone","Obtaining materials",new String[]{
            "Dropped by the Stone Guardian, about once in every 12 clears. The stones stack. They are the Guardian archway's masterwork material."},
            new int[0],new int[0]),
        new GuideEntry("RUNITE_BAR","Runite bar","Obtaining materials",new String[]{
            "Smelt runite ore with coal at a furnace. Use the Smithing guide for ore and level requirements."},
            new int[0],new int[0]),
        new GuideEntry("SAPPHIRE","sapphire","Obtaining materials",new String[]{
            "Use a chisel on an uncut sapphire. Uncut gems can come from mining and monster drops."},
            new int[0],new int[0]),
        new GuideEntry("SAW","Saw","Obtaining materials",new String[]{
            "Buy a saw from the Sawyer for 25 coins, in Lumbridge or Carpenter's Yard. Carry it for planks and wooden furniture."},
            new int[0],new int[0]),
        new GuideEntry("SEAWEED","seaweed","Obtaining materials",new String[]{
            "Collect seaweed on Entrana, Shinigami's southern shore beside the arrival pier, Halcyon Isle's Meadow Beach, or Karamja's east shore near the Port Sarim landing. Entrana boat travel forbids weapons and armour. Cook seaweed to make soda ash; edible seaweed is a different item."},
            new int[0],new int[0]),
        new GuideEntry("SILK","silk","Obtaining materials",new String[]{
            "Buy silk from the silk trader in Al Kharid, or steal from silk stalls in East Ardougne."},
            new int[0],new int[0]),
        new GuideEntry("SOFT_CLAY","Soft Clay","Obtaining materials",new String[]{
            "Mine clay, then use water on it. Use the soft clay at a workbench to shape Construction tiles and bricks."},
            new int[0],new int[0]),
        new GuideEntry("STEEL_BAR","steel bar","Obtaining materials",new String[]{
            "Smelt iron ore with coal at a furnace. Use the Smithing guide for ore and level requirements."},
            new int[0],new int[0]),
        new GuideEntry("STEEL_FITTINGS","Steel fittings","Smithing 30",new String[]{
            "Use the bar on any anvil; choose Construction / Make Fittings. One bar makes one fitting."},
            new int[]{171,1},new int[]{168}),
        new GuideEntry("TILE","Tile","Firemaking 10",new String[]{
            "Fire the shaped clay in the kiln in Carpenter's Yard. Carry logs as fuel. By default the kiln uses the cheapest log you can light; use a log on the kiln to select that fuel.",
            "One plain log fires 2 pieces; one magic log fires 8. Leftover heat carries over."},
            new int[]{1789,1},new int[0]),
        new GuideEntry("UNFIRED_TILE","Unfired tile","Crafting 5",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{243,1},new int[0]),
        new GuideEntry("WILLOW_LOGS","Willow Logs","Obtaining materials",new String[]{
            "Chop willow trees with an axe. The Woodcutting skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("WILLOW_PLANK","Willow plank","Construction 30",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 250 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{633,1},new int[]{1783}),
        new GuideEntry("WINDOW_PANE","Window pane","Crafting 20",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{623,1},new int[]{621}),
        new GuideEntry("WOVEN_RUG","Woven rug","Crafting 40",new String[]{
            "Use the ingredients on the workbench in Carpenter's Yard on Halcyon Isle. Makes 1 per recipe. Tools are kept."},
            new int[]{1800,2,238,1},new int[]{39}),
        new GuideEntry("YEW_LOGS","Yew Logs","Obtaining materials",new String[]{
            "Chop yew trees with an axe. The Woodcutting skill guide shows the required level."},
            new int[0],new int[0]),
        new GuideEntry("YEW_PLANK","Yew plank","Construction 60",new String[]{
            "Saw 1 log into 1 plank at the sawmill bench with a saw. The bench is free and gives no Construction XP.",
            "Find a bench and Sawyer in Carpenter's Yard on Halcyon Isle or behind Lumbridge general store.",
            "The Sawyer cuts your logs for 1,000 coins each, without the bench level requirement.",
            "Plank Make is another option; see the Start tab."},
            new int[]{635,1},new int[]{1783})};

    /**
     * Buildable pieces in non-decreasing order of required level, from three level-1 pieces up to
     * the level-99 group that ends the array. It is declared final with no initializer, so Java
     * requires the static block below to assign it exactly once. Static initializers run in
     * textual order: this block runs after GUIDE_TOPICS and MATERIALS are filled but before
     * ITEM_IDS and ITEM_NAMES. Code added to the block therefore must not call getItemName or
     * getMaterial, because ITEM_IDS would still be null and the scan would throw
     * NullPointerException.
     */
    public static final GuideEntry[] PIECES;
    static{
        // One shared String, reused as lines[1] of every piece that has no per-home cap, so that
        // wording changes in one place. As a local variable it exists only while the static block
        // runs. Capped pieces write their own "Limit: N per home." sentence instead, for example
        // "Limit: 2 per home." for the kitchen range, sink, hearth, stone fireplace and fish tank.
        String noLimit="No individual per-home limit; home capacity still applies.";
        // Each bill reads as id and count pairs resolved through ITEM_NAMES. For example,
        // mount_stable {1788,6,1796,4,1800,4,1791,8,411,4,1798,2} needs 6 Magic plank, 4 Rune
        // fittings, 4 Bolt of cloth, 8 Brick, 4 Tile and 2 Gold leaf, with hammer and Saw. Each
        // masterwork's bill starts with six of its boss material, such as 1811 (Bloodglass shard)
        // for the reliquary. The tool lists vary: pieces of logs, brick, tile or metal such as the
        // well, stone wall or anvil may list only the hammer {168}, while others add the Saw
        // {168,1783}.
        PIECES=new GuideEntry[]{
            new GuideEntry("flower_bed","Flower bed","Level 1 | 30 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{14,2},new int[]{168}),
            new GuideEntry("wooden_stool","Wooden stool","Level 1 | 35 base XP",new String[]{"Indoor placement. Category: seating.",noLimit},new int[]{410,1,419,1},new int[]{168,1783}),
            new GuideEntry("picket_fence","Picket fence","Level 1 | 65 base XP",new String[]{"Garden placement. Category: walls.",noLimit},new int[]{410,2,419,1},new int[]{168,1783}),
            new GuideEntry("wooden_chair","Wooden chair","Level 2 | 70 base XP",new String[]{"Indoor placement. Category: seating.",noLimit},new int[]{410,2,419,2},new int[]{168,1783}),
            new GuideEntry("blue_flowers","Blue flowers","Level 3 | 30 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{14,2},new int[]{168}),
            new GuideEntry("small_table","Small table","Level 3 | 100 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{410,3,419,2},new int[]{168,1783}),
            new GuideEntry("wall_bench","Wall bench","Level 4 | 100 base XP",new String[]{"Any placement. Category: seating.",noLimit},new int[]{410,3,419,2},new int[]{168,1783}),
            new GuideEntry("low_fence","Low fence","Level 4 | 70 base XP",new String[]{"Garden placement. Category: walls.",noLimit},new int[]{410,2,419,2},new int[]{168,1783}),
            new GuideEntry("fern","Fern","Level 5 | 45 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{14,3},new int[]{168}),
            new GuideEntry("barrel","Barrel","Level 5 | 100 base XP",new String[]{"Any placement. Category: storage.",noLimit},new int[]{410,3,419,2},new int[]{168,1783}),
            new GuideEntry("home_nameplate","Nameplate","Level 6 | 70 base XP",new String[]{"Any placement. Category: decor.","Limit: 1 per home."},new int[]{410,2,419,2},new int[]{168,1783}),
            new GuideEntry("timber_wall","Timber wall","Level 6 | 100 base XP",new String[]{"Indoor placement. Category: walls.",noLimit},new int[]{410,3,419,2},new int[]{168,1783}),
            new GuideEntry("long_bench","Long bench","Level 7 | 135 base XP",new String[]{"Any placement. Category: seating.",noLimit},new int[]{410,4,419,3},new int[]{168,1783}),
            new GuideEntry("garden_bush","Bush","Level 8 | 45 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{14,3},new int[]{168}),
            new GuideEntry("wall_torch","Wall torch","Level 8 | 45 base XP",new String[]{"Any placement. Category: lighting.",noLimit},new int[]{410,1,419,1,155,1},new int[]{168,1783}),
            new GuideEntry("round_table","Round table","Level 9 | 135 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{410,4,419,3},new int[]{168,1783}),
            new GuideEntry("wooden_door","Wooden door","Level 9 | 140 base XP",new String[]{"Indoor placement. Category: walls.",noLimit},new int[]{410,3,419,2,1792,1},new int[]{168,1783}),
            new GuideEntry("stone_path","Stone path","Level 10 | 30 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{411,2},new int[]{168}),
            new GuideEntry("simple_bed","Simple bed","Level 11 | 175 base XP",new String[]{"Indoor placement. Category: bedroom.",noLimit},new int[]{410,4,419,3,1800,1},new int[]{168,1783}),
            new GuideEntry("timber_window","Timber window","Level 11 | 130 base XP",new String[]{"Indoor placement. Category: walls.",noLimit},new int[]{410,3,419,2,1799,1},new int[]{168,1783}),
            new GuideEntry("hedge","Hedge","Level 12 | 60 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{14,4},new int[]{168}),
            new GuideEntry("bookcase","Bookcase","Level 12 | 170 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{410,5,419,4},new int[]{168,1783}),
            new GuideEntry("long_table","Long table","Level 13 | 170 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{410,5,419,4},new int[]{168,1783}),
            new GuideEntry("potted_plant","Potted plant","Level 14 | 30 base XP",new String[]{"Any placement. Category: decor.",noLimit},new int[]{135,1,14,1},new int[]{168}),
            new GuideEntry("flower_planter","Flower planter","Level 15 | 80 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1784,1,419,1,14,1},new int[]{168,1783}),
            new GuideEntry("candelabra","Candelabra","Level 15 | 110 base XP",new String[]{"Indoor placement. Category: lighting.",noLimit},new int[]{1792,2,410,1},new int[]{168,1783}),
            new GuideEntry("dining_chair","Dining chair","Level 16 | 170 base XP",new String[]{"Indoor placement. Category: seating.",noLimit},new int[]{1784,2,419,2,1800,1},new int[]{168,1783}),
            new GuideEntry("garden_railing","Garden railing","Level 16 | 80 base XP",new String[]{"Garden placement. Category: walls.",noLimit},new int[]{1792,2},new int[]{168}),
            new GuideEntry("kitchen_range","Kitchen range","Level 17 | 220 base XP",new String[]{"Indoor placement. Category: kitchen.","Limit: 2 per home."},new int[]{1791,4,1792,2,1784,1},new int[]{168,1783}),
            new GuideEntry("sink","Sink","Level 18 | 210 base XP",new String[]{"Indoor placement. Category: kitchen.","Limit: 2 per home."},new int[]{1784,2,1792,2,419,2},new int[]{168,1783}),
            new GuideEntry("oak_table","Oak table","Level 18 | 320 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1784,5,419,4},new int[]{168,1783}),
            new GuideEntry("garden_bench","Garden bench","Level 19 | 220 base XP",new String[]{"Garden placement. Category: seating.",noLimit},new int[]{1784,3,1792,1},new int[]{168,1783}),
            new GuideEntry("portrait","Portrait","Level 20 | 105 base XP",new String[]{"Indoor placement. Category: decor.",noLimit},new int[]{1784,1,419,1,200,1},new int[]{168,1783}),
            new GuideEntry("stone_wall","Stone wall","Level 20 | 80 base XP",new String[]{"Any placement. Category: walls.",noLimit},new int[]{1791,4},new int[]{168}),
            new GuideEntry("lantern_post","Lantern post","Level 21 | 130 base XP",new String[]{"Garden placement. Category: lighting.",noLimit},new int[]{1784,1,1792,1,1799,1},new int[]{168,1783}),
            new GuideEntry("well","Well","Level 22 | 320 base XP",new String[]{"Garden placement. Category: garden.","Limit: 1 per home."},new int[]{1791,8,1784,2,1792,1},new int[]{168,1783}),
            new GuideEntry("dining_table","Dining table","Level 23 | 420 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1784,6,419,4,1800,1},new int[]{168,1783}),
            new GuideEntry("topiary_bush","Topiary","Level 24 | 120 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1784,1,411,2,14,2},new int[]{168,1783}),
            new GuideEntry("hearth","Hearth","Level 24 | 260 base XP",new String[]{"Indoor placement. Category: kitchen.","Limit: 2 per home."},new int[]{1791,8,1792,1,1784,1},new int[]{168,1783}),
            new GuideEntry("spinning_wheel","Spinning wheel","Level 25 | 295 base XP",new String[]{"Indoor placement. Category: workshop.","Limit: 1 per home."},new int[]{1784,4,419,3,1792,1},new int[]{168,1783}),
            new GuideEntry("guild_banner","Guild banner","Level 26 | 200 base XP",new String[]{"Any placement. Category: decor.",noLimit},new int[]{1784,2,200,2},new int[]{168,1783}),
            new GuideEntry("fountain_small","Birdbath fountain","Level 27 | 150 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1791,4,411,2,1792,1},new int[]{168}),
            new GuideEntry("potters_wheel","Potter's wheel","Level 28 | 230 base XP",new String[]{"Indoor placement. Category: workshop.","Limit: 1 per home."},new int[]{1784,3,419,2,1791,2},new int[]{168,1783}),
            new GuideEntry("grand_bed","Grand bed","Level 29 | 500 base XP",new String[]{"Indoor placement. Category: bedroom.",noLimit},new int[]{1784,6,419,4,1800,2,200,1},new int[]{168,1783}),
            new GuideEntry("altar","Altar","Level 31 | 570 base XP",new String[]{"Indoor placement. Category: chapel.","Limit: 1 per home."},new int[]{1785,4,1802,1,419,2,200,1},new int[]{168,1783}),
            new GuideEntry("workbench","Workbench","Level 32 | 400 base XP",new String[]{"Any placement. Category: workshop.","Limit: 1 per home."},new int[]{1785,3,1792,2,419,4},new int[]{168,1783}),
            new GuideEntry("banquet_table","Banquet table","Level 33 | 710 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1785,6,419,6,1792,2},new int[]{168,1783}),
            new GuideEntry("pottery_oven","Pottery oven","Level 34 | 280 base XP",new String[]{"Indoor placement. Category: workshop.","Limit: 1 per home."},new int[]{1791,10,1792,2},new int[]{168}),
            new GuideEntry("stone_lantern","Stone lantern","Level 35 | 150 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1791,4,1792,1,1799,1},new int[]{168}),
            new GuideEntry("tall_bookshelf","Tall bookshelf","Level 36 | 540 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1785,4,419,4,1802,1},new int[]{168,1783}),
            new GuideEntry("tree_planter","Tree planter","Level 38 | 240 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1791,4,1785,1,14,4},new int[]{168,1783}),
            new GuideEntry("woven_rug","Woven rug","Level 40 | 240 base XP",new String[]{"Indoor placement. Category: decor.",noLimit},new int[]{1801,2},new int[]{168}),
            new GuideEntry("fountain","Fountain","Level 40 | 420 base XP",new String[]{"Garden placement. Category: garden.","Limit: 1 per home."},new int[]{1791,12,411,4,1793,2},new int[]{168}),
            new GuideEntry("wardrobe","Wardrobe","Level 41 | 740 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1785,5,1793,2,1802,1},new int[]{168,1783}),
            new GuideEntry("stained_window","Stained glass window","Level 42 | 230 base XP",new String[]{"Indoor placement. Category: walls.",noLimit},new int[]{1799,3,1785,1,1792,1},new int[]{168,1783}),
            new GuideEntry("lectern","Lectern","Level 44 | 380 base XP",new String[]{"Indoor placement. Category: decor.","Limit: 1 per home."},new int[]{1785,2,1802,1,1793,1},new int[]{168,1783}),
            new GuideEntry("anvil","Anvil","Level 45 | 420 base XP",new String[]{"Indoor placement. Category: workshop.","Limit: 1 per home."},new int[]{170,8,171,4},new int[]{168}),
            new GuideEntry("garden_arch","Rose arch","Level 46 | 600 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1786,3,1793,2},new int[]{168,1783}),
            new GuideEntry("display_pedestal","Display pedestal","Level 47 | 270 base XP",new String[]{"Any placement. Category: showroom.",noLimit},new int[]{1786,1,1791,4,411,2},new int[]{168,1783}),
            new GuideEntry("armour_stand","Armour stand","Level 48 | 380 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1785,2,1793,3},new int[]{168,1783}),
            new GuideEntry("furnace","Furnace","Level 49 | 520 base XP",new String[]{"Indoor placement. Category: workshop.","Limit: 1 per home."},new int[]{1791,16,1793,2,155,8},new int[]{168}),
            new GuideEntry("four_poster_bed","Four-poster bed","Level 50 | 1260 base XP",new String[]{"Indoor placement. Category: bedroom.",noLimit},new int[]{1786,6,1800,3,200,2,1794,1},new int[]{168,1783}),
            new GuideEntry("stone_fireplace","Stone fireplace","Level 51 | 500 base XP",new String[]{"Indoor placement. Category: kitchen.","Limit: 2 per home."},new int[]{1791,12,1786,1,1794,1},new int[]{168,1783}),
            new GuideEntry("display_case","Display case","Level 52 | 560 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1786,2,1799,4,1793,2},new int[]{168,1783}),
            new GuideEntry("fish_tank","Fish tank","Level 53 | 540 base XP",new String[]{"Indoor placement. Category: decor.","Limit: 2 per home."},new int[]{1786,2,1799,6,358,2},new int[]{168,1783}),
            new GuideEntry("trophy_plaque","Trophy plaque","Level 55 | 430 base XP",new String[]{"Indoor placement. Category: decor.",noLimit},new int[]{1786,1,1798,1,1802,1},new int[]{168,1783}),
            new GuideEntry("street_lamp","Street lamp","Level 57 | 440 base XP",new String[]{"Garden placement. Category: lighting.",noLimit},new int[]{1786,1,1793,2,1794,1,1799,2},new int[]{168,1783}),
            new GuideEntry("statue","Statue","Level 58 | 590 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{1791,10,411,6,1798,2},new int[]{168}),
            new GuideEntry("throne","Gilded throne","Level 60 | 1420 base XP",new String[]{"Indoor placement. Category: seating.","Limit: 1 per home."},new int[]{1787,4,1798,2,1800,2},new int[]{168,1783}),
            new GuideEntry("yew_dining_chair","Yew dining chair","Level 61 | 570 base XP",new String[]{"Indoor placement. Category: seating.",noLimit},new int[]{1787,2,419,2,1800,1},new int[]{168,1783}),
            new GuideEntry("yew_bookshelf","Yew bookshelf","Level 62 | 1180 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1787,4,419,4,1802,1},new int[]{168,1783}),
            new GuideEntry("yew_wardrobe","Yew wardrobe","Level 63 | 1580 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1787,5,1795,1,1802,1},new int[]{168,1783}),
            new GuideEntry("yew_dining_table","Yew dining table","Level 64 | 1620 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1787,6,419,4,1800,1},new int[]{168,1783}),
            new GuideEntry("restoration_pool","Restoration pool","Level 66 | 920 base XP",new String[]{"Any placement. Category: garden.","Limit: 1 per home."},new int[]{1791,12,411,8,1795,2,483,4},new int[]{168}),
            new GuideEntry("yew_four_poster","Yew four-poster bed","Level 68 | 1920 base XP",new String[]{"Indoor placement. Category: bedroom.",noLimit},new int[]{1787,6,1800,3,200,2,1795,1},new int[]{168,1783}),
            new GuideEntry("adamant_armour_stand","Adamant armour stand","Level 70 | 1000 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1787,2,1795,3},new int[]{168,1783}),
            new GuideEntry("cape_rack","Cape rack","Level 70 | 1220 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1787,3,1795,2,1802,1},new int[]{168,1783}),
            new GuideEntry("void_table","Void table","Level 72 | 1250 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1787,3,1795,2,1798,1},new int[]{168,1783}),
            new GuideEntry("gilded_display_case","Gilded display case","Level 74 | 940 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1787,2,1799,4,1798,2},new int[]{168,1783}),
            new GuideEntry("crystal_candelabra","Crystal candelabra","Level 75 | 980 base XP",new String[]{"Indoor placement. Category: lighting.",noLimit},new int[]{1788,1,1799,6,1796,1,164,2},new int[]{168,1783}),
            new GuideEntry("magic_dining_chair","Magic dining chair","Level 76 | 850 base XP",new String[]{"Indoor placement. Category: seating.",noLimit},new int[]{1788,2,419,2,1800,1},new int[]{168,1783}),
            new GuideEntry("void_lamp","Void lamp","Level 78 | 910 base XP",new String[]{"Indoor placement. Category: lighting.",noLimit},new int[]{1788,1,1796,1,1799,2,1798,1},new int[]{168,1783}),
            new GuideEntry("magic_bookshelf","Magic bookshelf","Level 79 | 1740 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1788,4,419,4,1802,1},new int[]{168,1783}),
            new GuideEntry("dragon_trophy","Dragon trophy","Level 80 | 1000 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1788,1,1798,2,814,5},new int[]{168,1783}),
            new GuideEntry("magic_wardrobe","Magic wardrobe","Level 80 | 2420 base XP",new String[]{"Indoor placement. Category: storage.",noLimit},new int[]{1788,5,1796,1,1802,1},new int[]{168,1783}),
            new GuideEntry("magic_tree","Magic tree","Level 81 | 970 base XP",new String[]{"Garden placement. Category: garden.",noLimit},new int[]{636,3,1791,6,1788,1},new int[]{168,1783}),
            new GuideEntry("magic_dining_table","Magic dining table","Level 82 | 2460 base XP",new String[]{"Indoor placement. Category: tables.",noLimit},new int[]{1788,6,419,4,1800,1},new int[]{168,1783}),
            new GuideEntry("rune_armour_stand","Rune armour stand","Level 84 | 1700 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1788,2,1796,3},new int[]{168,1783}),
            new GuideEntry("rift_shard","Rift shard","Level 85 | 1900 base XP",new String[]{"Indoor placement. Category: convenience.","Limit: 1 per home."},new int[]{1788,2,1796,2,1798,2,42,20},new int[]{168,1783}),
            new GuideEntry("magic_four_poster","Magic four-poster bed","Level 86 | 2900 base XP",new String[]{"Indoor placement. Category: bedroom.",noLimit},new int[]{1788,6,1800,3,200,2,1796,1},new int[]{168,1783}),
            new GuideEntry("void_throne","Void throne","Level 88 | 2880 base XP",new String[]{"Indoor placement. Category: seating.","Limit: 1 per home."},new int[]{1788,4,1796,2,1798,4,200,2},new int[]{168,1783}),
            new GuideEntry("bank_chest","Bank chest","Level 90 | 3400 base XP",new String[]{"Indoor placement. Category: convenience.","Limit: 1 per home."},new int[]{1788,4,1796,4,1798,4},new int[]{168,1783}),
            new GuideEntry("void_obelisk","Void obelisk","Level 92 | 2100 base XP",new String[]{"Any placement. Category: decor.",noLimit},new int[]{1788,2,1796,2,1798,2,523,1},new int[]{168,1783}),
            new GuideEntry("dragon_hearth","Dragon hearth","Level 95 | 2300 base XP",new String[]{"Indoor placement. Category: kitchen.","Limit: 1 per home."},new int[]{1791,20,1797,1,1788,1},new int[]{168,1783}),
            new GuideEntry("dragon_armour_stand","Dragon armour stand","Level 95 | 3800 base XP",new String[]{"Indoor placement. Category: showroom.",noLimit},new int[]{1788,2,1797,2},new int[]{168,1783}),
            new GuideEntry("void_fountain","Void fountain","Level 96 | 2240 base XP",new String[]{"Garden placement. Category: garden.","Limit: 1 per home."},new int[]{1791,16,411,8,1797,1,161,2},new int[]{168}),
            new GuideEntry("mount_stable","Mount stable","Level 99 | 4280 base XP",new String[]{"Garden placement. Category: convenience.","Limit: 1 per home."},new int[]{1788,6,1796,4,1800,4,1791,8,411,4,1798,2},new int[]{168,1783}),
            new GuideEntry("bloodglass_reliquary","Bloodglass reliquary","Level 99 | 11000 base XP",new String[]{"Indoor placement. Category: masterwork.","Limit: 1 per home.",
                "Masterwork: study the bloodglass reliquary blueprint before you can build it."},new int[]{1811,6,1788,3,1798,4,1799,4,200,2},new int[]{168,1783}),
            new GuideEntry("dragonfire_brazier","Dragonfire brazier","Level 99 | 11600 base XP",new String[]{"Garden placement. Category: masterwork.","Limit: 1 per home.",
                "Masterwork: study the dragonfire brazier blueprint before you can build it."},new int[]{1815,6,1791,10,1796,2,1797,1,1798,2},new int[]{168}),
            new GuideEntry("guardian_archway","Guardian archway","Level 99 | 11800 base XP",new String[]{"Garden placement. Category: masterwork.","Limit: 1 per home.",
                "Masterwork: study the guardian archway blueprint before you can build it."},new int[]{1807,6,1791,10,1788,2,1796,4,1798,4},new int[]{168,1783}),
            new GuideEntry("oni_ward_shrine","Oni-ward shrine","Level 99 | 11580 base XP",new String[]{"Garden placement. Category: masterwork.","Limit: 1 per home.",
                "Masterwork: study the oni-ward shrine blueprint before you can build it."},new int[]{1813,6,1788,4,1798,2,1800,2,1796,2},new int[]{168,1783}),
            new GuideEntry("shackled_oathstone","Shackled oathstone","Level 99 | 12760 base XP",new String[]{"Garden placement. Category: masterwork.","Limit: 1 per home.",
                "Masterwork: study the shackled oathstone blueprint before you can build it."},new int[]{1809,6,1791,8,1796,6,1797,1,1798,2},new int[]{168}),
            new GuideEntry("dragon_throne","Dragon throne","Level 99 | 8600 base XP",new String[]{"Indoor placement. Category: seating.","Limit: 1 per home."},new int[]{1788,4,1797,4,1798,4,523,1},new int[]{168,1783})};
    }

    /**
     * Ids used by the bills and tool lists above, in ascending order. Index i pairs with
     * ITEM_NAMES[i], so the two arrays must keep the same length and be edited together. Inserting
     * an id without inserting its name at the same index shifts every later name onto the wrong
     * id. The ascending order is not relied on, because getItemName scans linearly. It does keep a
     * new id easy to place, since its name then belongs at the same position in ITEM_NAMES.
     */
    public static final int[] ITEM_IDS={13,14,39,42,135,155,161,164,168,170,171,172,173,174,200,207,238,243,280,358,408,410,411,419,445,483,523,621,622,623,632,633,634,635,636,814,1365,1783,1784,1785,1786,1787,1788,1789,1790,1791,1792,1793,1794,1795,1796,1797,1798,1799,1800,1801,1802,1803,1807,1809,1811,1813,1815};
    /**
     * Display labels aligned by index with ITEM_IDS. For example, index 8 pairs 168 with "hammer",
     * index 37 pairs 1783 with "Saw", and index 62 pairs 1815 with "Dragonfire ember". The mixed
     * capitalisation is deliberate data: getMaterial compares these strings exactly against
     * MATERIALS titles, so normalising the case here alone would break those matches.
     */
    public static final String[] ITEM_NAMES={"Knife","Logs","Needle","Law-Rune","pot","coal","diamond","sapphire","hammer","iron bar","steel bar","gold bar","mithril bar","adamantite bar","silk","Ball of wool","Reddye","Soft Clay","arrow shafts","Raw Trout","Runite bar","Plank","Tile","Nails","Marrentill","restore prayer Potion","Dragonstone","glassblowing pipe","seaweed","molten glass","Oak Logs","Willow Logs","Maple Logs","Yew Logs","Magic Logs","Dragon Bones","Dragon bar","Saw","Oak plank","Willow plank","Maple plank","Yew plank","Magic plank","Unfired tile","Clay brick","Brick","Iron fittings","Steel fittings","Mithril fittings","Adamant fittings","Rune fittings","Dragon fittings","Gold leaf","Window pane","Bolt of cloth","Woven rug","Carved panel","Incense sticks","Runed guardian stone","Broken shackle","Bloodglass shard","Cracked oni mask","Dragonfire ember"};
    /**
     * Scans ITEM_IDS from the start and returns the name at the first index whose id is equal. For
     * example, 1790 stops at index 44 and gives "Clay brick". Any id not in the table, including 0
     * or a negative number, falls through to "Item " plus the number, such as "Item 9999", so the
     * result is never null. A duplicated id would always resolve to its first name. The scan
     * indexes ITEM_NAMES with the same i, so that array must be at least as long as ITEM_IDS.
     */
    public static String getItemName(int itemId){for(int i=0;i<ITEM_IDS.length;i++)if(ITEM_IDS[i]==itemId)return ITEM_NAMES[i];return "Item "+itemId;}
    /**
     * Resolves the id to its label through getItemName, then returns the first MATERIALS entry
     * whose title equals that label. Worked through: 1790 gives "Clay brick", which finds
     * CLAY_BRICK, whose materials {243,1} mean one Soft Clay. Looking up 243 then reaches
     * SOFT_CLAY, whose arrays are empty. For an id missing from ITEM_IDS, the "Item N" fallback
     * matches no title, so the method returns null and callers must check for that.
     */
    public static GuideEntry getMaterial(int itemId){String name=getItemName(itemId);for(GuideEntry e:MATERIALS)if(e.title.equals(name))return e;return null;}
}
