package orsc;

import java.util.Arrays;
import model.ObjectDefinition;

public abstract class InteractionRules {
	/**
	 * Must stay in ascending order. binarySearch can miss ids placed out of order.
	 */
	private static final int[] sortedIds = {558, 559, 560, 561, 614, 615, 627, 628, 633, 636, 647,
			648, 649, 650, 653, 654, 655, 656, 657, 658, 663, 664, 671, 672, 675, 676, 677, 678, 679,
			680, 681, 684, 685, 691, 692, 693, 694, 695, 701, 703, 704, 705, 706, 707, 708, 709, 710,
			731, 732, 737, 738, 739, 740, 741, 742, 743, 744, 745, 746, 747, 748, 749, 750, 751, 752,
			753, 756, 757, 758, 759, 760, 762, 763, 764, 765, 766, 812, 837, 849, 850, 851, 852, 853,
			854, 855, 857, 858, 859, 860, 862, 863, 864, 865, 866, 872, 889, 891, 892, 893, 894, 895,
			896, 897, 898, 899, 900, 901, 902, 903, 904, 905, 906, 907, 908, 909, 910, 921, 995, 996,
			1029, 1114, 1123, 1124, 1125, 1151, 1236, 1237, 1286, 1287, 1288, 1290, 1291, 1292, 1295,
			1324, 1325, 1326, 1327, 1328, 1329, 1330, 1331, 1332, 1333, 1334, 1335, 1336, 1337, 1338,
			1339, 1340, 1341, 1342, 1343, 1344, 1345, 1369, 1370, 1371, 1372, 1373, 1374, 1375, 1376,
			1377, 1378, 1379, 1380, 1381, 1382, 1383, 1384, 1385, 1386, 1445, 1446, 1447, 1448, 1449,
			1450};

	/**
	 * Blank options and WalkTo or Examine, in any case, do not count as usable actions.
	 */
	private static boolean isUsableAction(final String value) {
		return value != null && !value.isEmpty() && !value.equalsIgnoreCase("WalkTo")
				&& !value.equalsIgnoreCase("Examine");
	}

	public static boolean isTouchTarget(final int id, final ObjectDefinition definition) {
		return id == 1457 && definition != null && definition.id == id && "Touch".equalsIgnoreCase(definition.getOption1());
	}

	/**
	 * Only commands 163, 164 and 211 qualify.
	 */
	public static boolean isClimbAction(final int command, final model.Action definition) {
		return definition != null && (command == 163 || command == 164 || command == 211)
				&& (isUsableAction(definition.getOption1()) || isUsableAction(definition.getOption2()));
	}

	private static boolean isClimbText(final String value) {
		return value != null && (value.equalsIgnoreCase("climb-up") || value.equalsIgnoreCase("climb-down") || value.equalsIgnoreCase("climb up")
				|| value.equalsIgnoreCase("climb down"));
	}

	public static boolean isFishingSpot(final int id, final ObjectDefinition definition) {
		return definition != null && definition.id == id && "fishing".equalsIgnoreCase(definition.getModelName())
				&& (isUsableAction(definition.getOption1()) || isUsableAction(definition.getOption2()));
	}

	public static boolean isRockClimb(final int id, final ObjectDefinition definition) {
		// The type is compared case-sensitively, while the option ignores case.
		return id == 1290 && definition != null && definition.id == id && "climbing_rocks".equals(definition.getModelName())
				&& "climb".equalsIgnoreCase(definition.getOption1());
	}

	/**
	 * Checks run in order: a fishing spot counts first, then listed ids need one usable option,
	 * then the description test. A listed id never reaches the description test.
	 */
	public static boolean isLadder(final int id, final ObjectDefinition definition) {
		if (definition == null || definition.id != id) {
			return false;
		}

		if (isFishingSpot(id, definition)) {
			return true;
		}
		if (Arrays.binarySearch(sortedIds, id) >= 0) {
			return isUsableAction(definition.getOption1()) || isUsableAction(definition.getOption2());
		}

		// Lowercasing uses Locale.ROOT, so the "ladder" match does not depend on the default
		// locale.
		return definition.getDescription() != null
				&& definition.getDescription().toLowerCase(java.util.Locale.ROOT).contains("ladder")
				&& (isClimbText(definition.getOption1()) || isClimbText(definition.getOption2()));
	}
}
