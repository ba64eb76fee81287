package app.history;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ListMenuTest {
	private static ListMenu listOfEight(ListMenu menu, boolean readOnly) {
		int id = menu.addList(10, 20, 100, 50, 10, 1, readOnly);
		menu.setItemHeight(id, 10);
		for (int i = 0; i < 8; i++) menu.setItem(id, i, "row " + i, 0, null, null);
		return menu;
	}

	@Test
	public void pressSelectsTheRowUnderThePointerUnlessReadOnly() {
		ListMenu menu = listOfEight(new ListMenu(null, 2), false);
		listOfEight(menu, true);
		menu.setScroll(0, 1);
		menu.handleInput(15, 45, 1, 0);
		assertEquals(3, menu.getSelectedIndex(0));
		assertEquals(-1, menu.getSelectedIndex(1));
	}

	@Test
	public void wheelAndDragScrollByRowsWithinTheRows() {
		ListMenu menu = listOfEight(new ListMenu(null, 1), false);
		menu.handleInput(15, 45, 0, 10);
		assertEquals(3, menu.getScroll(0));
		menu.handleInput(15, 45, 0, -10);
		assertEquals(0, menu.getScroll(0));
		menu.setMode(0, 1);
		menu.handleInput(15, 60, 1, 0);
		menu.handleInput(15, 40, 1, 0);
		assertEquals(2, menu.getScroll(0));
		assertEquals(-1, menu.getSelectedIndex(0));
	}
}
