package app.codec;

import app.defs.Sha256;

/** Digests of byte arrays. */
public final class ByteCodec {

	private ByteCodec() {
	}

	/** The SHA-256 of the bytes. */
	public static byte[] sha256(byte[] data) {
		return new Sha256().update(data, 0, data.length).digest();
	}

	public static byte[] encode(byte[] data) {
		return sha256(data);
	}
}
