package ui;

import app.history.UiTheme;

/** The Slayer panel's palette: UiTheme's colours under the roles the panel names; the helpers are UiTheme's. */
public abstract class Drawing extends UiTheme {
	public static int frameFill = voidBody;
	public static int panelFill = voidBox;
	public static int panelEdge = goldLine;
	public static int idleEdge = voidLine;
	public static int selectedFill = purpleSelect;
	public static int selectedEdge = purpleEdge;
	public static int titleText = goldTitle;
	public static int headerText = goldHeader;
	public static int highlightText = goldHot;
	public static int bodyText = textBody;
	public static int labelText = textLabel;
	public static int dimText = textDim;
	public static int goodText = good;
	public static int dangerBar = bad;
}
