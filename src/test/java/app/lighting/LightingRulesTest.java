package app.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import terrain.Sector;
import util.ArchiveStore;

/** The rules the world scene's jobs rest on: the frame budget, the session guard, the look policy, the ground layers. */
public class LightingRulesTest {

	/** Lighting frames of lightUs each, frameMs apart; true when the budget stepped on one. */
	private static boolean frames(FrameBudget budget, int count, int lightUs, int frameMs, long[] clock) {
		boolean stepped = false;
		for (int i = 0; i < count; i++) {
			clock[0] += frameMs;
			stepped |= budget.recordFrame(lightUs * 1000L, budget.overBudget(2), clock[0]);
		}
		return stepped;
	}

	@Test
	public void frameBudgetStepsDownOnlyForSlowFramesAndAtMostTwice() {
		FrameBudget budget = new FrameBudget();
		budget.configure(false, 50);
		long[] clock = {1000};
		// Over budget but on a 45 fps pace: no step.
		assertFalse(frames(budget, 90 + 240, 5000, 20, clock));
		assertEquals(2, budget.overBudget(2));
		// Slow frames: one step per window, each followed by a warm-up, and no third.
		assertTrue(frames(budget, 240, 5000, 50, clock));
		assertEquals(1, budget.overBudget(2));
		assertTrue(frames(budget, 30 + 240, 5000, 50, clock));
		assertFalse(frames(budget, 30 + 240 * 3, 5000, 50, clock));
		assertEquals(0, budget.overBudget(2));
		// Under budget nothing steps, and reset gives the level back.
		budget.reset();
		assertFalse(frames(budget, 90 + 240 * 2, 500, 50, clock));
		assertEquals(2, budget.overBudget(2));
	}

	@Test
	public void guardTripsTheNextStartOnlyWhenTheLastOneEndedPending() {
		TriggerState first = new TriggerState(20000, 1000);
		assertEquals("pending", first.tryStart());
		assertNull(first.advance(0));
		// Gaps count at most 1000 each: 5 s between frames adds 1 s.
		assertNull(first.advance(5000));
		assertEquals(1000, first.getAccumulated());
		String saved = null;
		for (long t = 6000; saved == null; t += 1000) {
			saved = first.advance(t);
		}
		assertEquals("ok", saved);

		TriggerState next = new TriggerState(20000, 1000);
		assertNull(next.fallbackIfPending(saved));
		assertFalse(next.isTripped());
		assertEquals("fallback", next.fallbackIfPending(" pending "));
		assertTrue(next.isTripped());
		assertTrue(next.consumeFallback());
		assertFalse(next.consumeFallback());
		assertNull(next.tryStart());
		next.reset();
		assertEquals("pending", next.tryStart());
	}

	@Test
	public void lookPolicyBitsEnableTheLookPerRegionKindAndPickItsDefault() {
		assertEquals(1, WorldLook.extractTier(0x18));
		assertEquals(2, WorldLook.extractTier(0x28));
		assertEquals(0, WorldLook.extractTier(0x38));
		assertEquals(0, WorldLook.extractTier(-1));
		assertEquals(8, WorldLook.modeValue(false, false));
		assertEquals(64, WorldLook.modeValue(true, false));
		assertEquals(128, WorldLook.modeValue(true, true));
		WorldLook.setPolicy(0x18, 8);
		assertTrue(WorldLook.isWorldLookOn());
		assertTrue(WorldLook.matchesPolicy(8));
		assertFalse(WorldLook.matchesPolicy(64));
		assertEquals(1, WorldLook.effectiveModeLook());
		WorldLook.setPolicy(0x10, 8);
		assertFalse(WorldLook.isWorldLookOn());
		assertEquals("Day paused", WorldView.lookLabel());
		WorldLook.setPolicy(0x18, 64);
		assertFalse(WorldLook.isWorldLookOn());
		WorldLook.setPolicy(-1, 8);
		assertEquals(-1, WorldLook.getSysPolicy());
	}

	/** An archive in EntryIndex's format with the entries stored as they are. */
	private static ArchiveStore archive(Map<String, byte[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer head = ByteBuffer.allocate(2 + entries.size() * 10).putShort((short) entries.size());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			int hash = 0;
			for (char c : e.getKey().toUpperCase().toCharArray()) {
				hash = hash * 61 + c - 32;
			}
			int n = e.getValue().length;
			head.putInt(hash).put((byte) (n >> 16)).putShort((short) n).put((byte) (n >> 16)).putShort((short) n);
			out.writeBytes(e.getValue());
		}
		byte[] body = out.toByteArray();
		return new ArchiveStore(ByteBuffer.allocate(head.capacity() + body.length).put(head.array()).put(body).array());
	}

	/** A sector whose tiles in [x0, x1) x [y0, y1) have the overlay (3 a floor), elevation as given elsewhere 0. */
	private static byte[] sector(int overlay, int x0, int x1, int y0, int y1, int elevation) {
		ByteBuffer b = ByteBuffer.allocate(Sector.SIZE * Sector.SIZE * Sector.TILE_BYTES);
		for (int x = 0; x < Sector.SIZE; x++) {
			for (int y = 0; y < Sector.SIZE; y++) {
				boolean in = x >= x0 && x < x1 && y >= y0 && y < y1;
				b.put((byte) (in ? 0 : elevation)).put((byte) 0).put((byte) (in ? overlay : 0)).put(new byte[5]);
			}
		}
		return b.array();
	}

	@Test
	public void groundLayersRefuseAMissingSectorAndACustomFloor() throws Exception {
		// Probe 100, 100: sectors 1 and 2 each way, the probe at relative tile 52 (sector 2, local 4).
		Map<String, byte[]> land = new LinkedHashMap<>();
		for (int slot = 0; slot < 4; slot++) {
			land.put("h0x" + (1 + slot % 2) + "y" + (1 + slot / 2), sector(0, 0, 0, 0, 0, 5));
			land.put("h1x" + (1 + slot % 2) + "y" + (1 + slot / 2), slot == 3 ? sector(3, 2, 8, 2, 8, 0) : sector(0, 0, 0, 0, 0, 0));
		}
		GroundLayers ready = new GroundLayers(archive(land), archive(land), 100, 100, 1);
		assertTrue(ready.status, ready.ready);
		assertTrue(ready.isFloorCell(0, 52, 52));
		assertEquals(15, ready.computeHeightmap(0, null)[10][10]);

		Map<String, byte[]> custom = new LinkedHashMap<>(land);
		custom.put("h1x2y2", sector(3, 2, 9, 2, 8, 0));
		GroundLayers refused = new GroundLayers(archive(land), archive(custom), 100, 100, 1);
		assertFalse(refused.ready);
		assertEquals("custom-floor-layout", refused.status);

		Map<String, byte[]> missing = new LinkedHashMap<>(land);
		missing.remove("h0x2y1");
		GroundLayers gap = new GroundLayers(archive(missing), archive(missing), 100, 100, 1);
		assertEquals("missing-ground-sector", gap.status);
		assertFalse(gap.ready);

		GroundLayers away = new GroundLayers(archive(land), archive(land), 80, 80, 1);
		assertEquals("no-supported-floor", away.status);
	}
}
