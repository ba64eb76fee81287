package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.defs.DefinitionException;
import app.defs.DefinitionReader;
import app.defs.OverlayException;
import app.defs.OverlayReader;
import app.state.ChatChannel;
import net.Opcodes;
import net.PacketWriter;

/**
 * A stand-in for the game server, which is not rebuilt here. It accepts the client's connections on
 * a loopback port and answers their logins; from the first accepted login it plays a script of
 * lines ("send ...", "drop", "wait ms", "expect text") on whichever session connection is open, and
 * logs every packet the client sends in readable form. It has no game logic. It serves the
 * definitions and art artifacts that its leading "login defs" and "login art" lines name, by
 * digest, to a connection that asks with FETCH_ARTIFACT (ArtFetcher).
 *
 * <p>Log lines start with "client: " (what the client sent) or "server: " (what the stand-in sent
 * or did). The password of a login is never logged.
 */
public final class GameServerStub {

	private static final long EXPECT_TIMEOUT_MS = 10_000;

	private final List<String> script = new ArrayList<>();
	private final PrintStream log;
	/** Messages for the next login attempts to refuse, from the script's leading "login refuse" lines. */
	private final List<String> refusals = new ArrayList<>();
	/** The settings the login reply carries, "NAME VALUE" each, from the leading "login set" lines. */
	private final List<String[]> settings = new ArrayList<>();
	/** The definitions and art identities the login reply names ("" for none). */
	private String definitions = "";
	private String art = "";
	/** The artifacts served, by the lowercase hex of their digest. */
	private final Map<String, byte[]> artifacts = new HashMap<>();
	/** The readable form of every packet received, in order; guarded by itself. */
	private final List<String> received = new ArrayList<>();
	/** Index in received from which the next expect looks. Used by the script thread only. */
	private int expectFrom;

	private ServerSocket server;
	private volatile Socket socket;
	private volatile PacketWriter writer;
	private volatile boolean closed;
	private Thread reader;
	private Thread player;

	public GameServerStub(List<String> scriptLines, PrintStream log) {
		this.log = log;
		int i = 0;
		for (; i < scriptLines.size(); i++) {
			String line = scriptLines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("login defs ") || line.startsWith("login art ")) {
				serveArtifact(line.split("\\s+"));
				continue;
			}
			if (line.startsWith("login set ")) {
				String[] setting = line.substring("login set ".length()).trim().split("\\s+");
				Integer.parseInt(setting[1]);
				settings.add(setting);
				continue;
			}
			if (!line.startsWith("login refuse")) {
				break;
			}
			refusals.add(line.substring("login refuse".length()).trim());
		}
		script.addAll(scriptLines.subList(i, scriptLines.size()));
	}

	/**
	 * "login defs FILE [SERVED]" or "login art FILE [SERVED]": FILE is an artifact zip, or rows that
	 * ArtifactWriter makes one of (the compiled definitions' text form; overlay lines). The login
	 * reply names its identity, and a fetch of that digest gets SERVED's bytes (default FILE's).
	 */
	private void serveArtifact(String[] words) {
		try {
			boolean defs = words[1].equals("defs");
			byte[] bytes = artifactFile(words[2], defs);
			String identity = defs ? DefinitionReader.readArtifact(bytes).getIdentity()
					: OverlayReader.loadOverlay(bytes).signature();
			if (defs) {
				definitions = identity;
			} else {
				art = identity;
			}
			artifacts.put(identity.substring(identity.lastIndexOf(':') + 1), words.length > 3 ? artifactFile(words[3], defs) : bytes);
		} catch (IOException | DefinitionException | OverlayException e) {
			throw new IllegalArgumentException("not an artifact: " + String.join(" ", words), e);
		}
	}

	private static byte[] artifactFile(String path, boolean defs) throws IOException {
		if (path.endsWith(".zip")) {
			return Files.readAllBytes(Paths.get(path));
		}
		List<String> rows = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		return defs ? ArtifactWriter.definitionsFromText(rows) : ArtifactWriter.overlay(rows);
	}

	/** Binds a free loopback port, starts accepting the client's connections, and returns the port. */
	public int start() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		reader = new Thread(this::serve, "game-server-stub");
		reader.setDaemon(true);
		reader.start();
		return server.getLocalPort();
	}

	/** Closes the port and the connection and stops the script. */
	public void close() {
		closed = true;
		closeQuietly(server);
		closeQuietly(socket);
		if (player != null) {
			player.interrupt();
		}
		synchronized (received) {
			received.notifyAll();
		}
	}

	/** Waits until close() was called. */
	public void join() throws InterruptedException {
		if (reader != null) {
			reader.join();
		}
	}

	private void serve() {
		try {
			while (!closed) {
				Socket s = server.accept();
				Thread connection = new Thread(() -> connection(s), "game-server-stub-connection");
				connection.setDaemon(true);
				connection.start();
			}
		} catch (IOException e) {
			// Closed.
		} finally {
			closeQuietly(server);
		}
	}

	/** A connection: the client's session, or, when it opens with FETCH_ARTIFACT, a fetch. */
	private void connection(Socket s) {
		boolean session = false;
		try (Socket open = s) {
			PacketWriter out = new PacketWriter(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			boolean loggedIn = false;
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				if (frame.length == 0) {
					log("client: empty frame");
					continue;
				}
				String text = PacketText.describe(frame);
				log("client: " + text);
				if ((frame[0] & 0xff) == Opcodes.FETCH_ARTIFACT && !session) {
					answerFetch(out, frame);
				} else {
					if (!session) {
						session = true;
						socket = s;
						writer = out;
					}
					if (!loggedIn && (frame[0] & 0xff) == Opcodes.LOGIN) {
						loggedIn = answerLogin(PacketText.loginName(frame));
					}
				}
				synchronized (received) {
					received.add(text);
					received.notifyAll();
				}
			}
		} catch (IOException e) {
			if (!closed && session) {
				log("server: connection closed");
			}
		}
	}

	/** Answers a FETCH_ARTIFACT with the artifact of that digest in ARTIFACT_DATA pieces, or status 3 (not here). */
	private void answerFetch(PacketWriter out, byte[] frame) {
		StringBuilder hex = new StringBuilder();
		for (int i = 3; i < 35; i++) {
			hex.append(String.format("%02x", frame[i] & 0xff));
		}
		byte[] bytes = artifacts.get(hex.toString());
		out.newPacket(Opcodes.ARTIFACT);
		out.buffer.putByte(bytes == null ? 3 : 0);
		out.buffer.putInt(bytes == null ? 0 : bytes.length);
		out.finishPacket();
		for (int at = 0; bytes != null && at < bytes.length; at += 60000) {
			out.newPacket(Opcodes.ARTIFACT_DATA);
			out.writeBytes(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 60000)), Math.min(60000, bytes.length - at));
			out.finishPacket();
		}
		log("server: ARTIFACT " + (bytes == null ? "status=3 (not here)" : "status=0 bytes=" + bytes.length));
	}

	/** Replies to a login; true when it was accepted, which starts the script. */
	private boolean answerLogin(String name) {
		int code;
		String message;
		if (!refusals.isEmpty()) {
			code = 2;
			message = refusals.remove(0);
		} else if (name == null || name.isEmpty()) {
			code = 1;
			message = "Enter a name";
		} else {
			code = 0;
			message = "Welcome";
		}
		StringBuilder shown = new StringBuilder();
		for (String[] setting : settings) {
			shown.append(' ').append(setting[0]).append('=').append(setting[1]);
		}
		log("server: LOGIN_REPLY code=" + code + " message=" + message + " definitions=" + definitions + " art=" + art + " settings:" + shown);
		PacketWriter w = writer;
		synchronized (w) {
			w.newPacket(Opcodes.LOGIN_REPLY);
			w.buffer.putByte(code);
			w.buffer.putString(message);
			w.buffer.putString(definitions);
			w.buffer.putString(art);
			w.buffer.putByte(count(settings.size()));
			for (String[] setting : settings) {
				w.buffer.putString(setting[0]);
				w.buffer.putInt(Integer.parseInt(setting[1]));
			}
			w.finishPacket();
		}
		if (code != 0 || player != null && player.isAlive()) {
			return code == 0;
		}
		synchronized (received) {
			expectFrom = received.size();
		}
		player = new Thread(this::playScript, "game-server-stub-script");
		player.setDaemon(true);
		player.start();
		return true;
	}

	private void playScript() {
		for (String raw : script) {
			if (closed) {
				return;
			}
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String word = line.split(" ", 2)[0];
			String rest = line.substring(word.length()).trim();
			try {
				switch (word) {
					case "wait":
						Thread.sleep(Long.parseLong(rest));
						break;
					case "expect":
						expect(rest);
						break;
					case "send":
						send(rest);
						break;
					case "drop":
						log("server: DROP");
						closeQuietly(socket);
						break;
					default:
						throw new IllegalArgumentException();
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				log("server: bad script line: " + raw);
			}
		}
		log("server: script done");
	}

	/** Blocks until a packet received since the last matched expect starts with text. */
	private void expect(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + EXPECT_TIMEOUT_MS;
		synchronized (received) {
			while (!closed) {
				for (int i = expectFrom; i < received.size(); i++) {
					if (received.get(i).startsWith(text)) {
						expectFrom = i + 1;
						return;
					}
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					log("server: expect timed out: " + text);
					return;
				}
				received.wait(left);
			}
		}
	}

	/** Builds and sends one packet from a "send" line (without the word "send"). */
	private void send(String packet) {
		PacketWriter w = writer;
		synchronized (w) {
			send(packet, w);
		}
	}

	private void send(String packet, PacketWriter w) {
		String kind = packet.split(" ", 2)[0];
		String rest = packet.substring(kind.length()).trim();
		String[] items = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		PacketWriter.Buffer b = w.buffer;
		String shown;
		switch (kind) {
			case "message":
				w.newPacket(Opcodes.SERVER_MESSAGE);
				b.putString(rest);
				shown = "SERVER_MESSAGE text=" + rest;
				break;
			case "chat": {
				// "chat CHANNEL NAME TEXT": a player's line on a chat channel (private, global).
				String[] f = rest.split(" ", 3);
				w.newPacket(Opcodes.CHAT_MESSAGE);
				b.putByte(ChatChannel.valueOf(f[0].toUpperCase()).id());
				b.putString(f[1]);
				b.putString(f[2]);
				shown = "CHAT_MESSAGE channel=" + f[0] + " from=" + f[1] + " text=" + f[2];
				break;
			}
			case "menu":
				w.newPacket(Opcodes.OPTION_MENU);
				// Options are split at each "|"; one written "\|" stays inside its option.
				String[] options = rest.isEmpty() ? new String[0] : rest.split("(?<!\\\\)\\|", -1);
				b.putByte(count(options.length));
				for (String option : options) {
					b.putString(option.replace("\\|", "|"));
				}
				shown = "OPTION_MENU options=" + rest;
				break;
			case "build":
				w.newPacket(Opcodes.STAKE_KING_BUILD);
				b.putByte(1);
				b.putString(rest);
				shown = "STAKE_KING_BUILD text=" + rest;
				break;
			case "menuclosed":
				w.newPacket(Opcodes.MENU_CLOSED);
				shown = "MENU_CLOSED";
				break;
			case "inventory":
				w.newPacket(Opcodes.INVENTORY);
				b.putByte(count(items.length));
				for (String item : items) {
					String[] f = item.split(":");
					if (f.length < 2 || f.length > 3 || (f.length == 3 && !f[2].matches("e|n|en"))) {
						throw new IllegalArgumentException(item);
					}
					b.putShort(u16(f[0]));
					b.putInt(Integer.parseInt(f[1]));
					b.putByte(f.length == 3 ? (f[2].contains("e") ? 1 : 0) | (f[2].contains("n") ? 2 : 0) : 0);
				}
				shown = "INVENTORY " + rest;
				break;
			case "equipment":
				w.newPacket(Opcodes.EQUIPMENT);
				b.putByte(count(items.length));
				for (String item : items) {
					b.putShort(u16(item));
				}
				shown = "EQUIPMENT " + rest;
				break;
			case "skills":
				w.newPacket(Opcodes.SKILLS);
				b.putByte(count(items.length));
				for (String skill : items) {
					String[] f = skill.split("/");
					if (f.length != 3) {
						throw new IllegalArgumentException(skill);
					}
					b.putByte(count(Integer.parseInt(f[0])));
					b.putByte(count(Integer.parseInt(f[1])));
					b.putInt(Integer.parseInt(f[2]));
				}
				shown = "SKILLS " + rest;
				break;
			case "position":
				w.newPacket(Opcodes.PLAYER_POSITION);
				if (items.length != 3) {
					throw new IllegalArgumentException(rest);
				}
				for (String value : items) {
					b.putShort(u16(value));
				}
				shown = "PLAYER_POSITION index=" + items[0] + " x=" + items[1] + " y=" + items[2];
				break;
			case "npcs":
				w.newPacket(Opcodes.NPC_LIST);
				b.putByte(count(items.length));
				for (String npc : items) {
					String[] f = npc.split(":");
					if (f.length != 4) {
						throw new IllegalArgumentException(npc);
					}
					for (String value : f) {
						b.putShort(u16(value));
					}
				}
				shown = "NPC_LIST " + rest;
				break;
			case "raw":
				w.newPacket(count(Integer.parseInt(items[0])));
				for (int i = 1; i < items.length; i++) {
					b.putByte(count(Integer.parseInt(items[i])));
				}
				shown = "RAW opcode=" + rest;
				break;
			case "grounditems":
				w.newPacket(Opcodes.GROUND_ITEMS);
				b.putByte(count(items.length));
				for (String item : items) {
					String[] f = item.split(":");
					if (f.length != 3) {
						throw new IllegalArgumentException(item);
					}
					for (String value : f) {
						b.putShort(u16(value));
					}
				}
				shown = "GROUND_ITEMS " + rest;
				break;
			case "vars":
				w.newPacket(Opcodes.PLAYER_VARS);
				b.putByte(count(items.length));
				for (String pair : items) {
					String[] f = pair.split("=");
					if (f.length != 2) {
						throw new IllegalArgumentException(pair);
					}
					b.putString(f[0]);
					b.putInt(Integer.parseInt(f[1]));
				}
				shown = "PLAYER_VARS " + rest;
				break;
			default:
				throw new IllegalArgumentException(kind);
		}
		log("server: " + shown);
		w.finishPacket();
	}

	private static int count(int value) {
		if (value < 0 || value > 255) {
			throw new IllegalArgumentException("not a u8: " + value);
		}
		return value;
	}

	private static int u16(String text) {
		int value = Integer.parseInt(text);
		if (value < 0 || value > 0xffff) {
			throw new IllegalArgumentException("not a u16: " + value);
		}
		return value;
	}

	private void log(String line) {
		synchronized (log) {
			log.println(line);
			log.flush();
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException ignored) {
			// Already closed.
		}
	}

	/** For manual use: an optional script file path; prints the port and serves until stopped. */
	public static void main(String[] args) throws Exception {
		List<String> lines = args.length > 0
				? Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)
				: List.of();
		GameServerStub stub = new GameServerStub(lines, System.out);
		int port = stub.start();
		System.out.println("game server stand-in listening on 127.0.0.1 port " + port);
		stub.join();
	}
}
