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
					text += " password=*** uid=" + ((long) f.i32() << 32 | f.i32() & 0xffffffffL);
					break;
				case Opcodes.CRASH_REPORT:
					text = "CRASH_REPORT fatal=" + f.u8();
					text += " text=" + f.string();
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
				case Opcodes.POKER:
					// PokerTable.buildPacket: type, then (but for a join) the 16-byte id and three ints.
					text = "POKER type=" + f.u8();
					if (f.position < frame.length) {
						text += " id=" + f.hex(16) + " value=" + (f.i32() & 0xffffffffL) + " arg1=" + f.i32() + " arg2=" + f.i32();
					}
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
				case Opcodes.CONSTRUCTION:
					text = construction(f);
					break;
				case Opcodes.MAKING_MENU:
					text = "MAKING_MENU " + f.u8() + " " + f.u8() + " batch=" + f.u32() + " recipe=" + f.u16()
							+ (f.u8() == 1 ? " all" : " exact") + " amount=" + f.u16();
					break;
				case Opcodes.POINTS_EXCHANGE:
					text = frame.length == 1 ? "POINTS_EXCHANGE closed" : "POINTS_EXCHANGE amount=" + f.u32();
					break;
				case Opcodes.WALK:
					text = "WALK x=" + f.u16() + " y=" + f.u16();
					break;
				case Opcodes.QUEST_ACTION:
					text = "QUEST_ACTION action=" + f.u8() + " quest=" + f.i32() + " value=" + f.i32() + " stamp=" + f.i64();
					break;
				case Opcodes.TUTORIAL_EVENT:
					text = "TUTORIAL_EVENT event=" + f.u8() + " a=" + f.i32() + " b=" + f.i32();
					break;
				case Opcodes.SLAYER_ACTION:
					text = "SLAYER_ACTION action=" + f.u8() + " value=" + f.i32() + " stamp=" + f.i64();
					break;
				case Opcodes.UPDATE_NOTES:
					text = "UPDATE_NOTES kind=" + f.u8() + " revision=" + f.i32();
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

	/** A construction command: its kind, then the sequence, placement or piece, tile and rotation. */
	private static String construction(Fields f) {
		int kind = f.u8();
		switch (kind) {
			case 0: return "CONSTRUCTION ping";
			case 1: return "CONSTRUCTION mode " + (f.u8() == 1 ? "on" : "off");
			case 2: return "CONSTRUCTION build seq=" + f.u32() + " piece=" + f.u16() + " x=" + f.u16() + " y=" + f.u16() + " rot=" + f.u8();
			case 3: return "CONSTRUCTION setdown seq=" + f.u32() + " id=" + f.u32() + " x=" + f.u16() + " y=" + f.u16() + " rot=" + f.u8();
			case 4: return "CONSTRUCTION move seq=" + f.u32() + " id=" + f.u32();
			case 5: return "CONSTRUCTION remove seq=" + f.u32() + " id=" + f.u32();
			default: return null;
		}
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
			case Opcodes.WALK: return "WALK";
			case Opcodes.QUEST_ACTION: return "QUEST_ACTION";
			case Opcodes.TUTORIAL_EVENT: return "TUTORIAL_EVENT";
			case Opcodes.SLAYER_ACTION: return "SLAYER_ACTION";
			case Opcodes.UPDATE_NOTES: return "UPDATE_NOTES";
			case Opcodes.CLIENT_STATE: return "CLIENT_STATE";
			case Opcodes.FETCH_ARTIFACT: return "FETCH_ARTIFACT";
			case Opcodes.CRASH_REPORT: return "CRASH_REPORT";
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

		int i32() {
			return u8() << 24 | u8() << 16 | u8() << 8 | u8();
		}

		String hex(int count) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < count; i++) {
				out.append(String.format("%02x", u8()));
			}
			return out.toString();
		}

		int u16() {
			return u8() << 8 | u8();
		}

		long u32() {
			return (long) u16() << 16 | u16();
		}

		long i64() {
			return (long) i32() << 32 | i32() & 0xffffffffL;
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
