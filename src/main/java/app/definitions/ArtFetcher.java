package app.definitions;

import app.defs.DefinitionIdentity;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import net.Opcodes;
import net.PacketReader;
import net.PacketWriter;
import orsc.ClientThreadHandle;
import util.Clock;

/**
 * Fetches artifacts (definitions, art overlays) from the game server by digest, on a connection of
 * its own: FETCH_ARTIFACT requests, answered in order by ARTIFACT and its ARTIFACT_DATA frames.
 */
public final class ArtFetcher {

	private ArtFetcher() {
	}

	/** The server refused the fetch; code 2 means rate-limited. */
	public static final class RefusedException extends IOException {
		public final int code;

		RefusedException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** The server gave no artifact for the request. */
	public static final class NoAnswerException extends IOException {
		NoAnswerException(String message) {
			super(message);
		}
	}

	/** What to fetch: kind 1 definitions or 2 art overlay, its format and SHA-256, and the most bytes taken. */
	public static final class Request {
		final int kind;
		final int format;
		final byte[] sha256;
		final int maxBytes;
		final String label;

		public Request(int kind, int format, byte[] sha256, int maxBytes, String label) {
			this.kind = kind;
			this.format = format;
			this.sha256 = sha256.clone();
			this.maxBytes = maxBytes;
			this.label = label;
		}
	}

	/** A fetched artifact's bytes, or what went wrong, and how long it took. */
	public static final class Result {
		public final byte[] data;
		public final Exception error;
		public final long elapsedMs;

		Result(byte[] data, Exception error, long elapsedMs) {
			this.data = data;
			this.error = error;
			this.elapsedMs = elapsedMs;
		}
	}

	public static Request requestFor(DefinitionIdentity identity) {
		return new Request(1, identity.getFormat(), identity.getDigest(), 8388608, "definitions");
	}

	public static byte[] fetch(ClientThreadHandle handle, String host, int port, DefinitionIdentity identity)
			throws IOException {
		return fetch(handle, host, port, requestFor(identity))[0].data;
	}

	public static Result[] fetch(ClientThreadHandle handle, String host, int port, Request request) throws IOException {
		return exchange(host, port, request);
	}

	/** Both in one connection; a failed overlay fetch is the second result's error, not thrown. */
	public static Result[] fetchWithOverlay(ClientThreadHandle handle, String host, int port, Request definitions,
			Request overlay) throws IOException {
		return exchange(host, port, definitions, overlay);
	}

	private static Result[] exchange(String host, int port, Request... requests) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 5000);
			socket.setSoTimeout(15000);
			PacketWriter out = new PacketWriter(socket.getOutputStream());
			for (Request request : requests) {
				out.newPacket(Opcodes.FETCH_ARTIFACT);
				out.writeByte(request.kind);
				out.writeByte(request.format);
				out.writeBytes(request.sha256, request.sha256.length);
				out.buffer.putInt(request.maxBytes);
				out.buffer.putString(request.label);
				out.finishPacket();
			}
			PacketReader in = new PacketReader(socket.getInputStream());
			Result[] results = new Result[requests.length];
			for (int i = 0; i < requests.length; i++) {
				long start = Clock.now();
				try {
					results[i] = new Result(receive(in, requests[i]), null, Clock.now() - start);
				} catch (IOException e) {
					if (i == 0) {
						throw e;
					}
					results[i] = new Result(null, e, Clock.now() - start);
				}
			}
			return results;
		}
	}

	private static byte[] receive(PacketReader in, Request request) throws IOException {
		int opcode;
		try {
			opcode = in.next();
		} catch (EOFException e) {
			throw new NoAnswerException(request.label + ": the server closed the fetch without an answer");
		}
		if (opcode != Opcodes.ARTIFACT) {
			throw new IOException(request.label + ": opcode " + opcode + " is not an artifact answer");
		}
		int status = in.getByte();
		int length = in.getInt();
		if (status == 3) {
			throw new NoAnswerException(request.label + ": the server has no such artifact");
		}
		if (status != 0) {
			throw new RefusedException(status, request.label + ": refused with status " + status);
		}
		if (length < 0 || length > request.maxBytes) {
			throw new IOException(request.label + ": " + length + " bytes is over the " + request.maxBytes + "-byte limit");
		}
		byte[] data = new byte[length];
		for (int at = 0; at < length; ) {
			if (in.next() != Opcodes.ARTIFACT_DATA) {
				throw new IOException(request.label + ": the artifact's bytes were cut off");
			}
			at += in.getBytes(data, at);
		}
		return data;
	}
}
