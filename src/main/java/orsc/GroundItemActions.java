/*
 * Stateless checks used when handling clicks on ground items: which actions count as usable or
 * interactable, and whether a repeated click is the secondary right-click action.
 */
package orsc;

import app.state.GroundItemAction;

public abstract class GroundItemActions {
	public static boolean isGroundItemUsable(final GroundItemAction action) {
		return action == GroundItemAction.GROUND_ITEM_CAST_SPELL
			|| action == GroundItemAction.GROUND_ITEM_TAKE
			|| action == GroundItemAction.GROUND_ITEM_USE_ITEM;
	}

	public static boolean isGroundItemInteractable(final GroundItemAction action) {
		return action == GroundItemAction.GROUND_ITEM_CAST_SPELL
			|| action == GroundItemAction.GROUND_ITEM_TAKE
			|| action == GroundItemAction.GROUND_ITEM_EXAMINE
			|| action == GroundItemAction.GROUND_ITEM_USE_ITEM;
	}

	public static boolean isSecondaryAction(final boolean duplicateClick,
											final int actionIndex,
											final boolean rightClickCastSpellOnGroundItem,
											final boolean rightClickUseItemOnGroundItem) {
		// E.g. a duplicate click on index 2 with either right-click option enabled gives true,
		// while index 1 gives false.
		return duplicateClick && actionIndex == 2
			&& (rightClickCastSpellOnGroundItem || rightClickUseItemOnGroundItem);
	}
}
