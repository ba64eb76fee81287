package model;

/** A carried item: its definition, and whether it is a bank note. */
public class InventoryItem {
	private final ItemDefinition itemDef;
	private final boolean noted;

	public InventoryItem(ItemDefinition itemDef, boolean noted) {
		this.itemDef = itemDef;
		this.noted = noted;
	}

	public ItemDefinition getItemDef() {
		return itemDef;
	}

	public boolean isNoted() {
		return noted;
	}
}
