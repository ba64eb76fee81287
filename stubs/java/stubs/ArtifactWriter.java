package stubs;

import animation.Animation;
import app.codec.ByteCodec;
import app.defs.DefinitionSchema;
import data.Definitions;
import graphics.Sprite;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import model.ItemDefinition;
import util.ArchiveStore;

/**
 * Part of the game-server stand-in: writes, from a few rows, the files the client reads: a
 * definitions artifact (a zip of VDEF definitions.bin), an art overlay (a zip of VART art.bin),
 * the sprite archive (the entry format EntryIndex reads), and the two sprite packs (the remaster
 * pack and the animated textures). Sprites are solid placeholders of one colour each.
 *
 * <p>main(DIR) writes src/main/assets/sprites.archive from the compiled definitions, the example
 * packs into DIR (remaster.zip, textures.zip) and a remaster pack that fails its checks into
 * DIR-bad.
 */
public final class ArtifactWriter {

	private ArtifactWriter() {
	}

	/** A definitions row: mode 1 (always) or 2 (when its terms hold), its fields, its variants. */
	public static final class Row {
		int mode = 1;
		final List<int[]> terms = new ArrayList<>();
		final Object[] values;
		final List<Object[]> variants = new ArrayList<>();

		public Row(Object[] values) {
			this.values = values;
		}

		/** Present only when flag (an index in the artifact's flags) has the value. */
		public Row when(int flag, boolean value) {
			mode = 2;
			terms.add(new int[] {flag, value ? 1 : 0});
			return this;
		}

		/** When flag has the value, field takes newValue. */
		public Row variant(int flag, boolean value, int field, Object newValue) {
			Object[] values = new Object[this.values.length];
			values[field] = newValue;
			variants.add(new Object[] {new int[] {flag, value ? 1 : 0}, 1 << field, values});
			return this;
		}
	}

	/** A definitions artifact: tables of rows (null: a null slot) for item, NPC and animation. */
	public static byte[] definitions(String[] flags, int[] fallbacks, List<List<Row>> tables) {
		Out out = new Out();
		out.bytes("VDEF".getBytes(StandardCharsets.US_ASCII));
		out.u16(1).u16(0);
		for (int fallback : fallbacks) {
			out.i32(fallback);
		}
		out.u8(flags.length);
		for (String flag : flags) {
			out.string(flag);
		}
		for (int type = 0; type < 3; type++) {
			out.i32(tables.get(type).size());
			for (Row row : tables.get(type)) {
				if (row == null) {
					out.u8(0);
					continue;
				}
				out.u8(row.mode);
				if (row.mode == 2) {
					terms(out, row.terms);
				}
				for (int f = 0; f < row.values.length; f++) {
					out.value(DefinitionSchema.fieldTypes[type][f], row.values[f]);
				}
				out.u8(row.variants.size());
				for (Object[] variant : row.variants) {
					terms(out, List.of((int[]) variant[0]));
					int mask = (Integer) variant[1];
					out.i32(mask);
					for (int f = 0; f < row.values.length; f++) {
						if ((mask >>> f & 1) != 0) {
							out.value(DefinitionSchema.fieldTypes[type][f], ((Object[]) variant[2])[f]);
						}
					}
				}
			}
		}
		return zip(Map.of("definitions.bin", out.withTrailer()));
	}

	private static void terms(Out out, List<int[]> terms) {
		out.u8(terms.size());
		for (int[] term : terms) {
			out.u8(term[0]).u8(term[1]);
		}
	}

	/**
	 * A definitions artifact from rows in the compiled tables' text form (data.Definitions): the
	 * item, npc and animation rows and their fallback lines; other lines are left out.
	 */
	public static byte[] definitionsFromText(List<String> lines) {
		List<List<Row>> tables = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		int[] fallbacks = new int[3];
		List<String> types = Arrays.asList(DefinitionSchema.typeNames);
		for (String line : lines) {
			String[] cells = line.split("\t", -1);
			if (cells[0].equals("fallback")) {
				fallbacks[types.indexOf(cells[1])] = Integer.parseInt(cells[2]);
			} else if (types.indexOf(cells[0]) >= 0 && types.indexOf(cells[0]) < 3) {
				int type = types.indexOf(cells[0]);
				List<Row> table = tables.get(type);
				while (table.size() <= Integer.parseInt(cells[1])) {
					table.add(null);
				}
				table.set(Integer.parseInt(cells[1]), new Row(Definitions.parseCells(type, cells)));
			}
		}
		return definitions(new String[0], fallbacks, tables);
	}

	/**
	 * An art overlay from lines: "capacity N", "icon SLOT W H RRGGBB", "binding NAME BASE FRAMES
	 * RRGGBB" (its frames are W x H = 8 x 12) and "appearance ID KIND NAME CATEGORY HASA HASF SLOT".
	 */
	public static byte[] overlay(List<String> lines) {
		int capacity = 5757;
		Out bindings = new Out();
		Out appearances = new Out();
		int bindingCount = 0;
		int appearanceCount = 0;
		TreeMap<Integer, Object[]> sprites = new TreeMap<>();
		for (String line : lines) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
				case "capacity":
					capacity = Integer.parseInt(w[1]);
					break;
				case "icon":
					sprites.put(Integer.parseInt(w[1]), new Object[] {1, sprite(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4], 16))});
					break;
				case "binding":
					int base = Integer.parseInt(w[2]);
					int frames = Integer.parseInt(w[3]);
					bindings.string(w[1]).i32(base).u8(frames);
					bindingCount++;
					for (int i = 0; i < frames; i++) {
						sprites.put(base + i, new Object[] {2, sprite(8, 12, Integer.parseInt(w[4], 16))});
					}
					break;
				case "appearance":
					appearances.u16(Integer.parseInt(w[1])).u8(Integer.parseInt(w[2])).string(w[3]).u8(Integer.parseInt(w[4]))
							.i32(0).i32(0).i32(0).u8(Integer.parseInt(w[5])).u8(Integer.parseInt(w[6])).u8(Integer.parseInt(w[7]));
					appearanceCount++;
					break;
				default:
					break;
			}
		}
		Out out = new Out();
		out.bytes("VART".getBytes(StandardCharsets.US_ASCII)).u16(1).u16(0).i32(capacity);
		out.u16(bindingCount).bytes(bindings.toByteArray());
		out.u16(appearanceCount).bytes(appearances.toByteArray());
		out.i32(sprites.size());
		for (Map.Entry<Integer, Object[]> e : sprites.entrySet()) {
			byte[] data = (byte[]) e.getValue()[1];
			out.i32(e.getKey()).u8((Integer) e.getValue()[0]).i32(data.length).bytes(data);
		}
		return zip(Map.of("art.bin", out.withTrailer()));
	}

	/** A sprite's packed form (Sprite.unpack): w x h pixels of one colour. */
	public static byte[] sprite(int width, int height, int rgb) {
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, rgb);
		return pack(new Sprite(pixels, width, height));
	}

	public static byte[] pack(Sprite sprite) {
		ByteBuffer out = ByteBuffer.allocate(25 + sprite.getPixels().length * 4);
		out.putInt(sprite.getWidth()).putInt(sprite.getHeight()).put((byte) (sprite.requiresShift() ? 1 : 0));
		out.putInt(sprite.getXShift()).putInt(sprite.getYShift()).putInt(sprite.getFullWidth()).putInt(sprite.getFullHeight());
		out.asIntBuffer().put(sprite.getPixels());
		return out.array();
	}

	/** An archive in EntryIndex's form, every entry stored unpacked. */
	public static byte[] archive(Map<String, byte[]> entries) {
		Out index = new Out();
		Out data = new Out();
		index.u16(entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			int hash = 0;
			for (char c : e.getKey().toUpperCase().toCharArray()) {
				hash = hash * 61 + c - 32;
			}
			int length = e.getValue().length;
			index.i32(hash).u8(length >> 16).u16(length).u8(length >> 16).u16(length);
			data.bytes(e.getValue());
		}
		index.bytes(data.toByteArray());
		return index.toByteArray();
	}

	/**
	 * The baked sprite table for the compiled definitions: each item's picture (24 x 16), each
	 * animation's frames (8 x 12) and the 18 textures (8 x 8; texture 0 in a colour the animated
	 * textures may brighten), each in a colour of its own.
	 */
	public static byte[] spriteArchive() {
		Map<String, byte[]> entries = new TreeMap<>();
		int[] palette = {0xc04040, 0x40c040, 0x4060e0, 0xe0c040, 0xc040c0, 0x40c0c0, 0xe08030, 0x9080ff, 0xd0d0d0};
		List<ItemDefinition> items = new ArrayList<>();
		for (int id = 0; id < Definitions.getItemCount(); id++) {
			items.add(Definitions.getItemDef(id));
		}
		items.add(Definitions.noteDef);
		items.add(Definitions.certificateDef);
		int colour = 0;
		for (ItemDefinition item : items) {
			if (item != null) {
				entries.put(String.valueOf(2150 + item.spriteID), sprite(24, 16, palette[colour++ % palette.length]));
			}
		}
		for (int i = 0; i < Definitions.animationCount(); i++) {
			Animation animation = Definitions.getAnimation(i);
			int frames = 15 + (animation.hasA ? 3 : 0) + (animation.hasF ? 9 : 0);
			for (int f = 0; f < frames; f++) {
				entries.put(String.valueOf(animation.number + f), sprite(8, 12, palette[i % palette.length]));
			}
		}
		for (int t = 0; t < 18; t++) {
			entries.put(String.valueOf(3225 + t), sprite(8, 8, t == 0 ? 0x4e5676 : palette[t % palette.length]));
		}
		return archive(entries);
	}

	/**
	 * A remaster pack for one animation group: each frame from base on, twice the size of the
	 * reference with a dark border, listed with the reference's pixel hash (or a wrong one when
	 * broken).
	 */
	public static byte[] remasterPack(Sprite[] reference, int base, int frames, boolean broken) {
		Map<String, byte[]> entries = new TreeMap<>();
		StringBuilder manifest = new StringBuilder("voidscape-remaster 1\n");
		for (int id = base; id < base + frames; id++) {
			Sprite original = reference[id];
			int w = original.getWidth() * 2;
			int h = original.getHeight() * 2;
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					boolean border = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
					pixels[y * w + x] = border ? 0x202020 : original.getPixel(y / 2 * original.getWidth() + x / 2);
				}
			}
			entries.put(String.valueOf(id), pack(new Sprite(pixels, w, h)));
			manifest.append(id).append(' ').append(base).append(' ')
					.append(Arrays.hashCode(original.getPixels()) + (broken ? 1 : 0)).append('\n');
		}
		entries.put("manifest.txt", manifest.toString().getBytes(StandardCharsets.UTF_8));
		return zip(entries);
	}

	/** The animated textures: 60 frames of each of the 18 textures; texture 0's colour brightens and fades. */
	public static byte[] texturePack(Sprite[] textures) {
		Map<String, byte[]> entries = new TreeMap<>();
		int[] top = {0xaa, 0xb3, 0xc4};
		for (int t = 0; t < 18; t++) {
			for (int frame = 0; frame < 60; frame++) {
				double level = (1 - Math.cos(frame * Math.PI / 30)) / 2;
				int[] pixels = textures[t].getPixels().clone();
				for (int i = 0; i < pixels.length; i++) {
					if ((pixels[i] & 0xffffff) == 0x4e5676) {
						int rgb = 0;
						for (int c = 0; c < 3; c++) {
							int from = pixels[i] >> (16 - 8 * c) & 0xff;
							rgb = rgb << 8 | (int) (from + (top[c] - from) * level);
						}
						pixels[i] = rgb;
					}
				}
				entries.put(t + "/" + frame, pack(new Sprite(pixels, textures[t].getWidth(), textures[t].getHeight())));
			}
		}
		return zip(entries);
	}

	/** The baked sprite table, as the client reads it from the archive. */
	public static Sprite[] bakedSprites(byte[] archive) {
		ArchiveStore store = new ArchiveStore(archive);
		Sprite[] sprites = new Sprite[5730];
		for (int slot = 0; slot < sprites.length; slot++) {
			byte[] packed = store.get(String.valueOf(slot));
			sprites[slot] = packed == null ? null : Sprite.unpack(ByteBuffer.wrap(packed));
		}
		return sprites;
	}

	public static byte[] zip(Map<String, byte[]> entries) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(e.getValue());
					zip.closeEntry();
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Big-endian output, with the definitions' and overlays' value forms. */
	private static final class Out extends ByteArrayOutputStream {
		Out u8(int value) {
			write(value);
			return this;
		}

		Out u16(int value) {
			return u8(value >> 8).u8(value);
		}

		Out i32(int value) {
			return u16(value >> 16).u16(value);
		}

		Out bytes(byte[] data) {
			write(data, 0, data.length);
			return this;
		}

		Out string(String value) {
			if (value == null) {
				return u16(0xffff);
			}
			byte[] data = value.getBytes(StandardCharsets.UTF_8);
			return u16(data.length).bytes(data);
		}

		void value(int wire, Object value) {
			switch (wire) {
				case 1: string((String) value); break;
				case 2: i32((Integer) value); break;
				case 3: u8((Boolean) value ? 1 : 0); break;
				case 4:
					if (value == null) {
						u8(255);
					} else {
						u8(((String[]) value).length);
						for (String s : (String[]) value) {
							string(s);
						}
					}
					break;
				default:
					if (value == null) {
						u8(255);
					} else {
						u8(((int[]) value).length);
						for (int n : (int[]) value) {
							i32(n);
						}
					}
			}
		}

		/** The bytes so far followed by their SHA-256. */
		byte[] withTrailer() {
			return bytes(ByteCodec.sha256(toByteArray())).toByteArray();
		}
	}

	public static void main(String[] args) throws IOException {
		try (InputStream in = new FileInputStream("src/main/assets/definitions.tsv")) {
			Definitions.loadCompiled(in);
		}
		byte[] archive = spriteArchive();
		Files.write(new File("src/main/assets/sprites.archive").toPath(), archive);
		Sprite[] baked = bakedSprites(archive);
		File dir = new File(args.length > 0 ? args[0] : "examples/cache");
		dir.mkdirs();
		Animation goblin = Definitions.getAnimation(3);
		Files.write(new File(dir, "remaster.zip").toPath(), remasterPack(baked, goblin.number, 27, false));
		File bad = new File(dir.getPath() + "-bad");
		bad.mkdirs();
		Files.write(new File(bad, "remaster.zip").toPath(), remasterPack(baked, goblin.number, 27, true));
		Files.write(new File(dir, "textures.zip").toPath(), texturePack(Arrays.copyOfRange(baked, 3225, 3243)));
	}
}
