package orsc;

abstract class TargetFinder {
	/**
	 * Noted items never count as drinks. A null item, definition or action list counts as no
	 * drink. The "Drink" match ignores case.
	 */
	private static boolean hasDrinkAction(p.InventoryItem inventoryItem) {
		if (inventoryItem == null || inventoryItem.isNoted() || inventoryItem.getItemDef() == null) {
			return false;
		}

		String[] actions = inventoryItem.getItemDef().getActions();
		if (actions == null) {
			return false;
		}

		for (String action : actions) {
			if ("Drink".equalsIgnoreCase(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds the count by the array length, so callers can index up to it. A negative count or a
	 * null array gives 0.
	 */
	private static int clampedCount(p.InventoryItem[] inventory, int inventoryCount) {
		if (inventory == null) {
			return 0;
		}
		return Math.max(0, Math.min(inventoryCount, inventory.length));
	}

	/**
	 * Expects a count that is already clamped. Ties keep the earliest slot. A null selectedItem
	 * matches nothing and gives -1.
	 */
	private static int findMatchingDrink(p.InventoryItem[] inventory, int inventoryCount, model.ItemDefinition selectedItem) {
		int bestDrinkSlot = -1;
		int bestDoseCount = Integer.MAX_VALUE;
		for (int slot = 0; slot < inventoryCount; slot++) {
			if (!hasDrinkAction(inventory[slot]) || !isSameItem(selectedItem, inventory[slot].getItemDef())) {
				continue;
			}

			int doseCount = ItemFormat.parseDoseCount(inventory[slot].getItemDef().getName());
			// The slot test records the first match even when its dose count equals
			// Integer.MAX_VALUE.
			if (bestDrinkSlot < 0 || doseCount < bestDoseCount) {
				bestDrinkSlot = slot;
				bestDoseCount = doseCount;
			}
		}
		return bestDrinkSlot;
	}

	/**
	 * Returns the first slot of the drink group that follows the selected
	 * slot's group, with groups ordered by first appearance; otherwise the
	 * first drink slot, or -1 when there is none.
	 */
	static int findDrinkGroupStart(p.InventoryItem[] inventory, int inventoryCount, int selectedSlot) {
		int count = clampedCount(inventory, inventoryCount);
		model.ItemDefinition selectedItem = null;
		if (selectedSlot >= 0 && selectedSlot < count && hasDrinkAction(inventory[selectedSlot])) {
			selectedItem = inventory[selectedSlot].getItemDef();
		}

		boolean selectedGroupSeen = false;
		int firstDrinkSlot = -1;
		for (int slot = 0; slot < count; slot++) {
			if (!hasDrinkAction(inventory[slot])) {
				continue;
			}

			model.ItemDefinition itemDefinition = inventory[slot].getItemDef();
			boolean firstOccurrence = true;
			// A slot whose item matches an earlier drink belongs to that group, so each group is
			// handled once, at its first slot.
			for (int previous = 0; previous < slot; previous++) {
				if (hasDrinkAction(inventory[previous]) && isSameItem(itemDefinition, inventory[previous].getItemDef())) {
					firstOccurrence = false;
					break;
				}
			}
			if (!firstOccurrence) {
				continue;
			}

			if (firstDrinkSlot < 0) {
				firstDrinkSlot = slot;
			}
			// This is tested before marking, so the group after the selected one is returned. If
			// the selected group is last, or nothing was selected, the first drink slot is
			// returned. With groups starting at slots 2, 5 and 7, selecting 5 gives 7 and
			// selecting 7 gives 2.
			if (selectedGroupSeen) {
				return slot;
			}
			if (isSameItem(selectedItem, itemDefinition)) {
				selectedGroupSeen = true;
			}
		}
		return firstDrinkSlot;
	}

	/**
	 * Null never matches, not even null with null. Different ids still match when both names carry
	 * a positive dose count and share a base name, ignoring case.
	 */
	static boolean isSameItem(model.ItemDefinition left, model.ItemDefinition right) {
		if (left == null || right == null) {
			return false;
		}
		if (left.id == right.id) {
			return true;
		}

		return ItemFormat.parseDoseCount(left.getName()) > 0
			&& ItemFormat.parseDoseCount(right.getName()) > 0
			&& left.getBaseName() != null
			&& left.getBaseName().equalsIgnoreCase(right.getBaseName());
	}

	/**
	 * Find the drink slot with the fewest doses matching potionDef, else
	 * the same for the item in the first drinkable slot.
	 */
	static int findDrink(p.InventoryItem[] inventory, int inventoryCount, model.ItemDefinition potionDef) {
		int count = clampedCount(inventory, inventoryCount);

		int anyDrink = -1;
		for (int i = 0; i < count; i++) {
			if (hasDrinkAction(inventory[i])) {
				anyDrink = i;
				break;
			}
		}
		if (anyDrink < 0) return -1;

		int best = findMatchingDrink(inventory, count, potionDef);
		if (best >= 0) return best;

		// The first drinkable slot matches its own definition, so this never returns -1.
		return findMatchingDrink(inventory, count, inventory[anyDrink].getItemDef());
	}

}
