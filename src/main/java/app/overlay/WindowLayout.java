/*
 * Computes the fixed rectangles of a windowed screen from the screen size and a requested row
 * height: a main area with two corner buttons, three tabs, a list with a side area and a four-cell
 * grid, text, body and footer areas, and a centred dialog with two buttons. Every rectangle is an
 * int[] of {x, y, width, height}. A popup and its two side buttons are placed with findFreeRect,
 * which searches the region bounded by minLeft, minRight, topStart and minBottom for a strip that
 * overlaps none of the collision rectangles. It tries smaller size tiers in turn and records which
 * tier succeeded in the popup flags. SubLayout runs the same tiered search for a panel holding
 * three slots.
 */
package app.overlay;

import app.history.Layout;

public final class WindowLayout {
    public final boolean compact;
    public final int buttonSize;
    public final int rowHeight;
    public final int[] mainArea;
    public final int[] rightButton;
    public final int[] leftButton;
    public final int contentTop;
    public final int[][] tabButtons = new int[3][4];
    public final int[] listArea;
    public final int[] sideArea;
    public final int[][] gridCells = new int[4][4];
    public final int[][] extraRects = new int[0][4];
    public final int[] textArea;
    public final int[] bodyArea;
    public final int[] subPanel;
    public final int[] footerArea;
    public final int[] closeButton;
    public final int[][] sideButtons = new int[2][4];
    public final int[][] footerButtons = new int[2][4];
    public final int[] popupArea;
    public final boolean popupHidden;
    public final boolean popupNarrow;
    public final boolean popupCentered;
    public final boolean usesDefaultPopup;
    public final int[] dialogArea;

    public WindowLayout(int width, int height, int rowHeightRequest,
                        int topStart, boolean unused, int minLeft, int minRight, int minBottom, boolean allowSide,
                        int[][] collisionRects) {
        // Buttons are at least 32 px and rows at least 30 px, however small the request.
        this.buttonSize = Math.max(32, rowHeightRequest);
        this.rowHeight = Math.max(30, rowHeightRequest);
        // The main area keeps an 8 px margin on each side and is capped at 920 x 590.
        int mainW = Math.min(920, width - 16);
        int mainH = Math.min(590, height - 16);
        this.compact = mainW < 700 || mainH < 430;
        int mainX = Layout.centerOffset(width, mainW);
        int mainY = Layout.offsetWithMargins(height, mainH, 8, 8);
        this.mainArea = makeRect(mainX, mainY, mainW, mainH);
        this.leftButton = makeRect(mainX + 4, mainY + 2, Math.max(76, buttonSize), buttonSize);
        this.rightButton = makeRect(mainX + mainW - buttonSize - 4, mainY + 2, buttonSize, buttonSize);
        int topY = mainY + buttonSize + 8;
        this.contentTop = topY;
        // Only one tab row when compact, shorter than 430 px and rows over 48 px tall; the grid
        // below takes the same row count.
        int tabRows = compact && mainH < 430 && rowHeight > 48 ? 1 : 2;
        int listX;
        int listY;
        int listW;
        int listH;
        if (compact) {
            listW = mainW - 16;
            // Three tabs across with 4 px gaps and 8 px outer margins; mainW = 600 gives tabW =
            // 192, the last ending 8 px from the right edge.
            int tabW = (mainW - 24) / 3;
            for (int i = 0; i < 3; i++) {
                tabButtons[i] = makeRect(mainX + 8 + i * (tabW + 4), topY, tabW, rowHeight);
            }
            listX = mainX + 8;
            listY = topY + rowHeight + 8;
            // The list fills the space down to the grid rows but never drops below 58 px.
            listH = Math.max(58, mainY + mainH - rowHeight * tabRows - 24 - listY);
        } else {
            // Tabs stack in a 250 px column; mainH = 590 with buttonSize = 32 gives tabH = 178,
            // each tab 172 tall.
            int tabH = (mainH - buttonSize - 24) / 3;
            for (int i = 0; i < 3; i++) {
                tabButtons[i] = makeRect(mainX + 8, topY + i * tabH, 250, tabH - 6);
            }
            listX = mainX + 270;
            listY = topY;
            listW = mainW - 278;
            listH = mainH - buttonSize - rowHeight * 2 - 40;
        }
        this.listArea = makeRect(listX, listY, listW, listH);
        int sideHeightLimit = compact ? listH - 12 : listH - 64;
        // The limit can go below 1 on small lists; makeRect then clamps the height to 1.
        int sideH = Math.min(compact ? 72 : 230, sideHeightLimit);
        sideArea = makeRect(listX + 12, listY + 8, compact ? 64 : 148, sideH);
        int gridRows = tabRows;
        int gridY = mainY + mainH - rowHeight * gridRows - 16;
        // Two rows give a 2 x 2 grid and one row gives 4 x 1; listW = 642 with two columns makes
        // each cell (642 - 6) / 2 = 318 wide.
        int cols = 4 / gridRows;
        int cellW = (listW - (cols - 1) * 6) / cols;
        for (int i = 0; i < 4; i++) {
            int row = i / cols;
            int col = i % cols;
            gridCells[i] = makeRect(listX + col * (cellW + 6), gridY + row * (rowHeight + 6), cellW, rowHeight);
        }
        textArea = makeRect(mainX + 8, topY, mainW - 16, gridY - topY - 8);
        bodyArea = makeRect(mainX + 12, topY, mainW - 24, mainH - buttonSize - rowHeight - 32);
        subPanel = makeRect(bodyArea[0] + 14, bodyArea[1] + 16, compact ? 64 : 140, compact ? 88 : 210);
        footerArea = makeRect(mainX + 12, mainY + mainH - rowHeight - 12, mainW - 24, rowHeight);

        // The popup tiers run widest and tallest first: with allowSide the first tier also
        // reserves a row for the side buttons under the popup, the second asks only rowHeight +
        // 36, and the third only room for the two side buttons.
        int popupMinW = Math.max(160, allowSide ? rowHeight * 2 + 6 : buttonSize + 80);
        int popupMinH = Math.max(68, buttonSize + 4);
        topStart = Math.max(8, topStart);
        int[] popup = findFreeRect(minLeft, minRight, topStart, minBottom, popupMinW, popupMinH + (allowSide ? rowHeight + 6 : 0), collisionRects);
        boolean narrowPopup = false;
        if (popup == null && allowSide) {
            popup = findFreeRect(minLeft, minRight, topStart, minBottom, popupMinW, rowHeight + 36, collisionRects);
            narrowPopup = popup != null;
        }
        boolean hidePopup = false;
        if (popup == null && allowSide) {
            popup = findFreeRect(minLeft, minRight, topStart, minBottom, rowHeight * 2 + 6, rowHeight, collisionRects);
            if (popup != null) {
                hidePopup = true;
            }
        }
        // True when none of the first three tiers fit, which without allowSide means the first
        // tier failed.
        this.popupHidden = popup == null;
        if (popup == null) {
            popup = findFreeRect(minLeft, minRight, topStart, minBottom, Math.max(76, rowHeight), rowHeight, collisionRects);
        }
        // Only when every tier failed; the popup then becomes a zero-size rectangle at (minLeft,
        // topStart).
        this.usesDefaultPopup = popup == null;
        if (popup == null) {
            popup = new int[]{minLeft, topStart, 0, 0};
        }
        this.popupNarrow = narrowPopup;
        // A third-tier success leaves popup non-null, so this equals hidePopup.
        this.popupCentered = hidePopup && !popupHidden;
        int popupW = popup[2];
        // The drawn height depends on the tier that fit: one row for the hidden or third-tier
        // popup, 32 px for the second tier, popupMinH otherwise.
        int popupH = popupHidden || popupCentered ? rowHeight : (narrowPopup ? 32 : popupMinH);
        if (usesDefaultPopup) {
            // Kept at zero size instead of going through makeRect, so contains never matches it.
            this.popupArea = new int[]{popup[0], popup[1], 0, 0};
        } else {
            this.popupArea = makeRect(popup[0], popup[1], popupW, popupH);
        }
        this.closeButton = makeRect(popupArea[0] + popupW - buttonSize - 3, popupArea[1] + 2, buttonSize, buttonSize);
        // Side buttons sit on the popup's own row in the third tier, otherwise 4 or 6 px below it.
        int sideButtonY = popupCentered ? popupArea[1] : popupArea[1] + popupH + (narrowPopup ? 4 : 6);
        for (int i = 0; i < 2; i++) {
            // The popup width is split in two with a 6 px gap; popupW = 160 gives two 77 px
            // buttons, the second 83 px right of the first.
            sideButtons[i] = makeRect(popupArea[0] + i * (((popupW - 6) / 2) + 6), sideButtonY, (popupW - 6) / 2, rowHeight);
        }
        int dialogW = Math.min(450, width - 24);
        int dialogH = Math.min(height - 24, rowHeight + 160);
        this.dialogArea = makeRect(Layout.centerOffset(width, dialogW), Layout.offsetWithMargin(height, dialogH, 12), dialogW, dialogH);
        for (int i4 = 0; i4 < 2; i4++) {
            // Two buttons across the dialog bottom, 10 px in from each side; dialogW = 450 gives
            // 212 px each, at offsets 10 and 228.
            footerButtons[i4] = makeRect(dialogArea[0] + 10 + i4 * (((dialogW - 26) / 2) + 6), dialogArea[1] + dialogH - rowHeight - 10, (dialogW - 26) / 2, rowHeight);
        }
    }

    public static boolean contains(int[] r, int x, int y) {
        // Half-open bounds, so a point on the right or bottom edge is outside; a null rectangle
        // holds nothing.
        return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    private static int[] makeRect(int x, int y, int w, int h) {
        // Width and height are clamped to at least 1, so negative sizes from small screens still
        // give a usable array.
        return new int[]{x, y, Math.max(1, w), Math.max(1, h)};
    }

    private static boolean overlaps(int[] rect, int[] other) {
        // Strict comparisons, so rectangles that only touch at an edge do not count as
        // overlapping.
        return rect[0] < other[0] + other[2]
                && other[0] < rect[0] + rect[2]
                && rect[1] < other[1] + other[3]
                && other[1] < rect[1] + rect[3];
    }

    // Picks the topmost (then widest) rectangle of at least minW x minH that avoids every collision rect.
    private static int[] findFreeRect(int minLeft, int minRight, int topStart, int minBottom,
                                      int minW, int minH, int[][] collisionRects) {
        int maxCandidateW = 620;
        int[] best = null;
        // Candidate tops are topStart and 6 px below each collision rectangle; lefts are minLeft
        // and 6 px right of each; right limits are minRight and 6 px left of each, giving (n +
        // 1)^3 candidates, each of height exactly minH. Example: bounds 0 to 800, topStart 8 and
        // one blocker {0, 8, 300, 100}: at y = 8 the left 0 overlaps the blocker, but left 306
        // with limit 800 gives {306, 8, 494, minH}, which is free.
        for (int yAnchor = -1; yAnchor < collisionRects.length; yAnchor++) {
            int y = yAnchor < 0 ? topStart : Math.max(topStart, collisionRects[yAnchor][1] + collisionRects[yAnchor][3] + 6);
            // Tops whose strip would pass minBottom are skipped.
            if (y + minH > minBottom) {
                continue;
            }

            for (int xAnchor = -1; xAnchor < collisionRects.length; xAnchor++) {
                int x = xAnchor < 0 ? minLeft : Math.max(minLeft, collisionRects[xAnchor][0] + collisionRects[xAnchor][2] + 6);
                for (int rightAnchor = -1; rightAnchor < collisionRects.length; rightAnchor++) {
                    int maxX = rightAnchor < 0 ? minRight : Math.min(minRight, collisionRects[rightAnchor][0] - 6);
                    // Widths are capped at 620; a right limit left of x gives a negative width,
                    // which fails the minW check.
                    int w = Math.min(maxCandidateW, maxX - x);
                    if (w < minW) {
                        continue;
                    }

                    int[] candidate = {x, y, w, minH};
                    boolean free = true;
                    for (int[] blocker : collisionRects) {
                        if (overlaps(candidate, blocker)) {
                            free = false;
                            break;
                        }
                    }
                    if (!free) {
                        continue;
                    }

                    // The width test is strict, so of equally wide candidates at the same top the
                    // first found wins.
                    boolean bestW = best == null || w > best[2];
                    if (best == null || y < best[1] || (y == best[1] && bestW)) {
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    public static final class SubLayout {
        public final int[] area;
        public final boolean missingFirst;
        public final boolean missingSecond;
        public final boolean missingFallback;
        public final int[][] slots = new int[3][4];

        public SubLayout(int rowHeightRequest, int topStart, int minLeft, int minRight, int minBottom, int[][] collisionRects) {
            int rowHeight = Math.max(30, rowHeightRequest);
            // The first tier wants at least 300 px width and room for a row plus 138 px; later
            // tiers shrink to one row plus 32 px, then a single row.
            int nominalW = Math.max(240, rowHeight * 3 + 12);
            int nominalH = rowHeight + 138;
            int[] area = findFreeRect(minLeft, minRight, topStart, minBottom, Math.max(300, nominalW), nominalH, collisionRects);
            // Each flag records that its tier failed, so missingSecond implies missingFirst and
            // missingFallback implies both.
            this.missingFirst = area == null;
            if (area == null) {
                area = findFreeRect(minLeft, minRight, topStart, minBottom, nominalW, rowHeight + 32, collisionRects);
            }
            this.missingSecond = area == null;
            if (area == null) {
                area = findFreeRect(minLeft, minRight, topStart, minBottom, Math.max(76, rowHeight), rowHeight, collisionRects);
            }
            this.missingFallback = area == null;
            if (this.missingFallback) {
                area = new int[]{minLeft, topStart, 0, 0};
            }
            this.area = area;
            // Three slots across the bottom row with 6 px gaps; an area 300 wide gives 96 px slots
            // at offsets 0, 102 and 204.
            int cardW = Math.max(1, (this.area[2] - 12) / 3);
            int cardY = this.area[1] + this.area[3] - rowHeight;
            for (int i = 0; i < 3; i++) {
                // The slots are all-zero arrays unless the first or second tier fit.
                slots[i] = this.missingFallback || this.missingSecond
                        ? new int[4]
                        : makeRect(this.area[0] + i * (cardW + 6), cardY, cardW, rowHeight);
            }
        }
    }
}
