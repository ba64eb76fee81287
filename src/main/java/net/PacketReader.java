package net;

import java.nio.charset.StandardCharsets;

/** Reads one of the server's frames (opcode, then payload): load() returns its opcode, then the getters read the payload. */
public final class PacketReader {

	private byte[] frame = new byte[0];
	private int position;

	public int load(byte[] frame) {
		this.frame = frame;
		position = 1;
		return frame[0] & 0xff;
	}

	public int getByte() {
		return frame[position++] & 0xff;
	}

	public int getShort() {
		return getByte() << 8 | getByte();
	}

	public int getInt() {
		return getShort() << 16 | getShort();
	}

	public String getString() {
		int length = getShort();
		String text = new String(frame, position, length, StandardCharsets.UTF_8);
		position += length;
		return text;
	}
}
