package model;

import entity.BaseDef;
import orsc.ItemFormat;

/** An item row: name, commands, price, picture and its two colour masks, and the item's rules. */
public class ItemDefinition extends BaseDef {
	public String[] command;
	public int basePrice;
	public int spriteID;
	public String spriteLocation;
	public boolean stackable;
	public boolean wieldable;
	public int wearableID;
	public int pictureMask;
	public int blueMask;
	public boolean membersItem;
	public boolean untradeable;
	public boolean noteable;
	public boolean hasNoteType;

	public int getPictureMask() {
		return pictureMask;
	}

	public int getBlueMask() {
		return blueMask;
	}

	public int getPrimaryMask() {
		return getPictureMask();
	}

	public int getSecondaryMask() {
		return getBlueMask();
	}

	public int getColorMask() {
		return getPictureMask();
	}

	public int getTintMask() {
		return getBlueMask();
	}

	public int getMaskColor() {
		return getPictureMask();
	}

	public int getOverlayMask() {
		return getBlueMask();
	}

	public int getTint() {
		return getPictureMask();
	}

	public int getOpacity() {
		return getBlueMask();
	}

	public String[] getActions() {
		return command;
	}

	public boolean isStackable() {
		return stackable;
	}

	public int getBasePrice() {
		return basePrice;
	}

	/** The name without its dose prefix: "3 doses of Strength potion" gives "Strength potion". */
	public String getBaseName() {
		int doses = ItemFormat.parseDoseCount(name);
		return doses == 0 ? name : name.substring(doses == 1 ? 10 : 11);
	}
}
