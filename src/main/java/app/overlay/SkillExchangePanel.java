/*
 * Draws a centred overlay where the player can exchange points for Gp through an input dialog and,
 * while skillMode is set, a skill picker under it that chooses the skill the client tracks. Each
 * draw() call recentres both from the current game size, draws the exchange panel, then the
 * picker. Every handler reads mouse state from GameClient and zeroes the click once it acts, so
 * one click fires at most one action. The ListMenu list is owned here and refilled with the skill
 * names on each frame the picker is drawn.
 */
package app.overlay;

import app.history.ListMenu;
import app.history.MenuActions;
import app.history.UiTheme;
import app.state.StateAction;
import graphics.Graphics;
import orsc.ClientConfig;
import orsc.GameClient;

public final class SkillExchangePanel {
    /**
     * Set to false here when a skill is picked or the picker's close button is hit; while true the
     * picker is drawn and the exchange panel ignores the pointer.
     */
    public boolean skillMode = false;
    private GameClient game;
    private boolean hidden = false;
    public ListMenu menu;
    public int menuId;
    /**
     * Panel size; the panel itself is drawn 50 px above panelY, so with height 75 it spans panelY
     * - 50 to panelY + 25.
     */
    int panelWidth = 350;
    int panelHeight = 75;
    private int panelX;
    private int panelY;

    public SkillExchangePanel(GameClient game) {
        this.game = game;
        this.panelX = (game.getGameWidth() - this.panelWidth) / 2;
        this.panelY = (game.getGameHeight() - this.panelHeight) / 2;
        this.menu = new ListMenu(game.getSurface(), 5);
        // The list sits inside the picker's glass panel (panelX + 90, 166 wide), inset 5 px with
        // 160 width; updatePosition moves it whenever the window size changes.
        this.menuId = this.menu.addList(this.panelX + 95, this.panelY + 34, 160, this.panelHeight - 40, GameClient.skillCount, 2, false);
    }

    /** The panel, and the skill picker under it while that is open, where they were last drawn, hold the point. */
    public boolean contains(int x, int y) {
        // Without the picker the box is the 75 px exchange panel; with it the bottom extends to
        // panelY + 70, a 120 px tall box.
        int bottom = this.skillMode ? this.panelY + this.panelHeight - 5 : this.panelY - 50 + this.panelHeight;
        return UiTheme.containsPoint(this.panelX, this.panelY - 50, this.panelWidth, bottom - (this.panelY - 50), x, y);
    }

    private void drawClickable(int x, int y, int width, int height, String text, int font, boolean selected, PanelBase action) {
        // While the picker is open the pointer is reported as (-1, -1), so clicks aimed at the
        // picker are not taken by this button.
        int mouseX = this.skillMode ? -1 : this.game.getMouseX();
        int mouseY = this.skillMode ? -1 : this.game.getMouseY();
        boolean hover = DrawUtil.drawToggle(this.game.getSurface(), x, y, width, height, text, font, selected, false, mouseX, mouseY);
        if (hover && this.game.getMouseClick() == 1) {
            action.update();
            // Consuming the click stops later handlers in the same frame from acting on it.
            this.game.setMouseClick(0);
        }

    }

    private void drawExchangePanel() {
        this.updatePosition();
        // The menu takes this frame's mouse input here, before the picker reads its selection in
        // drawSkillPanel.
        this.menu.handleMouse(this.game.getMouseX(), this.game.getMouseY(), this.game.getMouseClick(), this.game.getMouseWheel());
        boolean hovered = UiTheme.containsPoint(
            DrawUtil.offsetX(this.panelX, this.panelWidth), DrawUtil.paddedOffset(this.panelY - 50),
            20, 20, this.game.getMouseX(), this.game.getMouseY());
        DrawUtil.drawPanel(this.game.getSurface(), this.panelX, this.panelY - 50, this.panelWidth, this.panelHeight,
            "Exchange Points to Gp", hovered);
        // The click on the corner button is consumed even in skill mode, where it sends nothing
        // and the panel stays shown.
        if (hovered && this.game.getMouseClick() == 1) {
            if (!this.skillMode) {
                this.game.packetHandler.getClientStream().newPacket(212);
                this.game.packetHandler.getClientStream().sendPacket();
                this.setHidden(true);
            }
            this.game.setMouseClick(0);
        }

        this.drawString(ClientConfig.S_OPENPK_POINTS_TO_GP_RATIO + " Points = 1 Gp", this.panelX + 10, this.panelY - 18, 3, UiTheme.textBody);
        this.drawString("Points: " + this.game.getPoints(), this.panelX + 10, this.panelY + 20, 3, UiTheme.goldHot);
        this.drawClickable(this.panelX + 198, this.panelY - 20, 85, 28, "Exchange", 3, false, new PanelBase() {
            @Override
            void update() {
                SkillExchangePanel.this.game.openInputDialog(MenuActions.exchangeAction, StateAction.POINTS_TO_GP, true);
            }
        });

    }

    private void drawSkillPanel() {
        this.updatePosition();
        UiTheme.drawGlassPanel(this.game.getSurface(), this.panelX + 90, this.panelY + 5, 166, this.panelHeight - 10, 168);
        this.drawCenteredString("Select a skill to track", this.panelX - 12, this.panelY + 22, 3, UiTheme.goldHeader);
        this.game.getSurface().drawHorizontalLine(this.panelX + 90, this.panelY + 30, 166, UiTheme.goldLine);
        int closeX = this.panelX + 237;
        int closeY = this.panelY + 6;
        boolean closeHover = UiTheme.containsPoint(closeX, closeY, 18, 18, this.game.getMouseX(), this.game.getMouseY());
        UiTheme.drawCloseButton(this.game.getSurface(), closeX, closeY, 18, closeHover);
        if (closeHover && this.game.getMouseClick() == 1) {
            this.menu.clearSelection(this.menuId);
            this.skillMode = false;
            this.game.setMouseClick(0);
        }

        String[] skillNames = this.game.getSkillNames();
        // The list is cleared and refilled every frame; skillNames must hold at least
        // GameClient.skillCount entries or the loop throws.
        this.menu.clearList(this.menuId);

        int index;
        for (index = 0; index < GameClient.skillCount; ++index) {
            this.menu.setListEntry(this.menuId, index, "@bod@" + skillNames[index], 0, null, null);
        }

        index = this.menu.getSelectedIndex(this.menuId);
        // Needs an unconsumed click, so a click already taken by the close button above does not
        // also pick a skill.
        if (index >= 0 && this.game.getMouseClick() == 1) {
            this.game.trackedSkill = index;
            this.menu.clearSelection(this.menuId);
            this.skillMode = false;
            this.game.setMouseClick(0);
        }

        this.menu.draw();
        // Written on every frame the picker is drawn, not only when a skill is picked.
        ClientConfig.C_EXPERIENCE_COUNTER_MODE = 2;
    }

    private void drawString(String text, int x, int y, int font, int color) {
        this.game.getSurface().drawString(text, x, y, color, font, false);
    }

    private void drawCenteredString(String text, int x, int y, int font, int color) {
        int textWidth = this.game.getSurface().textWidth(font, text);
        // Centres on x + panelWidth / 2; with x = panelX - 12 the text centres on panelX + 163.
        this.drawString(text, x + this.panelWidth / 2 - textWidth / 2, y, font, color);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void draw(Graphics graphics) {
        this.updatePosition();
        this.drawExchangePanel();
        if (this.skillMode) {
            this.drawSkillPanel();
        }

    }

    public void updatePosition() {
        // Integer division recentres the panel, e.g. an 800 x 600 game gives panelX = 225 and
        // panelY = 262.
        this.panelX = (this.game.getGameWidth() - this.panelWidth) / 2;
        this.panelY = (this.game.getGameHeight() - this.panelHeight) / 2;
        this.menu.setListBounds(this.menuId, this.panelX + 95, this.panelY + 34, 160, this.panelHeight - 40);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
