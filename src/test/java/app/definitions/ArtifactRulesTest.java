/*
 * Builds definitions and overlay artifacts with a test writer, then checks that flag-conditional
 * rows and variants install according to the flag array. It also checks that both readers refuse a
 * bad magic, a broken trailer and values over their limits. Byte edits go through a helper that
 * rewrites the SHA-256 trailer, so each refusal comes from the edited field and not from the
 * checksum.
 */
package app.definitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.defs.Artifact;
import app.defs.DefinitionException;
import app.defs.DefinitionReader;
import app.defs.OverlayException;
import app.defs.OverlayReader;
import data.Definitions;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;
import org.junit.Test;
import stubs.ArtifactWriter;

/** The artifact readers' refusals and the flag-term rule that picks rows and variants. */
public class ArtifactRulesTest {

	/**
	 * Field values for one NPC animation row named name, in the order the writer takes them.
	 */
	private static Object[] animation(String name) {
		return new Object[] {name, "npc", 0, 0, 0, false, false, 0};
	}

	private static Object[] item(String name) {
		return new Object[] {name, null, null, 1, 0, null, false, false, 0, 0, 0, false, false, false, false};
	}

	/** Items: 0 always, 1 only on a members world, 2 renamed on a members world; flag 0 is MEMBER_WORLD. */
	private static Artifact artifact() throws DefinitionException {
		// Items hold a plain row, a flag-conditional row and a variant row; the NPC table is
		// filled below, and there is one animation.
		List<List<ArtifactWriter.Row>> tables = List.of(
				new ArrayList<>(List.of(new ArtifactWriter.Row(item("Plain")), new ArtifactWriter.Row(item("Members only")).when(0, true),
						new ArtifactWriter.Row(item("Cape")).variant(0, true, 0, "Members cape"))),
				new ArrayList<>(), new ArrayList<>(List.of(new ArtifactWriter.Row(animation("a")))));
		tables.get(1).add(new ArtifactWriter.Row(new Object[] {"Man", null, null, null, 1, 1, 1, 1, true, null, 0, 0, 0, 0, 1, 1, 0, 0, 0, false}));
		// Flag index 0 gets the name MEMBER_WORLD.
		return DefinitionReader.readArtifact(ArtifactWriter.definitions(new String[] {"MEMBER_WORLD"}, new int[3], tables));
	}

	@Test
	public void conditionalRowsAndVariantsFollowTheFlags() throws Exception {
		Artifact artifact = artifact();
		boolean[] flags = new boolean[DefinitionFlags.FLAG_NAMES.length];
		// With every flag false the conditional row is left out, so two items install and the
		// cape, under its plain name, moves to index 1.
		Config.prepare(artifact, flags).install(true);
		assertEquals(2, Definitions.getItemCount());
		assertEquals("Cape", Definitions.getItemDef(1).getName());
		flags[0] = true;
		Config.prepare(artifact, flags).install(true);
		// With the flag on, all three rows install, the variant takes its other name, and its id
		// follows its index 2.
		assertEquals(3, Definitions.getItemCount());
		assertEquals("Members only", Definitions.getItemDef(1).getName());
		assertEquals("Members cape", Definitions.getItemDef(2).getName());
		assertEquals(2, Definitions.getItemDef(2).id);
	}

	private static byte[] unzip(byte[] zip) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Only the first zip entry is read.
			in.getNextEntry();
			return in.readAllBytes();
		}
	}

	/** A definitions.bin with its trailer made anew over the changed body. */
	private static byte[] resealed(byte[] bin, int at, int value) {
		// The last 32 bytes are the SHA-256 trailer; the changed body gets a fresh hash, so the
		// reader gets past the checksum to the field check.
		byte[] body = Arrays.copyOf(bin, bin.length - 32);
		body[at] = (byte) value;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(body);
		out.writeBytes(app.codec.ByteCodec.sha256(body));
		return out.toByteArray();
	}

	private static void refused(byte[] bin, String why) {
		try {
			DefinitionReader.parse(bin);
			// Reaching this line means parse accepted bytes it should refuse.
			fail("read: " + why);
		} catch (DefinitionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void theDefinitionsReaderRefusesMagicTrailerAndLimits() throws Exception {
		byte[] bin = unzip(ArtifactWriter.definitionsFromText(List.of("item\t0\tA\t-\t-\t1\t0\t-\tfalse\tfalse\t0\t0\t0\tfalse\tfalse\tfalse\tfalse",
				"npc\t0\tB\t-\t-\t-\t1\t1\t1\t1\ttrue\t-\t0\t0\t0\t0\t1\t1\t0\t0\t0\tfalse", "animation\t0\tc\tnpc\t0\t0\t0\tfalse\tfalse\t0")));
		DefinitionReader.parse(bin);
		refused(resealed(bin, 0, 'X'), "magic is not VDEF");
		byte[] cut = bin.clone();
		// One trailer bit flipped without resealing fails the hash check.
		cut[cut.length - 1] ^= 1;
		refused(cut, "trailing SHA-256");
		// 65 at byte 20 is one over the 64-flag limit.
		refused(resealed(bin, 20, 65), "over the 64-flag limit");
		refused(resealed(bin, 21, 1), "65536 limit");
		try {
			// 8388609 is one byte over the 8388608-byte limit.
			DefinitionReader.readArtifact(new byte[8388609]);
			fail();
		} catch (DefinitionException e) {
			assertTrue(e.getMessage().contains("8388608-byte limit"));
		}
	}

	@Test
	public void theOverlayReaderRefusesMagicTrailerAndLimits() throws Exception {
		byte[] zip = ArtifactWriter.overlay(List.of("capacity 5730", "icon 2180 4 4 ffffff"));
		byte[] bin = unzip(zip);
		assertEquals(1, OverlayReader.loadOverlay(zip).spriteCount());
		// Each case pairs a byte offset, set to 0x7f, with the error code expected.
		String[][] cases = {{"0", "magic"}, {"8", "capacity"}};
		for (String[] c : cases) {
			try {
				OverlayReader.parseOverlay(resealed(bin, Integer.parseInt(c[0]), 0x7f));
				fail(c[1]);
			} catch (OverlayException e) {
				assertEquals(c[1], e.getCode());
			}
		}
		// Unlike the cases, this flipped trailer byte is not resealed, so the error code is
		// trailer.
		byte[] cut = bin.clone();
		cut[cut.length - 1] ^= 1;
		try {
			OverlayReader.parseOverlay(cut);
			fail();
		} catch (OverlayException e) {
			assertEquals("trailer", e.getCode());
		}
	}
}
