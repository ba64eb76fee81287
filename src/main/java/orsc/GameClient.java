package orsc;

import app.lighting.Collision;
import app.lighting.HeightField;
import app.lighting.WorldView;
import animation.Animation;
import app.definitions.DefinitionsLoader;
import app.defs.SlotRules;
import app.state.MessageType;
import art.ArtOverlayCache;
import client.ClientContext;
import graphics.Canvas;
import data.Definitions;
import entity.BaseDef;
import graphics.Graphics;
import graphics.Sprite;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import model.ItemDefinition;
import model.NpcDef;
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
		loadSpriteTable();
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
				String definitions = p.getString();
				String art = p.getString();
				for (int i = p.getByte(); i > 0; i--) {
					ClientConfig.applySetting(p.getString(), p.getInt());
				}
				worldView.setPolicy(ClientConfig.S_WORLD_LOOK_POLICY);
				loggedIn = code == 0;
				loginStatus = loggedIn ? "" : message;
				if (loggedIn) {
					showMessage(false, null, message, MessageType.GAME, 0, null);
					startLoading(definitions, art);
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
		return false;
	}

	/** Each tick, after the mobs moved. */
	private void updateFeatures() {
	}

	/** The world-pass effects, over the world view. */
	private void drawWorldEffects(Graphics g) {
		drawEditorMarks(g);
	}

	/** The features' HUDs and panels, over the world and under chat and menus. */
	private void drawPanels(Graphics g) {
		worldView.drawPanel(g, mouseX, mouseY);
		worldEditor.draw();
	}

	/** A click goes to the open panels first; true when one handled it. */
	private boolean panelsClick() {
		return editorPress() || worldView.click(getGameWidth(), mouseX, mouseY);
	}

	/** A key goes to the open panels first; true when one took it. */
	private boolean panelsKey(char ch) {
		return worldEditor.isEditorEnabled() && worldEditor.onKeyPress(ch);
	}

	// ---- World scene (issue 9) ----

	/** The landscape archives (sectors "h<plane>x<sx>y<sy>"): terrain, and the scenery placed on it. */
	public static ArchiveStore landArchive;
	public static ArchiveStore mapsArchive;
	/** The camera's turn (0..255); the top-down view does not turn. */
	public int cameraRotation;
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

	// ---- Definitions and art (issue 8) ----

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
		int[] parts = definition instanceof NpcDef ? ((NpcDef) definition).sprites : null;
		Sprite sprite = parts == null || parts.length == 0 || parts[0] < 0 ? null : getSprite(Definitions.getAnimation(parts[0]).number);
		if (sprite != null) {
			g.drawSprite(sprite, x - 8, y - 12, 16, 24, false, 0, -1);
		} else {
			g.fillRect(x - 3, y - 3, 6, 6, 0xffff00);
		}
		g.drawCenteredString(x, definition.getName(), 0xffff00, 0, 0, y - 14);
	}

	/** The inventory down the right side: each item's picture, name and amount. */
	private void drawInventory(Graphics g) {
		int x = getGameWidth() - 160;
		for (int slot = 0; slot < inventoryIds.length && 8 + slot * 36 < height() - CHAT_LINES * 14; slot++) {
			int y = 8 + slot * 36;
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

	// ---- World editor (issue 10) ----

	private final LandscapeHost editorHost = new LandscapeHost(this);
	/** The world editor's panel, opened by "::editor" unless the editor is locked. */
	private final app.overlay.LandscapeEditor worldEditor = new app.overlay.LandscapeEditor(this, editorHost);
	/** The world tile a press outside the editor's panel began on (x -1: none), and whether its drag paints. */
	private int editorPressX = -1;
	private int editorPressY;
	private boolean editorStroke;
	/** Screen offsets of the eight directions, north first, clockwise. */
	private static final int[] DIRECTION_X = {0, 1, 1, 1, 0, -1, -1, -1};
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
		return new int[] {regionX + Math.floorDiv((x - getGameWidth() / 2) * Collision.SCALE + localPlayer.direction, TILE_SIZE),
				regionY + Math.floorDiv((y - height() / 2) * Collision.SCALE + localPlayer.kind, TILE_SIZE)};
	}

	/** Screen x of a world tile's left edge, y of its top edge. */
	private int tileScreenX(int tileX) {
		return getGameWidth() / 2 + ((tileX - regionX) * TILE_SIZE - localPlayer.direction) / Collision.SCALE;
	}

	private int tileScreenY(int tileY) {
		return height() / 2 + ((tileY - regionY) * TILE_SIZE - localPlayer.kind) / Collision.SCALE;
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
		if (localPlayer == null || mouseY >= height() - 2 - CHAT_LINES * 14) {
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
				g.drawRect(tileScreenX(box[0]), tileScreenY(box[1]), (box[2] - box[0] + 1) * 16, (box[3] - box[1] + 1) * 16, box == canvas ? 0x00ff00 : 0xffff00);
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

	/** An NPC definition's picture in a box: a plain shape, red for one that can be attacked (the client has no NPC sprites). */
	public void drawNpcSprite(model.NpcDef npc, int x, int y, int w, int h) {
		getSurface().fillRect(x + w / 4, y, w / 2, h, npc.attackable ? 0xc04040 : 0x4070c0);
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
			if (!editorCommand(command) && !worldView.command(command) && (customCommands == null || !customCommands.test(command))) {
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
			Sprite[] sprites = surface == null ? null : surface.sprites;
			surface = new Canvas(width, height);
			surface.sprites = sprites;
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
		if (loadingText != null) {
			g.drawCenteredString(getGameWidth() / 2, loadingText, 0xffffff, 0, 1, getGameHeight() / 2);
			return;
		}
		drawWorld(g);
		drawWorldEffects(g);
		drawInventory(g);
		drawPanels(g);
		drawChat(g);
		if (menuOptions != null) {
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
		if (getCollision() == null) {
			drawGround(g);
		}
		if (localPlayer == null) {
			return;
		}
		int[] at = new int[2];
		worldView.draw(g, height(), localPlayer.direction, localPlayer.kind, System.currentTimeMillis());
		for (Mob npc : npcs) {
			mobPoint(npc, at);
			drawNpc(g, npc, at[0], at[1]);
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
