package orsc;

import app.history.UiTheme;
import app.overlay.DuelGuildPanel;
import app.overlay.DuelMasters;
import app.overlay.DuelMastersPanel;
import app.overlay.GuildRewardPanel;
import app.overlay.StakeKingPanel;
import app.overlay.StakeKingPanel2;
import app.state.MessageType;
import client.ClientContext;
import data.Definitions;
import graphics.Canvas;
import graphics.Graphics;
import graphics.Sprite;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import model.ItemDefinition;
import model.NpcDef;
import net.Opcodes;
import net.PacketReader;
import net.PacketWriter;
import review.FightReviewState;

/**
 * The game client: its frame loop runs on its own thread, reads the server's packets, applies the
 * input the host queued, draws a frame into its Canvas and hands the frame to the host.
 */
public class GameClient implements Runnable {

	/** The host of the client: the server endpoint and touch metrics. */
	public static ClientContext clientContext;

	public static final int TILE_SIZE = 128;
	/** The bar below the world view, under height(). */
	private static final int BAR_HEIGHT = 12;
	private static final int FRAME_MS = 20;
	private static final int CHAT_LINES = 5;
	private static final int MAX_INPUT = 80;

	// Input state as the features read it; written on the loop thread only.
	public int mouseX;
	public int mouseY;
	/** The button held now (1 = primary), 0 when none. */
	public int mouseButtonDown;
	/** The button of the last press, kept until the frame that saw it ends. */
	public int lastMouseButtonDown;
	/** A click this frame (1 = primary); a feature that handles it sets it to 0. */
	public int clickState;
	private int mouseWheel;

	public final PacketHandler packetHandler = new PacketHandler();

	private Canvas surface;
	private final Object frameLock = new Object();
	private int[] frame;
	private volatile boolean running;
	private Thread thread;
	private final ArrayDeque<int[]> events = new ArrayDeque<>();

	/** Called after each frame is ready (the view redraws). */
	public Runnable frameListener;
	/** Offered each "::" command first; true when the host handled it. */
	public Predicate<String> customCommands;
	/** Shows (true) or hides (false) the soft keyboard. */
	public Consumer<Boolean> keyboard;

	// Login screen and session.
	private boolean loggedIn;
	private boolean loginPending;
	private String loginName = "";
	private String loginPassword = "";
	private int loginField;
	private String loginStatus = "";

	// Chat.
	private String chatInput = "";
	private long chatRevision;
	private final List<String> chatLines = new ArrayList<>();
	private final List<MessageType> chatTypes = new ArrayList<>();

	// Server option menu.
	private String[] menuOptions;

	// Game state from the server.
	private Mob localPlayer;
	private final List<Mob> npcs = new ArrayList<>();
	private int regionX;
	private int regionY;
	private int[] inventoryIds = new int[0];
	private int[] inventoryAmounts = new int[0];
	private int[] inventoryEquipped = new int[0];
	private int[] skillLevels = new int[0];

	/** The connection to the game server: the outgoing stream and the reader of its packets. */
	public static final class PacketHandler {
		private Socket socket;
		private PacketWriter stream;
		private PacketReader reader;
		private InputStream in;

		public PacketWriter getClientStream() {
			return stream;
		}

		void connect(String host, int port) throws IOException {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setTcpNoDelay(true);
			socket = s;
			in = s.getInputStream();
			reader = new PacketReader(in);
			stream = new PacketWriter(s.getOutputStream());
		}

		boolean isConnected() {
			return socket != null && !socket.isClosed();
		}

		void close() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignored) {
			}
		}
	}

	public GameClient(int width, int height) {
		resize(width, height);
	}

	// ---- Loop ----

	public synchronized void start() {
		if (thread == null) {
			running = true;
			thread = new Thread(this, "game-client");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void stop() {
		running = false;
		packetHandler.close();
	}

	@Override
	public void run() {
		connect();
		while (running) {
			long started = System.currentTimeMillis();
			synchronized (this) {
				readPackets();
				handleInput();
				update();
				draw();
				clickState = 0;
				lastMouseButtonDown = 0;
				mouseWheel = 0;
			}
			publishFrame();
			long wait = FRAME_MS - (System.currentTimeMillis() - started);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void connect() {
		String host = ClientConfig.SERVER_IP;
		int port = ClientConfig.SERVER_PORT;
		if (host == null && clientContext != null) {
			host = clientContext.getServerHost();
			port = clientContext.getServerPort();
		}
		if (host == null) {
			loginStatus = "No server is set";
			return;
		}
		try {
			packetHandler.connect(host, port);
			loginStatus = "";
		} catch (IOException e) {
			loginStatus = "Could not reach the server";
		}
	}

	private void readPackets() {
		if (!packetHandler.isConnected()) {
			return;
		}
		try {
			while (packetHandler.in.available() > 0) {
				handlePacket(packetHandler.reader.next(), packetHandler.reader);
			}
		} catch (IOException e) {
			packetHandler.close();
			loggedIn = false;
			loginPending = false;
			loginStatus = "Connection lost";
		}
	}

	private void handlePacket(int opcode, PacketReader p) {
		switch (opcode) {
			case Opcodes.LOGIN_REPLY: {
				loginPending = false;
				int code = p.getByte();
				String message = p.getString();
				p.getString(); // definitions identity
				p.getString(); // art identity
				for (int i = p.getByte(); i > 0; i--) {
					ClientConfig.applySetting(p.getString(), p.getInt());
				}
				loggedIn = code == 0;
				loginStatus = loggedIn ? "" : message;
				if (loggedIn) {
					showMessage(false, null, message, MessageType.GAME, 0, null);
				}
				break;
			}
			case Opcodes.SERVER_MESSAGE:
				String line = p.getString();
				if (!offerToFeatures(line) && isValidServerMessage(line)) {
					showMessage(false, null, line, MessageType.GAME, 0, null);
				}
				break;
			case Opcodes.OPTION_MENU: {
				String[] options = new String[p.getByte()];
				for (int i = 0; i < options.length; i++) {
					options[i] = p.getString();
				}
				menuOptions = options;
				break;
			}
			case Opcodes.MENU_CLOSED:
				menuOptions = null;
				break;
			case Opcodes.INVENTORY: {
				int count = p.getByte();
				inventoryIds = new int[count];
				inventoryAmounts = new int[count];
				inventoryEquipped = new int[count];
				for (int i = 0; i < count; i++) {
					inventoryIds[i] = p.getShort();
					inventoryAmounts[i] = p.getInt();
					inventoryEquipped[i] = p.getByte();
				}
				break;
			}
			case Opcodes.SKILLS: {
				// Per skill: current level, then the base level and experience, which nothing reads yet.
				skillLevels = new int[p.getByte()];
				for (int i = 0; i < skillLevels.length; i++) {
					skillLevels[i] = p.getByte();
					p.getByte();
					p.getInt();
				}
				break;
			}
			case Opcodes.PLAYER_POSITION: {
				int index = p.getShort();
				int x = p.getShort();
				int y = p.getShort();
				// The region is the 48-tile block around the player, one block of margin each way.
				int newRegionX = x / 48 * 48 - 48;
				int newRegionY = y / 48 * 48 - 48;
				if (localPlayer == null || newRegionX != regionX || newRegionY != regionY) {
					regionX = newRegionX;
					regionY = newRegionY;
					localPlayer = placeMob(localPlayer == null ? new Mob() : localPlayer, index, x, y, true);
				} else {
					placeMob(localPlayer, index, x, y, false);
				}
				break;
			}
			case Opcodes.STAKE_KING_BUILD:
				readBuildMessage(opcode, p);
				break;
			case Opcodes.NPC_LIST: {
				List<Mob> seen = new ArrayList<>();
				int count = p.getByte();
				for (int i = 0; i < count; i++) {
					int index = p.getShort();
					int type = p.getShort();
					int x = p.getShort();
					int y = p.getShort();
					Mob npc = null;
					for (Mob known : npcs) {
						if (known.bodyStyle == index) {
							npc = known;
						}
					}
					npc = placeMob(npc == null ? new Mob() : npc, index, x, y, npc == null);
					npc.maxHits = type;
					seen.add(npc);
				}
				npcs.clear();
				npcs.addAll(seen);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Mob fields as the features read them: bodyStyle is the server index, direction and kind the
	 * x and y in region pixels (tile * 128 + 64). A new mob stands on its tile; a known one walks.
	 */
	private Mob placeMob(Mob mob, int index, int x, int y, boolean jump) {
		int px = (x - regionX) * TILE_SIZE + TILE_SIZE / 2;
		int py = (y - regionY) * TILE_SIZE + TILE_SIZE / 2;
		mob.bodyStyle = index;
		mob.tileX = x;
		mob.tileY = y;
		if (jump) {
			mob.queueHead = mob.queueTail = 0;
			mob.queueX[0] = mob.direction = px;
			mob.queueY[0] = mob.kind = py;
		} else {
			mob.enqueueStep(px, py);
		}
		return mob;
	}

	private void update() {
		updateFeatures();
		if (localPlayer != null) {
			MovementUtil.advanceQueue(localPlayer, 1, 4, TILE_SIZE, 1);
		}
		for (Mob npc : npcs) {
			MovementUtil.advanceQueue(npc, 1, 4, TILE_SIZE, 1);
		}
	}

	// ---- Features: each is created once in a field and joined here (DESIGN.md, "Joining a feature") ----

	/** Offers a server line to the features in a fixed order; true when one claimed it (not shown in chat). */
	private boolean offerToFeatures(String line) {
		if (offerDuelling(line)) {
			return true;
		}
		return false;
	}

	/** Each tick, after the mobs moved. */
	private void updateFeatures() {
		updateDuelling();
	}

	/** The world-pass effects, over the world view. */
	private void drawWorldEffects(Graphics g) {
		drawFury(g);
	}

	/** The features' HUDs and panels, over the world and under chat and menus. */
	private void drawPanels(Graphics g) {
		drawDuelling(g);
	}

	/** A click goes to the open panels first; true when one handled it. */
	private boolean panelsClick() {
		if (duellingClick()) {
			return true;
		}
		return false;
	}

	/** A key goes to the open panels first; true when one took it. */
	private boolean panelsKey(char ch) {
		if (duellingKey(ch)) {
			return true;
		}
		return false;
	}

	// ---- Duelling (issue 13) ----

	private final DuelMastersPanel duelMasters = new DuelMastersPanel(this);
	private final DuelGuildPanel duelGuild = new DuelGuildPanel(this);
	private final GuildRewardPanel guildReward = new GuildRewardPanel(this);
	private final StakeKingPanel stakeKing = new StakeKingPanel(this);
	private final StakeKingPanel2 rankings = new StakeKingPanel2(this);
	private final FightReviewState fightReview = new FightReviewState();
	private final DuelState duelChips = new DuelState();
	private final EntityCache furyCache = new EntityCache();
	private final ArenaActorCache arenaFury = new ArenaActorCache();
	/** The fury frames by asset folder, shared by every effect that uses them. */
	private final Map<String, DragonFury> furyFrames = new HashMap<>();
	/** The named PNGs read so far (null for a missing one). */
	private final Map<String, Sprite> loadedSprites = new HashMap<>();
	/** The parts of the server packet being handled (getMessagePart). */
	private String[] messageParts = new String[0];
	/** The side tab shown, 0 for none; this client draws no side tabs. */
	public int openSideTab;
	private int portraitHover = -1;

	private boolean offerDuelling(String line) {
		return duelMasters.onServerMessage(line) || guildReward.parseRewardMessage(line) || stakeKing.handleServerMessage(line)
				|| rankings.handleMessage(line) || duelChips.applyUpdate(line) || fightReview.apply(line) || offerFury(line);
	}

	private void updateDuelling() {
		rankings.tick();
		furyCache.pruneExpired(System.currentTimeMillis());
	}

	/** The open duelling panels take the click first; the ones that read it while drawing keep it. */
	private boolean duellingClick() {
		if (menuOptions != null && duelGuild.isGuildPrompt(menuOptions.length, menuOptions)) {
			return true;
		}
		if (guildReward.onClick(mouseX, mouseY, true) || rankings.clickAt(mouseX, mouseY, true)
				|| stakeKing.handleRankingsClick(mouseX, mouseY) || stakeKing.handleBarClick(mouseX, mouseY)) {
			setMouseClick(0);
			return true;
		}
		return stakeKing.isActive() || duelMasters.isInMasterSession();
	}

	/** The reward modal takes every key; with an empty chat line a Dueling Chips key equips its set. */
	private boolean duellingKey(char ch) {
		if (guildReward.onKey(ch)) {
			return true;
		}
		int chip = duelChips.hasSession() && chatInput.isEmpty() ? duelChips.indexOfPiece(ch) : -1;
		if (chip < 0) {
			return false;
		}
		int[] items = duelChips.getOptions(chip / 2, chip % 2);
		if (items.length > 0) {
			sendCommand("duelchips equip " + DuelState.encodeList(items));
		}
		return true;
	}

	private void drawDuelling(Graphics g) {
		if (stakeKing.handleClick(mouseX, mouseY, clickState, mouseButtonDown, lastMouseButtonDown)) {
			setMouseClick(0);
		}
		stakeKing.updateAndDraw();
		drawChips(g);
		duelMasters.draw(g);
		stakeKing.drawBuildOverlay();
		rankings.draw();
		guildReward.draw();
	}

	/** Draws the Dueling Guild's panel for its option menu and answers the chosen row; false for any other menu. */
	private boolean drawGuildMenu() {
		if (!duelGuild.isGuildPrompt(menuOptions.length, menuOptions)) {
			return false;
		}
		int choice = duelGuild.drawMenu(menuOptions.length, menuOptions);
		if (choice != Integer.MIN_VALUE) {
			selectMenuOption(choice);
			setMouseClick(0);
		}
		return true;
	}

	/** The Dueling Chips: six saved sets on keys 1-6 (rows weapon, armour, amulet), and the coach's step when live. */
	private void drawChips(Graphics g) {
		if (!duelChips.hasSession()) {
			return;
		}
		int x = getHudRight() - 240;
		int y = getHudBottom() - 86;
		UiTheme.drawGlassPanel(g, x, y, 240, 86, 168);
		g.drawString("DUELING CHIPS", x + 6, y + 13, UiTheme.goldTitle, 0);
		for (int chip = 0; chip < 6; chip++) {
			int item = duelChips.getOptionId(chip / 2, chip % 2);
			String name = item < 0 || Definitions.findItem(item) == null ? "-" : Definitions.findItem(item).getName();
			g.drawString(fitText((char) duelChips.getPiece(chip / 2, chip % 2) + " " + name, 110, 0), x + 6 + chip % 2 * 117,
					y + 29 + chip / 2 * 14, UiTheme.textBody, 0);
		}
		if (duelChips.isLive()) {
			String step = duelChips.getRow() == 4 && duelChips.getColumn() == 3 ? "won"
					: "row " + duelChips.getRow() + ", column " + duelChips.getColumn() + ", choice " + duelChips.getChoice();
			ItemDefinition piece = Definitions.findItem(duelChips.getPieceType());
			g.drawString(fitText("Coach " + duelChips.getRound() + ": " + step + (piece == null ? "" : ", " + piece.getName()), 228, 0),
					x + 6, y + 80, UiTheme.goldHeader, 0);
		}
	}

	private void readBuildMessage(int opcode, PacketReader p) {
		messageParts = new String[p.getByte()];
		for (int i = 0; i < messageParts.length; i++) {
			messageParts[i] = p.getString();
		}
		if (stakeKing.acceptsBuildMessage(opcode, messageParts)) {
			stakeKing.handleBuildUpdate();
		}
	}

	public String getMessagePart(int index) {
		return index < messageParts.length ? messageParts[index] : null;
	}

	/** Dragon's Fury lines: v1, v2 and v4 for a mob by its index, v3 for the Duel Master fought now. */
	private boolean offerFury(String line) {
		long now = System.currentTimeMillis();
		if (line.startsWith("@vsdf@v3|")) {
			ArenaActorCache.ArenaSnapshot fury = ArenaActorCache.parseSnapshot(line);
			DuelMasters.GameEntity master = duelMasters.getMastersState().opponent();
			if (fury != null && master != null) {
				arenaFury.tryUpdate(fury, master, actorAt(fury.index), fury.index, master.getCurrentStage().stageId,
						furyFrames(fury.boardId), now);
			}
			return true;
		}
		if (!line.startsWith("@vsdf@v1|") && !line.startsWith("@vsdf@v2|") && !line.startsWith("@vsdf@v4|")) {
			return false;
		}
		EntityCache.Header fury = EntityCache.parseTag(line);
		Mob actor = fury == null ? null : actorAt(fury.key);
		if (actor != null) {
			furyCache.tryAdd(fury, actor, fury.key, actor == localPlayer ? "player" : "npc", worn(actor), furyFrames(fury.width), now);
		}
		return true;
	}

	/** The mob a server index names: the player first, then the NPCs. */
	private Mob actorAt(int index) {
		if (localPlayer != null && localPlayer.bodyStyle == index) {
			return localPlayer;
		}
		for (Mob npc : npcs) {
			if (npc.bodyStyle == index) {
				return npc;
			}
		}
		return null;
	}

	/** An NPC's 12 appearance ids; null for the player, whose worn appearance this client does not get. */
	private int[] worn(Mob actor) {
		NpcDef def = actor == localPlayer ? null : Definitions.getNpc(actor.maxHits);
		return def == null ? null : def.sprites;
	}

	/**
	 * The four frames of the weapon's fury, loaded once; a low-memory device, or frames that do not
	 * load, play the frameless double-cut instead.
	 */
	private DragonFury furyFrames(int weaponId) {
		return furyFrames.computeIfAbsent(DragonFury.assetPath(weaponId), folder -> {
			DragonFury frames = new DragonFury();
			Sprite[] sprites = new Sprite[DragonFury.frameFiles.length];
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = loadSprite(folder + DragonFury.frameFiles[i]);
			}
			if (ClientConfig.isLowMemory() || !frames.loadFrames(sprites)) {
				frames.enableDoubleCut();
			}
			return frames;
		});
	}

	private void drawFury(Graphics g) {
		if (localPlayer == null) {
			return;
		}
		long now = System.currentTimeMillis();
		List<Mob> mobs = new ArrayList<>(npcs);
		mobs.add(localPlayer);
		for (Mob mob : mobs) {
			if (actorAt(mob.bodyStyle) == mob) {
				drawFury(g, furyCache.claim(mob, mob.bodyStyle, mob == localPlayer ? "player" : "npc", worn(mob), now), mob, now);
			}
		}
		DuelMasters.GameEntity master = duelMasters.getMastersState().opponent();
		Mob npc = master == null ? null : actorAt(master.slot);
		drawFury(g, npc == null ? null : arenaFury.refresh(master, npc, master.slot, master.getCurrentStage().stageId, now), npc, now);
	}

	/** The fury's frame over the mob's place in the plot: two frames blended, or the double-cut's two slashes. */
	private void drawFury(Graphics g, DragonFury fury, Mob mob, long now) {
		DragonFury.Frame frame = fury == null ? null : fury.currentFrame(now);
		if (frame == null) {
			return;
		}
		int x = getGameWidth() / 2 + (mob.direction - localPlayer.direction) / 8;
		int y = height() / 2 + (mob.kind - localPlayer.kind) / 8;
		DragonFury.Placement at = DragonFury.layoutFromBounds(x - 51, y - 51, 102, 102, 0, false, frame);
		if (fury.isDoubleCutMode()) {
			g.drawLine(at.x, at.y, at.x + at.size, at.y + at.size, 0xffd040, frame.alpha);
			g.drawLine(at.x + at.size, at.y, at.x, at.y + at.size, 0xffd040, frame.alpha);
			return;
		}
		int[] layers = {frame.fromLayer, frame.toLayer};
		int[] alphas = {frame.alpha, frame.secondaryAlpha};
		for (int i = 0; i < 2; i++) {
			if (layers[i] >= 0) {
				g.drawScaledSprite(fury.getFrame(layers[i]), at.x, at.y, at.size, at.size, 0, 0, 0, false, 0, 1, alphas[i] << 24 | 0xffffff);
			}
		}
	}

	/** A named PNG from the app's assets, read once; null when there is none. */
	public Sprite loadSprite(String file) {
		synchronized (loadedSprites) {
			if (!loadedSprites.containsKey(file)) {
				loadedSprites.put(file, clientContext == null ? null : clientContext.loadSprite(file));
			}
			return loadedSprites.get(file);
		}
	}

	/** An item's picture: assets/items/SPRITEID.png. */
	public Sprite getItemSprite(ItemDefinition item) {
		return item == null ? null : loadSprite("items/" + item.spriteID + ".png");
	}

	/** Draws an item's picture with its masks into the box; tint 0xAARRGGBB, -1 for none. */
	public void drawItemIcon(int itemId, int x, int y, int w, int h, int tint) {
		ItemDefinition item = Definitions.findItem(itemId);
		if (item != null) {
			getGraphics().drawScaledSprite(getItemSprite(item), x, y, w, h, item.getPictureMask(), 0, item.getBlueMask(), false, 0, 1, tint);
		}
	}

	public void drawItemSprite(int itemId, int x, int y, int w, int h, int tint) {
		drawItemIcon(itemId, x, y, w, h, tint);
	}

	/** This client draws no NPC figures: a portrait is a plain silhouette; true when drawn. */
	public boolean drawNpcPortrait(int npcId, int spriteId, int x, int y, int w, int h) {
		Graphics g = getGraphics();
		g.fillCircle(x + w / 2, y + h / 5, Math.max(1, w / 5), 0x8c7aa8, 255, 0);
		g.fillRect(x + w / 4, y + h * 2 / 5, w / 2, h * 3 / 5, 0x8c7aa8);
		portraitHover = UiTheme.containsPoint(x, y, w, h, mouseX, mouseY) ? npcId : -1;
		return true;
	}

	public int getPortraitHoverId() {
		return portraitHover;
	}

	// The layout the panels place themselves in: no top bar, chat lines at the bottom of the world view.

	public int getOverlayTop() {
		return 8;
	}

	public int getHudTop() {
		return getOverlayTop();
	}

	public int getPanelTop() {
		return getOverlayTop();
	}

	public int getHudLeft() {
		return 8;
	}

	public int getHudRight() {
		return getGameWidth() - 8;
	}

	public int getHudBottom() {
		return height() - 8 - CHAT_LINES * 14;
	}

	public int getPanelBottom() {
		return getHudBottom();
	}

	/** Screen parts a popup keeps clear of: none, the chat lines lie below the HUD. */
	public int[][] getBlockedRegions() {
		return new int[0][];
	}

	/** The bottom bar with the chat input. */
	public int[] getUtilityBounds() {
		return new int[] {0, height(), getGameWidth(), BAR_HEIGHT};
	}

	/** How far the world view stops short of the screen's bottom. */
	public int getWorldViewportBottomOverhang() {
		return BAR_HEIGHT;
	}

	public int getButtonHeight() {
		return 30;
	}

	public int getRowHeight() {
		return getButtonHeight();
	}

	public int getFontHeight() {
		return getGraphics().fontHeight(1);
	}

	/** A chat window the panels keep clear of; this client has none. */
	public interface ChatPanel {
		int[] getBounds();
	}

	public ChatPanel getChatPanel() {
		return null;
	}

	// The click triple: the click, the button held, the button of the last press.

	public int getClickState() {
		return clickState;
	}

	public int getClickDx() {
		return mouseButtonDown;
	}

	public int getClickDy() {
		return lastMouseButtonDown;
	}

	public void consumeMouseClick() {
		setMouseClick(0);
	}

	/** Gamepad focus: this client has none, so no area takes it. */
	public int pollFocusTarget(int[] area) {
		return 0;
	}

	// Side tabs, context menus, input focus and HUD layouts that this client does not have.

	public void clearInputFocus() {
	}

	public void closeContextMenus() {
	}

	public void restoreHudLayout() {
	}

	public void closeSideTab() {
		openSideTab = 0;
	}

	public void openInventoryTab() {
		openSideTab = 1;
	}

	// Stake King.

	public FightReviewState getFightReview() {
		return fightReview;
	}

	public boolean hasFightReview() {
		return fightReview.isShown();
	}

	public boolean canOpenFightReview() {
		return fightReview.isReady();
	}

	/** Asks the server to show the reviewed fight. */
	public void openFightReview() {
		sendCommand("stakekingreview " + fightReview.generation + " " + fightReview.receipt);
	}

	public StakeKingPanel2 getRankings() {
		return rankings;
	}

	public boolean canShowRankings() {
		return !rankings.isVisible();
	}

	public void openRankings(int combat) {
		rankings.openCurrent(combat);
	}

	public boolean canRequestClient() {
		return isLoggedIn();
	}

	public boolean canOpenBoard() {
		return isLoggedIn();
	}

	public boolean isInterfaceOpen() {
		return isLoggedIn();
	}

	/** Stake King's event ended: its duel's coach goes too. */
	public void clearStakeKingState() {
		if ("stakeking".equals(duelChips.getMode())) {
			duelChips.reset();
		}
	}

	/** A Duel Masters build goes through the masters panel (free, or its paid confirm). */
	public boolean submitMastersBuild(String owner, int attack, int strength, int defence) {
		return duelMasters.trySetBuild(owner, attack, strength, defence);
	}

	public void submitGuildBuild(int attack, int strength, int defence) {
		sendCommand("guildbuild " + attack + " " + strength + " " + defence);
	}

	public void submitStakeKingBuild(int attack, int strength, int defence) {
		sendCommand("stakekingbuild " + attack + " " + strength + " " + defence);
	}

	// ---- Input from the host (any thread) ----

	public static final int PRESS = 0;
	public static final int RELEASE = 1;
	public static final int MOVE = 2;
	private static final int KEY = 3;
	private static final int WHEEL = 4;

	/** A pointer event in game pixels: PRESS, RELEASE or MOVE, with the button for a press. */
	public void pointer(int action, int x, int y, int button) {
		queue(action, x, y, button);
	}

	/** A key: the character typed, or '\n' for enter and '\b' for delete. */
	public void key(char ch) {
		queue(KEY, ch, 0, 0);
	}

	public void wheel(int delta) {
		queue(WHEEL, delta, 0, 0);
	}

	private void queue(int type, int a, int b, int c) {
		synchronized (events) {
			events.add(new int[] {type, a, b, c});
		}
	}

	private void handleInput() {
		while (true) {
			int[] e;
			synchronized (events) {
				e = events.poll();
			}
			if (e == null) {
				return;
			}
			switch (e[0]) {
				case PRESS:
					mouseX = e[1];
					mouseY = e[2];
					mouseButtonDown = lastMouseButtonDown = clickState = e[3];
					handleClick();
					break;
				case RELEASE:
					mouseX = e[1];
					mouseY = e[2];
					mouseButtonDown = 0;
					break;
				case MOVE:
					mouseX = e[1];
					mouseY = e[2];
					break;
				case KEY:
					typeKey((char) e[1]);
					break;
				case WHEEL:
					mouseWheel += e[1];
					break;
				default:
					break;
			}
		}
	}

	private void handleClick() {
		if (!loggedIn) {
			int left = getGameWidth() / 2 - 100;
			int top = loginTop();
			if (mouseX >= left && mouseX < left + 200 && mouseY >= top + 30 && mouseY < top + 100) {
				loginField = mouseY < top + 65 ? 0 : 1;
				chatInput = loginField == 0 ? loginName : loginPassword;
				chatRevision++;
				showKeyboard();
			} else if (mouseX >= left + 50 && mouseX < left + 150 && mouseY >= top + 110 && mouseY < top + 136) {
				submitLogin();
			}
			return;
		}
		if (panelsClick()) {
			return;
		}
		if (menuOptions != null) {
			for (int i = 0; i < menuOptions.length; i++) {
				int y = 20 + i * 16;
				if (mouseX >= 8 && mouseX < 12 + getGraphics().textWidth(1, menuOptions[i]) && mouseY > y - 13 && mouseY <= y + 3) {
					selectMenuOption(i);
					setMouseClick(0);
					return;
				}
			}
		}
		if (mouseY >= height() - 2 - CHAT_LINES * 14) {
			showKeyboard();
		}
	}

	private void typeKey(char ch) {
		if (loggedIn && panelsKey(ch)) {
			return;
		}
		if (ch == '\n') {
			submitChatInput();
		} else if (ch == '\b') {
			if (!chatInput.isEmpty()) {
				setInput(chatInput.substring(0, chatInput.length() - 1));
			}
		} else if (ch >= ' ' && chatInput.length() < MAX_INPUT) {
			setInput(chatInput + ch);
		}
	}

	private void setInput(String text) {
		chatInput = text;
		chatRevision++;
		if (!loggedIn) {
			if (loginField == 0) {
				loginName = text;
			} else {
				loginPassword = text;
			}
		}
	}

	// ---- Login ----

	private int loginTop() {
		return getGameHeight() / 2 - 90;
	}

	private void submitLogin() {
		if (loginPending) {
			return;
		}
		String name = loginName.trim();
		if (name.isEmpty()) {
			loginStatus = "Please enter your name";
			return;
		}
		if (!packetHandler.isConnected()) {
			connect();
			if (!packetHandler.isConnected()) {
				return;
			}
		}
		PacketWriter out = packetHandler.getClientStream();
		out.newPacket(Opcodes.LOGIN);
		out.buffer.putString(name);
		out.buffer.putString(loginPassword);
		out.finishPacket();
		loginPending = true;
		loginStatus = "Logging in...";
		setInput("");
		hideKeyboard();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	// ---- Text input (hardware keys and the Android IME) ----

	public String getChatInputText() {
		return chatInput;
	}

	public long getChatRevision() {
		return chatRevision;
	}

	/**
	 * Adopts text edited by the IME unless the client changed its text since the IME's revision
	 * (then null: the IME takes the client's text). Returns the text the client kept.
	 */
	public synchronized String updateChatInput(String text, int selectionEnd, long revision) {
		if (revision != chatRevision) {
			return null;
		}
		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < text.length() && kept.length() < MAX_INPUT; i++) {
			if (text.charAt(i) >= ' ') {
				kept.append(text.charAt(i));
			}
		}
		if (!kept.toString().equals(chatInput)) {
			setInput(kept.toString());
		}
		return chatInput;
	}

	/** Enter: logs in from the login screen, else sends the chat line. */
	public synchronized boolean submitChatInput() {
		if (!loggedIn) {
			if (loginField == 0) {
				loginField = 1;
				chatInput = loginPassword;
				chatRevision++;
			} else {
				submitLogin();
			}
			return true;
		}
		String line = chatInput.trim();
		setInput("");
		if (line.isEmpty()) {
			return false;
		}
		if (line.startsWith("::")) {
			String command = line.substring(2);
			if (customCommands == null || !customCommands.test(command)) {
				sendCommand(command);
			}
			return true;
		}
		PacketWriter out = packetHandler.getClientStream();
		if (out == null) {
			return false;
		}
		out.newPacket(Opcodes.CHAT);
		out.buffer.putString(line);
		out.finishPacket();
		showMessage(false, null, loginName.trim() + ": " + line, MessageType.CHAT, 0, null);
		return true;
	}

	/**
	 * Maps a caret from the text the IME sent to the text the client kept: inside the common
	 * prefix it stays, after it it moves with the end of the text.
	 */
	public static int mapCaretPosition(String before, String after, int caret) {
		int common = 0;
		while (common < before.length() && common < after.length() && before.charAt(common) == after.charAt(common)) {
			common++;
		}
		if (caret <= common) {
			return Math.min(caret, after.length());
		}
		return Math.max(common, Math.min(after.length(), caret + after.length() - before.length()));
	}

	public void showKeyboard() {
		if (keyboard != null) {
			keyboard.accept(true);
		}
	}

	public void hideKeyboard() {
		if (keyboard != null) {
			keyboard.accept(false);
		}
	}

	// ---- Sends ----

	public void sendCommand(String command) {
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.COMMAND);
			out.buffer.putString(command);
			out.finishPacket();
		}
	}

	public void sendMessage(String command) {
		sendCommand(command);
	}

	public void sendChatCommand(String command) {
		sendCommand(command);
	}

	/** Sends a packet built opcode first; false when there is no connection. */
	public boolean sendPacket(byte[] packet) {
		PacketWriter out = packetHandler.getClientStream();
		return out != null && out.send(packet, packet.length);
	}

	// ---- Chat ----

	/** Shows a line in the chat area; the other arguments are the sender's details, unused here. */
	public void showMessage(boolean crowned, String sender, String text, MessageType type, int icon, String extra) {
		chatLines.add(text);
		chatTypes.add(type);
		if (chatLines.size() > CHAT_LINES) {
			chatLines.remove(0);
			chatTypes.remove(0);
		}
	}

	public void showChatMessage(boolean crowned, String sender, String text, MessageType type, int icon, String extra) {
		showMessage(crowned, sender, text, type, icon, extra);
	}

	public void addChatMessage(String text) {
		showMessage(false, null, text, MessageType.GAME, 0, null);
	}

	/** A server line is shown only when it has text and no control characters. */
	public static boolean isValidServerMessage(String message) {
		if (message == null || message.isEmpty()) {
			return false;
		}
		for (int i = 0; i < message.length(); i++) {
			if (message.charAt(i) < ' ' || message.charAt(i) == 127) {
				return false;
			}
		}
		return true;
	}

	// ---- Option menu ----

	/** Answers the server's option menu with index, or dismisses it with -1. */
	public void selectMenuOption(int index) {
		PacketWriter out = packetHandler.getClientStream();
		if (menuOptions != null && out != null) {
			out.newPacket(Opcodes.MENU_ANSWER);
			out.buffer.putByte(index < 0 ? 255 : index);
			out.finishPacket();
		}
		menuOptions = null;
	}

	public void setSelection(int index) {
		selectMenuOption(index);
	}

	public boolean isBlockingDialogOpen() {
		return menuOptions != null;
	}

	// ---- Drawing ----

	public synchronized void resize(int width, int height) {
		if (surface == null || surface.width != width || surface.height != height) {
			surface = new Canvas(width, height);
			synchronized (frameLock) {
				frame = new int[width * height];
			}
		}
	}

	private void draw() {
		Graphics g = getSurface();
		g.fillRect(0, 0, getGameWidth(), getGameHeight(), 0x000000);
		if (!loggedIn) {
			drawLogin(g);
			return;
		}
		drawWorld(g);
		drawWorldEffects(g);
		drawPanels(g);
		drawChat(g);
		if (menuOptions != null && !drawGuildMenu()) {
			for (int i = 0; i < menuOptions.length; i++) {
				int y = 20 + i * 16;
				boolean hover = mouseX >= 8 && mouseX < 12 + g.textWidth(1, menuOptions[i]) && mouseY > y - 13 && mouseY <= y + 3;
				g.drawString(menuOptions[i], 10, y, hover ? 0xff0000 : 0xffff00, 1);
			}
		}
	}

	private void drawLogin(Graphics g) {
		int cx = getGameWidth() / 2;
		int left = cx - 100;
		int top = loginTop();
		g.drawCenteredString(cx, "Voidscape", 0xffffff, 0, 5, top);
		drawField(g, "Name:", loginName, left, top + 30, loginField == 0);
		drawField(g, "Password:", loginPassword.replaceAll(".", "*"), left, top + 65, loginField == 1);
		g.fillRect(left + 50, top + 110, 100, 26, 0x3c3c6e);
		g.drawRect(left + 50, top + 110, 100, 26, 0xffffff);
		g.drawCenteredString(cx, "Log in", 0xffffff, 0, 1, top + 128);
		g.drawCenteredString(cx, loginStatus, 0xffff00, 0, 1, top + 160);
	}

	private void drawField(Graphics g, String label, String value, int x, int y, boolean focused) {
		g.fillRect(x, y, 200, 30, 0x202020);
		g.drawRect(x, y, 200, 30, focused ? 0xffff00 : 0x808080);
		g.drawString(label + " " + value + (focused ? "*" : ""), x + 6, y + 19, 0xffffff, 1);
	}

	/** The scene renderer is not part of this client: a plain plot of the mobs around the player. */
	private void drawWorld(Graphics g) {
		g.fillRect(0, 0, getGameWidth(), height(), 0x1e3c1e);
		if (localPlayer == null) {
			return;
		}
		int cx = getGameWidth() / 2;
		int cy = height() / 2;
		for (Mob npc : npcs) {
			g.fillRect(cx + (npc.direction - localPlayer.direction) / 8 - 3, cy + (npc.kind - localPlayer.kind) / 8 - 3, 6, 6, 0xffff00);
		}
		g.fillRect(cx - 3, cy - 3, 6, 6, 0xffffff);
	}

	private void drawChat(Graphics g) {
		int y = height() - 18;
		for (int i = chatLines.size() - 1; i >= 0; i--, y -= 14) {
			g.drawString(chatLines.get(i), 6, y, chatTypes.get(i) == MessageType.CHAT ? 0xffff00 : 0xffffff, 1);
		}
		g.fillRect(0, height(), getGameWidth(), BAR_HEIGHT, 0x000000);
		g.drawString(loginName.trim() + ": " + chatInput + "*", 6, height() - 2, 0x00ffff, 1);
	}

	private void publishFrame() {
		synchronized (frameLock) {
			System.arraycopy(surface.pixels, 0, frame, 0, frame.length);
		}
		Runnable listener = frameListener;
		if (listener != null) {
			listener.run();
		}
	}

	/** Copies the last finished frame (0xFFRRGGBB pixels, row by row) for the host to show. */
	public void copyFrame(int[] target) {
		synchronized (frameLock) {
			System.arraycopy(frame, 0, target, 0, Math.min(frame.length, target.length));
		}
	}

	public Canvas getSurface() {
		return surface;
	}

	public Graphics getGraphics() {
		return surface;
	}

	public int getGameWidth() {
		return surface.width;
	}

	public int getGameHeight() {
		return surface.height;
	}

	public int getWidth() {
		return getGameWidth();
	}

	public int getScreenWidth() {
		return getGameWidth();
	}

	public int getClientWidth() {
		return getGameWidth();
	}

	public int width() {
		return getGameWidth();
	}

	public int getHeight() {
		return getGameHeight();
	}

	public int getScreenHeight() {
		return getGameHeight();
	}

	/** The height of the world view, above the bottom bar. */
	public int height() {
		return getGameHeight() - BAR_HEIGHT;
	}

	// ---- Input state ----

	public int getMouseX() {
		return mouseX;
	}

	public int getMouseY() {
		return mouseY;
	}

	public int getMouseClick() {
		return clickState;
	}

	public void setMouseClick(int value) {
		clickState = value;
	}

	public int getMouseButtonDown() {
		return mouseButtonDown;
	}

	public int getLastMouseButtonDown() {
		return lastMouseButtonDown;
	}

	public int getLastMouseDown() {
		return lastMouseButtonDown;
	}

	public int getMouseWheel() {
		return mouseWheel;
	}

	public int getMouseScroll() {
		return mouseWheel;
	}

	// ---- Game state ----

	public Mob getLocalPlayer() {
		return localPlayer;
	}

	public Mob getNpc(int index) {
		return npcs.get(index);
	}

	public int getNpcCount() {
		return npcs.size();
	}

	public int getRegionX() {
		return regionX;
	}

	public int getRegionY() {
		return regionY;
	}

	public int getTileSize() {
		return TILE_SIZE;
	}

	public int getInventoryCount() {
		return inventoryIds.length;
	}

	/** How many of the item are carried, over all slots. */
	public int getInventoryCount(int itemId) {
		int total = 0;
		for (int i = 0; i < inventoryIds.length; i++) {
			if (inventoryIds[i] == itemId) {
				total += inventoryAmounts[i];
			}
		}
		return total;
	}

	public int getInventoryItemId(int slot) {
		return inventoryIds[slot];
	}

	public int getInventoryItemAmount(int slot) {
		return inventoryAmounts[slot];
	}

	public int getInventoryItemEquipped(int slot) {
		return inventoryEquipped[slot];
	}

	public int getSkillLevel(int skill) {
		return skill < skillLevels.length ? skillLevels[skill] : 0;
	}

	/** The experience a level needs: the classic curve, 0 for level 1 and 83 for level 2. */
	public int getExperienceForLevel(int level) {
		int points = 0;
		for (int l = 1; l < level; l++) {
			points += (int) (l + 300 * Math.pow(2, l / 7.0));
		}
		return points / 4;
	}

	public int experienceForLevel(int level) {
		return getExperienceForLevel(level);
	}

	// ---- Helpers the features share ----

	/** The server's tick in milliseconds. */
	public static int tickDuration() {
		return 600;
	}

	public static int parseIntOr(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public long parseLongOr(String text, long fallback) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Groups digits by thousands: 1234567 gives "1,234,567". */
	public String formatCoins(long amount) {
		return String.format(java.util.Locale.ROOT, "%,d", amount);
	}

	/** Cuts text to fit maxWidth in the font, ending it with "..." when cut. */
	public String fitText(String text, int maxWidth, int font) {
		Graphics g = getGraphics();
		if (text == null || g.textWidth(font, text) <= maxWidth) {
			return text;
		}
		int end = text.length();
		while (end > 0 && g.textWidth(font, text.substring(0, end) + "...") > maxWidth) {
			end--;
		}
		return text.substring(0, end) + "...";
	}
}
