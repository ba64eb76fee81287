/*
 * Rasterizes one horizontal span of a textured polygon into an int pixel array. The seven span
 * variants differ in texture size (128x128 or 64x64), in whether zero texels are skipped, in
 * whether the texel is added to half of the existing pixel, and in one variant that scales colours
 * by a brightness table. Every variant divides row and column numerators by depth once per 16
 * pixels and steps linearly between those samples, so the coordinates are exact only at every 16th
 * pixel. All but the brightness-table span read a packed shade value every four pixels, which
 * gives a right shift for darkening and picks one of four texture planes. The static initializer
 * fills channelMasks and fadeTable once, and the span methods only read them.
 */
package app.lighting;

import util.Clock;
import math.Trig;

/**
 * Scanline-level rasterization helpers operating on a target pixel buffer.
 */
abstract class ScanlineRenderer {

    /** Masks that clear bits shifted across colour channel boundaries; entries from 8 on stay zero. */
    static final int[] channelMasks = new int[32];
    /** Brightness factors (out of 256) indexed by shade level. */
    static final int[] fadeTable;

    static {
        // 65793 is 0x010101, so each entry repeats 255 >>> shift in all three colour bytes; shift
        // 1 gives 0x7F7F7F. After a pixel is shifted right by that amount, ANDing with the entry
        // clears the bits that slid from red into green and from green into blue. For example,
        // 0xFF8040 >>> 1 is 0x7FC020, and masking gives 0x7F4020, which is each channel halved.
        for (int shift = 0; shift < 8; shift++)
            channelMasks[shift] = 65793 * (255 >>> shift);
        // The 256 entries form sixteen groups of sixteen. Within each run of 64 entries, the four
        // groups step the factor through the levels array toward the next level, and each further
        // run of 64 halves everything. The result is a factor out of 256 that starts at 256 at
        // index 0, roughly halves every 64 entries (128 at 64, 64 at 128, 32 at 192) and reaches
        // 17 at index 255.
        fadeTable = new int[256];
        int[] levels = new int[]{256, 224, 192, 160};
        for (int index = 0; index < 256; index++) {
            // step picks the group of sixteen. index >> 6, which equals step >> 2, halves the
            // starting level once per run of 64.
            int step = index >> 4;
            int from = levels[step & 3] >> (index >> 6);
            // The target uses the next group's level and halving. So group 3 of a run interpolates
            // from 160 toward 256 halved once more, which is 128, and the table does not jump
            // between runs.
            int to = levels[(step + 1) & 3] >> ((step + 1) >> 2);
            // Worked values: index 8 gives 256 + (-32 * 8) / 16 = 240. Index 56 gives 160 + (-32 *
            // 8) / 16 = 144. Index 255 gives 20 + (-60 / 16) = 17, because Java integer division
            // truncates toward zero.
            int value = from + ((to - from) * (index & 15)) / 16;
            fadeTable[index] = value;
        }
    }

    /**
     * Limits value to the range 0..max. The spans pass 16256 (127 * 128) or 4032 (63 * 64), the
     * index of the first texel of the last texture row.
     */
    private static int clamp(int value, int max) {
        if (value < 0)
            return 0;
        if (value > max)
            return max;
        return value;
    }

    /**
     * Draws an opaque perspective-correct span from a 128x128 texture, darkened by the shade shift.
     */
    static void drawRowMasked(int rowNumerator, int columnNumeratorStep, byte mode, int depth, int shade,
                              int shadeStep, int[] texture, int offset, int columnNumerator, int depthStep,
                              int row, int column, int[] pixels, int rowNumeratorStep, int length) {
        try {
            // A length of zero or less skips everything, so pixels is left untouched.
            if (length > 0) {
                // When depth is zero, the row and column passed in are kept as the start point.
                // Otherwise the numerator divided by depth is the texel coordinate, shifted left 7
                // so the low seven bits hold a fraction. Division binds tighter than the shift, so
                // the quotient is shifted.
                if (depth != 0) {
                    column = columnNumerator / depth << 7;
                    // row holds the texel row times 128, which is the index of that row's first
                    // texel in a 128-wide plane. The clamp keeps it at row 127 or above 0.
                    row = clamp(rowNumerator / depth << 7, 16256);
                }

                // column is clamped by hand to the same 0..16256 range, which is texel 0..127 with
                // seven fraction bits, so column >> 7 never leaves the row.
                if (column < 0)
                    column = 0;
                else if (column > 16256)
                    column = 16256;

                // Only mode 50 draws. Any other mode falls through with no pixel written.
                if (mode == 50) {
                    // One step of depth and of each numerator moves the perspective sample 16
                    // pixels along the span, and each delta below divides by 16 on that basis.
                    depth += depthStep;
                    rowNumerator += rowNumeratorStep;
                    columnNumerator += columnNumeratorStep;

                    int nextRow;
                    int nextColumn;
                    // If depth becomes zero, the end sample falls back to texel (0, 0). The first
                    // run then sweeps toward that corner instead of dividing by zero.
                    if (depth != 0) {
                        nextRow = clamp(rowNumerator / depth << 7, 16256);
                        nextColumn = columnNumerator / depth << 7;
                    } else {
                        nextRow = 0;
                        nextColumn = 0;
                    }

                    if (nextColumn < 0)
                        nextColumn = 0;
                    else if (nextColumn > 16256)
                        nextColumn = 16256;

                    // Each delta is a sixteenth of the distance to the next sample, so sixteen
                    // additions reach it. For example, column 0 and nextColumn 2048 (texel 16)
                    // give columnDelta 128, which is one texel per pixel. The arithmetic shift
                    // rounds negative distances downward.
                    int rowDelta = nextRow - row >> 4;
                    // blocks counts whole 16-pixel runs. The length & 15 pixels left over are
                    // drawn by the loop after this one.
                    int blocks = length >> 4;
                    int shift = 0;
                    int columnDelta = nextColumn - column >> 4;

                    // Each pass writes 16 pixels in four groups of four. shade is read at the
                    // start of each group and advanced by shadeStep, so shadeStep is the change
                    // per four pixels.
                    while (blocks > 0) {
                        // shade packs two values. Bits 21 and 22, added into column, become
                        // 0x4000, 0x8000 or 0xC000 after column >> 7, which selects one of four
                        // 16384-entry planes of texture. shade >> 23 is the right shift that
                        // darkens the group. column arrives here free of plane bits, so adding is
                        // enough.
                        column += shade & 0x600000;
                        shift = shade >> 23;
                        // Shifting right halves each channel shift times, and channelMasks clears
                        // the spilled bits. The mask index keeps the low five bits, the same bits
                        // Java uses from a shift distance, so distances 8 to 31 select a zero mask
                        // and give black. row is combined with 16256 through Trig.and, the 0x3F80
                        // mask drawRowSourceMasked writes with &.
                        pixels[offset++] = texture[Trig.and(16256, row) + (column >> 7)] >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        // For the second group, column + columnDelta is cut to its low 14 bits (7
                        // integer, 7 fraction). This drops the previous plane before the plane for
                        // the new shade is added. Without the cut, plane bits from successive
                        // groups would add up in the index.
                        column = (shade & 0x600000) + (column + columnDelta & 0x3fff);
                        shift = shade >> 23;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(row, 16256)] >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[Trig.and(16256, row) + (column >> 7)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[Trig.and(16256, row) + (column >> 7)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column = (shade & 0x600000) + (column + columnDelta & 0x3fff);
                        shift = shade >> 23;
                        shade += shadeStep;
                        pixels[offset++] = texture[Trig.and(row, 16256) + (column >> 7)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[Trig.and(16256, row) + (column >> 7)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(row, 16256)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column = (column + columnDelta & 0x3fff) + (shade & 0x600000);
                        shift = shade >> 23;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(row, 16256)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 7) + Trig.and(16256, row)] >>> shift & channelMasks[shift & 0x1f];

                        // With 16 pixels drawn, the numerators move to the sample beyond nextRow
                        // and nextColumn, which becomes the far end of the following run.
                        rowNumerator += rowNumeratorStep;
                        depth += depthStep;
                        columnNumerator += columnNumeratorStep;

                        int followingRow;
                        int followingColumn;
                        if (depth != 0) {
                            followingRow = clamp(rowNumerator / depth << 7, 16256);
                            followingColumn = columnNumerator / depth << 7;
                        } else {
                            // Here a zero depth repeats the current end sample. The following run
                            // then has zero deltas and samples a single texel, instead of heading
                            // to (0, 0) as the first run does.
                            followingRow = nextRow;
                            followingColumn = nextColumn;
                        }

                        if (followingColumn < 0)
                            followingColumn = 0;
                        else if (followingColumn > 16256)
                            followingColumn = 16256;

                        // The deltas are measured from nextRow and nextColumn, which the
                        // assignments below make the start of the next pass. That start carries no
                        // plane bits, and the first group of the pass adds them.
                        rowDelta = followingRow - nextRow >> 4;
                        columnDelta = followingColumn - nextColumn >> 4;
                        blocks--;
                        column = nextColumn;
                        nextColumn = followingColumn;
                        row = nextRow;
                        nextRow = followingRow;
                    }

                    // The last length & 15 pixels reuse the final deltas. Before pixels 0, 4, 8
                    // and 12 the shift and plane are refreshed, with column cut to 14 bits first.
                    // This works whether column carries old plane bits or, when blocks was zero,
                    // none at all.
                    for (int index = 0; (length & 0xf) > index; index++) {
                        if ((index & 3) == 0) {
                            shift = shade >> 23;
                            column = (shade & 0x600000) + (column & 0x3fff);
                            shade += shadeStep;
                        }

                        pixels[offset++] = texture[(column >> 7) + Trig.and(row, 16256)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                    }
                }
            }
        } catch (RuntimeException exception) {
            // A runtime failure, such as an index outside texture or pixels, is rethrown as the
            // value Clock.wrap returns for the exception and a text listing every argument. Arrays
            // appear in that text only as {...} or null.
            throw Clock.wrap(exception,
                    "gb.E(" + rowNumerator + ',' + columnNumeratorStep + ',' + mode + ',' + depth + ',' + shade + ','
                            + shadeStep + ',' + (texture != null ? "{...}" : "null") + ',' + offset + ','
                            + columnNumerator + ',' + depthStep + ',' + row + ',' + column + ','
                            + (pixels != null ? "{...}" : "null") + ',' + rowNumeratorStep + ',' + length + ')');
        }
    }

    /**
     * Draws a perspective-correct span from a 64x64 texture, skipping zero (transparent) texels.
     */
    static void drawTiledRow(int pixelCount, int depth, int texel, byte transparencyMode, int row,
                             int columnNumeratorStep, int depthStep, int shadeStep, int[] texture, int[] targetPixels,
                             int offset, int columnNumerator, int column, int rowNumeratorStep, int shade,
                             int rowNumerator) {
        try {
            if (pixelCount > 0) {
                // In the 64x64 form, shifting by 6 leaves six fraction bits, and 4032 (63 * 64) is
                // the first index of the last row.
                if (depth != 0) {
                    column = columnNumerator / depth << 6;
                    row = clamp(rowNumerator / depth << 6, 4032);
                } else {
                    // Unlike drawRowMasked, a zero depth resets the start to texel (0, 0) and
                    // ignores the row and column passed in.
                    column = 0;
                    row = 0;
                }

                // shadeStep is multiplied by four once, so each per-group advance moves shade four
                // times the value passed.
                shadeStep <<= 2;
                if (column < 0)
                    column = 0;
                else if (column > 4032)
                    column = 4032;

                // Only mode 25 draws. The return happens after the start point is set up but
                // before any pixel is written.
                if (transparencyMode != 25)
                    return;

                int remaining = pixelCount;

                // remaining is used up in runs of 16, with one perspective sample per run. A final
                // run shorter than 16 still computes its end sample and then drives remaining to
                // zero or below, which ends the loop.
                while (remaining > 0) {
                    columnNumerator += columnNumeratorStep;
                    depth += depthStep;
                    rowNumerator += rowNumeratorStep;

                    int nextRow;
                    int nextColumn;
                    // A zero depth keeps the end sample equal to the start. The run then samples
                    // one texel throughout instead of dividing by zero.
                    if (depth != 0) {
                        nextRow = clamp(rowNumerator / depth << 6, 4032);
                        nextColumn = columnNumerator / depth << 6;
                    } else {
                        nextRow = row;
                        nextColumn = column;
                    }

                    if (nextColumn < 0)
                        nextColumn = 0;
                    else if (nextColumn > 4032)
                        nextColumn = 4032;

                    // Each delta is a sixteenth of the distance to the end sample. For example,
                    // column 0 and nextColumn 1024 (texel 16) give 64 per pixel, one texel each.
                    int rowDelta = nextRow - row >> 4;
                    int columnDelta = nextColumn - column >> 4;
                    // Bits 18 and 19 of shade, passed through column >> 6, add 0x1000, 0x2000 or
                    // 0x3000 to the index, which picks one of four 4096-entry planes. shade >> 20
                    // is the darkening shift. Both are taken before the first pixel and shade then
                    // advances, so each later refresh uses the next group's value.
                    column += shade & 0xc0000;
                    int shift = shade >> 20;
                    shade += shadeStep;

                    // A full run is unrolled into four groups of four. A shorter run goes through
                    // the loop below, which refreshes after every fourth pixel, so pixels 4, 8 and
                    // 12 change shading on both paths.
                    if (remaining >= 16) {
                        // row & 0xfc0 keeps the texel row times 64 and drops the six fraction
                        // bits. A texel of 0 leaves the target pixel as it was, but offset still
                        // advances so later pixels stay in place.
                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        shift = shade >> 20;
                        // Cutting column + columnDelta to its low 12 bits (6 integer, 6 fraction)
                        // removes the previous group's plane before the next one is added.
                        column = (shade & 0xc0000) + (column + columnDelta & 0xfff);
                        shade += shadeStep;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column = (column + columnDelta & 0xfff) + (shade & 0xc0000);
                        shift = shade >> 20;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 6) + (row & 0xfc0)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        shift = shade >> 20;
                        column = (shade & 0xc0000) + (column + columnDelta & 0xfff);
                        shade += shadeStep;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(row & 0xfc0) + (column >> 6)];
                        if (texel != 0)
                            targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                    } else {
                        for (int iteration = 0; remaining > iteration; iteration++) {
                            texel = texture[(column >> 6) + (row & 0xfc0)];
                            if (texel != 0)
                                targetPixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];

                            offset++;
                            column += columnDelta;
                            row += rowDelta;
                            if ((iteration & 3) == 3) {
                                shift = shade >> 20;
                                column = (column & 0xfff) + (shade & 0xc0000);
                                shade += shadeStep;
                            }
                        }
                    }

                    // row and column restart from the exact end sample, which has no plane bits.
                    // The next run adds the plane again, and any drift left by the rounded-down
                    // deltas is discarded.
                    remaining -= 16;
                    row = nextRow;
                    column = nextColumn;
                }
            }
        } catch (RuntimeException exception) {
            throw Clock.wrap(exception,
                    "cb.B(" + pixelCount + ',' + depth + ',' + texel + ',' + transparencyMode + ',' + row + ','
                            + columnNumeratorStep + ',' + depthStep + ',' + shadeStep + ','
                            + (texture != null ? "{...}" : "null") + ',' + (targetPixels != null ? "{...}" : "null")
                            + ',' + offset + ',' + columnNumerator + ',' + column + ',' + rowNumeratorStep + ','
                            + shade + ',' + rowNumerator + ')');
        }
    }

    /**
     * Draws a span from a 128x128 texture added to half of the existing pixels. The offset is
     * incremented before the right-hand side is read, so each pixel is blended with the one after it.
     */
    static void blendTiledRowAverage(int offset, int rowNumerator, int columnNumerator, int row, int shade,
                                     int rowNumeratorStep, int column, int depth, int columnNumeratorStep,
                                     int shadeStep, int[] texture, int length, int depthStep, int[] pixels,
                                     byte guard) {
        try {
            if (length > 0) {
                // the count passed here is not positive, so the call returns at once
                if (guard <= 97)
                    drawTiledRow(-65, -47, -42, (byte) -16, 62, 50, -59, -91, null, null, 71, -91, -16, -29, 110, 81);

                // As in drawRowMasked, a zero depth keeps the passed row and column as the start.
                // depth is stepped before the clamp, which does not touch the start already
                // computed.
                if (depth != 0) {
                    row = clamp(rowNumerator / depth << 7, 16256);
                    column = columnNumerator / depth << 7;
                }
                depth += depthStep;

                if (column < 0)
                    column = 0;
                else if (column > 16256)
                    column = 16256;

                rowNumerator += rowNumeratorStep;
                columnNumerator += columnNumeratorStep;

                int nextColumn;
                int nextRow;
                // A zero depth after the step sends the first run toward texel (0, 0).
                if (depth != 0) {
                    nextColumn = columnNumerator / depth << 7;
                    nextRow = clamp(rowNumerator / depth << 7, 16256);
                } else {
                    nextColumn = 0;
                    nextRow = 0;
                }

                if (nextColumn < 0)
                    nextColumn = 0;
                else if (nextColumn > 16256)
                    nextColumn = 16256;

                int rowDelta = nextRow - row >> 4;
                // blocks counts whole 16-pixel runs. The length & 15 remainder is handled by the
                // loop after this one.
                int blocks = length >> 4;
                int shift = 0;
                int columnDelta = nextColumn - column >> 4;

                // The run follows the same four-group shift and plane schedule as drawRowMasked.
                // Each pixel becomes the shifted texel plus half of pixels[offset].
                while (blocks > 0) {
                    shift = shade >> 23;
                    column += shade & 0x600000;
                    shade += shadeStep;
                    // The existing pixel is halved in three spellings in this method. One shifts
                    // right then masks with 0x7F7F7F. The others mask with 0xFEFEFE or 0xFEFEFF
                    // and then shift. Each clears the bit that would move into the next channel
                    // and drops the top byte, so all three give the same value; 0x804020 becomes
                    // 0x402010.
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[(column >> 7) + Trig.and(row, 16256)] >>> shift);
                    row += rowDelta;
                    column += columnDelta;
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[(column >> 7) + Trig.and(16256, row)] >>> shift);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = (texture[Trig.and(16256, row) + (column >> 7)] >>> shift) + (Trig.and(16711422, pixels[offset]) >> 1);
                    row += rowDelta;
                    column += columnDelta;
                    pixels[offset++] = (Trig.and(16711422, pixels[offset]) >> 1) + (texture[Trig.and(row, 16256) + (column >> 7)] >>> shift);
                    row += rowDelta;
                    // Cutting to 14 bits drops the old plane bits before the plane from the
                    // current shade is added, as in drawRowMasked.
                    column = (column + columnDelta & 0x3fff) + (shade & 0x600000);
                    shift = shade >> 23;
                    shade += shadeStep;
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[Trig.and(16256, row) + (column >> 7)] >>> shift);
                    row += rowDelta;
                    column += columnDelta;
                    pixels[offset++] = (texture[(column >> 7) + Trig.and(row, 16256)] >>> shift) + Trig.and(pixels[offset] >> 1, 8355711);
                    row += rowDelta;
                    column += columnDelta;
                    pixels[offset++] = (Trig.and(pixels[offset], 16711423) >> 1) + (texture[Trig.and(row, 16256) + (column >> 7)] >>> shift);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = (texture[(column >> 7) + Trig.and(16256, row)] >>> shift) + (Trig.and(pixels[offset], 16711423) >> 1);
                    row += rowDelta;
                    column = (shade & 0x600000) + (column + columnDelta & 0x3fff);
                    shift = shade >> 23;
                    pixels[offset++] = (Trig.and(16711423, pixels[offset]) >> 1) + (texture[(column >> 7) + Trig.and(row, 16256)] >>> shift);
                    shade += shadeStep;
                    row += rowDelta;
                    column += columnDelta;
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[(column >> 7) + Trig.and(16256, row)] >>> shift);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = (texture[Trig.and(row, 16256) + (column >> 7)] >>> shift) + Trig.and(8355711, pixels[offset] >> 1);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = (Trig.and(16711423, pixels[offset]) >> 1) + (texture[Trig.and(16256, row) + (column >> 7)] >>> shift);
                    row += rowDelta;
                    column = (shade & 0x600000) + (column + columnDelta & 0x3fff);
                    shift = shade >> 23;
                    pixels[offset++] = Trig.and(8355711, pixels[offset] >> 1) + (texture[(column >> 7) + Trig.and(row, 16256)] >>> shift);
                    shade += shadeStep;
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[(column >> 7) + Trig.and(16256, row)] >>> shift);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = (texture[Trig.and(row, 16256) + (column >> 7)] >>> shift) + Trig.and(pixels[offset] >> 1, 8355711);
                    column += columnDelta;
                    row += rowDelta;
                    pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[(column >> 7) + Trig.and(16256, row)] >>> shift);

                    // The numerators step to the sample after nextRow and nextColumn, which is the
                    // far end of the following run.
                    depth += depthStep;
                    rowNumerator += rowNumeratorStep;
                    columnNumerator += columnNumeratorStep;

                    int followingRow;
                    int followingColumn;
                    if (depth != 0) {
                        followingRow = clamp(rowNumerator / depth << 7, 16256);
                        followingColumn = columnNumerator / depth << 7;
                    } else {
                        // A zero depth here repeats the current end sample, so the following run
                        // has zero deltas.
                        followingColumn = nextColumn;
                        followingRow = nextRow;
                    }

                    if (followingColumn < 0)
                        followingColumn = 0;
                    else if (followingColumn > 16256)
                        followingColumn = 16256;

                    rowDelta = followingRow - nextRow >> 4;
                    columnDelta = followingColumn - nextColumn >> 4;
                    blocks--;
                    column = nextColumn;
                    row = nextRow;
                    nextColumn = followingColumn;
                    nextRow = followingRow;
                }

                // The remainder reuses the last deltas and refreshes the shift and plane before
                // pixels 0, 4, 8 and 12.
                for (int index = 0; (length & 0xf) > index; index++) {
                    if ((index & 3) == 0) {
                        column = (shade & 0x600000) + (column & 0x3fff);
                        shift = shade >> 23;
                        shade += shadeStep;
                    }

                    pixels[offset++] = (texture[Trig.and(row, 16256) + (column >> 7)] >>> shift) + (Trig.and(pixels[offset], 16711422) >> 1);
                    column += columnDelta;
                    row += rowDelta;
                }
            }
        } catch (RuntimeException exception) {
            throw Clock.wrap(exception,
                    "cb.E(" + offset + ',' + rowNumerator + ',' + columnNumerator + ',' + row + ',' + shade + ','
                            + rowNumeratorStep + ',' + column + ',' + depth + ',' + columnNumeratorStep + ','
                            + shadeStep + ',' + (texture != null ? "{...}" : "null") + ',' + length + ','
                            + depthStep + ',' + (pixels != null ? "{...}" : "null") + ',' + guard + ')');
        }
    }

    /**
     * Draws an opaque perspective-correct span from a 64x64 texture, darkened by the shade shift.
     */
    static void drawTiledRowMasked(int shadeStep, int guard, int rowNumeratorStep, int rowNumerator,
                                   int columnNumeratorStep, int[] texture, int shade, int row, int columnNumerator,
                                   int column, int[] pixels, int offset, int depth, int depthStep, int length) {
        try {
            if (length > 0) {
                // A zero depth resets the start to texel (0, 0). Otherwise the quotients are
                // shifted by 6 for the 64-wide texture.
                if (depth != 0) {
                    row = clamp(rowNumerator / depth << 6, 4032);
                    column = columnNumerator / depth << 6;
                } else {
                    row = 0;
                    column = 0;
                }

                // shadeStep is quadrupled once, so each group's advance is four times the value
                // passed.
                shadeStep <<= 2;
                if (column < 0)
                    column = 0;
                else if (column > 4032)
                    column = 4032;

                // the count passed here is not positive, so the call returns at once
                if (guard != 1121159302)
                    drawTiledRowMasked(-69, 127, -20, -29, -78, null, 16, 2, -77, -5, null, 113, -57, 68, -87);

                // remaining is used up in runs of 16, and a short last run still computes its end
                // sample.
                int remaining = length;
                while (remaining > 0) {
                    depth += depthStep;
                    columnNumerator += columnNumeratorStep;
                    rowNumerator += rowNumeratorStep;

                    int nextColumn;
                    int nextRow;
                    if (depth != 0) {
                        nextColumn = columnNumerator / depth << 6;
                        nextRow = clamp(rowNumerator / depth << 6, 4032);
                    } else {
                        // A zero depth keeps the end equal to the start, so the run samples one
                        // texel.
                        nextRow = row;
                        nextColumn = column;
                    }

                    if (nextColumn < 0)
                        nextColumn = 0;
                    else if (nextColumn > 4032)
                        nextColumn = 4032;

                    int columnDelta = nextColumn - column >> 4;
                    // shade >> 20 is the darkening shift. Bits 18 and 19, through column >> 6,
                    // choose one of four 4096-entry planes. shade advances right away, ready for
                    // the next group.
                    int shift = shade >> 20;
                    column += shade & 0xc0000;
                    shade += shadeStep;
                    int rowDelta = nextRow - row >> 4;

                    // Full runs are unrolled in four groups of four. A shorter run uses the loop
                    // below, which refreshes after every fourth pixel.
                    if (remaining >= 16) {
                        // Every pixel is written, zero texels included. row is combined with 4032
                        // through Trig.and, the 0xFC0 mask drawTiledRow writes with &.
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(row, 4032)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(4032, row)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(4032, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        shift = shade >> 20;
                        // Cutting to 12 bits removes the previous plane before the next group's
                        // plane is added.
                        column = (shade & 0xc0000) + (column + columnDelta & 0xfff);
                        shade += shadeStep;
                        pixels[offset++] = texture[Trig.and(4032, row) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(4032, row)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        shift = shade >> 20;
                        column = (shade & 0xc0000) + (column + columnDelta & 0xfff);
                        shade += shadeStep;
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(row, 4032)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[Trig.and(4032, row) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        shift = shade >> 20;
                        column = (column + columnDelta & 0xfff) + (shade & 0xc0000);
                        shade += shadeStep;
                        pixels[offset++] = texture[Trig.and(row, 4032) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(row, 4032)] >>> shift & channelMasks[shift & 0x1f];
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = texture[(column >> 6) + Trig.and(row, 4032)] >>> shift & channelMasks[shift & 0x1f];
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = texture[Trig.and(4032, row) + (column >> 6)] >>> shift & channelMasks[shift & 0x1f];
                    } else {
                        // The short run refreshes the shift and plane after pixels 3, 7 and 11,
                        // which matches the unrolled groups.
                        for (int index = 0; index < remaining; index++) {
                            pixels[offset++] = texture[(column >> 6) + Trig.and(4032, row)] >>> shift & channelMasks[shift & 0x1f];
                            row += rowDelta;
                            column += columnDelta;
                            if ((index & 3) == 3) {
                                shift = shade >> 20;
                                column = (shade & 0xc0000) + (column & 0xfff);
                                shade += shadeStep;
                            }
                        }
                    }

                    // The next run starts from the exact end sample, without plane bits and
                    // without drift from rounded-down deltas.
                    remaining -= 16;
                    row = nextRow;
                    column = nextColumn;
                }
            }
        } catch (RuntimeException exception) {
            throw Clock.wrap(exception,
                    "p.B(" + shadeStep + ',' + guard + ',' + rowNumeratorStep + ',' + rowNumerator + ','
                            + columnNumeratorStep + ',' + (texture != null ? "{...}" : "null") + ',' + shade + ','
                            + row + ',' + columnNumerator + ',' + column + ',' + (pixels != null ? "{...}" : "null")
                            + ',' + offset + ',' + depth + ',' + depthStep + ',' + length + ')');
        }
    }

    /**
     * Draws a perspective-correct span from a 128x128 texture, skipping zero (transparent) texels.
     */
    static void drawRowSourceMasked(int rowNumeratorStep, int guard, int column, int row, int[] pixels, int depth,
                                    int shade, int columnNumerator, int rowNumerator, int offset, int depthStep,
                                    int shadeStep, int texel, int columnNumeratorStep, int[] texture, int length) {
        try {
            if (length > 0) {
                // A guard other than 10 makes a self-call with length -56. That call fails the
                // length > 0 test and returns without drawing, and the span below is drawn either
                // way.
                if (guard != 10)
                    drawRowSourceMasked(-30, -28, 22, 0, null, -78, 109, 44, -120, 67, 27, 2, 107, -113, null, -56);

                // shadeStep is quadrupled here as in the 64x64 spans. drawRowMasked and
                // blendTiledRowAverage use it as passed.
                shadeStep <<= 2;
                // A zero depth resets the start to texel (0, 0). Otherwise the quotients are
                // shifted by 7 for the 128-wide texture.
                if (depth != 0) {
                    row = clamp(rowNumerator / depth << 7, 16256);
                    column = columnNumerator / depth << 7;
                } else {
                    row = 0;
                    column = 0;
                }

                if (column < 0)
                    column = 0;
                else if (column > 16256)
                    column = 16256;

                int remaining = length;
                while (remaining > 0) {
                    columnNumerator += columnNumeratorStep;
                    depth += depthStep;
                    rowNumerator += rowNumeratorStep;

                    int nextRow;
                    int nextColumn;
                    if (depth != 0) {
                        nextColumn = columnNumerator / depth << 7;
                        nextRow = clamp(rowNumerator / depth << 7, 16256);
                    } else {
                        // A zero depth keeps the end equal to the start, so the run samples one
                        // texel.
                        nextRow = row;
                        nextColumn = column;
                    }

                    if (nextColumn < 0)
                        nextColumn = 0;
                    else if (nextColumn > 16256)
                        nextColumn = 16256;

                    int columnDelta = nextColumn - column >> 4;
                    int rowDelta = nextRow - row >> 4;
                    // shade >> 23 is the darkening shift. Bits 21 and 22, through column >> 7,
                    // choose one of four 16384-entry planes. shade advances right away for the
                    // next group.
                    int shift = shade >> 23;
                    column += shade & 0x600000;
                    shade += shadeStep;

                    // A short last run loops pixel by pixel and refreshes after every fourth
                    // pixel. A full run is unrolled in four groups of four.
                    if (remaining < 16) {
                        for (int index = 0; remaining > index; index++) {
                            // row & 0x3f80 keeps the texel row times 128. A zero texel leaves the
                            // target pixel unchanged while offset still moves on.
                            texel = texture[(row & 0x3f80) + (column >> 7)];
                            if (texel != 0)
                                pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];

                            offset++;
                            column += columnDelta;
                            row += rowDelta;
                            // Cutting column to 14 bits drops the old plane before the current
                            // shade's plane is added.
                            if ((index & 3) == 3) {
                                column = (shade & 0x600000) + (column & 0x3fff);
                                shift = shade >> 23;
                                shade += shadeStep;
                            }
                        }
                    } else {
                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        shift = shade >> 23;
                        // In the unrolled run, each new group cuts column + columnDelta to 14 bits
                        // and adds the plane for the current shade.
                        column = (column + columnDelta & 0x3fff) + (shade & 0x600000);
                        shade += shadeStep;

                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column = (column + columnDelta & 0x3fff) + (shade & 0x600000);
                        shift = shade >> 23;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column = (shade & 0x600000) + (column + columnDelta & 0x3fff);
                        shift = shade >> 23;

                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        shade += shadeStep;
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        column += columnDelta;
                        row += rowDelta;

                        texel = texture[(column >> 7) + (row & 0x3f80)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                        row += rowDelta;
                        column += columnDelta;

                        texel = texture[(row & 0x3f80) + (column >> 7)];
                        if (texel != 0)
                            pixels[offset] = texel >>> shift & channelMasks[shift & 0x1f];
                        offset++;
                    }

                    // The next run starts from the exact end sample, without plane bits.
                    remaining -= 16;
                    row = nextRow;
                    column = nextColumn;
                }
            }
        } catch (RuntimeException exception) {
            throw Clock.wrap(exception,
                    "wb.S(" + rowNumeratorStep + ',' + guard + ',' + column + ',' + row + ','
                            + (pixels != null ? "{...}" : "null") + ',' + depth + ',' + shade + ',' + columnNumerator
                            + ',' + rowNumerator + ',' + offset + ',' + depthStep + ',' + shadeStep + ',' + texel + ','
                            + columnNumeratorStep + ',' + (texture != null ? "{...}" : "null") + ',' + length + ')');
        }
    }

    /**
     * Draws a span from a 64x64 texture added to half of the existing pixels. The offset is
     * incremented before the right-hand side is read, so each pixel is blended with the one after it.
     */
    static void blendSmallRowAverage(int[] pixels, int rowNumeratorStep, int depthStep, int depth, int shadeStep,
                                     int shade, int offset, int length, int columnNumerator, int row,
                                     int[] texture, boolean flag, int columnNumeratorStep, int rowNumerator,
                                     int column) {
        try {
            if (length > 0) {
                // A zero depth resets the start to texel (0, 0). The quotients are shifted by 6
                // for the 64-wide texture.
                if (depth != 0) {
                    row = clamp(rowNumerator / depth << 6, 4032);
                    column = columnNumerator / depth << 6;
                } else {
                    row = 0;
                    column = 0;
                }

                // shadeStep is quadrupled once, so each group's advance is four times the value
                // passed.
                shadeStep <<= 2;
                if (column < 0)
                    column = 0;
                else if (column > 4032)
                    column = 4032;

                int remaining = length;
                // remaining is used up in runs of 16. A short last run still computes its end
                // sample before the count goes to zero or below.
                while (remaining > 0) {
                    depth += depthStep;
                    columnNumerator += columnNumeratorStep;
                    rowNumerator += rowNumeratorStep;

                    int nextColumn;
                    int nextRow;
                    if (depth != 0) {
                        nextColumn = columnNumerator / depth << 6;
                        nextRow = clamp(rowNumerator / depth << 6, 4032);
                    } else {
                        // A zero depth keeps the end equal to the start, so the run samples one
                        // texel.
                        nextRow = row;
                        nextColumn = column;
                    }

                    if (nextColumn < 0)
                        nextColumn = 0;
                    else if (nextColumn > 4032)
                        nextColumn = 4032;

                    int rowDelta = nextRow - row >> 4;
                    int columnDelta = nextColumn - column >> 4;
                    // shade >> 20 is the shift applied to the texel. Bits 18 and 19, through
                    // column >> 6, choose one of four 4096-entry planes.
                    int shift = shade >> 20;
                    column += shade & 0xc0000;
                    shade += shadeStep;

                    // Full runs are unrolled in four groups of four. A shorter run goes through
                    // the loop, which refreshes after every fourth pixel.
                    if (remaining >= 16) {
                        // The existing pixel is halved by masking with 0x7F7F7F after the shift,
                        // or with 0xFEFEFE or 0xFEFEFF before it. All three clear the bit that
                        // would spill into the next channel, so 0x804020 halves to 0x402010.
                        pixels[offset++] = Trig.and(pixels[offset] >> 1, 8355711) + (texture[Trig.and(4032, row) + (column >> 6)] >>> shift);
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (Trig.and(pixels[offset], 16711423) >> 1) + (texture[Trig.and(4032, row) + (column >> 6)] >>> shift);
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = (Trig.and(16711423, pixels[offset]) >> 1) + (texture[Trig.and(row, 4032) + (column >> 6)] >>> shift);
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = (Trig.and(pixels[offset], 16711423) >> 1) + (texture[(column >> 6) + Trig.and(4032, row)] >>> shift);
                        row += rowDelta;
                        // Cutting to 12 bits drops the old plane before the current shade's plane
                        // is added.
                        column = (column + columnDelta & 0xfff) + (shade & 0xc0000);
                        shift = shade >> 20;
                        pixels[offset++] = (texture[Trig.and(row, 4032) + (column >> 6)] >>> shift) + (Trig.and(pixels[offset], 16711422) >> 1);
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (texture[(column >> 6) + Trig.and(4032, row)] >>> shift) + (Trig.and(pixels[offset], 16711423) >> 1);
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (texture[Trig.and(4032, row) + (column >> 6)] >>> shift) + (Trig.and(pixels[offset], 16711423) >> 1);
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = (texture[Trig.and(4032, row) + (column >> 6)] >>> shift) + (Trig.and(16711423, pixels[offset]) >> 1);
                        row += rowDelta;
                        column = (column + columnDelta & 0xfff) + (shade & 0xc0000);
                        shift = shade >> 20;
                        pixels[offset++] = (texture[Trig.and(4032, row) + (column >> 6)] >>> shift) + (Trig.and(pixels[offset], 16711422) >> 1);
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (texture[Trig.and(row, 4032) + (column >> 6)] >>> shift) + Trig.and(pixels[offset] >> 1, 8355711);
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = (texture[Trig.and(4032, row) + (column >> 6)] >>> shift) + (Trig.and(pixels[offset], 16711423) >> 1);
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (Trig.and(16711422, pixels[offset]) >> 1) + (texture[(column >> 6) + Trig.and(row, 4032)] >>> shift);
                        row += rowDelta;
                        column = (column + columnDelta & 0xfff) + (shade & 0xc0000);
                        shift = shade >> 20;
                        pixels[offset++] = (texture[Trig.and(row, 4032) + (column >> 6)] >>> shift) + (Trig.and(16711422, pixels[offset]) >> 1);
                        shade += shadeStep;
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (Trig.and(pixels[offset], 16711423) >> 1) + (texture[Trig.and(row, 4032) + (column >> 6)] >>> shift);
                        column += columnDelta;
                        row += rowDelta;
                        pixels[offset++] = (texture[Trig.and(4032, row) + (column >> 6)] >>> shift) + Trig.and(pixels[offset] >> 1, 8355711);
                        row += rowDelta;
                        column += columnDelta;
                        pixels[offset++] = (texture[(column >> 6) + Trig.and(4032, row)] >>> shift) + (Trig.and(pixels[offset], 16711423) >> 1);
                    } else {
                        for (int index = 0; remaining > index; index++) {
                            // The short run halves the pixel with the 0xFEFEFE form and refreshes
                            // after pixels 3, 7 and 11.
                            pixels[offset++] = (texture[(column >> 6) + Trig.and(row, 4032)] >>> shift) + (Trig.and(16711422, pixels[offset]) >> 1);
                            row += rowDelta;
                            column += columnDelta;
                            if ((index & 3) == 3) {
                                shift = shade >> 20;
                                column = (column & 0xfff) + (shade & 0xc0000);
                                shade += shadeStep;
                            }
                        }
                    }

                    // The next run starts from the exact end sample, without plane bits.
                    remaining -= 16;
                    row = nextRow;
                    column = nextColumn;
                }
            }
        } catch (RuntimeException exception) {
            throw Clock.wrap(exception,
                    "jb.D(" + (pixels != null ? "{...}" : "null") + ',' + rowNumeratorStep + ',' + depthStep + ','
                            + depth + ',' + shadeStep + ',' + shade + ',' + offset + ',' + length + ','
                            + columnNumerator + ',' + row + ',' + (texture == null ? "null" : "{...}") + ',' + flag
                            + ',' + columnNumeratorStep + ',' + rowNumerator + ',' + column + ')');
        }
    }

    /**
     * Draws a span from a 128x128 texture scaled by brightness factors from the fade table.
     */
    static void shadeRow(int rowNumerator, int columnNumeratorStep, int depth, int brightness, int brightnessStep,
                         int[] texture, int offset, int columnNumerator, int depthStep, int[] pixels,
                         int rowNumeratorStep, int length) {
        // This span has no exception wrapping, so a bad index or a null array propagates as the
        // plain runtime exception.
        if (length > 0) {
            int column;
            int row;
            // A zero depth starts the span at texel (0, 0).
            if (depth != 0) {
                column = columnNumerator / depth << 7;
                row = clamp(rowNumerator / depth << 7, 16256);
            } else {
                column = 0;
                row = 0;
            }

            if (column < 0)
                column = 0;
            else if (column > 16256)
                column = 16256;

            // nextColumn and nextRow start at 0 and are rewritten only when depth is non-zero. A
            // zero depth therefore makes a run head for the last computed sample, or for (0, 0) if
            // none has been computed yet.
            int nextColumn = 0;
            int nextRow = 0;
            // pixelIndex counts across the whole span and is never reset. Every run but the last
            // is 16 long, so groups of four still line up with run starts.
            int pixelIndex = 0;
            int factor = 0;

            // length itself is reduced by each run's count, so the loop stops exactly at the end
            // of the span.
            while (length > 0) {
                depth += depthStep;
                rowNumerator += rowNumeratorStep;
                columnNumerator += columnNumeratorStep;
                if (depth != 0) {
                    nextRow = clamp(rowNumerator / depth << 7, 16256);
                    nextColumn = columnNumerator / depth << 7;
                }

                if (nextColumn < 0)
                    nextColumn = 0;
                else if (nextColumn > 16256)
                    nextColumn = 16256;

                int columnDelta = nextColumn - column >> 4;
                int rowDelta = nextRow - row >> 4;
                // count is 16 or the pixels still left, whichever is smaller.
                int count = 16;
                if (length < 16)
                    count = length;

                for (int index = 0; index < count; index++) {
                    if ((pixelIndex & 3) == 0) {
                        // brightness >> 17 is a level, clamped to 0..255 and looked up in
                        // fadeTable. For example, brightness 8388608 (64 << 17) gives level 64 and
                        // factor 128, which is half brightness. A negative brightness clamps to
                        // level 0 and gives factor 256, which is full brightness.
                        int level = brightness >> 17;
                        if (level < 0)
                            level = 0;
                        else if (level > 255)
                            level = 255;
                        factor = fadeTable[level];
                        brightness += brightnessStep;
                    }

                    // No plane bits are added to column, so the index is just the row start plus
                    // the texel column of one 128x128 plane.
                    int texel = texture[(row & 0x3f80) + (column >> 7)];
                    // Red and blue are scaled in one product and green in another, so each
                    // channel's product has room above it. The unsigned shift keeps a product as
                    // large as 0xFF00FF * 256 from reading as negative. For example, texel
                    // 0x804020 with factor 128 gives 0x400010 from red and blue and 0x2000 from
                    // green, which combine to 0x402010.
                    pixels[offset] = (texel & 0xff00ff) * factor >>> 8 & 0xff00ff | (texel & 0xff00) * factor >>> 8 & 0xff00;
                    column += columnDelta;
                    row += rowDelta;
                    pixelIndex++;
                    offset++;
                }

                // Each run restarts at the exact end sample, which discards rounding drift. The
                // brightness schedule carries on through pixelIndex.
                length -= count;
                column = nextColumn;
                row = nextRow;
            }
        }
    }
}
