package app.state;

/** What a tap or menu choice does with an item on the ground. */
public enum GroundItemAction {
	GROUND_ITEM_CAST_SPELL,
	GROUND_ITEM_TAKE,
	GROUND_ITEM_USE_ITEM,
	GROUND_ITEM_EXAMINE
}
