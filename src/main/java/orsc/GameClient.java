package orsc;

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
import app.state.MessageType;
import app.state.StateAction;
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
import net.Opcodes;
import net.PacketReader;
import net.PacketWriter;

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
	private int frameCount;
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
				menuClaimed = offerMenuToFeatures(options);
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
		return offerSkillingPanels(line);
	}

	/** Offers the server's option menu to the features; true when one draws and answers it itself. */
	private boolean offerMenuToFeatures(String[] options) {
		return offerMenuToSkillingPanels(options);
	}

	/** Offers a "::" command to the features first; true when one handled it (not sent). */
	private boolean panelsCommand(String command) {
		return skillingPanelsCommand(command);
	}

	/** Each tick, after the mobs moved. */
	private void updateFeatures() {
		updateSkillingPanels();
	}

	/** The world-pass effects, over the world view. */
	private void drawWorldEffects(Graphics g) {
		drawHomeBuilding(g);
	}

	/** The features' HUDs and panels, over the world and under chat and menus. */
	private void drawPanels(Graphics g) {
		drawSkillingPanels(g);
	}

	/** A click goes to the open panels first; true when one handled it. */
	private boolean panelsClick() {
		return skillingPanelsClick();
	}

	/** A key goes to the open panels first; true when one took it. */
	private boolean panelsKey(char ch) {
		return skillingPanelsKey(ch);
	}

	// ---- Skilling and account panels (issue 14) ----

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
	/** The open number input: the opcode its value goes out with (-1 closed) and what it asks. */
	private int inputDialogAction = -1;
	private StateAction inputDialogState;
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
			g.fillRectAlpha(tileScreenX(p.x), tileScreenY(p.y), size[0] * 16, size[1] * 16, 0xc08040, 200);
		}
		if (buildMenu.hasGhost()) {
			int[] size = buildMenu.getGhostFootprint();
			int x = tileScreenX(buildMenu.getTargetX());
			int y = tileScreenY(buildMenu.getTargetY());
			g.fillRectAlpha(x, y, size[0] * 16, size[1] * 16, buildMenu.isValid() ? 0x40ff40 : 0xff4040, 140);
			g.drawRect(x, y, size[0] * 16, size[1] * 16, buildMenu.isValid() ? 0x40ff40 : 0xff4040);
		}
	}

	private void drawSkillingPanels(Graphics g) {
		mountGuide.drawHud(false);
		clueCracker.clearHitRects();
		clueCracker.drawCollapsedStrip(g, 4, getOverlayTop() + 4, 18);
		buildMenu.render(g, ClientConfig.S_WANT_CONSTRUCTION);
		if (constructionGuide.isOpen()) {
			constructionPanel.render(g);
		}
		collectionLog.draw(g);
		clueCracker.draw(g);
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
		if (inputDialogAction >= 0) {
			int w = Math.min(420, getGameWidth() - 16);
			int x = (getGameWidth() - w) / 2;
			int y = height() / 2 - 40;
			UiTheme.drawGlassPanel(g, x, y, w, 70, 230);
			g.drawCenteredString(getGameWidth() / 2, inputDialogState.prompt, UiTheme.goldHeader, 0, 1, y + 24);
			g.drawCenteredString(getGameWidth() / 2, chatInput + "*", UiTheme.textBody, 0, 1, y + 50);
		}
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
		int w = Math.min(400, getGameWidth() - 16);
		int h = Math.min(280, height() - 16);
		int[] panel = {(getGameWidth() - w) / 2, (height() - h) / 2, w, h};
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

	/**
	 * A click goes to the open panel (which acts on it as it draws), else to the HUDs under the
	 * pointer, else to the home's tiles in build mode; true when one of them took it.
	 */
	private boolean skillingPanelsClick() {
		if (menuClaimed && menuOptions != null || inputDialogAction >= 0 || craftingMenu.isOpen() || overlayMessages[0] != null
				|| referralText != null || ironmanOpen || itemsOnDeath != null && itemsOnDeath.isVisible() || constructionGuide.isOpen()
				|| collectionLog.getVisible() || clueCracker.isVisible()
				|| pointsExchange != null && !pointsExchange.isHidden()) {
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
			buildMenu.setPick(true, x, y, 0);
			buildMenu.acceptPick();
			return true;
		}
		for (Object each : buildMenu.getModel().getPlacements()) {
			LayoutSyncState.Placement p = (LayoutSyncState.Placement) each;
			if (p.x == x && p.y == y && buildMenu.requestMove(p.id)) {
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

	/** Enter in a number input: its value goes out with the input's opcode. */
	private boolean submitInputDialog() {
		int value = parseIntOr(chatInput, -1);
		PacketWriter out = packetHandler.getClientStream();
		if (value > 0 && out != null) {
			out.newPacket(inputDialogAction);
			out.buffer.putInt(value);
			out.finishPacket();
		}
		inputDialogAction = -1;
		setInput("");
		hideKeyboard();
		return true;
	}

	/** Opens a number input whose value goes out as packet action (a MenuActions opcode). */
	public void openInputDialog(int action, StateAction state, boolean numeric) {
		inputDialogAction = action;
		inputDialogState = state;
		setInput("");
		showKeyboard();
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

	/** Was this frame's click inside the rectangle? */
	public boolean clickedInside(int x, int y, int w, int h) {
		return clickState == 1 && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	/** As clickedInside, and a click inside is used up. */
	public boolean consumeClick(int x, int y, int w, int h) {
		boolean inside = clickedInside(x, y, w, h);
		if (inside) {
			clickState = 0;
		}
		return inside;
	}

	/** The top of the area that overlays may use: the world view has no bar above it. */
	public int getOverlayTop() {
		return 0;
	}

	public int getTopInset() {
		return getOverlayTop();
	}

	public int getContentTop() {
		return getOverlayTop();
	}

	/** The bottom of the area that overlays may use: the world view's, above the input bar. */
	public int getHudBottom() {
		return height();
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

	/** A size in density-independent pixels as client pixels. */
	public int scaleUi(int px) {
		return clientContext == null ? px : clientContext.getTouchTargetClientPixels(px);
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

	public int getRegionBaseX() {
		return getRegionX();
	}

	public int getRegionBaseY() {
		return getRegionY();
	}

	/** Left and top screen edges of a world tile on the world view (16 pixels a tile). */
	public int tileScreenX(int tileX) {
		return getGameWidth() / 2 + ((tileX - regionX) * TILE_SIZE - localPlayer.direction) / 8;
	}

	public int tileScreenY(int tileY) {
		return height() / 2 + ((tileY - regionY) * TILE_SIZE - localPlayer.kind) / 8;
	}

	/** The world tile under the pointer, -1 when no player stands in the world yet. */
	public int getHoverTileX() {
		return localPlayer == null ? -1 : regionX + Math.floorDiv(localPlayer.direction + (mouseX - getGameWidth() / 2) * 8, TILE_SIZE);
	}

	public int getHoverTileY() {
		return localPlayer == null ? -1 : regionY + Math.floorDiv(localPlayer.kind + (mouseY - height() / 2) * 8, TILE_SIZE);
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

	public String getItemName(int itemId) {
		ItemDefinition item = Definitions.getItemDef(itemId);
		return item == null ? "Item " + itemId : item.getName();
	}

	/** Item pictures by sprite id: the art has none yet, so each is a plain shape in a colour of its own. */
	private final Map<Integer, Sprite> itemPictures = new HashMap<>();

	public Sprite getItemSprite(ItemDefinition item) {
		return itemPictures.computeIfAbsent(item == null ? 0 : item.spriteID, id -> {
			int colour = 0xff000000 | java.awt.Color.HSBtoRGB(id * 0.137f % 1, 0.6f, 0.9f);
			int[] pixels = new int[48 * 32];
			for (int y = 4; y < 28; y++) {
				for (int x = 10; x < 38; x++) {
					pixels[y * 48 + x] = colour;
				}
			}
			return new Sprite(pixels, 48, 32);
		});
	}

	/** Draws the item's picture into the box; tint 0xAARRGGBB shades it, -1 draws it plain. */
	public void drawItemIcon(int itemId, int x, int y, int w, int h, int tint) {
		ItemDefinition item = Definitions.getItemDef(itemId);
		getGraphics().drawScaledSprite(getItemSprite(item), x, y, w, h, item == null ? 0 : item.getPictureMask(), 0,
				item == null ? 0 : item.getBlueMask(), false, 0, 1, tint);
	}

	public void drawItemSprite(int itemId, int x, int y, int w, int h, int tint) {
		drawItemIcon(itemId, x, y, w, h, tint);
	}

	/** Draws a named picture into the box: a plain placeholder square with the name's first letter. */
	public void drawSprite(String fileName, int x, int y, int w, int h) {
		getGraphics().fillRect(x, y, w, h, 0x6a4fa0);
		getGraphics().drawCenteredString(x + w / 2, fileName.substring(0, 1).toUpperCase(), 0xffffff, 0, 0, y + h / 2 + 4);
	}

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

	/** The client keeps no walls of the scene, so no wall stands on any edge. */
	public boolean canPlaceWallAt(int x, int y, int edge) {
		return true;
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
		if (inputDialogAction >= 0) {
			return submitInputDialog();
		}
		String line = chatInput.trim();
		setInput("");
		if (line.isEmpty()) {
			return false;
		}
		if (line.startsWith("::")) {
			String command = line.substring(2);
			if ((customCommands == null || !customCommands.test(command)) && !panelsCommand(command)) {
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
			surface = new Canvas(width, height);
			synchronized (frameLock) {
				frame = new int[width * height];
			}
		}
	}

	private void draw() {
		frameCount++;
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
		if (menuOptions != null && !menuClaimed) {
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

	/** Frames drawn so far. */
	public int getFrameCount() {
		return frameCount;
	}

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
