package stubs;

import java.nio.charset.StandardCharsets;

import net.Opcodes;

/**
 * The readable form of a packet from the client, as the game-server stand-in logs it: the opcode
 * name and its fields, or the name (or "OPCODE_n") and the payload as hex bytes when the layout is
 * not one the stand-in reads. A login's password is shown as "***".
 */
final class PacketText {

	private PacketText() {
	}

	/** frame is the opcode byte followed by the payload. */
	static String describe(byte[] frame) {
		int opcode = frame[0] & 0xff;
		Fields f = new Fields(frame);
		try {
			String text;
			switch (opcode) {
				case Opcodes.LOGIN:
					text = "LOGIN name=" + f.string();
					f.string();
					text += " password=***";
					break;
				case Opcodes.CHAT:
					text = "CHAT text=" + f.string();
					break;
				case Opcodes.COMMAND:
					text = "COMMAND text=" + f.string();
					break;
				case Opcodes.MENU_ANSWER:
					text = "MENU_ANSWER index=" + f.u8();
					break;
				case Opcodes.CLIENT_STATE:
					int flags = frame.length == 1 ? 0 : f.u8();
					text = "CLIENT_STATE flags=" + flags;
					if ((flags & 2) != 0) {
						text += " definitions=format" + f.u8() + ":" + f.hex(32);
					}
					if ((flags & 4) != 0) {
						text += " art=state" + f.u8() + ":" + f.hex(32);
					}
					break;
				case Opcodes.FETCH_ARTIFACT:
					text = "FETCH_ARTIFACT kind=" + f.u8() + " format=" + f.u8() + " sha256=" + f.hex(32)
							+ " max=" + (f.u8() << 24 | f.u8() << 16 | f.u8() << 8 | f.u8()) + " label=" + f.string();
					break;
				default:
					text = null;
			}
			if (text != null && f.position == frame.length) {
				return text;
			}
		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			// Not the layout the opcode should have: shown as hex below.
		}
		StringBuilder out = new StringBuilder(name(opcode));
		for (int i = 1; i < frame.length; i++) {
			out.append(String.format(" %02x", frame[i] & 0xff));
		}
		return out.toString();
	}

	/** The name in a LOGIN frame, or null when the frame does not hold one. */
	static String loginName(byte[] frame) {
		try {
			return new Fields(frame).string();
		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			return null;
		}
	}

	static String name(int opcode) {
		switch (opcode) {
			case Opcodes.LOGIN: return "LOGIN";
			case Opcodes.CHAT: return "CHAT";
			case Opcodes.COMMAND: return "COMMAND";
			case Opcodes.MENU_ANSWER: return "MENU_ANSWER";
			case Opcodes.CLIENT_STATE: return "CLIENT_STATE";
			case Opcodes.FETCH_ARTIFACT: return "FETCH_ARTIFACT";
			case Opcodes.POKER: return "POKER";
			case Opcodes.CONSTRUCTION: return "CONSTRUCTION";
			case Opcodes.MAKING_MENU: return "MAKING_MENU";
			case Opcodes.POINTS_EXCHANGE: return "POINTS_EXCHANGE";
			default: return "OPCODE_" + opcode;
		}
	}

	/** Reads a frame's payload; running past the end throws an index exception. */
	private static final class Fields {
		private final byte[] frame;
		private int position = 1;

		Fields(byte[] frame) {
			this.frame = frame;
		}

		int u8() {
			return frame[position++] & 0xff;
		}

		String hex(int count) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < count; i++) {
				out.append(String.format("%02x", u8()));
			}
			return out.toString();
		}

		String string() {
			int length = u8() << 8 | u8();
			if (position + length > frame.length) {
				throw new ArrayIndexOutOfBoundsException(position + length);
			}
			String text = new String(frame, position, length, StandardCharsets.UTF_8);
			position += length;
			return text;
		}
	}
}
