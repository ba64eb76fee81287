package orsc;

import app.boss.fx.AbbotRenderer;
import app.boss.fx.BossFightState;
import app.boss.fx.BossState;
import app.boss.fx.BossStrikeOverlay;
import app.boss.fx.EffectTracker;
import app.boss.fx.GuardianRunState;
import app.boss.fx.HudEffects;
import app.boss.fx.NearbyTracker;
import app.boss.fx.PixelRestorer;
import app.boss.fx.SceneEffects;
import app.boss.fx.WarningRenderer;
import app.history.UiTheme;
import app.history.WorldMap;
import app.lighting.Collision;
import app.lighting.HeightField;
import app.history.UiTheme;
import app.overlay.CrackerGame;
import app.overlay.EventDonation;
import app.overlay.EventVotePanel;
import app.overlay.GameOverlay;
import app.overlay.HalloweenCrackers;
import app.overlay.KillScoreboard;
import app.overlay.MageBattleOverlay;
import app.overlay.PokerTable;
import app.lighting.WorldView;
import animation.Animation;
import app.definitions.DefinitionsLoader;
import app.defs.SlotRules;
import app.crash.CrashReporter;
import app.history.ChatTabLayout;
import app.history.EntryHistory;
import app.history.HistoryEntry;
import app.sound.AmbientRegions;
import app.sound.SoundscapeTracker;
import app.state.ChatChannel;
import app.history.UiTheme;
import app.overlay.DuelGuildPanel;
import app.overlay.DuelMasters;
import app.overlay.DuelMastersPanel;
import app.overlay.GuildRewardPanel;
import app.overlay.StakeKingPanel;
import app.overlay.StakeKingPanel2;
import app.scan.ScanParser;
import app.state.GroundItemAction;
import app.overlay.RoyaleOverlay;
import app.history.UiTheme;
import app.overlay.BorderVowPanel;
import app.overlay.BuildMenu;
import app.overlay.ClueCrackerPanel;
import app.overlay.CollectionLogPanel;
import app.overlay.ConstructionPanel;
import app.overlay.CraftingMenu;
import app.overlay.IronmanPanel;
import app.overlay.ItemsOnDeathPanel;
import app.overlay.LayoutSyncState;
import app.overlay.MountGuide;
import app.overlay.PanelRenderer;
import app.overlay.PanelState;
import app.overlay.PrayerState;
import app.overlay.ReferralPanel;
import app.overlay.SkillExchangePanel;
import app.overlay.PanelState;
import app.overlay.QuestOverlay;
import app.overlay.QuestTracker;
import app.overlay.SlayerPanel;
import app.overlay.TutorialOverlay;
import app.overlay.UpdateNotesPanel;
import app.state.MessageType;
import art.ArtOverlayCache;
import app.state.StateAction;
import client.ClientContext;
import data.Definitions;
import credentials.AccountList;
import credentials.CredentialStore;
import credentials.StoredAccount;
import data.Definitions;
import data.Definitions;
import graphics.Canvas;
import data.Definitions;
import entity.BaseDef;
import graphics.Graphics;
import graphics.Sprite;
import java.io.File;
import java.io.DataInputStream;
import graphics.Sprite;
import graphics.Sprite;
import graphics.Sprite;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.Map;
import java.util.Map;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import model.InventoryItem;
import model.ItemDefinition;
import model.ItemDefinition;
import model.NpcDef;
import model.ItemDefinition;
import model.NpcDef;
import model.ObjectDefinition;
import model.ItemDefinition;
import loader.SpriteCache;
import model.NpcDef;
import net.Opcodes;
import net.PacketReader;
import net.PacketWriter;
import util.ArchiveStore;
import restart.RestartTracker;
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
	/** Lines kept for the chat tabs, of all channels. */
	private static final int CHAT_HISTORY = 100;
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
	private final PacketReader reader = new PacketReader();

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
	private boolean[] inventoryNoted = new boolean[0];
	private int[] skillLevels = new int[0];
	private int[] baseLevels = new int[0];
	private int[] skillExperience = new int[0];

	/**
	 * The connection to the game server: the outgoing stream, and a reader thread that queues the
	 * server's frames and notices when the connection ends.
	 */
	public static final class PacketHandler {
		private volatile Socket socket;
		private PacketWriter stream;
		private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
		/** Set once the server's side of the connection has ended; its frames are all queued by then. */
		private volatile boolean lost;

		public PacketWriter getClientStream() {
			return stream;
		}

		void connect(String host, int port) throws IOException {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setTcpNoDelay(true);
			synchronized (frames) {
				frames.clear();
			}
			lost = false;
			socket = s;
			stream = new PacketWriter(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						byte[] frame = new byte[in.readUnsignedShort()];
						in.readFully(frame);
						synchronized (frames) {
							frames.add(frame);
						}
					}
				} catch (IOException e) {
					lost = socket == s;
				}
			}, "game-client-reader");
			thread.setDaemon(true);
			thread.start();
		}

		/** The next frame the server sent (opcode, then payload), or null. */
		byte[] nextFrame() {
			synchronized (frames) {
				return frames.poll();
			}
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
		loadSpriteTable();
		loadEffectArt();
		updateNotesPanel = new UpdateNotesPanel(this);
		restoreChips();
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
		synchronized (this) {
			soundscape.reset();
		}
	}

	@Override
	public void run() {
		if (!launchAllowed) {
			loginStatus = "An update is required to play";
		} else {
			connect();
			loadSavedLogin();
		}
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
		String host = clientContext != null ? clientContext.getServerHost() : ClientConfig.SERVER_IP;
		int port = clientContext != null ? clientContext.getServerPort() : ClientConfig.SERVER_PORT;
		if (host == null) {
			loginStatus = "No server is set";
			return;
		}
		try {
			packetHandler.connect(host, port);
			loginStatus = "";
		} catch (IOException e) {
			loginStatus = "Could not reach the server";
			CrashReporter.report("error", loginStatus, e);
		}
	}

	private void readPackets() {
		if (!packetHandler.isConnected()) {
			return;
		}
		boolean lost = packetHandler.lost;
		for (byte[] frame = packetHandler.nextFrame(); frame != null; frame = packetHandler.nextFrame()) {
			handlePacket(reader.load(frame), reader);
		}
		if (lost) {
			packetHandler.close();
			loggedIn = false;
			loginPending = false;
			loginStatus = "Connection lost";
			connectionLost();
		}
	}

	private void handlePacket(int opcode, PacketReader p) {
		switch (opcode) {
			case Opcodes.LOGIN_REPLY: {
				loginPending = false;
				int code = p.getByte();
				String message = p.getString();
				String definitions = p.getString();
				String art = p.getString();
				for (int i = p.getByte(); i > 0; i--) {
					ClientConfig.applySetting(p.getString(), p.getInt());
				}
				worldView.setPolicy(ClientConfig.S_WORLD_LOOK_POLICY);
				loggedIn = code == 0;
				loginStatus = loggedIn ? "" : message;
				if (loggedIn) {
					resetGuides();
					showMessage(false, null, message, MessageType.GAME, 0, null);
					startLoading(definitions, art);
				}
				loginAnswered(code);
				break;
			}
			case Opcodes.SERVER_MESSAGE:
				String line = p.getString();
				if (!offerToFeatures(line) && isValidServerMessage(line)) {
					showMessage(false, null, line, MessageType.GAME, 0, null);
				}
				break;
			case Opcodes.CHAT_MESSAGE: {
				MessageType type = MessageType.valueOf(ChatChannel.byId(p.getByte()).name());
				String sender = p.getString();
				showMessage(false, sender, sender + ": " + p.getString(), type, 0, null);
				break;
			}
			case Opcodes.OPTION_MENU: {
				String[] options = new String[p.getByte()];
				for (int i = 0; i < options.length; i++) {
					options[i] = p.getString();
				}
				menuOptions = options;
				offerMenuToFeatures(options);
				break;
			}
			case Opcodes.MENU_CLOSED:
				menuOptions = null;
				menuClaimed = false;
				break;
			case Opcodes.INVENTORY: {
				int count = p.getByte();
				inventoryIds = new int[count];
				inventoryAmounts = new int[count];
				inventoryEquipped = new int[count];
				inventoryNoted = new boolean[count];
				for (int i = 0; i < count; i++) {
					inventoryIds[i] = p.getShort();
					inventoryAmounts[i] = p.getInt();
					int flags = p.getByte();
					inventoryEquipped[i] = flags & 1;
					inventoryNoted[i] = (flags & 2) != 0;
				}
				break;
			}
			case Opcodes.EQUIPMENT:
				equipmentIds = new int[p.getByte()];
				for (int i = 0; i < equipmentIds.length; i++) {
					equipmentIds[i] = p.getShort();
				}
				break;
			case Opcodes.PLAYER_VARS:
				for (int i = p.getByte(); i > 0; i--) {
					playerVars.put(p.getString(), p.getInt());
				}
				prayerState.setMode(playerVars.getOrDefault("prayermode", 0));
				if (localPlayer != null) {
					localPlayer.statusFlags = playerVars.getOrDefault("status", 0);
				}
				break;
			case Opcodes.SKILLS: {
				// Per skill: current level, then the base level (a rise is a level up) and experience (the experience counter's).
				skillLevels = new int[p.getByte()];
				int[] before = baseLevels;
				baseLevels = new int[skillLevels.length];
				skillExperience = new int[skillLevels.length];
				for (int i = 0; i < skillLevels.length; i++) {
					skillLevels[i] = p.getByte();
					baseLevels[i] = p.getByte();
					skillExperience[i] = p.getInt();
					tutorialOverlay.announceLevelUp(i, i < before.length ? before[i] : 0, baseLevels[i]);
				}
				keepProfile();
				break;
			}
			case Opcodes.PLAYER_POSITION: {
				int index = p.getShort();
				int x = p.getShort();
				int y = p.getShort();
				// The region is the 2x2 block of 48-tile sectors that keeps the player central.
				int newRegionX = HeightField.originX(x);
				int newRegionY = HeightField.originY(y);
				if (localPlayer == null || newRegionX != regionX || newRegionY != regionY) {
					regionX = newRegionX;
					regionY = newRegionY;
					localPlayer = placeMob(localPlayer == null ? new Mob() : localPlayer, index, x, y, true);
					for (Mob npc : npcs) {
						placeMob(npc, npc.bodyStyle, npc.tileX, npc.tileY, true);
					}
					loadRegion(x, y);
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
			case Opcodes.GROUND_ITEMS:
				readGroundItems(p);
				break;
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

	// ---- Features: each is created once in a field and joined here ----

	/** Offers a server line to the features in a fixed order; true when one claimed it (not shown in chat). */
	private boolean offerToFeatures(String line) {
		return restartSignal(line) || eventHudMessage(line) || offerDuelling(line) || pokerTable.handleMessage(line) || crackerGame.acceptMessage(line)
				|| halloweenCrackers.acceptFound(line, System.currentTimeMillis()) || line.startsWith("@vshalloweencampaign@")
				|| crackerFortune.handleMessage(line) || crackerFortune.handleVoidMessage(line) || crackerFortune.handleLegacyMessage(line)
				|| crackerFortune.handleEventMessage(line) || crackerFortune.handleClueMessage(line)
				|| crackerFortune.handleHalloweenMessage(line) || crackerFortune.handleFortuneMessage(line)
				|| offerToCombatEffects(line, System.currentTimeMillis()) || offerSkillingPanels(line)
				|| questOverlay.handleMessage(line) || tutorialOverlay.handleMessage(line) || slayerPanel.handleServerMessage(line)
				|| updateNotesPanel.handleMessage(line) || questTracker.parseMessage(line);
	}

	/** A server option menu arrived: a feature may answer it with its own panel. */
	private void offerMenuToFeatures(String[] options) {
		fortuneMenuActive = crackerFortune.handleOption(options, options.length);
		mageBattle.resetSync();
		menuClaimed = offerMenuToSkillingPanels(options);
	}

	/** The open server menu is shown by a feature's panel instead of the plain list. */
	private boolean menuTakenByFeatures() {
		return fortuneMenuActive || menuClaimed || trickMenu() != null || godMenu() != null;
	}

	/** Each tick, after the mobs moved. */
	private void updateFeatures() {
		updateRestart();
		updateSoundscape();
		notices.removeExpired();
		updateDuelling();
		killScoreboard.tick();
		updateSkillingPanels();
		tutorialOverlay.tick();
		handleMapInput();
		if (mouseWheel != 0 && mapTarget.isVisible()) {
			mapTarget.scroll(-mouseWheel, mouseX, mouseY);
		} else if (mouseWheel != 0) {
			slayerPanel.scroll(mouseWheel);
		}
	}

	/** The world-pass effects, over the world view. */
	private void drawWorldEffects(Graphics g) {
		drawNotices(g);
		drawFury(g);
		if (localPlayer != null) {
			drawCombatEffects(g, System.currentTimeMillis());
		}
		royaleOverlay.drawDangerTiles();
		drawHomeBuilding(g);
		questOverlay.drawTileBox();
		questOverlay.drawRoutePath();
		questTracker.updateMarker();
		tutorialOverlay.drawHintOverlay();
		drawEditorMarks(g);
	}

	/** The client's Options and Map buttons, then the features' HUDs and panels over them, all under chat and menus. */
	private void drawPanels(Graphics g) {
		worldView.drawPanel(g, mouseX, mouseY);
		drawMapButton(g);
		drawEventHuds();
		pokerTable.draw(g);
		drawTrickGame();
		halloweenCrackers.draw(this, g, getGameWidth() / 2, 8, System.currentTimeMillis());
		if (awaitingRoll) {
			crackerFortune.draw();
		}
		drawDuelling(g);
		drawCombatHud(g, System.currentTimeMillis());
		drawSkillingPanels(g);
		slayerPanel.drawOverlay(g);
		questOverlay.updateVisibility(true);
		questOverlay.drawPanel();
		questOverlay.drawRouteDirection();
		questTracker.drawPanel();
		updateNotesPanel.drawButton();
		tutorialOverlay.updatePointerState();
		if (mapTarget.isVisible()) {
			drawWorldMap(g);
		}
		slayerPanel.drawPanel(g);
		updateNotesPanel.draw(g);
		tutorialOverlay.render();
		worldEditor.draw();
		if (!pokerTable.isClaimed()) {
			// The poker table draws the dialog within its own panel.
			drawInputDialog(g);
		}
	}

	/** A click goes to the open panels first, then to the client's own buttons under them; true when one handled it. */
	private boolean panelsClick() {
		if (inputDialogLines != null) {
			inputDialogClick();
			return true;
		}
		return editorPress() || guidesClick() || eventHudsClick() || duellingClick() || awaitingRoll || pokerTable.isClaimed() || trickMenu() != null || crackerGame.isActive()
				|| halloweenCrackers.hitTest(mouseX, mouseY, System.currentTimeMillis()) || skillingPanelsClick() || mapButtonClick() || worldView.click(getGameWidth(), mouseX, mouseY) || chatTabClick();
	}

	/** The world map, Slayer and patch notes panels, the tutorial and the quest helper. */
	private boolean guidesClick() {
		// The map takes the pointer through queuePointer; the Slayer and notes panels take the click as they draw.
		if (mapTarget.isVisible() || slayerPanel.isVisible() || updateNotesPanel.isVisible()) {
			return true;
		}
		if (!tutorialOverlay.handleClick(mouseX, mouseY, 1, false) && !questOverlay.handleClick(mouseX, mouseY, 1)
				&& !updateNotesPanel.handleClick(mouseX, mouseY)) {
			return false;
		}
		setMouseClick(0);
		return true;
	}

	/** The "Map" button opens the world map. */
	private boolean mapButtonClick() {
		int[] b = mapButton();
		if (!UiTheme.containsPoint(b[0], b[1], b[2], b[3], mouseX, mouseY)) {
			return false;
		}
		mapTarget.setVisible(true);
		setMouseClick(0);
		return true;
	}

	/** A key goes to the open panels first; true when one took it. */
	private boolean panelsKey(char ch) {
		String[] options = menuOptions;
		if (editorKey(ch)) {
			return true;
		}
		if (ch == '\n' && mapTarget.isSearchActive()) {
			typeIntoMapSearch();
			mapTarget.keyPressed(ch, 0);
			setInput("");
			hideKeyboard();
			return true;
		}
		if (ch == 27 && inputDialogLines != null) {
			cancelInputDialog();
		} else if (eventDonation.handleKey(ch)) {
			return true;
		} else if (ch == 27 && awaitingRoll) {
			crackerFortune.settleOrSkip();
		} else if (ch == '\t') {
			quickDrink();
		} else {
			return duellingKey(ch) || skillingPanelsKey(ch) || ch == 27 && crackerGame.dismiss(options != null, options == null ? 0 : options.length, options);
		}
		return true;
	}

	// ---- Games of chance ----

	private final PokerTable pokerTable = new PokerTable(this);
	private final CrackerGame crackerGame = new CrackerGame(this);
	private final HalloweenCrackers halloweenCrackers = new HalloweenCrackers();
	private final CrackerFortune crackerFortune = new CrackerFortune(this);
	/** A cracker reveal or the fortune machine fills the screen. */
	public boolean awaitingRoll;
	/** The fortune machine answers the open server menu with its own buttons. */
	public boolean fortuneMenuActive;
	/** The lines of the open amount dialog (typed on the text line), or null. */
	private String[] inputDialogLines;
	private Predicate<String> inputDialogSubmit;
	private final int[] inputDialogBounds = new int[4];
	/** Named art, loaded once; a name that does not ship maps to null. */
	private final Map<String, Sprite> namedSprites = new HashMap<>();

	/** The option menu of a trick game, or null. */
	private String[] trickMenu() {
		String[] options = menuOptions;
		return options != null && crackerGame.hasRound(options.length, options) ? options : null;
	}

	private void drawTrickGame() {
		String[] options = trickMenu();
		if (options == null) {
			crackerGame.update(menuOptions != null);
			return;
		}
		int pick = crackerGame.handleFrame();
		if (pick != Integer.MIN_VALUE) {
			crackerGame.choose(pick, true, options.length, options);
			selectMenuOption(pick);
			setMouseClick(0);
		}
	}

	/** A :: command for a feature: true when the feature sent it its own way, else it goes to the server too. */
	private boolean featureCommand(String command) {
		if (command.equals("poker")) {
			pokerTable.requestJoin(false);
			return true;
		}
		if (command.equals("fortune")) {
			// Using the Edgeville fortune machine (object 1323 at 214, 458) arms its panel for the server's menu.
			crackerFortune.onKeyCombo(1323, 214, 458, 4);
		}
		return skillingPanelsCommand(command);
	}

	// ---- Skilling and account panels ----

	private final BuildMenu buildMenu = new BuildMenu(this);
	private final PanelState constructionGuide = new PanelState();
	private final ConstructionPanel constructionPanel = new ConstructionPanel(this, constructionGuide);
	private final CraftingMenu craftingMenu = new CraftingMenu(this);
	private final CollectionLogPanel collectionLog = new CollectionLogPanel(this);
	private final ClueCrackerPanel clueCracker = new ClueCrackerPanel(this);
	private final BorderVowPanel borderVow = new BorderVowPanel(this);
	private ItemsOnDeathPanel itemsOnDeath;
	private final IronmanPanel ironman = new IronmanPanel(this);
	private boolean ironmanOpen;
	private final ReferralPanel referral = new ReferralPanel();
	/** The referral line being shown (its first 27 characters are the header), null when closed. */
	private String referralText;
	private SkillExchangePanel pointsExchange;
	private final MountGuide mountGuide = new MountGuide(this);
	/** Server lines shown by overlays: 0 is the Border Vow's build state. */
	private final String[] overlayMessages = new String[1];
	/** The server's option menu is drawn and answered by a feature, not as a plain list. */
	private boolean menuClaimed;
	/** The player's values the server reports by name (status, prayer8, points, run, mount, ...). */
	private final Map<String, Integer> playerVars = new HashMap<>();
	public final PrayerState prayerState = new PrayerState();
	/** The skill the experience counter follows; the points panel's picker sets it. */
	public int trackedSkill = -1;
	private int[] equipmentIds = new int[0];

	private boolean offerSkillingPanels(String line) {
		if (buildMenu.handleCommand(line) || craftingMenu.handlePacket(line) || collectionLog.handleSyncMessage(line)
				|| clueCracker.handleMessage(line) || mountGuide.handleMessage(line)) {
			return true;
		}
		// A server line reaches the vow panel as an overlay message (types 19 and up).
		if (borderVow.isVowBuildMessage(19, new String[] {line})) {
			overlayMessages[0] = line;
			return true;
		}
		if (line.startsWith("@vsiron@")) {
			String[] f = line.substring(8).split("\\|");
			ironman.setStatus(parseIntOr(f[0], 0));
			ironman.setVariant(f.length > 1 ? parseIntOr(f[1], 1) : 1);
			ironman.setSurrenderType(f.length > 2 ? parseIntOr(f[2], 0) : 0);
			ironman.setFinished(false);
			ironmanOpen = true;
			return true;
		}
		if (line.startsWith("Your referral reward codes:")) {
			referralText = line;
			return true;
		}
		return false;
	}

	// ---- World scene ----

	/** The landscape archives (sectors "h<plane>x<sx>y<sy>"): terrain, and the scenery placed on it. */
	public static ArchiveStore landArchive;
	public static ArchiveStore mapsArchive;
	/**
	 * The camera's turn (0..255); the top-down view does not turn. At 128 the overlays' rotation
	 * maps a tile offset (dx, dy) to the screen as (-dx, dy): west to the left, south down.
	 */
	public int cameraRotation = 128;
	/** The scene, its lights, look, ground and object pop, and their options panel. */
	private final WorldView worldView = new WorldView(clientContext, this::addChatMessage);

	/** Loads the region around world tile (x, y): its terrain and its scene. */
	private void loadRegion(int x, int y) {
		if (landArchive != null) {
			worldView.loadRegion(landArchive, mapsArchive, x, y);
		}
	}

	public HeightField getHeightField() {
		return worldView.getHeightField();
	}

	public Collision getCollision() {
		return worldView.getCollision();
	}

	public int getOriginX() {
		return getRegionX();
	}

	public int getRegionBaseX() {
		return getRegionX();
	}

	public int getOriginY() {
		return getRegionY();
	}

	public int getRegionZ() {
		return getRegionY();
	}

	public int getRegionBaseY() {
		return getRegionY();
	}

	/** Added to getRegionY() it gives the player's world y, whose plane is y / 944. */
	public int getPlaneOffset() {
		return localPlayer == null ? 0 : localPlayer.tileY - regionY;
	}

	public int getRegionOffsetY() {
		return getPlaneOffset();
	}

	/** Sends a poker action as the packet PokerTable builds (opcode 29); false when not sent. */
	public boolean sendPokerAction(int type, String playerId, long value, int arg1, int arg2) {
		byte[] packet = PokerTable.buildPacket(type, playerId, value, arg1, arg2);
		return packet != null && sendPacket(packet);
	}

	/** No card art ships with the client, so PokerTable draws its own faces and backs. */
	public boolean drawCardFace(String card, int x, int y, int w, int h) {
		return false;
	}

	public boolean drawCardBack(int x, int y, int w, int h) {
		return false;
	}

	/** Opens the amount dialog: the prompt lines over the text line, typed on the soft keyboard. */
	public void openInputDialog(String[] promptLines) {
		openInputDialog(promptLines, pokerTable::submitCustomAmount);
	}

	/** Opens a number input whose value goes out as packet action (a MenuActions opcode). */
	public void openInputDialog(int action, StateAction state, boolean numeric) {
		openInputDialog(new String[] {state.prompt}, text -> {
			int value = parseIntOr(text, -1);
			PacketWriter out = packetHandler.getClientStream();
			if (value > 0 && out != null) {
				out.newPacket(action);
				out.buffer.putInt(value);
				out.finishPacket();
			}
			return true;
		});
	}

	/** submit takes the typed text on Enter or OK; true closes the dialog. */
	private void openInputDialog(String[] promptLines, Predicate<String> submit) {
		inputDialogLines = promptLines;
		inputDialogSubmit = submit;
		setInput("");
		showKeyboard();
	}

	public void closeInputDialog() {
		if (inputDialogLines != null) {
			inputDialogLines = null;
			setInput("");
			hideKeyboard();
		}
	}

	/** The text line is full, so what was typed may have been cut. */
	public boolean isInputClipped() {
		return chatInput.length() >= MAX_INPUT;
	}

	/** The panels take no clicks while the amount dialog is open. */
	public boolean isUiLocked() {
		return inputDialogLines != null;
	}

	public boolean isOverInputDialog(int x, int y) {
		int[] b = inputDialogBounds;
		return inputDialogLines != null && x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3];
	}

	private void submitInputDialog() {
		if (inputDialogSubmit.test(chatInput.trim())) {
			closeInputDialog();
		}
	}

	private void cancelInputDialog() {
		pokerTable.clearDialog();
		closeInputDialog();
	}

	/** The dialog's OK and Cancel buttons sit along its bottom edge. */
	private void inputDialogClick() {
		int[] b = inputDialogBounds;
		int buttonY = b[1] + b[3] - 30;
		if (mouseY >= buttonY && mouseY < buttonY + 24 && mouseX >= b[0] + 10 && mouseX < b[0] + 90) {
			submitInputDialog();
		} else if (mouseY >= buttonY && mouseY < buttonY + 24 && mouseX >= b[0] + b[2] - 90 && mouseX < b[0] + b[2] - 10) {
			cancelInputDialog();
		}
		setMouseClick(0);
	}

	public void drawInputDialog(Graphics g) {
		String[] lines = inputDialogLines;
		if (lines == null) {
			return;
		}
		int w = Math.min(getGameWidth() - 16, 480);
		int h = lines.length * 14 + 76;
		int x = (getGameWidth() - w) / 2;
		int y = (height() - h) / 2;
		int[] b = inputDialogBounds;
		b[0] = x;
		b[1] = y;
		b[2] = w;
		b[3] = h;
		UiTheme.drawGlassPanel(g, x, y, w, h, 240);
		for (int i = 0; i < lines.length; i++) {
			g.drawCenteredString(x + w / 2, fitText(lines[i], w - 12, 1), i == 0 ? UiTheme.goldTitle : UiTheme.textBody, 0, 1, y + 16 + i * 14);
		}
		int fieldY = y + lines.length * 14 + 10;
		UiTheme.drawField(g, x + 10, fieldY, w - 20, 22, true);
		g.drawString(chatInput + "*", x + 16, fieldY + 16, 0xffffff, 1);
		UiTheme.drawTabButton(g, x + 10, y + h - 30, 80, 24, "OK", false, true, false, 1);
		UiTheme.drawTabButton(g, x + w - 90, y + h - 30, 80, 24, "Cancel", false, false, false, 1);
	}

	/** A click inside (x, y, w, h) this frame. */
	public boolean clickedInside(int x, int y, int w, int h) {
		return clickState == 1 && mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
	}

	public boolean isTouchDevice() {
		return ClientConfig.isTouchDevice();
	}

	public Graphics canvas() {
		return getSurface();
	}

	/** UI art by file name: the app's asset voidscape/ui/skin/NAME, or null when it does not ship. */
	public Sprite loadSprite(String name) {
		return loadAsset("voidscape/ui/skin/" + name);
	}

	/** Loads a PNG asset once; a path that does not ship maps to null. */
	private synchronized Sprite loadAsset(String path) {
		if (!namedSprites.containsKey(path)) {
			Sprite sprite = null;
			try (InputStream in = Graphics.openAsset(path)) {
				sprite = SpriteCache.decode(in);
			} catch (IOException | RuntimeException e) {
				// Not shipped: the caller draws its own fallback.
			}
			namedSprites.put(path, sprite);
		}
		return namedSprites.get(path);
	}

	/** Draws the item's picture into (x, y, w, h) with its colour masks; tint 0xAARRGGBB multiplies it (-1: none). */
	public void drawItemSprite(int itemId, int x, int y, int w, int h, int tint) {
		ItemDefinition item = Definitions.getItemDef(itemId);
		if (item != null) {
			getSurface().drawScaledSprite(getItemSprite(item), x, y, w, h, item.getPictureMask(), 0, item.getBlueMask(), false, 0, 1, tint);
		}
	}

	public void drawItemSprite(int itemId, int x, int y, int size) {
		drawItemSprite(itemId, x, y, size, size, -1);
	}

	/** Preloads the trick games' skin before their first round. */
	public void warmUp() {
		for (String path : CrackerGame.spritePaths()) {
			loadAsset(path);
		}
	}

	/** The trick game's card size: the touch target on a touch screen (over 30 picks its wide layout), else 30. */
	public int getUiCardSize() {
		return isTouchDevice() && clientContext != null ? clientContext.getTouchTargetClientPixels(48) : 30;
	}

	/** A sound effect ships when its file is in the cache's sound folder (as SoundPlayer reads it). */
	public static boolean hasSound(String name) {
		return ClientConfig.F_CACHE_DIR != null && SoundPlayer.file(name).isFile();
	}

	/** A four-pointed spark of the given arm length centred on (x, y). */
	public void drawSpark(Graphics g, int x, int y, int size, int color, int alpha) {
		g.fillRectAlpha(x - size, y, size * 2 + 1, 1, color, alpha);
		g.fillRectAlpha(x, y - size, 1, size * 2 + 1, color, alpha);
		g.fillRectAlpha(x - 1, y - 1, 3, 3, color, alpha);
	}

	/** A ring of segments dots around (cx, cy), turned by phase degrees. */
	public void drawRing(Graphics g, int cx, int cy, int radius, int segments, int phase, int color, int alpha) {
		for (int i = 0; i < segments; i++) {
			double angle = Math.toRadians(phase + i * 360.0 / segments);
			g.fillRectAlpha(cx + (int) Math.round(Math.cos(angle) * radius) - 1, cy + (int) Math.round(Math.sin(angle) * radius) - 1, 3, 3, color, alpha);
		}
	}

	// ---- Definitions and art ----

	/**
	 * Sprite ids: item pictures at 2150 + spriteID (the art overlay's icon range), the textures at
	 * 3225 + texture id; the baked table ends where served blocks begin.
	 */
	public static final int ITEM_PICTURE_BASE = 2150;
	public static final int TEXTURE_BASE = 3225;
	private static final int TEXTURE_COUNT = 18;
	private static final int BAKED_SPRITES = SlotRules.CUSTOM_BASE_START;
	/** The sprite table read from the sprite archive at start, before any served art. */
	private Sprite[] bakedSprites;
	/** What the loading screen shows while the loader runs; null when it is not running. */
	private volatile String loadingText;
	private static boolean loadedBefore;
	private final MapArchiveLoader remaster = new MapArchiveLoader();
	private final MapArchiveLoader2 animatedTextures = new MapArchiveLoader2();

	private void loadSpriteTable() {
		surface.sprites = new Sprite[BAKED_SPRITES];
		for (int slot = 0; slot < BAKED_SPRITES; slot++) {
			surface.loadSprite(slot, "media");
		}
		bakedSprites = surface.sprites;
	}

	public void showLoadingProgress(int step, String text) {
		loadingText = text;
	}

	/** Stages the identities from the login reply and starts the loader thread, the loading screen up meanwhile. */
	private void startLoading(String definitions, String art) {
		DefinitionsLoader.setArtifact(definitions, ClientConfig.S_DEFS_MODE);
		ArtOverlayCache.setIdentity(art, ClientConfig.S_ART_MODE);
		loadingText = "Loading game data";
		Thread loader = new Thread(this::load, "client-loader");
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * The served definitions, then the art overlay merged into the sprite table, the sprite packs
	 * in the cache folder and the requested dump; the state goes to the server. A failed load that
	 * has advice for the player ends the session at the login screen, which shows it.
	 */
	private void load() {
		ClientThreadHandle handle = new ClientThreadHandle(this);
		boolean cold = !loadedBefore;
		loadedBefore = true;
		DefinitionsLoader.load(handle, clientContext, cold);
		ArtOverlayCache.load(handle, clientContext);
		synchronized (this) {
			mergeArt();
			loadPacks();
			ArtOverlayCache.dumpArt(surface.sprites, clientContext);
			PacketWriter out = packetHandler.getClientStream();
			if (out != null) {
				out.newPacket(Opcodes.CLIENT_STATE);
				DefinitionsLoader.writeState(out, 0);
				out.finishPacket();
			}
			String advice = DefinitionsLoader.getLoginFailureAdvice();
			if (!advice.isEmpty()) {
				packetHandler.close();
				loggedIn = false;
				loginStatus = advice;
			}
			loadingText = null;
		}
	}

	private void mergeArt() {
		Sprite[] baked = bakedSprites;
		surface.sprites = Arrays.copyOf(baked, ArtOverlayCache.capacityFor(baked.length));
		if (!ArtOverlayCache.applySprites(surface)) {
			surface.sprites = baked;
			return;
		}
		try {
			ArtOverlayCache.applyOverlay(surface);
		} catch (RuntimeException e) {
			surface.sprites = baked;
			ArtOverlayCache.onMergeFailed(e);
		}
	}

	/**
	 * The sprite packs in the cache folder: remaster.zip (twice-size animation frames, checked
	 * against the baked ones) and textures.zip (60 frames of each texture).
	 */
	private void loadPacks() {
		Map<Integer, Integer> installed = new HashMap<>();
		Set<Integer> luma = new HashSet<>();
		for (int i = 0; i < Definitions.animationCount(); i++) {
			Animation animation = Definitions.getAnimation(i);
			installed.put(animation.number, (animation.hasA ? 1 : 0) | (animation.hasF ? 2 : 0));
			if ("player".equals(animation.category)) {
				luma.add(animation.number);
			}
		}
		byte[] pack = readPack("remaster.zip");
		if (pack != null) {
			boolean loaded = remaster.load(pack, bakedSprites, installed, luma);
			System.out.println("VOIDSCAPE_PACK remaster.zip " + (loaded ? "loaded" : "refused"));
		}
		pack = readPack("textures.zip");
		if (pack != null) {
			boolean loaded = animatedTextures.loadArchive(pack, Arrays.copyOfRange(bakedSprites, TEXTURE_BASE, TEXTURE_BASE + TEXTURE_COUNT));
			System.out.println("VOIDSCAPE_PACK textures.zip " + (loaded ? "loaded" : "refused"));
		}
	}

	private static byte[] readPack(String name) {
		try {
			File file = new File(String.valueOf(ClientConfig.F_CACHE_DIR), name);
			return ClientConfig.F_CACHE_DIR != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The sprite drawn for an id: the remaster pack's when it has one, else the table's. */
	public Sprite getSprite(int id) {
		Sprite[] remastered = remaster.getSprites();
		if (remastered != null && id >= 0 && id < remastered.length && remastered[id] != null) {
			return remastered[id];
		}
		Sprite[] table = surface.sprites;
		return table != null && id >= 0 && id < table.length ? table[id] : null;
	}

	public Sprite getItemSprite(ItemDefinition item) {
		return item == null ? null : getSprite(ITEM_PICTURE_BASE + item.spriteID);
	}

	public String getItemName(int itemId) {
		return Definitions.itemOrFallback(itemId).getName();
	}

	/** The ground: texture 0 in tiles, a frame of the animated textures when they are loaded. */
	private void drawGround(Graphics g) {
		Sprite texture = animatedTextures.getTile(0, MapArchiveLoader2.secondOfMinute(System.currentTimeMillis()), getSprite(TEXTURE_BASE));
		for (int y = 0; texture != null && y < height(); y += 32) {
			for (int x = 0; x < getGameWidth(); x += 32) {
				g.drawSprite(texture, x, y, 32, 32, false, 0, -1);
			}
		}
	}

	/** An NPC: frame 0 of its first body part's animation, or a dot, with its name above. */
	private void drawNpc(Graphics g, Mob npc, int x, int y) {
		BaseDef definition = Definitions.npcOrFallback(npc.maxHits);
		Sprite sprite = definition instanceof NpcDef ? npcSprite((NpcDef) definition) : null;
		if (sprite != null) {
			g.drawSprite(sprite, x - 8, y - 12, 16, 24, false, 0, -1);
		} else {
			g.fillRect(x - 3, y - 3, 6, 6, 0xffff00);
		}
		g.drawCenteredString(x, definition.getName(), 0xffff00, 0, 0, y - 14);
	}

	/** Frame 0 of the NPC's first body part's animation, or null. */
	private Sprite npcSprite(NpcDef npc) {
		int[] parts = npc.sprites;
		return parts == null || parts.length == 0 || parts[0] < 0 ? null : getSprite(Definitions.getAnimation(parts[0]).number);
	}

	/** The inventory's first row, under the Options button. */
	private static final int INVENTORY_TOP = 26;

	/** The inventory down the right side: each item's picture, name and amount. */
	private void drawInventory(Graphics g) {
		int x = getGameWidth() - 160;
		for (int slot = 0; slot < inventoryIds.length && INVENTORY_TOP + slot * 36 < height() - CHAT_LINES * 14; slot++) {
			int y = INVENTORY_TOP + slot * 36;
			g.fillRectAlpha(x, y, 152, 34, 0x000000, 128);
			ItemDefinition item = Definitions.getItemDef(inventoryIds[slot]);
			Sprite picture = getItemSprite(item);
			if (picture != null) {
				g.drawScaledSprite(picture, x + 1, y + 1, 32, 32, item.pictureMask, 0, item.blueMask, false, 0, 1);
			}
			g.drawString(fitText(getItemName(inventoryIds[slot]), 112, 0), x + 36, y + 14, 0xffffff, 0);
			g.drawString(formatCoins(inventoryAmounts[slot]), x + 36, y + 28, 0xffff00, 0);
		}
	}

	// ---- Saved login, installation UID, crash claim and restart reconnect ----

	/** The saved logins of this client's session slot, set by the host; null: typed logins only. */
	public CredentialStore savedLogins;
	/** The installation's UID, sent with each login (0 = none). */
	public long installationUid;
	/** False when the host's required-update gate refuses a fresh session: no login then. */
	public boolean launchAllowed = true;
	/** A crash report from an earlier run, claimed by the host: sent once logged in, then released. */
	public CrashReporter.ClaimedReport pendingCrash;
	/** The slot's selected saved account shown on the login screen, or null. */
	private StoredAccount saved;
	/** The saved accounts listed on the login screen (display name, combat level); a tap selects one. */
	private AccountList savedAccounts = new AccountList(null, new ArrayList<>(), null);
	/** The name and password of the last login sent; a reconnect sends them again. */
	private String sessionName = "";
	private String sessionPassword = "";
	private final RestartTracker restart = new RestartTracker(false);
	private final Random random = new Random();
	/** Short-lived notices over the world view, newest first. */
	private final EntryHistory notices = new EntryHistory();

	private void loadSavedLogin() {
		if (savedLogins != null) {
			showAccounts(savedLogins.load(), true);
		}
	}

	/** The slot's accounts after a store call (read again when the store refused it); fill puts the selected one in the login fields. */
	private void showAccounts(CredentialStore.SessionSnapshot snapshot, boolean fill) {
		if (snapshot.getState() == CredentialStore.SnapshotState.UNAVAILABLE) {
			snapshot = savedLogins.load();
		}
		savedAccounts = snapshot.hasCatalog() ? snapshot.getAccounts() : new AccountList(null, new ArrayList<>(), null);
		saved = snapshot.selectedAccount();
		if (fill && saved != null) {
			loginName = saved.getUsername();
			loginPassword = saved.getPassword();
		}
	}

	/** The top of the login screen's account list: a row 24 high every 28 pixels, then the Forget all button. */
	private int accountsTop() {
		return loginTop() + 175;
	}

	/** The login screen's Forget button, shown while a saved account is: x, y, width, height. */
	private int[] forgetButton() {
		return new int[] {getGameWidth() / 2 + 60, loginTop() + 110, 60, 26};
	}

	/** The login screen's Forget all button under the saved accounts, shown while there are any: x, y, width, height. */
	private int[] forgetAllButton() {
		return new int[] {getGameWidth() / 2 - 50, accountsTop() + savedAccounts.accounts().size() * 28, 100, 24};
	}

	/** Forget: the account shown; all: every saved account (the store's clear). */
	private void forgetSavedLogin(boolean all) {
		showAccounts(all ? savedLogins.clear() : savedLogins.forget(saved.getUsername()), false);
		loginName = loginPassword = chatInput = loginStatus = "";
		loginField = 0;
		chatRevision++;
	}

	private void sendLogin(String name, String password) {
		PacketWriter out = packetHandler.getClientStream();
		out.newPacket(Opcodes.LOGIN);
		out.buffer.putString(name);
		out.buffer.putString(password);
		out.buffer.putInt((int) (installationUid >>> 32));
		out.buffer.putInt((int) installationUid);
		out.finishPacket();
		sessionName = name;
		sessionPassword = password;
		loginPending = true;
		loginStatus = "Logging in...";
	}

	/** After the server's answer to a login: the restart tracker's step, the saved account, the crash report. */
	private void loginAnswered(int code) {
		if (restart.isWaiting()) {
			RestartTracker.RestartOutcome outcome = restart.onResponse(code == 0 ? 64 : code, System.currentTimeMillis(), random);
			if (outcome == RestartTracker.RestartOutcome.RESUMED) {
				notices.add(new HistoryEntry("restart", "Reconnected", 0));
			} else if (outcome == RestartTracker.RestartOutcome.GIVE_UP) {
				gaveUp();
			}
		}
		if (code != 0) {
			return;
		}
		if (savedLogins != null && (saved == null || !saved.getUsername().equals(sessionName) || !saved.getPassword().equals(sessionPassword))) {
			StoredAccount account = new StoredAccount(sessionName, sessionPassword, sessionName, 0, System.currentTimeMillis(), new LinkedHashMap());
			StoredAccount old = savedAccounts.find(sessionName);
			showAccounts(old == null ? savedLogins.upsert(account, true) : savedLogins.updateExisting(account, old.getPassword(), true), false);
		}
		keepProfile();
		if (pendingCrash != null) {
			PacketWriter out = packetHandler.getClientStream();
			out.newPacket(Opcodes.CRASH_REPORT);
			out.buffer.putByte(pendingCrash.fatal ? 1 : 0);
			out.buffer.putString(pendingCrash.message);
			out.finishPacket();
			CrashReporter.releaseClaim(pendingCrash);
			pendingCrash = null;
		}
	}

	/** Keeps the logged-in account's display name and combat level (BorderVowPanel's formula, from the base levels). */
	private void keepProfile() {
		if (loggedIn && savedLogins != null) {
			int[] l = Arrays.copyOf(baseLevels, Math.max(7, baseLevels.length));
			int melee = l[0] + l[2], tank = l[1] + l[3], ranged = l[4] * 3;
			int combat = ((melee < ranged / 2 ? (tank * 2 + ranged) * 100 / 8 : (melee + tank) * 100 / 4) + (l[5] + l[6]) * 100 / 8) / 100;
			savedLogins.updateProfile(sessionName, sessionName, combat, System.currentTimeMillis());
		}
	}

	/** Claims the server's restart signals; each one that changes the tracker's state shows a notice. */
	private boolean restartSignal(String line) {
		if (!line.startsWith("@vsrestart@")) {
			return false;
		}
		RestartTracker.RestartSignal signal = RestartTracker.parseSignal(line);
		if (restart.applySignal(signal, System.currentTimeMillis())) {
			notices.add(new HistoryEntry("restart", "armed".equals(signal.action)
					? "Server restart in " + RestartTracker.formatMmSs(signal.countdownSeconds * 1000L) + (signal.reason.isEmpty() ? "" : ": " + signal.reason)
					: "go".equals(signal.action) ? "The server is restarting" : "Server restart cancelled", 1));
		}
		return true;
	}

	/** The connection ended: when a restart is due, wait for the server and log in again. */
	private void connectionLost() {
		long now = System.currentTimeMillis();
		if (restart.isWaiting()) {
			if (restart.onResponse(-1, now, random) == RestartTracker.RestartOutcome.GIVE_UP) {
				gaveUp();
			}
		} else if (restart.shouldGo(now, false) && !sessionName.isEmpty()) {
			restart.startWait(now, "connection lost", random);
			loginStatus = "The server is restarting: reconnecting...";
		}
	}

	private void updateRestart() {
		long now = System.currentTimeMillis();
		RestartTracker.WaitCheck check = restart.checkWait(now, false);
		if (check == RestartTracker.WaitCheck.ATTEMPT) {
			connect();
			if (packetHandler.isConnected()) {
				sendLogin(sessionName, sessionPassword);
				restart.markAttemptInFlight(now);
			} else if (restart.onResponse(-1, now, random) == RestartTracker.RestartOutcome.GIVE_UP) {
				gaveUp();
			}
		} else if (check == RestartTracker.WaitCheck.TIMED_OUT) {
			restart.giveUp(restart.getLastResponse(), "The server did not come back in time.");
			gaveUp();
		}
	}

	private void gaveUp() {
		String message = restart.getGaveUpMessage();
		loginStatus = message.isEmpty() ? "Could not log in again after the restart" : message;
		notices.add(new HistoryEntry("restart", loginStatus, 1));
	}

	private void drawNotices(Graphics g) {
		int y = 20;
		for (Object entry : notices.entries) {
			HistoryEntry notice = (HistoryEntry) entry;
			g.drawCenteredString(getGameWidth() / 2, notice.message, notice.level > 0 ? 0xffff00 : 0x00ff00, 0, 1, y);
			y += 15;
		}
	}

	// ---- Soundscape and chat tabs ----

	private final SoundscapeTracker soundscape = new SoundscapeTracker();
	private final String[] chatTabs = ChatTabLayout.keysFor(false);
	/** The chat tab shown: ALL shows every line, another channel only its own. */
	private ChatChannel chatChannel = ChatChannel.ALL;

	/** The player's tile picks the region whose ambient and music tracks play, at the Options panel's levels. */
	private void updateSoundscape() {
		if (loggedIn && localPlayer != null) {
			soundscape.update(System.currentTimeMillis(), AmbientRegions.regionAt(localPlayer.tileX, localPlayer.tileY, false, null), false,
					worldView.soundLevels[0], worldView.soundLevels[1]);
		}
	}

	private boolean shownInChatTab(MessageType type) {
		return chatChannel == ChatChannel.ALL || chatChannel.name().equals(type.name());
	}

	/** The filter bar under the chat, in the bottom bar: one tab per key. */
	private void drawChatTabs(Graphics g) {
		int[][] rects = ChatTabLayout.buildRects(chatTabs.length, getGameWidth(), height(), BAR_HEIGHT);
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			boolean selected = chatChannel.name().equalsIgnoreCase(chatTabs[i]);
			g.fillRect(r[0], r[1], r[2], r[3], selected ? 0x3c3c6e : 0x000000);
			g.drawRect(r[0], r[1], r[2], r[3], 0x404040);
			g.drawCenteredString(r[0] + r[2] / 2, chatTabs[i], selected ? 0xffffff : 0xa0a0a0, 0, 0, r[1] + 10);
		}
	}

	/** A tap on a tab with a chat channel shows that channel's lines. */
	private boolean chatTabClick() {
		int[][] rects = ChatTabLayout.buildRects(chatTabs.length, getGameWidth(), height(), BAR_HEIGHT);
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
				for (ChatChannel channel : ChatChannel.values()) {
					if (channel.name().equalsIgnoreCase(chatTabs[i])) {
						chatChannel = channel;
					}
				}
				return true;
			}
		}
		return false;
	}

	// ---- Duelling ----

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

	/** The Dueling Chips' keys and items as this device saved them. */
	private void restoreChips() {
		if (clientContext != null) {
			duelChips.setPieceOrderEncoded(clientContext.loadLocalClientPreference("duelchips.keys"));
			for (int chip = 0; chip < 6; chip++) {
				duelChips.setCustomOption(chip / 2, chip % 2, clientContext.loadLocalClientPreference("duelchips.items" + chip));
			}
		}
	}

	private void storeChips(String key, String value) {
		if (clientContext != null) {
			clientContext.storeLocalClientPreference(key, value);
		}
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
		int[] chips = chipsHud();
		return stakeKing.isActive() || duelMasters.isInMasterSession() || worldView.chipsOpen || duelMasters.popupHit(mouseX, mouseY)
				|| duelChips.hasSession() && UiTheme.containsPoint(chips[0], chips[1], chips[2], chips[3], mouseX, mouseY);
	}

	/** The reward modal takes every key; with an empty chat line and no dialog open a Dueling Chips key equips its set. */
	private boolean duellingKey(char ch) {
		if (guildReward.onKey(ch)) {
			return true;
		}
		int chip = duelChips.hasSession() && chatInput.isEmpty() && inputDialogLines == null ? duelChips.indexOfPiece(ch) : -1;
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
		drawChipsScreen(g);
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
		int[] hud = chipsHud();
		int x = hud[0];
		int y = hud[1];
		UiTheme.drawGlassPanel(g, x, y, hud[2], hud[3], 168);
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
			ItemDefinition piece = duelChips.getPieceType() > 0 ? Definitions.findItem(duelChips.getPieceType()) : null;
			g.drawString(fitText("Coach " + duelChips.getRound() + ": " + step, 228, 0), x + 6, y + 80, UiTheme.goldHeader, 0);
			if (piece != null) {
				g.drawString(fitText(piece.getName(), 228, 0), x + 6, y + 94, UiTheme.goldHeader, 0);
			}
		}
	}

	/** The Dueling Chips HUD, bottom right: x, y, width, height; a line taller while the coach's step shows. */
	private int[] chipsHud() {
		int h = duelChips.isLive() ? 100 : 86;
		return new int[] {getHudRight() - 240, getHudBottom() - h, 240, h};
	}

	/**
	 * The Dueling Chips screen (the Options panel's row): each chip's key and items; a tap on one asks for the new
	 * key (a digit no other chip has) or item ids in the amount dialog, saved in the app's preferences.
	 */
	private void drawChipsScreen(Graphics g) {
		if (!worldView.chipsOpen) {
			return;
		}
		int x = getGameWidth() / 2 - 130;
		int y = height() / 2 - 95;
		UiTheme.drawGlassPanel(g, x, y, 260, 190, 235);
		g.drawString("DUELING CHIPS: key, items", x + 10, y + 18, UiTheme.goldTitle, 1);
		UiTheme.drawCloseButton(g, x + 236, y + 4, 20, false);
		if (clickedInside(x + 236, y + 4, 20, 20)) {
			worldView.chipsOpen = false;
		}
		for (int i = 0; i < 6; i++) {
			int chip = i;
			int row = y + 34 + chip * 25;
			g.drawString("Chip " + (chip + 1), x + 10, row + 15, UiTheme.textBody, 1);
			UiTheme.drawButton(g, x + 70, row, 40, 21, String.valueOf((char) duelChips.getPiece(chip / 2, chip % 2)), false, false, false, 1);
			UiTheme.drawButton(g, x + 118, row, 132, 21, DuelState.encodeList(duelChips.getOptions(chip / 2, chip % 2)), false, false, false, 1);
			if (clickedInside(x + 70, row, 40, 21)) {
				openInputDialog(new String[] {"Key of chip " + (chip + 1), "A digit that no other chip has"}, text -> {
					int[] order = duelChips.getPieceOrder();
					order[chip] = text.length() == 1 ? text.charAt(0) : 0;
					if (duelChips.setPieceOrder(order)) {
						storeChips("duelchips.keys", DuelState.encodePieces(order));
						return true;
					}
					return false;
				});
			} else if (clickedInside(x + 118, row, 132, 21)) {
				openInputDialog(new String[] {"Items of chip " + (chip + 1), "Up to three item ids, comma-separated"}, text -> {
					duelChips.setCustomOption(chip / 2, chip % 2, text);
					storeChips("duelchips.items" + chip, text);
					return true;
				});
			}
		}
		if (clickedInside(x, y, 260, 190)) {
			setMouseClick(0);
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
				sprites[i] = loadAsset(folder + DragonFury.frameFiles[i]);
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
		int[] point = new int[2];
		mobPoint(mob, point);
		DragonFury.Placement at = DragonFury.layoutFromBounds(point[0] - 51, point[1] - 51, 102, 102, 0, false, frame);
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

	/** Draws an item's picture with its masks into the box; tint 0xAARRGGBB, -1 for none. */
	public void drawItemIcon(int itemId, int x, int y, int w, int h, int tint) {
		drawItemSprite(itemId, x, y, w, h, tint);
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

	// ---- Combat effects ----

	/** The box an actor's effects are drawn in (half their 64 x 102 figure), its foot at the foot of the sprite. */
	private static final int FIGURE_WIDTH = 32;
	private static final int FIGURE_HEIGHT = 51;
	private static final String FX = "voidscape/fx/";

	private final BossState bossState = new BossState();
	private final BossFightState bossFight = new BossFightState();
	private final GuardianRunState guardianRun = new GuardianRunState();
	private final EffectTracker chainLightning = new EffectTracker();
	private final NearbyTracker wardShields = new NearbyTracker();
	private final ScanParser cannonShots = new ScanParser();
	private final EffectCache effectCache = new EffectCache();
	private final CapeEffectCache capeEffects = new CapeEffectCache();
	private final EffectCache2 weaponEffects = new EffectCache2();
	private final PixelRestorer pixelRestorer = new PixelRestorer();
	private final RecipeDatabase shine = new RecipeDatabase();
	private final RadiusMask rangeOutline = new RadiusMask();
	/** The world pass's frame number, which the renderers' per-frame state keys on. */
	private int renderFrame;
	/** The spawn identity the last new mob got (Mob.lastUpdateTime as the trackers read it). */
	private long spawnCount;
	/** The items on the ground: item id, world tile x and y. */
	private int[] groundItemIds = new int[0];
	private int[] groundItemX = new int[0];
	private int[] groundItemY = new int[0];
	/** The potion quick drink drank last; it keeps to that potion while one is carried. */
	private ItemDefinition quickDrinkPotion;

	/** The effects' frames: the bosses' 64 x 64 sprites, the four effect sprites, each cape's eight frames. */
	private void loadEffectArt() {
		AbbotRenderer.loadAssets(loadFrames(FX + "boss/", AbbotRenderer.assetNames));
		BossStrikeOverlay.loadFrames(loadFrames(FX + "boss/", BossStrikeOverlay.assetNames));
		effectCache.load(loadFrames(FX + "effect/", EffectCache.spriteFiles));
		for (int slot = 0; slot < CapeEffectCache.EFFECT_COUNT; slot++) {
			Sprite[] frames = new Sprite[8];
			for (int frame = 0; frame < frames.length; frame++) {
				frames[frame] = loadAsset(CapeEffectCache.getEffectPath(slot, frame));
			}
			capeEffects.setSlot(slot, frames);
		}
	}

	private Sprite[] loadFrames(String folder, String[] names) {
		Sprite[] frames = new Sprite[names.length];
		for (int i = 0; i < names.length; i++) {
			frames[i] = loadAsset(folder + names[i]);
		}
		return frames;
	}

	/** The NPCs by server index, as the parsers index them; each new one gets its spawn identity. */
	private Mob[] npcsByIndex() {
		int size = 0;
		for (Mob npc : npcs) {
			size = Math.max(size, npc.bodyStyle + 1);
		}
		Mob[] byIndex = new Mob[size];
		for (Mob npc : npcs) {
			if (npc.lastUpdateTime == 0) {
				npc.lastUpdateTime = ++spawnCount;
			}
			byIndex[npc.bodyStyle] = npc;
		}
		return byIndex;
	}

	/** The combat effects' server lines; the @vsdf@ v5, v6 and v7 effects are the local player's. */
	private boolean offerToCombatEffects(String line, long now) {
		if (line.startsWith("@vsdf@v5")) {
			effectCache.offer(EffectCache.parseConfig(line), now);
		} else if (line.startsWith("@vsdf@v6")) {
			capeEffects.accept(CapeEffectCache.parseDescriptor(line), now);
		} else if (line.startsWith("@vsdf@v7")) {
			EffectCache2.EffectInfo info = EffectCache2.parse(line);
			boolean own = localPlayer != null && info != null && info.width == localPlayer.bodyStyle;
			weaponEffects.insert(info, own ? localPlayer : null, loginName.trim(), true, now);
		} else {
			Mob[] byIndex = npcsByIndex();
			return bossState.applyMessage(line, now) || bossFight.applyMessage(line, now) || guardianRun.applyMessage(line, now)
					|| chainLightning.ingestMessage(line, now, byIndex) || wardShields.applyMessage(line, now, byIndex)
					|| cannonShots.handleMessage(line, now, byIndex);
		}
		return true;
	}

	private void readGroundItems(PacketReader p) {
		int count = p.getByte();
		groundItemIds = new int[count];
		groundItemX = new int[count];
		groundItemY = new int[count];
		for (int i = 0; i < count; i++) {
			groundItemIds[i] = p.getShort();
			groundItemX[i] = p.getShort();
			groundItemY[i] = p.getShort();
		}
	}

	/** Screen corners of world tile (x, y): top-left, top-right, bottom-right, bottom-left. */
	private int[][] tileCorners(int x, int y) {
		int left = tileScreenX(x);
		int top = tileScreenY(y);
		int size = TILE_SIZE / Collision.SCALE;
		return new int[][] {{left, top}, {left + size, top}, {left + size, top + size}, {left, top + size}};
	}

	/**
	 * The world pass: the items on the ground with their shine, the boss zones' and the Guardian
	 * area's tiles (the actors put back over them), the effects on the boss, the warded NPCs and the
	 * player, the chain lightning, the cannon's shots and reach, then the zone's countdown.
	 */
	private void drawCombatEffects(Graphics g, long now) {
		AbbotRenderer.beginFrame(renderFrame);
		BossStrikeOverlay.setRenderFrame(renderFrame);
		WarningRenderer.beginFrame(renderFrame);
		HudEffects.onFrame(renderFrame);
		pixelRestorer.saveFrame();
		for (int i = 0; i < groundItemIds.length; i++) {
			ItemDefinition item = Definitions.getItemDef(groundItemIds[i]);
			int[] at = tileCorners(groundItemX[i], groundItemY[i])[0];
			if (item != null) {
				Sprite picture = shine.apply(getItemSprite(item), RecipeDatabase.getTileIndex(now));
				g.drawScaledSprite(picture, at[0], at[1], 16, 16, item.pictureMask, 0, item.blueMask, false, 0, 1);
			}
		}
		for (int[] cell : pixelRestorer.getCellIndex(bossState.zones)) {
			int[][] c = tileCorners(cell[1], cell[2]);
			AbbotRenderer.drawAbbotEffects(g, bossState, cell[0], cell[1], cell[2], c[0], c[1], c[2], c[3], now);
			BossStrikeOverlay.drawAttackBurst(g, bossState, cell[0], cell[2], cell[1], c[0], c[1], c[3], c[2], now);
			WarningRenderer.drawTrails(g, bossState, cell[0], cell[1], cell[2], c[0], c[1], c[2], c[3], now);
			HudEffects.drawMarker(g, bossState, 0, cell[1], cell[2], c[0], c[1], c[2], c[3], now);
		}
		// The Guardian's area (SLAM and WARD only): flames to move clear of, or the ward to hold inside.
		int[] area = guardianRun.isActive(now) && guardianRun.area != null ? guardianRun.area : new int[] {0, 0, -1, -1};
		for (int x = area[0]; x <= area[2]; x++) {
			for (int y = area[1]; y <= area[3]; y++) {
				int[][] c = tileCorners(x, y);
				if ("SLAM".equals(guardianRun.phase)) {
					SceneEffects.drawRisingFlame(g, c[0], c[1], c[2], c[3], guardianRun.getPhaseElapsed(now), false, x * 31 + y);
				} else {
					SceneEffects.drawSquareFrame(g, c[0], c[1], c[2], c[3], true, now, x * 31 + y);
				}
			}
		}
		pixelRestorer.restoreFrame();
		int[] at = new int[2];
		for (Mob npc : npcs) {
			mobPoint(npc, at);
			// The figure as EffectTracker reads it: walkStep and animFrame its left and top, width and
			// height its size, lastTarget the frame it was drawn in.
			int x = npc.walkStep = at[0] - FIGURE_WIDTH / 2;
			int y = npc.animFrame = at[1] + 12 - FIGURE_HEIGHT;
			npc.width = FIGURE_WIDTH;
			npc.height = FIGURE_HEIGHT;
			npc.lastTarget = renderFrame;
			if (npc.bodyStyle == bossState.actor) {
				AbbotRenderer.drawAbbot(g, bossState, Math.max(0, AbbotRenderer.phaseOf(bossState)), false, x, y, FIGURE_WIDTH, FIGURE_HEIGHT, 0, now);
				BossStrikeOverlay.drawStrikeEffects(g, bossState, BossStrikeOverlay.resolveDisplayPose(bossState, 0, now), false, x, y,
						FIGURE_WIDTH, FIGURE_HEIGHT, 0, now);
				WarningRenderer.drawWarning(g, bossState, x, y, FIGURE_WIDTH, FIGURE_HEIGHT, now);
				HudEffects.drawEffect(g, bossState, x, y, FIGURE_WIDTH, FIGURE_HEIGHT, now);
			}
			wardShields.drawTracked(g, npc, x, y, FIGURE_WIDTH, FIGURE_HEIGHT, now, true);
		}
		mobPoint(localPlayer, at);
		drawPlayerEffects(g, at[0] - FIGURE_WIDTH / 2, at[1] + 12 - FIGURE_HEIGHT, now);
		chainLightning.renderBatches(g, renderFrame, now);
		drawCannon(g, now);
		HudEffects.flushText(g);
	}

	/** The local player's cape effect, four-sprite effect and weapon effects, in its figure at (x, y). */
	private void drawPlayerEffects(Graphics g, int x, int y, long now) {
		int index = localPlayer.bodyStyle;
		String name = loginName.trim();
		CapeEffectCache.CachedEffect cape = capeEffects.findEntry(index, name, now);
		if (cape != null) {
			CapeEffectCache.ScaledBounds b = CapeEffectCache.scaleRect(x, y, FIGURE_WIDTH, FIGURE_HEIGHT, FIGURE_HEIGHT);
			Sprite frame = capeEffects.getFrame(cape.descriptor.slotIndex, Math.max(0, cape.ageMs(now)) * 8 / 800);
			g.drawSprite(frame, b.x, b.y, b.width, b.height, false, 0, -1);
		}
		// A kind 2 effect is bound to the player by index and name, a kind 1 by its index alone.
		EffectCache.CacheEntry effect = effectCache.findEntry(index, name, now);
		for (EffectCache.CacheEntry entry : effectCache.snapshot(now)) {
			if (effect == null && entry.config.kind == 1 && entry.config.width == index) {
				effect = entry;
			}
		}
		EffectCache.EffectFrame frame = effect == null ? null : effect.frameAt(now);
		EffectCache.Bounds b = EffectCache.computeBounds(x, y, FIGURE_WIDTH, FIGURE_HEIGHT, 0, frame);
		if (b != null) {
			g.drawSprite(effectCache.getFrame(frame.layer), b.left, b.top, b.width, b.height, false, 0, frame.alpha << 24 | 0xffffff);
			if (frame.step >= 0) {
				g.drawSprite(effectCache.getFrame(frame.step), b.left, b.top, b.width, b.height, false, 0, frame.fade << 24 | 0xffffff);
			}
		}
		int[] hand = SceneEffects.projectPoint(0, false, x, y, FIGURE_WIDTH, FIGURE_HEIGHT, 0);
		for (int type = 681; type <= 688; type++) {
			EffectCache2.Entry weapon = weaponEffects.find(localPlayer, name, type, now);
			if (weapon != null) {
				EffectRenderer.draw(g, type, weapon.info.flag, (int) (now - weapon.time), x, y, FIGURE_WIDTH, FIGURE_HEIGHT, 0, false, 0,
						true, renderFrame, false, hand);
			}
		}
	}

	/** Each cannon shot in flight, and the cannon's reach (8 tiles each way) while the last one flies. */
	private void drawCannon(Graphics g, long now) {
		for (ScanParser.ScanRecord shot : cannonShots.records) {
			double progress = shot == null ? 1 : shot.progressAt(now);
			if (progress < 1) {
				int[] from = tileCorners(shot.startX, shot.startY)[0];
				int[] to = tileCorners(shot.endX, shot.endY)[0];
				SceneEffects.drawTrail(g, from[0] + 8, from[1] + 8, to[0] + 8, to[1] + 8, progress);
			}
		}
		ScanParser.ScanRecord last = cannonShots.latest;
		if (last != null && last.progressAt(now) < 1) {
			for (int[] edge : rangeOutline.getCircleMask(8, 1)) {
				int[] a = tileCorners(last.startX + edge[0], last.startY + edge[1])[1];
				int[] b = tileCorners(last.startX + edge[2], last.startY + edge[3])[1];
				g.drawLine(a[0], a[1], b[0], b[1], 0xffd27a, 200);
			}
		}
	}

	/** The damage meter and the Guardian's hint at the top left, the boss panel where findPanelSlot puts it. */
	private void drawCombatHud(Graphics g, long now) {
		List<String> lines = new ArrayList<>();
		if (guardianRun.isActive(now)) {
			lines.add(guardianRun.getPhaseHint());
		}
		if (bossFight.isVisible(now)) {
			for (String line : new String[] {bossFight.getDamageLine(), bossFight.getRateLine(), bossFight.getLootLine()}) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		int meterWidth = 0;
		for (int i = 0; i < lines.size(); i++) {
			meterWidth = Math.max(meterWidth, g.textWidth(1, lines.get(i)) + 12);
			g.drawString(lines.get(i), 14, 26 + i * 14, 0xffff00, 1);
		}
		if (!bossState.isActive(now)) {
			return;
		}
		int[] slot = BossState.findPanelSlot(getGameWidth(), height(),
				new int[][] {{8, 12, meterWidth, lines.size() * 14 + 4}, {getGameWidth() - 160, INVENTORY_TOP, 152, inventoryIds.length * 36}});
		if (slot == null) {
			return;
		}
		int x = slot[0], y = slot[1], w = slot[2];
		UiTheme.drawGlassPanel(g, x, y, w, slot[3], 220);
		g.drawString(fitText(bossState.displayName(), w - 90, 1), x + 6, y + 14, UiTheme.goldTitle, 1);
		String hp = bossState.hp + "/" + bossState.maxHp;
		g.drawString(hp, x + w - 6 - g.textWidth(1, hp), y + 14, 0xffffff, 1);
		g.fillRect(x + 6, y + 18, w - 12, 5, 0x400000, 255);
		g.fillRect(x + 6, y + 18, (w - 12) * bossState.hp / bossState.maxHp, 5, 0xc02020, 255);
		String phase = "xulkari".equals(bossState.key) ? bossState.phaseDescription() : bossState.phase.replace('_', ' ');
		g.drawString(fitText(phase + " (" + bossState.remaining + ")", w - 12, 0), x + 6, y + 35, 0xffffff, 0);
		g.drawString(fitText(bossState.instruction, w - 12, 0), x + 6, y + 49, UiTheme.textBody, 0);
	}

	/** A tap on the world: the item on the ground there, else the scenery there, as the rules choose. */
	private void tapWorld() {
		if (localPlayer == null) {
			return;
		}
		int[] tile = tileAt(mouseX, mouseY);
		int x = tile[0];
		int y = tile[1];
		GroundItemAction take = GroundItemAction.GROUND_ITEM_TAKE;
		for (int i = 0; i < groundItemIds.length; i++) {
			if (groundItemX[i] == x && groundItemY[i] == y && GroundItemActions.isGroundItemUsable(take)) {
				sendCommand("grounditem take " + groundItemIds[i] + " " + x + " " + y);
				return;
			}
		}
		for (int i = 0; i < getObjectCount(); i++) {
			String action = objectAction(getObjectId(i));
			if (regionX + getObjectX(i) == x && regionY + getObjectY(i) == y && action != null) {
				sendCommand("object " + action + " " + getObjectId(i) + " " + x + " " + y);
				return;
			}
		}
	}

	/** What a tap on scenery does: a touch target's touch, a ladder's or climbing rock's first usable option; else nothing. */
	private static String objectAction(int id) {
		ObjectDefinition object = Definitions.getObject(id);
		if (InteractionRules.isTouchTarget(id, object)) {
			return object.getOption1();
		}
		if (InteractionRules.isRockClimb(id, object) || InteractionRules.isLadder(id, object)) {
			return InteractionRules.isUsableAction(object.getOption1()) ? object.getOption1() : object.getOption2();
		}
		return null;
	}

	/** The quick-drink key (Tab): the potion drunk last, else the first carried, from its slot with the fewest doses. */
	private void quickDrink() {
		InventoryItem[] items = new InventoryItem[inventoryIds.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = getInventoryItem(i);
		}
		int slot = TargetFinder.findDrink(items, items.length, quickDrinkPotion);
		if (slot >= 0) {
			quickDrinkPotion = items[slot].getItemDef();
			sendCommand("drink " + slot);
		}
	}

	/** The item in an inventory slot, noted as the inventory packet flags it. */
	public InventoryItem getInventoryItem(int slot) {
		return new InventoryItem(Definitions.getItemDef(inventoryIds[slot]), inventoryNoted[slot]);
	}

	/** The scenery of the loaded region: object id, region-local tile x and y, direction. */
	public int getObjectCount() {
		return getCollision() == null ? 0 : getCollision().getObjectCount();
	}

	public int getObjectId(int index) {
		return getCollision().getObjectId(index);
	}

	public int getObjectX(int index) {
		return getCollision().getObjectX(index);
	}

	public int getObjectY(int index) {
		return getCollision().getObjectY(index);
	}

	public int getObjectDirection(int index) {
		return getCollision().getObjectDirection(index);
	}

	// ---- Event HUDs ----

	private final GameOverlay gameOverlay = new GameOverlay(this);
	private final KillScoreboard killScoreboard = new KillScoreboard(this);
	private final RoyaleOverlay royaleOverlay = new RoyaleOverlay(this);
	private final MageBattleOverlay mageBattle = new MageBattleOverlay(this);
	private final EventDonation eventDonation = new EventDonation(this);
	private final EventVotePanel eventVotePanel = new EventVotePanel(this);
	/** The Mage Battles welcome panel shows (after its briefing line), with its ENTER THE GALLERY button. */
	private boolean mageWelcome;
	private final int[] mageWelcomePanel = new int[4];
	private final int[] mageWelcomeButton = new int[4];
	/** The vote cards' art, by card (FLATS, STAKING, ROYALE, SURVIVAL). */
	private static final String[] EVENT_ART = {"event-flats.png", "event-staking.png", "event-royale.png", "event-survival.png"};
	private int frameCounter;

	private boolean eventHudMessage(String line) {
		if (mageBattle.isBriefingMessage(line)) {
			mageWelcome = true;
			return true;
		}
		return gameOverlay.applyServerUpdate(line) || killScoreboard.parseUpdate(line) || royaleOverlay.handleMessage(line)
				|| mageBattle.handleServerMessage(line) || eventDonation.handleServerMessage(line) || eventVotePanel.parseUpdate(line);
	}

	/** The server's option menu when it is the Mage Battles god menu, else null. */
	private String[] godMenu() {
		String[] options = menuOptions;
		return options != null && mageBattle.matchesGodMenuOptions(options.length, options) ? options : null;
	}

	private void drawEventHuds() {
		gameOverlay.render();
		killScoreboard.draw();
		royaleOverlay.draw();
		royaleOverlay.drawZoneArrow();
		mageBattle.drawOverlay();
		eventVotePanel.draw(menuOptions != null || eventDonation.isActive());
		eventDonation.draw();
		if (mageWelcome) {
			int w = Math.min(420, getGameWidth() - 16);
			setRect(mageWelcomePanel, (getGameWidth() - w) / 2, Math.max(8, (height() - 270) / 2), w, 270);
			setRect(mageWelcomeButton, mageWelcomePanel[0] + (w - 200) / 2, mageWelcomePanel[1] + 230, 200, 30);
			mageBattle.drawWelcomePanel(mageWelcomePanel, mageWelcomeButton);
		}
		if (godMenu() != null) {
			// The chooser answers the god menu: a card or NOT NOW by its index, the emblem dismisses it.
			int pick = mageBattle.drawChooser();
			if (pick != Integer.MIN_VALUE) {
				selectMenuOption(Math.max(-1, pick));
				setMouseClick(0);
			}
		}
	}

	private static void setRect(int[] rect, int x, int y, int w, int h) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
	}

	private boolean eventHudsClick() {
		if (eventDonation.handleClick() || godMenu() != null) {
			return true;
		}
		if (mageWelcome && clickedInside(mageWelcomeButton[0], mageWelcomeButton[1], mageWelcomeButton[2], mageWelcomeButton[3])) {
			mageWelcome = false;
			mageBattle.clearBriefingFields();
			return true;
		}
		return mageWelcome && clickedInside(mageWelcomePanel[0], mageWelcomePanel[1], mageWelcomePanel[2], mageWelcomePanel[3])
				|| eventVotePanel.handleClick(menuOptions != null || eventDonation.isActive()) || royaleOverlay.handleClick(mouseX, mouseY, clickState)
				|| gameOverlay.clickRoom();
	}

	/**
	 * While the donation's amount is typed, or else the world editor's picker is open, the soft keyboard's text goes
	 * there key by key and the text line stays empty.
	 */
	private boolean typedKeyByKey(String text) {
		boolean donation = eventDonation.isInputActive();
		if (!donation && !worldEditor.isPickerOpen()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (donation) {
				eventDonation.handleKey(text.charAt(i));
			} else {
				editorKey(text.charAt(i));
			}
		}
		setInput("");
		return true;
	}

	/** The world editor, while on, takes a typed character, with a key code only for control keys (Enter, Delete, Esc). */
	private boolean editorKey(char ch) {
		return worldEditor.isEditorEnabled() && worldEditor.handleKey(ch, ch < ' ' ? ch : 0);
	}

	public int getFrameCounter() {
		return frameCounter;
	}

	/** The y below which overlays may start: no bar covers the top of the world view. */
	public int getOverlayTop() {
		return 0;
	}

	public int getTopInset() {
		return getOverlayTop();
	}

	public int getTopOverlayY() {
		return getOverlayTop();
	}

	/** The bottom of the HUD bar along the top of the screen, at least minimum. */
	public int getBarBottom(int minimum) {
		return Math.max(minimum, getOverlayTop());
	}

	/** The close button's side, as PanelRenderer draws it by default. */
	public int getCloseButtonSize() {
		return 20;
	}

	public int getButtonHeight() {
		return 30;
	}

	/** The panels use their larger, touch-sized layout. */
	public boolean isScaledUi() {
		return isTouchDevice();
	}

	/** A size in density-independent pixels as client pixels. */
	public int scaleUi(int px) {
		return clientContext == null ? px : clientContext.getTouchTargetClientPixels(px);
	}

	public boolean isClickInBox(int x, int y, int w, int h) {
		return clickedInside(x, y, w, h);
	}

	public boolean isClickInside(int x, int y, int w, int h) {
		return clickedInside(x, y, w, h);
	}

	public int getMouseButtonClick() {
		return getMouseClick();
	}

	public void showTextInput() {
		showKeyboard();
	}

	public void hideTextInput() {
		hideKeyboard();
	}

	public Sprite getItemSpriteId(ItemDefinition item) {
		return getItemSprite(item);
	}

	/** Draws the UI art file (loadSprite) into (x, y, w, h); nothing when it does not ship. */
	public void drawSprite(String fileName, int x, int y, int w, int h) {
		getSurface().drawSprite(loadSprite(fileName), x, y, w, h, false, 0, -1);
	}

	/** The art of a vote card. */
	public void drawEventArt(int option, int x, int y, int w, int h) {
		drawSprite(EVENT_ART[option], x, y, w, h);
	}

	/** A "::" command that opens one of these panels; the others go to the server. */
	private boolean skillingPanelsCommand(String command) {
		switch (command.trim().toLowerCase(java.util.Locale.ROOT)) {
			case "itemsondeath":
				if (localPlayer == null) {
					return false;
				}
				if (itemsOnDeath == null) {
					itemsOnDeath = new ItemsOnDeathPanel(this);
				}
				itemsOnDeath.setVisible(true);
				return true;
			case "construction":
				constructionPanel.reset();
				constructionGuide.setOpen(true);
				return true;
			case "collectionlog":
				collectionLog.show();
				return collectionLog.isFeatureEnabled();
			case "points":
			case "trackskill":
				if (!ClientConfig.S_WANT_OPENPK_POINTS) {
					return false;
				}
				if (pointsExchange == null) {
					pointsExchange = new SkillExchangePanel(this);
				}
				pointsExchange.setHidden(false);
				pointsExchange.skillMode = command.trim().equalsIgnoreCase("trackskill");
				return true;
			default:
				return false;
		}
	}

	/** The server's option menu goes to the features that draw and answer it themselves. */
	private boolean offerMenuToSkillingPanels(String[] options) {
		craftingMenu.applyRecipeList(options, options.length);
		boolean mounts = mountGuide.acceptMenu(options.length, options);
		boolean warden = borderVow.selectDialogOption(options.length, options);
		return craftingMenu.isOpen() || mounts || warden;
	}

	private void updateSkillingPanels() {
		clueCracker.pollPack();
		if (mouseWheel != 0) {
			scrollSkillingPanels(mouseWheel);
		}
	}

	/** The next obstacle of a running lap, then the home's pieces and the held piece's ghost, on the world view. */
	private void drawHomeBuilding(Graphics g) {
		mountGuide.showMountOverlay(false);
		if (localPlayer == null || !buildMenu.isBuildMode()) {
			return;
		}
		for (Object each : buildMenu.getModel().getPlacements()) {
			LayoutSyncState.Placement p = (LayoutSyncState.Placement) each;
			LayoutSyncState.PieceSpec piece = buildMenu.getModel().getPiece(p.pieceId);
			int[] size = LayoutSyncState.rotatedSize(piece == null ? null : buildMenu.getFootprint(piece.modelId), p.rotation);
			int[] box = homeBox(p.x, p.y, size, piece != null && piece.wall, p.rotation);
			g.fillRectAlpha(box[0], box[1], box[2], box[3], 0xc08040, 200);
		}
		if (buildMenu.hasGhost()) {
			int[] box = homeBox(buildMenu.getTargetX(), buildMenu.getTargetY(), buildMenu.getGhostFootprint(), buildMenu.getSelectedPiece().wall,
					buildMenu.getTargetRotation());
			g.fillRectAlpha(box[0], box[1], box[2], box[3], buildMenu.isValid() ? 0x40ff40 : 0xff4040, 140);
			g.drawRect(box[0], box[1], box[2], box[3], buildMenu.isValid() ? 0x40ff40 : 0xff4040);
		}
	}

	/** A home piece's box on the screen: its footprint, or a wall's edge (low-x on the tile's right side, low-y on its top). */
	private int[] homeBox(int tileX, int tileY, int[] size, boolean wall, int rotation) {
		int x = tileScreenX(tileX + size[0] - 1);
		int y = tileScreenY(tileY);
		return !wall ? new int[] {x, y, size[0] * 16, size[1] * 16} : rotation == 1 ? new int[] {x + 12, y, 4, 16} : new int[] {x, y, 16, 4};
	}

	private void drawSkillingPanels(Graphics g) {
		if (ClientConfig.C_EXPERIENCE_COUNTER_MODE == 2 && trackedSkill >= 0 && trackedSkill < skillExperience.length) {
			g.drawCenteredString(getGameWidth() / 2, getSkillName(trackedSkill) + " XP: " + formatAmount(skillExperience[trackedSkill]),
					UiTheme.goldHot, 0, 1, 40);
		}
		mountGuide.drawHud(false);
		clueCracker.clearHitRects();
		clueCracker.drawCollapsedStrip(g, 4, getOverlayTop() + 4, 18);
		buildMenu.render(g, ClientConfig.S_WANT_CONSTRUCTION);
		if (constructionGuide.isOpen()) {
			constructionPanel.render(g);
		}
		collectionLog.draw(g);
		clueCracker.draw(g);
		drawClueFlash(g);
		if (itemsOnDeath != null && itemsOnDeath.isVisible()) {
			itemsOnDeath.draw();
		}
		if (ironmanOpen) {
			ironman.draw(g);
			ironmanOpen = !ironman.isFinished();
		}
		if (referralText != null) {
			drawReferral(g);
		}
		if (pointsExchange != null && !pointsExchange.isHidden()) {
			pointsExchange.draw(g);
		}
		if (overlayMessages[0] != null) {
			answerBorderVow(borderVow.handleClick());
		}
		if (menuOptions != null && menuClaimed) {
			int row = craftingMenu.isOpen() ? Integer.MIN_VALUE
					: mountGuide.hasMenu() ? mountGuide.getPendingOption() : borderVow.handleDialogClick(menuOptions.length);
			if (row != Integer.MIN_VALUE) {
				mountGuide.clearSelections();
				selectMenuOption(row);
			}
		}
		craftingMenu.render();
	}

	/** Over the clue strip or Pierrot's Card: a solved riddle's flash (and its cue), the drain's glow around it. */
	private void drawClueFlash(Graphics g) {
		int[] r = clueCracker.getHitRect(clueCracker.isVisible() ? 0 : 6);
		if (r[2] <= 0) {
			return;
		}
		if (clueCracker.consumeProgress()) {
			SoundPlayer.play("cluesolve");
		}
		g.fillRectAlpha(r[0], r[1], r[2], r[3], 0xffffff, clueCracker.computeFlash(true));
		int glow = clueCracker.computeGlow(true) * 255 / 1000;
		g.fillRectAlpha(r[0] - 3, r[1] - 3, r[2] + 6, 3, UiTheme.goldHot, glow);
		g.fillRectAlpha(r[0] - 3, r[1] + r[3], r[2] + 6, 3, UiTheme.goldHot, glow);
		g.fillRectAlpha(r[0] - 3, r[1], 3, r[3], UiTheme.goldHot, glow);
		g.fillRectAlpha(r[0] + r[2], r[1], 3, r[3], UiTheme.goldHot, glow);
	}

	/** Border Vow codes: 1-16 a stat button (row * 4 + sign), 17 swear, 18 close. */
	private void answerBorderVow(int code) {
		if (code >= 1 && code <= 16) {
			String[] stats = {"attack", "strength", "defence", "ranged"};
			String[] steps = {"-5", "-1", "+1", "+5"};
			sendCommand("bordervow " + stats[(code - 1) / 4] + " " + steps[(code - 1) % 4]);
		} else if (code == 17 || code == 18) {
			overlayMessages[0] = null;
			if (code == 17) {
				sendCommand("bordervow swear");
			}
		}
	}

	/** The referral codes: the panel's frame and Close button here, its scrolling list inside. */
	private void drawReferral(Graphics g) {
		int[] panel = referralPanel();
		int w = panel[2];
		int h = panel[3];
		int[] close = {panel[0] + w / 2 - 45, panel[1] + h - 34, 90, 26};
		PanelRenderer.drawFrame(g, panel[0], panel[1], w, h);
		boolean hovered = PanelRenderer.drawToggle(g, close[0], close[1], close[2], close[3], "Close", 1, false, false, mouseX, mouseY);
		if (hovered && clickState == 1) {
			referralText = null;
			clickState = 0;
			return;
		}
		referral.draw(g, referralText, panel, close, isTouchInput(), mouseX, mouseY, mouseButtonDown, getMouseWheel());
	}

	/** The referral codes' panel, centred: x, y, width, height. */
	private int[] referralPanel() {
		int w = Math.min(400, getGameWidth() - 16);
		int h = Math.min(280, height() - 16);
		return new int[] {(getGameWidth() - w) / 2, (height() - h) / 2, w, h};
	}

	/**
	 * A click goes to the open panel (which acts on it as it draws), else to the HUDs under the
	 * pointer, else to the home's tiles in build mode; true when one of them took it.
	 */
	private boolean skillingPanelsClick() {
		if (menuClaimed && menuOptions != null || craftingMenu.isOpen() || overlayMessages[0] != null || constructionGuide.isOpen()
				|| collectionLog.getVisible() || clueCracker.isVisible()) {
			return true;
		}
		// An account panel takes the taps on its own area; the others go on as with no panel open.
		int[] referral = referralPanel();
		if (referralText != null && UiTheme.containsPoint(referral[0], referral[1], referral[2], referral[3], mouseX, mouseY)
				|| ironmanOpen && ironman.contains(mouseX, mouseY) || itemsOnDeath != null && itemsOnDeath.isVisible() && itemsOnDeath.contains(mouseX, mouseY)
				|| pointsExchange != null && !pointsExchange.isHidden() && pointsExchange.contains(mouseX, mouseY)) {
			return true;
		}
		if (clueCracker.handleStripClick(mouseX, mouseY) || buildMenu.onClick(mouseX, mouseY, clickState)) {
			clickState = 0;
			return true;
		}
		return mountGuide.claimObstacle(false) || buildMenu.isBuildMode() && tapHomeTile();
	}

	/**
	 * A tap on the world in build mode: with a piece held it becomes the target (Place builds it);
	 * with none, a tap on one of the home's pieces picks it up to move.
	 */
	private boolean tapHomeTile() {
		int x = getHoverTileX();
		int y = getHoverTileY();
		if (buildMenu.hasSelectedPiece()) {
			// A wall goes on the edge nearest the tap: low-x (1) is the tile's right side as the view draws it, low-y (0) its top.
			buildMenu.setPick(true, x, y, tileScreenX(x) + 16 - mouseX < mouseY - tileScreenY(y) ? 1 : 0);
			buildMenu.acceptPick();
			return true;
		}
		LayoutSyncState.Placement under = buildMenu.getModel().findPlacementAt(x, y, buildMenu);
		for (Object each : buildMenu.getModel().getPlacements()) {
			LayoutSyncState.Placement p = (LayoutSyncState.Placement) each;
			if ((p == under || p.x == x && p.y == y) && buildMenu.requestMove(p.id)) {
				buildMenu.selectPlacement(p.id);
				return true;
			}
		}
		return false;
	}

	private boolean skillingPanelsKey(char ch) {
		if (craftingMenu.onKeyPressed(ch)) {
			craftingMenu.onKeyReleased(ch);
			return true;
		}
		if (ch == '\b' && buildMenu.getPlacementIndex() >= 0) {
			return buildMenu.removePlacement(buildMenu.getPlacementIndex());
		}
		int option = menuClaimed && menuOptions != null ? mountGuide.optionForKey(ch - '0') : Integer.MIN_VALUE;
		if (option != Integer.MIN_VALUE) {
			selectMenuOption(option);
			return true;
		}
		return buildMenu.onKey(ch);
	}

	/** The wheel goes to the open panel under the pointer. */
	private void scrollSkillingPanels(int notches) {
		if (!constructionGuide.isOpen() || !constructionPanel.scroll(notches)) {
			collectionLog.scroll(notches);
			craftingMenu.scrollList(notches);
			buildMenu.onScroll(notches, mouseX, mouseY);
		}
	}

	public String getOverlayMessage(int index) {
		return overlayMessages[index];
	}

	// What these panels ask of the client, under the names the notes' alias groups use.

	public int getMouseButton() {
		return getMouseClick();
	}

	public int getLastMouseButton() {
		return getMouseButtonDown();
	}

	public int getTouchButton() {
		return getLastMouseButtonDown();
	}

	/** As clickedInside, and a click inside is used up. */
	public boolean consumeClick(int x, int y, int w, int h) {
		boolean inside = clickedInside(x, y, w, h);
		if (inside) {
			clickState = 0;
		}
		return inside;
	}

	public int getContentTop() {
		return getOverlayTop();
	}

	public int getContentBottom() {
		return getHudBottom();
	}

	/** {right edge, top, bottom} of the area that panels hang in from the right. */
	public int[] getOverlayBounds() {
		return new int[] {getGameWidth() - 4, getOverlayTop() + 4, getHudBottom() - 4};
	}

	/** The plain option menu's area (x, y, w, h), which side panels move away from; null when none shows. */
	public int[] getOccupiedRect() {
		if (menuOptions == null || menuClaimed) {
			return null;
		}
		int w = 0;
		for (String option : menuOptions) {
			w = Math.max(w, getGraphics().textWidth(1, option) + 4);
		}
		return new int[] {8, 4, w, menuOptions.length * 16 + 4};
	}

	public int scaleSize(int px) {
		return scaleUi(px);
	}

	public int getTouchTargetSize() {
		return scaleUi(48);
	}

	public boolean isTouchInput() {
		return ClientConfig.isTouchDevice();
	}

	public boolean isMobileLayout() {
		return ClientConfig.isMobile();
	}

	/** A drag belongs to the world only when it moves the camera, which this client has not: never. */
	public boolean isDragSuppressed() {
		return false;
	}

	/** Left and top screen edges of a world tile on the world view (16 pixels a tile; world x grows to the left). */
	public int tileScreenX(int tileX) {
		return getGameWidth() / 2 - ((tileX - regionX + 1) * TILE_SIZE - localPlayer.direction) / Collision.SCALE;
	}

	public int tileScreenY(int tileY) {
		return height() / 2 + ((tileY - regionY) * TILE_SIZE - localPlayer.kind) / Collision.SCALE;
	}

	/** The world tile under the pointer, -1 when no player stands in the world yet. */
	public int getHoverTileX() {
		return localPlayer == null ? -1 : tileAt(mouseX, mouseY)[0];
	}

	public int getHoverTileY() {
		return localPlayer == null ? -1 : tileAt(mouseX, mouseY)[1];
	}

	/** A tile is blocked while an NPC stands on it. */
	public boolean isTileBlocked(int x, int y) {
		for (Mob npc : npcs) {
			if (npc.tileX == x && npc.tileY == y) {
				return true;
			}
		}
		return false;
	}

	public int[] getInventoryItems() {
		return inventoryIds;
	}

	/** Worn items: {ids, amounts}, one of each. */
	public Object[] getEquipment() {
		int[] amounts = new int[equipmentIds.length];
		java.util.Arrays.fill(amounts, 1);
		return new Object[] {equipmentIds, amounts};
	}

	public boolean isPrayerActive(int prayer) {
		return playerVars.getOrDefault("prayer" + prayer, 0) != 0;
	}

	public int getPoints() {
		return playerVars.getOrDefault("points", 0);
	}

	public int getRunEnergy() {
		return playerVars.getOrDefault("run", 0);
	}

	public boolean isMounted() {
		return playerVars.getOrDefault("mount", 0) > 0;
	}

	/** The name of the ridden mount's item, null when not riding. */
	public String getMountName() {
		return isMounted() ? getItemName(playerVars.get("mount")) : null;
	}

	public String[] getSkillNames() {
		return SKILL_NAMES;
	}

	public int getAgilityLevel(int skill) {
		return getSkillLevel(skill);
	}

	public int getConstructionLevel() {
		return getSkillLevel(CONSTRUCTION);
	}

	/** The skills in the order of the server's skill list; Construction is the last. */
	private static final String[] SKILL_NAMES = {"Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer", "Magic",
			"Cooking", "Woodcut", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining", "Herblaw",
			"Agility", "Thieving", "Construction"};
	private static final int CONSTRUCTION = 18;
	public static int skillCount = SKILL_NAMES.length;

	public void drawImage(String fileName, int x, int y, int w, int h) {
		drawSprite(fileName, x, y, w, h);
	}

	/** An amount as the item pictures show it: thousands grouped. */
	public static String formatAmount(int amount) {
		return String.format(java.util.Locale.ROOT, "%,d", amount);
	}

	/** A carried stack held as bank notes. */
	public boolean isInventoryItemNoted(int slot) {
		return inventoryNoted[slot];
	}

	/** How many of the item are carried; noted FALSE counts only unnoted stacks, null every stack. */
	public int countInventoryItem(int itemId, Boolean noted) {
		int total = 0;
		for (int i = 0; i < inventoryIds.length; i++) {
			if (inventoryIds[i] == itemId && (noted == null || noted == inventoryNoted[i])) {
				total += inventoryAmounts[i];
			}
		}
		return total;
	}

	/** A collection log source's picture: n an NPC, s a skill, a an activity, each its own colour. */
	public void drawSourceIcon(char type, int keyA, int keyB, int x, int y, int w, int h) {
		getGraphics().fillRect(x, y, w, h, type == 'n' ? 0xb0a020 : type == 's' ? 0x3d5fcc : 0x4ba074);
		getGraphics().drawCenteredString(x + w / 2, String.valueOf(type).toUpperCase(), 0xffffff, 0, 1, y + h / 2 + 6);
	}

	/** A source's name: the NPC (keyA), the skill (keyA) or the activity number. */
	public String getSourceName(char type, int keyA, int keyB, int weight) {
		if (type == 'n') {
			return Definitions.getNpc(keyA) == null ? "NPC " + keyA : Definitions.getNpc(keyA).getName();
		}
		return type == 's' && keyA < SKILL_NAMES.length ? SKILL_NAMES[keyA] : "Activity " + keyA;
	}

	/** A source's detail: an NPC's drop weight, a skill's level (keyB), an activity's reward weight. */
	public String getSourceDetail(char type, int keyA, int keyB, int weight) {
		return type == 'n' ? "Drop, weight " + weight : type == 's' ? "Level " + keyB + " and up, weight " + weight
				: "Reward, weight " + weight;
	}

	/** False where the scene's wall already stands on the edge: 1 the tile's low-x edge, else its low-y edge. */
	public boolean canPlaceWallAt(int x, int y, int edge) {
		HeightField field = getHeightField();
		int lx = field == null ? -1 : x - field.getRegionX();
		int ly = field == null ? -1 : y - field.getRegionY();
		return !(lx >= 0 && ly >= 0 && lx < HeightField.SIZE && ly < HeightField.SIZE && (field.tiles[lx][ly] & (edge == 1 ? 2 : 1)) != 0);
	}

	/** Clue Cracker actions: 0 refresh, 1 open, 2 pull (with the begin pin). */
	public void sendClueAction(int action, long pin) {
		sendCommand("clue action " + action + " " + pin);
	}

	/** A solved puzzle board: the tiles pressed, as a 25-bit mask. */
	public void sendClueMove(int kind, long pin, int mask) {
		sendCommand("clue move " + kind + " " + pin + " " + mask);
	}

	/** Collection log actions: 0 request the log, 1 deliver the prize. */
	public void sendCollectionLogAction(int action) {
		sendCommand("collectionlog " + (action == 0 ? "request" : "deliver"));
	}

	// ---- World map, quest helper, start tracker, tutorial, slayer, patch notes ----

	/** The host's files and images (its assets); the same host as clientContext. */
	public static ClientContext clientPort;

	/** The world map; the Slayer panel puts its task marker on it. */
	public final WorldMap mapTarget = new WorldMap();
	private final QuestOverlay questOverlay = new QuestOverlay(this);
	private final QuestTracker questTracker = new QuestTracker(this);
	private final TutorialOverlay tutorialOverlay = new TutorialOverlay(this);
	private final SlayerPanel slayerPanel = new SlayerPanel(this);
	private final UpdateNotesPanel updateNotesPanel;
	/** The open state of the home-building panel, when the client has one. */
	public PanelState panelState;
	private final int[] mapTile = new int[2];
	/** Where the player last asked to walk from the map, -1 when nowhere. */
	private int walkX = -1;
	private int walkY = -1;

	/** The "Map" button that opens the world map: x, y, width, height. */
	private int[] mapButton() {
		return new int[] {getGameWidth() - 56, height() - getChatBarHeight() - 28, 48, 22};
	}

	private void drawMapButton(Graphics g) {
		int[] b = mapButton();
		UiTheme.drawButton(g, b[0], b[1], b[2], b[3], "Map", UiTheme.containsPoint(b[0], b[1], b[2], b[3], mouseX, mouseY),
				mapTarget.isVisible(), false, 1);
	}

	private void drawWorldMap(Graphics g) {
		int[] xs = new int[npcs.size()];
		int[] ys = new int[npcs.size()];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = npcs.get(i).tileX;
			ys[i] = npcs.get(i).tileY;
		}
		Mob me = localPlayer;
		mapTarget.draw(g, getGameWidth(), getGameHeight() - getChatBarHeight(), me == null ? 0 : me.tileX,
				me == null ? 0 : me.tileY, xs, ys, ClientConfig.isTouchDevice(), scaleUi(32));
		g.resetClip();
	}

	/** Acts on the world map's taps: walks, stores waypoints, opens the keyboard for its search. */
	private void handleMapInput() {
		WorldMap.InputResult result;
		while ((result = mapTarget.processPointerEvents(1, mapTile)) != WorldMap.InputResult.UI_BUTTON
				&& result != WorldMap.InputResult.OUTSIDE) {
			if (result == WorldMap.InputResult.MAP_TILE || result == WorldMap.InputResult.WAYPOINT_WALK) {
				walkTo(mapTile[0], mapTile[1]);
				mapTarget.setWaypointTarget(result == WorldMap.InputResult.WAYPOINT_WALK, mapTile[0], mapTile[1]);
			} else if (result == WorldMap.InputResult.WAYPOINT_SET) {
				mapTarget.setWaypoint(mapTarget.lastWaypointIndex(),
						new WorldMap.Waypoint(mapTile[0], mapTile[1], mapTarget.describePosition(mapTile[0], mapTile[1])));
			} else if (result == WorldMap.InputResult.SEARCH_FOCUS) {
				setInput(mapTarget.getSearchQuery());
				showKeyboard();
			}
		}
		if (mapTarget.isSearchActive()) {
			typeIntoMapSearch();
		}
		Mob me = localPlayer;
		if (me != null && me.tileX == walkX && me.tileY == walkY) {
			walkX = walkY = -1;
			mapTarget.setWaypointTarget(false, -1, -1);
		}
		mapTarget.setDestination(walkX >= 0, walkX, walkY, 0);
		boolean route = mapTarget.isRouteEnabled() && walkX >= 0 && me != null;
		mapTarget.setRoute(route ? new int[] {me.tileX, walkX} : null, route ? new int[] {me.tileY, walkY} : null, 2);
	}

	/** While the map's search field has focus, the text input types into it. */
	private void typeIntoMapSearch() {
		String query = mapTarget.getSearchQuery();
		int keep = 0;
		while (keep < query.length() && keep < chatInput.length() && query.charAt(keep) == chatInput.charAt(keep)) {
			keep++;
		}
		for (int i = query.length(); i > keep; i--) {
			mapTarget.keyPressed('\b', 0);
		}
		for (int i = keep; i < chatInput.length(); i++) {
			mapTarget.keyPressed(chatInput.charAt(i), 0);
		}
	}

	/** Asks the server to walk the player to the world tile. */
	public void walkTo(int x, int y) {
		walkX = x;
		walkY = y;
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.WALK);
			out.buffer.putShort(x);
			out.buffer.putShort(y);
			out.finishPacket();
		}
	}

	public void sendQuestAction(int action, int questId, int value, long stamp) {
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.QUEST_ACTION);
			out.buffer.putByte(action);
			out.buffer.putInt(questId);
			out.buffer.putInt(value);
			out.buffer.putLong(stamp);
			out.finishPacket();
		}
	}

	public void sendTutorialEvent(int event, int a, int b) {
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.TUTORIAL_EVENT);
			out.buffer.putByte(event);
			out.buffer.putInt(a);
			out.buffer.putInt(b);
			out.finishPacket();
		}
	}

	/** A Slayer action with the snapshot time of the state it was taken on. */
	public void sendAction(int action, int value, long stamp) {
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.SLAYER_ACTION);
			out.buffer.putByte(action);
			out.buffer.putInt(value);
			out.buffer.putLong(stamp);
			out.finishPacket();
		}
	}

	/** Asks for the notes of a release (kind 1: one revision's body). */
	public void requestUpdateNotes(int kind, int revisionId) {
		PacketWriter out = packetHandler.getClientStream();
		if (out != null) {
			out.newPacket(Opcodes.UPDATE_NOTES);
			out.buffer.putByte(kind);
			out.buffer.putInt(revisionId);
			out.finishPacket();
		}
	}

	public void drawItemIcon(int itemId, int x, int y, int w, int h) {
		drawItemSprite(itemId, x, y, w, h, -1);
	}

	public void drawDefinition(NpcDef npc, int x, int y, int w, int h) {
		drawNpcSprite(npc, x, y, w, h);
	}

	// The region's walls (local tiles), as the scene holds them.
	public int getWallObjectCount() { return getCollision() == null ? 0 : getCollision().getWallObjectCount(); }
	public int getWallObjectId(int i) { return getCollision().getWallObjectId(i); }
	public int getWallObjectX(int i) { return getCollision().getWallObjectX(i); }
	public int getWallObjectY(int i) { return getCollision().getWallObjectY(i); }

	public QuestOverlay getQuestOverlay() {
		return questOverlay;
	}

	public UpdateNotesPanel getUpdateNotesPanel() {
		return updateNotesPanel;
	}

	/** The quest helper's panel is the overlay other panels keep clear of. */
	public boolean getOverlayBounds(int[] out) {
		return questOverlay.getPanelBounds(out);
	}

	/** The world map is the one tab this client has (tutorial tab 7). */
	public boolean isTabOpen(int tab) {
		return tab == 7 && mapTarget.isVisible();
	}

	/** The bounds of the control that opens a tab, and in out[4] 0: the tab's own button. */
	public boolean getTabButtonBounds(int tab, int[] out) {
		if (tab != 7) {
			return false;
		}
		System.arraycopy(mapButton(), 0, out, 0, 4);
		out[4] = 0;
		return true;
	}

	/** The client has no spell book. */
	public boolean getSpellButtonBounds(int spell, int[] out) {
		return false;
	}

	public int getSelectedSpell() {
		return -1;
	}

	public String getSkillName(int skill) {
		return skill >= 0 && skill < SKILL_NAMES.length ? SKILL_NAMES[skill] : null;
	}

	/** The quest's name from the definitions; with none the quest helper names it "Quest". */
	public String getQuestName(int questId) {
		return Definitions.getQuestName(questId);
	}

	/** The tutorial's effects: 0 all, 1 without sparkles and particles on a low-end device. */
	public int getUiMode() {
		return ClientConfig.isLowEndDevice() ? 1 : 0;
	}

	public boolean isUiHidden() {
		return false;
	}

	public boolean isTouchMode() {
		return ClientConfig.isTouchDevice();
	}

	/** Sound is off until the player turns it on; the tutorial then offers "Sound on". */
	public boolean isSoundAvailable() {
		return !SoundPlayer.enabled;
	}

	public void toggleSound() {
		SoundPlayer.enabled = !SoundPlayer.enabled;
	}

	public void onTutorialStarted() {
		showMessage(false, null, "@cya@Tutorial started", MessageType.QUEST, 0, null);
	}

	/** A new session starts the guides afresh. */
	private void resetGuides() {
		questOverlay.resetAll();
		questTracker.reset();
		tutorialOverlay.reset();
		slayerPanel.reset();
		updateNotesPanel.reset();
		mapTarget.setVisible(false);
	}

	public int getFrameCount() {
		return getFrameCounter();
	}

	public int getAnimTick() {
		return getFrameCounter();
	}

	public int getTopBarHeight() {
		return getOverlayTop();
	}

	/** The bottom of the top bar, under which the patch-notes banner sits. */
	public int getViewportBottom() {
		return getOverlayTop();
	}

	/** The height of the chat area and the input bar at the bottom. */
	public int getChatBarHeight() {
		return BAR_HEIGHT + 18 + CHAT_LINES * 14;
	}

	public int getLastMouseClick() {
		return getMouseClick();
	}

	public void consumeInput(int value) {
		setMouseClick(value);
	}

	public void setLastMouseClick(int value) {
		setMouseClick(value);
	}

	// What covers the game view, as the patch-notes banner asks before it shows.
	/** The server's option menu while it is open, else null. */
	public Object getOpenDialog() {
		return menuOptions;
	}

	public boolean isMenuOpen() {
		return isBlockingDialogOpen();
	}

	/** "worldMap" while the world map is open, else null. */
	public String getActiveInterface() {
		return mapTarget.isVisible() ? "worldMap" : null;
	}

	public boolean isWindowOpen() {
		return mapTarget.isVisible() || slayerPanel.isVisible();
	}

	public boolean isPopupOpen() {
		return tutorialOverlay.isTaskPanelShown();
	}

	public boolean isPromptOpen() {
		return false;
	}

	public boolean isInputActive() {
		return mapTarget.isSearchActive();
	}

	public boolean isTransitionActive() {
		return false;
	}

	/** A part of a fuller client's screen (side panel, interface manager, overlay); this client has none. */
	public interface ScreenPart {
		boolean isExpanded();

		boolean isBusy();

		ScreenPart getCurrentScreen();

		boolean isModal();

		boolean isShown();
	}

	public ScreenPart getSidePanel() {
		return null;
	}

	public ScreenPart getInterfaceManager() {
		return null;
	}

	public ScreenPart getOverlay() {
		return null;
	}

	// ---- World editor ----

	private final LandscapeHost editorHost = new LandscapeHost(this);
	/** The world editor's panel, opened by "::editor" unless the editor is locked. */
	private final app.overlay.LandscapeEditor worldEditor = new app.overlay.LandscapeEditor(this, editorHost);
	/** The world tile a press outside the editor's panel began on (x -1: none), and whether its drag paints. */
	private int editorPressX = -1;
	private int editorPressY;
	private boolean editorStroke;
	/** Screen offsets of the eight directions, north first, then north-west, west and on round (west is left). */
	private static final int[] DIRECTION_X = {0, -1, -1, -1, 0, 1, 1, 1};
	private static final int[] DIRECTION_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

	private boolean editorCommand(String command) {
		if (!command.equals("editor")) {
			return false;
		}
		worldEditor.enterEditor();
		return true;
	}

	/** The account, world and source the editor's draft belongs to. */
	String editorIdentity() {
		return loginName.trim() + "@" + ClientConfig.SERVER_IP + ":" + ClientConfig.SERVER_PORT;
	}

	/** The world tile under a point of the top-down view. */
	private int[] tileAt(int x, int y) {
		return new int[] {regionX + Math.floorDiv(localPlayer.direction - (x + 1 - getGameWidth() / 2) * Collision.SCALE, TILE_SIZE),
				regionY + Math.floorDiv((y - height() / 2) * Collision.SCALE + localPlayer.kind, TILE_SIZE)};
	}

	/** A press goes to the editor's panel; on the world it selects the tile (not in Navigate) and may start a stroke. */
	private boolean editorPress() {
		editorPressX = -1;
		if (!worldEditor.isEditorEnabled()) {
			return false;
		}
		worldEditor.mouseMove(mouseX, mouseY);
		if (worldEditor.mouseEvent(mouseX, mouseY, mouseButtonDown, mouseButtonDown)) {
			return true;
		}
		if (localPlayer == null || onChatLines()) {
			return false;
		}
		int[] tile = tileAt(mouseX, mouseY);
		editorPressX = tile[0];
		editorPressY = tile[1];
		editorStroke = false;
		if (!worldEditor.isNavigateMode()) {
			worldEditor.setHoverTile(tile[0], tile[1]);
			try {
				int[] f = editorHost.inspectTerrain(tile[0], tile[1]);
				int plane = Math.floorDiv(tile[1], 944);
				int y = tile[1] - plane * 944;
				worldEditor.setInspection(0, tile[0], tile[1], plane, Math.floorDiv(tile[0] + 2304, 48), Math.floorDiv(y + 1776, 48),
						Math.floorMod(tile[0], 48), Math.floorMod(y, 48), f[0], f[1], f[2], f[3], f[4], f[5], f[6], 0, false, false, "");
			} catch (IllegalArgumentException e) {
				worldEditor.showError(e.getMessage());
			}
		}
		return true;
	}

	/** A move with the button held drags the panel, or paints once it leaves the pressed tile (Terrain). */
	private void editorDrag() {
		worldEditor.mouseMove(mouseX, mouseY);
		if (mouseButtonDown == 0 || !worldEditor.isEditorEnabled()) {
			return;
		}
		if (editorPressX < 0) {
			worldEditor.mouseEvent(mouseX, mouseY, mouseButtonDown, 0);
			return;
		}
		int[] tile = tileAt(mouseX, mouseY);
		if (!editorStroke && (tile[0] != editorPressX || tile[1] != editorPressY)) {
			editorStroke = worldEditor.onMouseDrag(true, true, editorPressX, editorPressY);
		}
		if (editorStroke) {
			worldEditor.onMouseDrag(true, true, tile[0], tile[1]);
		}
	}

	/** A release ends a stroke, which the editor then applies as one batch. */
	private void editorRelease() {
		if (worldEditor.isEditorEnabled()) {
			worldEditor.mouseEvent(mouseX, mouseY, 0, 0);
			if (editorStroke) {
				int[] tile = tileAt(mouseX, mouseY);
				worldEditor.onMouseDrag(false, false, tile[0], tile[1]);
			}
		}
		editorStroke = false;
		editorPressX = -1;
	}

	/**
	 * The editor's marks on the world view: the canvas edge (green; on the Size tab the proposed
	 * one yellow), the selected tile (green) and the placements (scenery violet, walls grey, NPCs
	 * gold), each with a line for its facing (a wall's line lies along it).
	 */
	private void drawEditorMarks(Graphics g) {
		if (!worldEditor.isEditorEnabled() || localPlayer == null) {
			return;
		}
		int[] canvas = editorHost.getLandscapeRect();
		int[] proposed = worldEditor.isCanvasMode() && !java.util.Arrays.equals(worldEditor.readRegion(), canvas) ? worldEditor.readRegion() : null;
		for (int[] box : new int[][] {canvas, proposed}) {
			if (box != null) {
				g.drawRect(tileScreenX(box[2]), tileScreenY(box[1]), (box[2] - box[0] + 1) * 16, (box[3] - box[1] + 1) * 16, box == canvas ? 0x00ff00 : 0xffff00);
			}
		}
		if (worldEditor.selectedX() >= 0) {
			g.drawRect(tileScreenX(worldEditor.selectedX()), tileScreenY(worldEditor.selectedY()), 16, 16, 0x00ff00);
		}
		LandscapeEditor model = editorHost.model();
		for (Placement p : model == null ? new Placement[0] : model.getVisiblePlacements()) {
			int x = tileScreenX(p.x) + 8;
			int y = tileScreenY(p.y) + 8;
			int d = p.kind == 1 ? new int[] {2, 0, 1, 3}[p.rotation] : p.rotation;
			int back = p.kind == 1 ? -7 : 0;
			g.fillRect(x - 4, y - 4, 9, 9, p.kind == 0 ? 0xb070ff : p.kind == 1 ? 0xc8c8c8 : 0xffc830);
			g.drawLine(x + DIRECTION_X[d] * back, y + DIRECTION_Y[d] * back, x + DIRECTION_X[d] * 7, y + DIRECTION_Y[d] * 7, 0xffffff, 255);
		}
	}

	/** An NPC definition's picture in a box: its sprite, else a plain shape, red for one that can be attacked. */
	public void drawNpcSprite(model.NpcDef npc, int x, int y, int w, int h) {
		Sprite sprite = npcSprite(npc);
		if (sprite != null) {
			getSurface().drawSprite(sprite, x, y, w, h, false, 0, -1);
		} else {
			getSurface().fillRect(x + w / 4, y, w / 2, h, npc.attackable ? 0xc04040 : 0x4070c0);
		}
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
			if (e[0] <= MOVE && loggedIn) {
				mapTarget.queuePointer(e[0], e[1], e[2]);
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
					editorRelease();
					break;
				case MOVE:
					mouseX = e[1];
					mouseY = e[2];
					editorDrag();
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
			} else if (saved != null && mouseX >= forgetButton()[0] && mouseX < forgetButton()[0] + forgetButton()[2]
					&& mouseY >= forgetButton()[1] && mouseY < forgetButton()[1] + forgetButton()[3]) {
				forgetSavedLogin(false);
			} else if (mouseX >= left && mouseX < left + 200 && mouseY >= accountsTop() && mouseY < accountsTop() + savedAccounts.accounts().size() * 28) {
				showAccounts(savedLogins.select(savedAccounts.accounts().get((mouseY - accountsTop()) / 28).getUsername()), true);
				chatInput = loginField == 0 ? loginName : loginPassword;
				chatRevision++;
			} else if (!savedAccounts.accounts().isEmpty() && UiTheme.containsPoint(forgetAllButton()[0], forgetAllButton()[1], forgetAllButton()[2],
					forgetAllButton()[3], mouseX, mouseY)) {
				forgetSavedLogin(true);
			}
			return;
		}
		if (panelsClick()) {
			return;
		}
		if (menuOptions != null && !menuTakenByFeatures()) {
			for (int i = 0; i < menuOptions.length; i++) {
				int y = 20 + i * 16;
				if (mouseX >= 8 && mouseX < 12 + getGraphics().textWidth(1, menuOptions[i]) && mouseY > y - 13 && mouseY <= y + 3) {
					selectMenuOption(i);
					setMouseClick(0);
					return;
				}
			}
		}
		if (onChatLines()) {
			showKeyboard();
		} else {
			tapWorld();
		}
	}

	/** The pointer is on the chat lines, whose tap brings up the keyboard. */
	private boolean onChatLines() {
		return mouseY >= height() - 2 - CHAT_LINES * 14;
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
		if (!launchAllowed) {
			return;
		}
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
		sendLogin(name, loginPassword);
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
		if (typedKeyByKey(text)) {
			return chatInput;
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
		if (inputDialogLines != null) {
			submitInputDialog();
			return true;
		}
		if (eventDonation.handleKey('\n') || worldEditor.isPickerOpen() && editorKey('\n')) {
			return true;
		}
		String line = chatInput.trim();
		setInput("");
		if (line.isEmpty()) {
			return false;
		}
		if (line.startsWith("::")) {
			String command = line.substring(2);
			if (!editorCommand(command) && !worldView.command(command) && (customCommands == null || !customCommands.test(command)) && !featureCommand(command)) {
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
		showMessage(false, null, sessionName + ": " + line, MessageType.CHAT, 0, null);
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
		if (chatLines.size() > CHAT_HISTORY) {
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
		menuClaimed = false;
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
			Sprite[] sprites = surface == null ? null : surface.sprites;
			synchronized (frameLock) {
				surface = new Canvas(width, height);
				surface.sprites = sprites;
				frame = new int[width * height];
			}
		}
	}

	private void draw() {
		Graphics g = getSurface();
		frameCounter++;
		g.fillRect(0, 0, getGameWidth(), getGameHeight(), 0x000000);
		if (!loggedIn) {
			drawLogin(g);
			return;
		}
		if (loadingText != null) {
			g.drawCenteredString(getGameWidth() / 2, loadingText, 0xffffff, 0, 1, getGameHeight() / 2);
			return;
		}
		drawWorld(g);
		drawWorldEffects(g);
		drawInventory(g);
		drawPanels(g);
		drawChat(g);
		if (menuOptions != null && !menuTakenByFeatures() && !drawGuildMenu()) {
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
		if (saved != null) {
			int[] b = forgetButton();
			g.fillRect(b[0], b[1], b[2], b[3], 0x6e3c3c);
			g.drawRect(b[0], b[1], b[2], b[3], 0xffffff);
			g.drawCenteredString(b[0] + b[2] / 2, "Forget", 0xffffff, 0, 1, b[1] + 18);
		}
		int y = accountsTop();
		for (StoredAccount account : savedAccounts.accounts()) {
			g.fillRect(left, y, 200, 24, 0x202020);
			g.drawRect(left, y, 200, 24, account == saved ? 0xffff00 : 0x808080);
			g.drawString(fitText(account.getDisplayName() + " (combat " + account.getCombatLevel() + ")", 188, 1), left + 6, y + 17, 0xffffff, 1);
			y += 28;
		}
		if (!savedAccounts.accounts().isEmpty()) {
			int[] b = forgetAllButton();
			g.fillRect(b[0], b[1], b[2], b[3], 0x6e3c3c);
			g.drawRect(b[0], b[1], b[2], b[3], 0xffffff);
			g.drawCenteredString(cx, "Forget all", 0xffffff, 0, 1, b[1] + 17);
		}
		g.drawCenteredString(cx, loginStatus, 0xffff00, 0, 1, top + 160);
	}

	private void drawField(Graphics g, String label, String value, int x, int y, boolean focused) {
		g.fillRect(x, y, 200, 30, 0x202020);
		g.drawRect(x, y, 200, 30, focused ? 0xffff00 : 0x808080);
		g.drawString(label + " " + value + (focused ? "*" : ""), x + 6, y + 19, 0xffffff, 1);
	}

	/** The scene around the player (Collision draws it top-down), the mobs over it. */
	private void drawWorld(Graphics g) {
		g.fillRect(0, 0, getGameWidth(), height(), 0x1e3c1e);
		if (getCollision() == null) {
			drawGround(g);
		}
		if (localPlayer == null) {
			return;
		}
		int[] at = new int[2];
		worldView.draw(g, height(), localPlayer.direction, localPlayer.kind, System.currentTimeMillis());
		pixelRestorer.beginFrame(++renderFrame, g.pixels, getGameWidth(), height(), bossState.isActive(System.currentTimeMillis()));
		for (Mob npc : npcs) {
			mobPoint(npc, at);
			pixelRestorer.computeRegion(at[0] - 8, at[1] - 12, 16, 24, 16);
			drawNpc(g, npc, at[0], at[1]);
			pixelRestorer.recordChanges();
		}
		mobPoint(localPlayer, at);
		pixelRestorer.computeRegion(at[0] - 3, at[1] - 3, 6, 6, 16);
		g.fillRect(at[0] - 3, at[1] - 3, 6, 6, 0xffffff);
		pixelRestorer.recordChanges();
	}

	private void mobPoint(Mob mob, int[] at) {
		at[0] = getGameWidth() / 2 - (mob.direction - localPlayer.direction) / Collision.SCALE;
		at[1] = height() / 2 + (mob.kind - localPlayer.kind) / Collision.SCALE;
	}

	private void drawChat(Graphics g) {
		int y = height() - 18;
		for (int i = chatLines.size() - 1; i >= 0 && y > height() - 18 - CHAT_LINES * 14; i--) {
			if (shownInChatTab(chatTypes.get(i))) {
				g.drawString(chatLines.get(i), 6, y, chatTypes.get(i) == MessageType.CHAT ? 0xffff00 : 0xffffff, 1);
				y -= 14;
			}
		}
		drawChatTabs(g);
		g.drawString(sessionName + ": " + chatInput + "*", 6, height() - 2, 0x00ffff, 1);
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

	/** Frames drawn so far. */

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

	/** How many of the item are carried unnoted, over all slots. */
	public int getInventoryCount(int itemId) {
		return countInventoryItem(itemId, Boolean.FALSE);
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

	/** A countdown of server ticks in whole seconds, rounded up. */
	public static int countdownValue(int remainingTicks) {
		return (remainingTicks * tickDuration() + 999) / 1000;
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
