package net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the server's frames: next() blocks for one, then the getters read its payload. */
public final class PacketReader {

	private final DataInputStream in;
	private byte[] frame = new byte[0];
	private int position;

	public PacketReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** Returns the opcode of the next frame; throws at the end of the stream. */
	public int next() throws IOException {
		frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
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

	/** Copies the rest of the frame into target at offset; returns how many bytes. */
	public int getBytes(byte[] target, int offset) {
		int count = frame.length - position;
		System.arraycopy(frame, position, target, offset, count);
		position = frame.length;
		return count;
	}

	public String getString() {
		int length = getShort();
		String text = new String(frame, position, length, StandardCharsets.UTF_8);
		position += length;
		return text;
	}
}
