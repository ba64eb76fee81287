package app.defs;

import java.util.Arrays;

/**
 * What the server names as its definitions: "vdef" FORMAT ":" SLOTS ":" 64 lowercase hex digits,
 * the artifact's format, its row count over the three tables and the SHA-256 of its definitions.bin.
 */
public final class DefinitionIdentity {

	private final int format;
	private final int slotCount;
	private final byte[] digest;

	public DefinitionIdentity(int format, int slotCount, byte[] digest) {
		this.format = format;
		this.slotCount = slotCount;
		this.digest = digest.clone();
	}

	public static DefinitionIdentity parse(String text) throws DefinitionException {
		String[] parts = text.split(":", -1);
		if (parts.length != 3 || !parts[0].matches("vdef[0-9]{1,3}") || !parts[1].matches("[0-9]{1,6}")
				|| !parts[2].matches("[0-9a-f]{64}")) {
			throw new DefinitionException("a definitions identity is vdef<format>:<slots>:<64 hex>, not \""
					+ (text.length() > 80 ? text.substring(0, 80) + "..." : text) + "\"");
		}
		byte[] digest = new byte[32];
		for (int i = 0; i < 32; i++) {
			digest[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
		}
		return new DefinitionIdentity(Integer.parseInt(parts[0].substring(4)), Integer.parseInt(parts[1]), digest);
	}

	public int getFormat() {
		return format;
	}

	public byte[] getDigest() {
		return digest.clone();
	}

	public String getDigestHex() {
		return toHex(digest);
	}

	/** True when an artifact of slotCount rows whose definitions.bin has the digest data is this one. */
	public boolean matches(int slotCount, byte[] data) {
		return this.slotCount == slotCount && Arrays.equals(digest, data);
	}

	@Override
	public String toString() {
		return "vdef" + format + ":" + slotCount + ":" + getDigestHex();
	}

	/** Lowercase hex, two digits a byte. */
	public static String toHex(byte[] bytes) {
		StringBuilder out = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			out.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
		}
		return out.toString();
	}
}
