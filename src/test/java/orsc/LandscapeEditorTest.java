/*
 * Loads the shipped landscape archive into a HeightField, edits it through LandscapeEditor and
 * reads heights back through the MapZones encoding. A stroke that touches a landmark is refused as
 * a whole. Undo and redo move between strokes, and a new stroke drops the redo. A snapshot from an
 * editor built on a different baseline is refused, and the field is left unchanged.
 */
package orsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.lighting.HeightField;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import util.ArchiveStore;

/** The editor model's rules on the shipped Sanctum terrain. */
public class LandscapeEditorTest {

	/**
	 * Seven values, all zero; paint sets only the first, the height.
	 */
	private static final int[] VALUES = {0, 0, 0, 0, 0, 0, 0};

	private static HeightField sanctum() throws Exception {
		return new HeightField(new ArchiveStore(Files.readAllBytes(Paths.get("src/main/assets/landscape/land"))), 767, 3695);
	}

	private static int height(HeightField field, int x, int y) {
		return field.valueAt(3, MapZones.encodeX(x), MapZones.encodeY(3, y), 0);
	}

	private static void paint(LandscapeEditor editor, int height, int[]... tiles) {
		// Cloned so that a stroke cannot change the shared array.
		int[] values = VALUES.clone();
		values[0] = height;
		editor.paintTerrain(tiles, 1, values);
	}

	@Test
	public void strokeTouchingALandmarkChangesNothing() throws Exception {
		HeightField field = sanctum();
		LandscapeEditor editor = new LandscapeEditor(field, "a", new Placement[0], LandscapeHost.CANVAS);
		// The first tile alone could be painted; because the stroke also touches a landmark, the
		// whole stroke throws.
		assertThrows(IllegalArgumentException.class, () -> paint(editor, 9, new int[] {770, 3709}, new int[] {757, 3695}));
		// The first tile keeps height 0 and no undo step is recorded, so the refused stroke left
		// no trace.
		assertEquals(0, height(field, 770, 3709));
		assertFalse(editor.canUndo());
	}

	@Test
	public void undoAndRedoGoBackAndForthAndANewStrokeDropsTheRedo() throws Exception {
		HeightField field = sanctum();
		LandscapeEditor editor = new LandscapeEditor(field, "a", new Placement[0], LandscapeHost.CANVAS);
		paint(editor, 10, new int[] {770, 3709});
		paint(editor, 20, new int[] {770, 3709});
		editor.undoOrRedo(true);
		assertEquals(10, height(field, 770, 3709));
		editor.undoOrRedo(true);
		assertEquals(0, height(field, 770, 3709));
		// Two undos went back 20 to 10 to 0, and the redo moves forward again to 10.
		editor.undoOrRedo(false);
		assertEquals(10, height(field, 770, 3709));
		paint(editor, 30, new int[] {770, 3709});
		// Painting 30 drops the redo, so undo returns to 10 and 20 is gone.
		assertFalse(editor.canRedo());
		editor.undoOrRedo(true);
		assertEquals(10, height(field, 770, 3709));
	}

	@Test
	public void draftOfAnotherBaselineIsRefused() throws Exception {
		LandscapeEditor source = new LandscapeEditor(sanctum(), "a", new Placement[0], LandscapeHost.CANVAS);
		paint(source, 10, new int[] {770, 3709});
		HeightField field = sanctum();
		// Built with a bounds array instead of LandscapeHost.CANVAS; restoreSnapshot refuses the
		// draft and height stays 0.
		LandscapeEditor other = new LandscapeEditor(field, "a", new Placement[0], new int[] {730, 3660, 805, 3730});
		IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> other.restoreSnapshot(source.snapshot()));
		assertEquals("Draft canvas source differs from this landscape.", refused.getMessage());
		assertEquals(0, height(field, 770, 3709));
	}
}
