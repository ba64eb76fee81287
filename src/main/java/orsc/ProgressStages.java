/*
 * Holds three fixed stage records and chooses between a stage-specific value and the caller's
 * value for a game entity. matches needs a non-null entity that is in the PREP phase or active. It
 * also needs a non-negative slot equal to groupId and a current stage whose stageId equals
 * stageId. The choose methods and getPathIfMatches give their stage result only then, and
 * otherwise the passed value or null.
 */
package orsc;

import app.overlay.DuelMasters.GameEntity;

public abstract class ProgressStages {
	public static final class StageInfo {
		public final int minLevel;
		public final int maxLevel;
		public final int bonus;
		public final int offset;
		public final int colorA;
		public final int colorB;
		public final String label;
		public final String description;

		private StageInfo(final int minLevel, final int maxLevel, final int bonus, final int offset,
				final int colorA, final int colorB, final String label, final String description) {
			this.minLevel = minLevel;
			this.maxLevel = maxLevel;
			this.bonus = bonus;
			this.offset = offset;
			this.colorA = colorA;
			this.colorB = colorB;
			this.label = label;
			this.description = description;
		}
	}

	private static final StageInfo STAGE_1 = new StageInfo(13, 18, 17, 20, 13996128, 2431513, "I",
			"Bold openings. No hesitation.");
	private static final StageInfo STAGE_2 = new StageInfo(4, 16, 22, 12, 7518396, 1320748, "II", "Every switch has a purpose.");
	private static final StageInfo STAGE_3 = new StageInfo(7, 15, 22, 0, 12624109, 2366514, "III", "Patient. Precise. Unforgiving.");

	/**
	 * Only ids 1 to 3 have records; any other id gives null.
	 */
	public static StageInfo stageById(final int stageId) {
		if (stageId == 1) {
			return STAGE_1;
		}
		if (stageId == 2) {
			return STAGE_2;
		}
		if (stageId == 3) {
			return STAGE_3;
		}
		return null;
	}

	public static int choose(final GameEntity entry, final int groupId, final int stageId,
			final int present) {
		// Returns 61 on a match, present otherwise.
		return matches(entry, groupId, stageId) ? 61 : present;
	}

	public static String chooseText(final GameEntity entry, final int groupId, final int stageId,
			final String present) {
		// The current stage's name; matches already checked that the stage is non-null.
		return matches(entry, groupId, stageId) ? entry.getCurrentStage().name : present;
	}

	public static int chooseValue(final GameEntity entry, final int groupId, final int stageId,
			final int replacement, final int present) {
		return matches(entry, groupId, stageId) ? replacement : present;
	}

	public static boolean matches(final GameEntity entry, final int groupId, final int stageId) {
		// The constant-first compare lets a null phase fall through to isActive.
		if (entry == null || (!"PREP".equals(entry.phase) && !entry.isActive())) {
			return false;
		}

		final int slot = entry.slot;

		if (slot < 0 || slot != groupId) {
			return false;
		}

		return entry.getCurrentStage() != null && entry.getCurrentStage().stageId == stageId;
	}

	public static int[] getPathIfMatches(final GameEntity entry, final int groupId,
			final int stageId) {
		if (!matches(entry, groupId, stageId)) {
			return null;
		}
		// typeId 401 with a nonzero subType gets no path even on a match.
		if (entry.typeId == 401 && entry.subType != 0) {
			return null;
		}

		final int[] path = entry.getPath();

		// Only a 12-element path is returned; any other length gives null.
		return path.length == 12 ? path : null;
	}
}
