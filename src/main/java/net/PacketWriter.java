package net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The client's outgoing stream: a packet is begun with newPacket, filled through buffer (or
 * writeByte/writeBytes) and sent as one frame by finishPacket.
 */
public final class PacketWriter {

	/** The payload of the packet being built. */
	public static final class Buffer {
		private byte[] data = new byte[256];
		private int length;

		public void putByte(int value) {
			if (length == data.length) {
				data = java.util.Arrays.copyOf(data, length * 2);
			}
			data[length++] = (byte) value;
		}

		public void putShort(int value) {
			putByte(value >> 8);
			putByte(value);
		}

		public void putInt(int value) {
			putShort(value >> 16);
			putShort(value);
		}

		public void putLong(long value) {
			putInt((int) (value >> 32));
			putInt((int) value);
		}

		public void putString(String value) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			putShort(bytes.length);
			for (byte b : bytes) {
				putByte(b);
			}
		}
	}

	public final Buffer buffer = new Buffer();
	private final OutputStream out;

	public PacketWriter(OutputStream out) {
		this.out = out;
	}

	public void newPacket(int opcode) {
		buffer.length = 0;
		buffer.putByte(opcode);
	}

	public void writeByte(int value) {
		buffer.putByte(value);
	}

	public void writeBytes(byte[] bytes, int length) {
		for (int i = 0; i < length; i++) {
			buffer.putByte(bytes[i]);
		}
	}

	/** Sends the packet built since newPacket. A lost connection drops it; the reader notices. */
	public synchronized void finishPacket() {
		send(buffer.data, buffer.length);
	}

	public void sendPacket() {
		finishPacket();
	}

	/** Sends an already built packet, opcode first; false when it could not be written. */
	public synchronized boolean send(byte[] packet, int length) {
		try {
			out.write(new byte[] {(byte) (length >> 8), (byte) length});
			out.write(packet, 0, length);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
