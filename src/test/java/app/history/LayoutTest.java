package app.history;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LayoutTest {
	@Test
	public void centresAndKeepsTheTopMarginWhenThePanelIsTooTall() {
		assertEquals(165, Layout.centerX(800, 470));
		assertEquals(59, Layout.centerY(500, 382, 8));
		assertEquals(8, Layout.centerY(300, 382, 8));
		assertEquals(30, Layout.topOffset(8, 30));
		assertEquals(8, Layout.topOffset(8, 0));
	}

	@Test
	public void bottomMarginPushesUpAndTheTopMarginWinsWhenBothCannotHold() {
		assertEquals(10, Layout.offsetWithMargins(120, 100, 4, 6));
		assertEquals(4, Layout.offsetWithMargins(112, 100, 2, 8));
		assertEquals(4, Layout.offsetWithMargins(100, 100, 4, 6));
	}
}
