/*
 * Feeds hand-built server lines to the boss, meter, guardian, ward, effect and cannon parsers and
 * asserts which ones change their state. Each block keeps one parser and sends lines in order with
 * explicit times, so later assertions rely on earlier lines having been applied or refused. A true
 * return only means a line was claimed; the state fields show whether it was applied.
 */
package app.boss.fx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.scan.ScanParser;
import graphics.Graphics;
import java.util.Arrays;
import org.junit.Test;
import orsc.CapeEffectCache;
import orsc.EffectCache;
import orsc.EffectCache2;
import orsc.Mob;

/** The refusals the combat effects' parsers rest on: boss boxes, anti-replay and sequences. */
public class CombatEffectsRulesTest {

	/**
	 * Two distinct life ids, so a line can belong to the current life or to another one.
	 */
	private static final String LIFE = "0f8fad5b-d9cb-469f-a165-70867728950e";
	private static final String OTHER = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

	/**
	 * A v1 boss line for blood_abbot with the given life, sequence, actor, phase and zone list;
	 * the fields between phase and zones stay fixed.
	 */
	private static String boss(String life, int sequence, int actor, String phase, String zones) {
		return "@vspb@v1|" + life + "|" + sequence + "|blood_abbot|" + actor + "|" + phase + "|4|640|1000|-1|" + zones + "|Move";
	}

	@Test
	public void bossLinesKeepToTheBoxAndNeverGoBack() {
		BossState s = new BossState();
		assertTrue(s.applyMessage(boss(LIFE, 5, 7, "SLAM_WARN", "1,114,3188,117,3190"), 1000));
		// This refusal does not use up sequence 6: the CLOSED line with sequence 6 below is still
		// applied.
		assertTrue("claimed but refused: a zone outside the box", s.applyMessage(boss(LIFE, 6, 7, "RITE", "1,106,3190,108,3191"), 1100));
		// A lower sequence, and then another actor, both leave SLAM_WARN and its zone in place.
		assertTrue(s.applyMessage(boss(LIFE, 4, 7, "RITE", "-"), 1200));
		assertTrue(s.applyMessage(boss(LIFE, 6, 8, "RITE", "-"), 1300));
		assertEquals("SLAM_WARN", s.phase);
		assertEquals(114, s.zones[0][1]);
		assertTrue(s.applyMessage(boss(LIFE, 6, 7, "CLOSED", "-"), 1400));
		// After CLOSED even a higher sequence of the same life leaves the phase alone.
		assertTrue(s.applyMessage(boss(LIFE, 7, 7, "RITE", "-"), 1500));
		assertEquals("a closed life is not revived", "CLOSED", s.phase);
		// Another life starts over at sequence 1, and the activity window counts from this line's
		// 2000 ms.
		assertTrue(s.applyMessage(boss(OTHER, 1, 9, "RITE", "-"), 2000));
		// 2000 + 15000 = 17000, so 16999 is the last active millisecond.
		assertTrue(s.isActive(16_999));
		assertFalse("15 s after the last line", s.isActive(17_000));
		assertFalse(s.applyMessage("@vsbd@v1|1|2|3|4|5", 0));
	}

	@Test
	public void meterGuardianAndWardLinesRefuseStaleAndReplacedOnes() {
		BossFightState meter = new BossFightState();
		meter.applyMessage("@vsbd@v2|" + LIFE + "|5|1|100|200|50|90|6000|Solo", 0);
		// Sequence 5 again, so the 300 damage is not taken and the line still reads 100 of 200.
		meter.applyMessage("@vsbd@v2|" + LIFE + "|5|1|300|400|50|90|5000|Solo", 0);
		meter.applyMessage("@vsbd@v2|end|" + OTHER, 0);
		assertEquals("Boss damage: 100 (50%)", meter.getDamageLine());
		meter.applyMessage("@vsbd@v1|end|6", 0);
		assertTrue("a v1 end for another index", meter.isVisible(0));

		GuardianRunState run = new GuardianRunState();
		run.applyMessage("@vsenc@v3|" + LIFE + "|10|ENGAGED|5|300|500|-|0|5|NONE|0", 0);
		// Neither another life's higher sequence, the lower sequence 9, nor the sequence 12 lines
		// change the run, as the assertions after them show.
		run.applyMessage("@vsenc@v3|" + OTHER + "|11|ENGAGED|5|300|500|-|0|5|NONE|0", 0);
		run.applyMessage("@vsenc@v3|" + LIFE + "|9|RECOVERY|5|300|500|-|0|5|NONE|0", 0);
		run.applyMessage("@vsenc@v3|" + LIFE + "|12|WARD|5|300|500|-|1|5|WARD|0", 0);
		run.applyMessage("@vsenc@v3|" + LIFE + "|12|ENGAGED|5|300|500|-|0|6|NONE|0", 0);
		assertEquals(LIFE, run.runId);
		assertEquals(10, run.sequence);
		assertEquals("Fight the Guardian", run.getPhaseHint());
		run.applyMessage("@vsenc@v3|" + LIFE + "|13|ENGAGED|5|300|500|-|0|5|NONE|0", 500);
		// The phase started at 0 with the first ENGAGED line, so at 1000 the elapsed time is 1000,
		// not 500.
		assertEquals("a later tick of the same phase keeps its start", 1000, run.getPhaseElapsed(1000));

		Mob goblin = new Mob();
		goblin.maxHits = 1;
		goblin.bodyStyle = 0;
		Mob[] npcs = {goblin};
		NearbyTracker wards = new NearbyTracker();
		assertTrue(wards.applyMessage("@vsnf@v1|" + LIFE + "|2|0|1|10", 0, npcs));
		wards.applyMessage("@vsnf@v1|" + LIFE + "|2|0|1|0", 0, npcs);
		wards.applyMessage("@vsnf@v1|" + OTHER + "|1|0|1|10", 0, npcs);
		wards.applyMessage("@vsnf@v1|" + LIFE + "|3|0|1|10", 0, npcs);
		wards.applyMessage("@vsnf@v1|" + OTHER + "|2|0|1|0", 0, npcs);
		Graphics g = new Graphics(64, 102);
		wards.drawTracked(g, goblin, 0, 0, 64, 102, 500, true);
		// Every pixel must still equal 0xff000000, so nothing at all is drawn for the goblin.
		assertEquals("the replaced attempt is ignored, so the shield has shattered", 0, Arrays.stream(g.pixels).filter(p -> p != 0xff000000).count());

		EffectTracker chain = new EffectTracker();
		// The line is claimed but tracks nothing; the next line, differing only in that field, is
		// tracked.
		assertTrue(chain.ingestMessage("@vsvr@v1|0|2|0|1|-1|-1", 0, npcs));
		assertEquals("the first NPC's id does not match", "{\"tracked\":0,\"rendered\":0}", chain.toDebugJson(0));
		chain.ingestMessage("@vsvr@v1|0|1|0|1|-1|-1", 0, npcs);
		assertEquals("{\"tracked\":1,\"rendered\":0}", chain.toDebugJson(0));
	}

	@Test
	public void effectAndCannonLinesRefuseReplaysAndBounds() {
		EffectCache effects = new EffectCache();
		assertNull(EffectCache.parseConfig("@vsdf@v5|1|1|3|0|0"));
		// With 01 where the accepted line below has 2, parseConfig returns null.
		assertNull(EffectCache.parseConfig("@vsdf@v5|01|1|1|0|0"));
		assertFalse("sprites not loaded", effects.offer(EffectCache.parseConfig("@vsdf@v5|2|1|1|0|0"), 0));
		CapeEffectCache capes = new CapeEffectCache();
		assertNull(CapeEffectCache.parseDescriptor("@vsdf@v6|1|5|0"));
		assertNull(CapeEffectCache.parseDescriptor("@vsdf@v6|1|2048"));
		assertFalse(capes.accept(CapeEffectCache.parseDescriptor("@vsdf@v6|3|1"), 0));
		// The same descriptor offered twice is refused the second time too.
		assertFalse("a sequence is used once", capes.accept(CapeEffectCache.parseDescriptor("@vsdf@v6|3|1"), 0));
		EffectCache2 weapons = new EffectCache2();
		assertNull(EffectCache2.parse("@vsdf@v7|1|1|689|0"));
		// Both weapon lines carry sequence 5, so the second one, 683, is not taken and the height
		// stays 682.
		weapons.insert(EffectCache2.parse("@vsdf@v7|5|1|682|0"), "player", "a", true, 0);
		weapons.insert(EffectCache2.parse("@vsdf@v7|5|1|683|0"), "player", "a", true, 0);
		assertEquals(682, weapons.getCurrent().height);

		ScanParser cannon = new ScanParser();
		Object[] none = new Object[0];
		assertTrue(cannon.handleMessage("@vscannon@v1|5|94|862|0|12|100|866|99", 0, none));
		assertTrue(cannon.handleMessage("@vscannon@v1|5|94|862|0|12|103|866|500", 0, none));
		// Both lines are claimed, yet neither sets latest.
		assertNull(cannon.latest);
		assertTrue(cannon.handleMessage("@vscannon@v1|5|94|862|0|12|100|866|500", 0, none));
		// Same stamp 500 as the applied line, so endX stays 100.
		cannon.handleMessage("@vscannon@v1|5|94|862|0|12|101|866|500", 0, none);
		assertEquals("a stamp is used once", 100, cannon.latest.endX);
	}
}
