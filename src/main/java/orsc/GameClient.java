package orsc;

import app.lighting.Collision;
import app.lighting.HeightField;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.history.UiTheme;
import app.overlay.CrackerGame;
import app.overlay.EventDonation;
import app.overlay.EventVotePanel;
import app.overlay.GameOverlay;
import app.overlay.HalloweenCrackers;
import app.overlay.KillScoreboard;
import app.overlay.MageBattleOverlay;
import app.overlay.PokerTable;
import app.overlay.RoyaleOverlay;
import app.state.MessageType;
import client.ClientContext;
import data.Definitions;
import graphics.Canvas;
import graphics.Graphics;
import graphics.Sprite;
import java.io.File;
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
import util.ArchiveStore;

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
				offerMenuToFeatures(options);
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
				// The region is the 2x2 block of 48-tile sectors that keeps the player central.
				int newRegionX = HeightField.originX(x);
				int newRegionY = HeightField.originY(y);
				if (localPlayer == null || newRegionX != regionX || newRegionY != regionY) {
					regionX = newRegionX;
					regionY = newRegionY;
					localPlayer = placeMob(localPlayer == null ? new Mob() : localPlayer, index, x, y, true);
					loadRegion(x, y);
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
		return eventHudMessage(line) || pokerTable.handleMessage(line) || crackerGame.acceptMessage(line)
				|| halloweenCrackers.acceptFound(line, System.currentTimeMillis()) || line.startsWith("@vshalloweencampaign@")
				|| crackerFortune.handleMessage(line) || crackerFortune.handleVoidMessage(line) || crackerFortune.handleLegacyMessage(line)
				|| crackerFortune.handleEventMessage(line) || crackerFortune.handleClueMessage(line)
				|| crackerFortune.handleHalloweenMessage(line) || crackerFortune.handleFortuneMessage(line);
	}

	/** A server option menu arrived: a feature may answer it with its own panel. */
	private void offerMenuToFeatures(String[] options) {
		fortuneMenuActive = crackerFortune.handleOption(options, options.length);
		mageBattle.resetSync();
	}

	/** The open server menu is shown by a feature's panel instead of the plain list. */
	private boolean menuTakenByFeatures() {
		return fortuneMenuActive || trickMenu() != null || godMenu() != null;
	}

	/** Each tick, after the mobs moved. */
	private void updateFeatures() {
		killScoreboard.tick();
	}

	/** The world-pass effects, over the world view. */
	private void drawWorldEffects(Graphics g) {
		royaleOverlay.drawDangerTiles();
	}

	/** The features' HUDs and panels, over the world and under chat and menus. */
	private void drawPanels(Graphics g) {
		drawEventHuds();
		pokerTable.draw(g);
		drawTrickGame();
		halloweenCrackers.draw(this, g, getGameWidth() / 2, 8, System.currentTimeMillis());
		if (awaitingRoll) {
			crackerFortune.draw();
		}
	}

	/** A click goes to the open panels first; true when one handled it. */
	private boolean panelsClick() {
		if (inputDialogLines != null) {
			inputDialogClick();
			return true;
		}
		return eventHudsClick() || awaitingRoll || pokerTable.isClaimed() || trickMenu() != null || crackerGame.isActive()
				|| halloweenCrackers.hitTest(mouseX, mouseY, System.currentTimeMillis());
	}

	/** A key goes to the open panels first; true when one took it. */
	private boolean panelsKey(char ch) {
		String[] options = menuOptions;
		if (ch == 27 && inputDialogLines != null) {
			cancelInputDialog();
		} else if (eventDonation.handleKey(ch)) {
			return true;
		} else if (ch == 27 && awaitingRoll) {
			crackerFortune.settleOrSkip();
		} else {
			return ch == 27 && crackerGame.dismiss(options != null, options == null ? 0 : options.length, options);
		}
		return true;
	}

	// ---- Games of chance (issue 15) ----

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
		return false;
	}

	// ---- World scene (issue 9) ----

	/** The landscape archives (sectors "h<plane>x<sx>y<sy>"): terrain, and the scenery placed on it. */
	public static ArchiveStore landArchive;
	public static ArchiveStore mapsArchive;
	/** The camera's turn (0..255); the top-down view does not turn. */
	public int cameraRotation;
	private HeightField heightField;
	private Collision collision;

	/** Loads the region around world tile (x, y): its terrain and its scene. */
	private void loadRegion(int x, int y) {
		heightField = null;
		collision = null;
		if (landArchive == null) {
			return;
		}
		try {
			heightField = new HeightField(landArchive, x, y);
			collision = new Collision(heightField, mapsArchive);
		} catch (java.io.IOException e) {
			System.out.println("World: the region at " + x + "," + y + " does not load (" + e.getMessage() + ")");
		}
	}

	public HeightField getHeightField() {
		return heightField;
	}

	public Collision getCollision() {
		return collision;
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
		inputDialogLines = promptLines;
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

	/** Enter: the amount goes to the poker table, which closes the dialog when it sends it. */
	private void submitInputDialog() {
		if (pokerTable.submitCustomAmount(chatInput.trim())) {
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
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
					bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
					sprite = new Sprite(pixels, bitmap.getWidth(), bitmap.getHeight());
				}
			} catch (IOException | RuntimeException e) {
				// Not shipped: the caller draws its own fallback.
			}
			namedSprites.put(path, sprite);
		}
		return namedSprites.get(path);
	}

	/** An item's picture: the app's asset voidscape/items/SPRITEID.png; null when it does not ship. */
	public Sprite getItemSprite(ItemDefinition item) {
		return item == null ? null : loadAsset("voidscape/items/" + item.spriteID + ".png");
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

	/** A sound effect ships when its file is in the cache's sound folder (as SoundscapeAudio reads it). */
	public static boolean hasSound(String name) {
		return ClientConfig.F_CACHE_DIR != null && new File(ClientConfig.F_CACHE_DIR, "audio/scape/" + name + ".mp3").isFile();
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

	// ---- Event HUDs (issue 12) ----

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

	/** While the donation's amount is typed, the soft keyboard's text goes to it key by key and the text line stays empty. */
	private boolean donationTyped(String text) {
		if (!eventDonation.isInputActive()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			eventDonation.handleKey(text.charAt(i));
		}
		setInput("");
		return true;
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

	/** The patch notes' button (x, y, w, h) that the Royale HUD keeps clear of; null: the patch notes are not joined yet. */
	public int[] getUpdateNotesButton() {
		return null;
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
		if (donationTyped(text)) {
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
		if (eventDonation.handleKey('\n')) {
			return true;
		}
		String line = chatInput.trim();
		setInput("");
		if (line.isEmpty()) {
			return false;
		}
		if (line.startsWith("::")) {
			String command = line.substring(2);
			if ((customCommands == null || !customCommands.test(command)) && !featureCommand(command)) {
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
		frameCounter++;
		g.fillRect(0, 0, getGameWidth(), getGameHeight(), 0x000000);
		if (!loggedIn) {
			drawLogin(g);
			return;
		}
		drawWorld(g);
		drawWorldEffects(g);
		drawPanels(g);
		drawChat(g);
		if (menuOptions != null && !menuTakenByFeatures()) {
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

	/** The scene around the player (Collision draws it top-down), the mobs over it. */
	private void drawWorld(Graphics g) {
		g.fillRect(0, 0, getGameWidth(), height(), 0x1e3c1e);
		if (localPlayer == null) {
			return;
		}
		int[] at = new int[2];
		if (collision != null) {
			collision.setTarget(g, height());
			collision.setCamera(localPlayer.direction, 0, localPlayer.kind, 0, cameraRotation, 0, 0);
			collision.prepare();
			collision.render(-113);
		}
		for (Mob npc : npcs) {
			mobPoint(npc, at);
			g.fillRect(at[0] - 3, at[1] - 3, 6, 6, 0xffff00);
		}
		mobPoint(localPlayer, at);
		g.fillRect(at[0] - 3, at[1] - 3, 6, 6, 0xffffff);
	}

	private void mobPoint(Mob mob, int[] at) {
		at[0] = getGameWidth() / 2 + (mob.direction - localPlayer.direction) / Collision.SCALE;
		at[1] = height() / 2 + (mob.kind - localPlayer.kind) / Collision.SCALE;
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
