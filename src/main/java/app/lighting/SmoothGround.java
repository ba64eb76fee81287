/*
 * Smooths and relights the terrain of a 96×96-tile region, and the calls must come in order.
 * captureInput copies the grid-corner shades. smoothTerrain then sorts the grid faces by cell and
 * diagonal, marks a 384×384 sub-cell tier grid, has buildMesh cut boundary cells into half-tile
 * pieces, and fills the 191×191 shade lattice. relightRegion writes that lattice, with wall and
 * object lifts, into the region meshes' vertex shades, while refreshHeights, recolour and
 * transferLabels reuse the same captured state. Rows follow vertex X and columns follow Z
 * throughout, so grid vertex i*96+j sits at X=128i, Z=128j. Lattices and the cached output belong
 * to each instance; counters, timings and the disabled switch are static and shared by every
 * instance.
 */
package app.lighting;

import java.util.Arrays;

/**
 * Smooth-ground pass of the world-side lighting. Edge faces of the terrain mesh are split into
 * pieces on a half-tile vertex lattice, a {@code 191²} shade lattice is sampled from the
 * captured corner shades plus noise and sub-cell features, and region vertices are relit from
 * that lattice with wall and object lifts. A failure switches the pass off for the session.
 */
final class SmoothGround {
    /**
     * Set only by disable and never cleared in this class, so after one failure isEnabled stays
     * false for every instance.
     */
    private static boolean disabled;
    /**
     * Number of disable calls; static, so it sums failures over all instances.
     */
    private static int failures;
    /**
     * String form of the throwable passed to the latest disable call, also printed in its log
     * line.
     */
    private static String lastFailure;
    /**
     * Incremented by each logBuild call; only the first 24 builds print a line.
     */
    private static int builds;
    // Counts completed region relight passes.
    private static int run;
    // Face count and recoloured count reported by the build log.
    private static int recoloured, faceCount;
    /**
     * Dusk flag of the build most recently passed to logBuild.
     */
    private static boolean lastDusk;
    // Rotations of the noise layers.
    private static final double COS_A = Math.cos(0.52);
    private static final double SIN_A = Math.sin(0.52);
    private static final double COS_B = Math.cos(-0.83);
    private static final double SIN_B = Math.sin(-0.83);
    private static final double COS_C = Math.cos(1.1);
    private static final double SIN_C = Math.sin(1.1);
    // Normalises the tanh-shaped noise to its value at the layer peak.
    private static final double NOISE_NORM = tanhApprox(0.8999999999999999);
    // Timing readouts in microseconds of the most recent / slowest build and region pass
    // (-1 = never measured).
    private static int lastBuildMs = -1, maxBuildMs = -1, lastRegionMs = -1, maxRegionMs = -1;

    private static final int E = 128;   // mesh units per tile edge
    private static final int M = 96;    // tiles per edge
    private static final int LATTICE = 2 * M - 1; // half-tile lattice samples per edge (191)
    private static final int SE = 4;    // sub-cells per tile edge
    private static final int SM = M * SE; // sub-cells per edge (384)
    private static final int TILE = 12; // tiles per region mesh edge
    private static final int TILES = 8; // region meshes per edge
    private static final int MAX_FACE_VERTS = 12; // per-piece vertex scratch size

    /**
     * Last sub-cell column of the range chosen by setBounds; density loops up to it inclusively.
     */
    private int sMaxJ;
    // Half-tile lattice: (i, j) -> vertex index in the output mesh, else -1.
    private int[] vertexMap;
    /**
     * Set to 191 by buildMesh and used by emitVertex as the vertexMap row stride, so emitVertex
     * must not run before buildMesh.
     */
    private int latticeSize;
    private int[] faceSlot;        // output face -> input face producing it (or -1)
    private LightRequest lastInput; // previous mesh input, for label transfer
    private LightRequest cachedOutput;
    /**
     * Per cell r*96+c: true when any of the first origN source faces has its origin in the cell.
     */
    private boolean[] hasFace;
    /**
     * Per cell: true when a face there carries a label of 0 or more; such cells are never split.
     */
    private boolean[] fixed;
    /**
     * Per cell: hasFace and not fixed. Only faces in these cells are cut into half-tile pieces.
     */
    private boolean[] boundary;
    // Label whose faces keep the full tier in cells flagged 1 in cellLabel.
    int tag;
    // Bounds and row stride of the summed-area table in prefixCount.
    private int prefixMinRow, prefixMinCol, prefixMaxRow, prefixMaxCol, prefixStride;
    private int offsetX, offsetY; // noise offset of the captured region
    /**
     * Copied by captureInput; at dusk it lowers the noise to 0.9 and the wall lift to 0.85 and
     * removes the tier of young cells through tierFor.
     */
    private boolean dusk;
    // Accumulated nanoseconds of the current build.
    private long splitNanos;
    // Index range on the sub-cell lattice covering a query plus probe radius.
    private int sMinI, sMaxI, sMinJ;
    /**
     * Per cell r*96+c; an unlabelled face gets an age-based tier only when its label equals this
     * value.
     */
    final int[] cellLevel = new int[M * M];
    /**
     * Per-cell age passed to tierFor when the face's label matches cellLevel.
     */
    final int[] cellAge = new int[M * M];
    /**
     * Per-cell flag; the value 1 together with a face label equal to tag keeps the face at tier 3.
     */
    final int[] cellLabel = new int[M * M];
    /**
     * Captured shade of each grid vertex, index row*96+column, filled by captureInput and read by
     * sampleHeight.
     */
    private final byte[] heights = new byte[M * M];
    /**
     * Shade lattice, index i*191+j for half-tile point (i, j); filled at the end of smoothTerrain
     * and read by relightRegion.
     */
    private final float[] smoothedHeights = new float[LATTICE * LATTICE];
    // 2-D summed-area table of cells holding walls or objects.
    private final int[] prefixCount = new int[(M + 1) * (M + 1)];
    // Per-cell split kind: 0 = plain quad, 1 and 2 = the two diagonal splits.
    private final byte[] cellKind = new byte[M * M];
    // Per sub-cell tier of the face covering it (0 = none).
    private final byte[] subCellClass = new byte[SM * SM];
    private final short[] subCellMark = new short[SM * SM];
    private int[] faceTier = new int[0];   // per face: sub-cell tier
    private int[] faceCell = new int[0];   // per face: origin cell r*M+c
    private int[] faceEdgeMask = new int[0]; // -1 = quad, 0-3 = missing corner of a triangle
    private int[] faceSpare = new int[0];
    private final int[] scratchIndexA = new int[4];
    private final double[] scratchXA = new double[4];
    private final double[] scratchYA = new double[4];
    private final double[] scratchZA = new double[4];
    private final int[] scratchIndexB = new int[4];
    private final double[] scratchXB = new double[4];
    private final double[] scratchYB = new double[4];
    private final double[] scratchZB = new double[4];

    /**
     * Copies the argument pairs into X and Y in order and returns the pair count; both arrays must
     * hold xy.length/2 entries, and an odd trailing value is ignored.
     */
    private static int unpackPairs(int[] X, int[] Y, int... xy) {
        for (int i = 0; i < xy.length / 2; i++) {
            X[i] = xy[2 * i];
            Y[i] = xy[2 * i + 1];
        }
        return xy.length / 2;
    }

    /**
     * Stores one pair at index n and returns n+1, so calls chain to build a polygon.
     */
    private static int putPair(int[] X, int[] Y, int n, int x, int y) {
        X[n] = x;
        Y[n] = y;
        return n + 1;
    }

    // True when the summed-area table counts a wall or object in the clamped cell rectangle.
    private boolean hasTerrainIn(int minRow, int minCol, int maxRow, int maxCol) {
        // Clamps the query to the rectangle the table was built for; an empty intersection, as for
        // a query wholly outside it, gives false.
        int r0 = Math.max(minRow, prefixMinRow);
        int c0 = Math.max(minCol, prefixMinCol);
        int r1 = Math.min(maxRow, prefixMaxRow);
        int c1 = Math.min(maxCol, prefixMaxCol);
        if (r0 <= r1 && c0 <= c1) {
            int rowBase = prefixMinRow;
            int stride = prefixStride;
            int colBase = prefixMinCol;
            int[] sums = prefixCount;
            // Inclusion-exclusion over a table whose row 0 and column 0 are zeros. With base 0,
            // the single cell (2, 3) is sums[3*stride+4] - sums[2*stride+4] - sums[3*stride+3] +
            // sums[2*stride+3].
            if (sums[(r1 - rowBase + 1) * stride + (c1 - colBase + 1)] - sums[(r0 - rowBase) * stride + (c1 - colBase + 1)]
                    - sums[(r1 - rowBase + 1) * stride + (c0 - colBase)] + sums[(r0 - rowBase) * stride + (c0 - colBase)] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the output mesh: grid vertices first, then each grid face either copied whole or cut
     * into half-tile pieces, then all later faces copied. Expects smoothTerrain to have filled
     * faceCell, faceEdgeMask, faceTier and cellKind for the first origN faces, and the first 96×96
     * source vertices to be the grid. faceSlot records, for each output face, the grid face it
     * came from or -1, for use by transferLabels.
     */
    private LightRequest buildMesh(LightRequest src, int origN) {
        latticeSize = 2 * M - 1;
        int W = latticeSize;
        if (vertexMap == null) {
            vertexMap = new int[W * W];
        }
        // -1 marks lattice points that have no output vertex yet; emitVertex relies on this to
        // create each point once per build.
        Arrays.fill(vertexMap, -1);
        if (hasFace == null) {
            hasFace = new boolean[M * M];
            fixed = new boolean[M * M];
            boundary = new boolean[M * M];
        }
        // A cell counts as fixed if any one of its faces has a label of 0 or more, even when its
        // other faces have none.
        Arrays.fill(hasFace, false);
        Arrays.fill(fixed, false);
        for (int j = 0; j < origN; j++) {
            hasFace[faceCell[j]] = true;
            if (src.faceLabels[j] >= 0) {
                fixed[faceCell[j]] = true;
            }
        }
        for (int cell = 0; cell < M * M; cell++) {
            boundary[cell] = hasFace[cell] && !fixed[cell];
        }
        // Capacity estimate covering every lattice point, the grid, each extra source vertex and
        // some slack. Faces allow 8 per grid face, since each can give four quarter pieces and
        // four fan triangles.
        int vEst = W * W + M * M + (src.vertexCount - M * M) + 16;
        int cEst = origN * 8 + (src.faceCount - origN) + 16;
        LightRequest dst = cachedOutput;
        // The cached output is reused only when it can hold the estimate; a new one gets 25
        // percent headroom, and faceSlot is reallocated with it.
        if (dst != null && dst.hasCapacity(vEst, cEst)) {
            dst.reset(1);
        } else {
            cachedOutput = dst = new LightRequest(vEst + (vEst / 4), cEst + (cEst / 4), true, true, false, false, true);
            faceSlot = new int[cEst + (cEst / 4)];
        }

        // The original grid vertices come first and sit on the even lattice points.
        int[] oldH = src.vertexHeights();
        // vertexMap and origV below give grid vertex v the output index v, matching this in-order
        // copy.
        for (int v = 0; v < M * M; v++) {
            dst.addVertex(false, src.vertexZ[v], src.vertexX[v], oldH[v]);
            dst.vertexShade[v] = src.vertexShade[v];
        }
        // Grid vertex (i, j) sits on lattice point (2i, 2j); for example, grid vertex 5*96+7 gets
        // lattice key 10*191+14.
        for (int i = 0; i < M; i++) {
            for (int j = 0; j < M; j++) {
                if (2 * i < W && 2 * j < W) {
                    vertexMap[(2 * i) * W + (2 * j)] = i * M + j;
                }
            }
        }
        // Face values carry over only when both meshes have the array.
        boolean values = src.faceValues != null && dst.faceValues != null;

        // Per-piece vertex scratch.
        int[] X = new int[MAX_FACE_VERTS];
        int[] Y = new int[MAX_FACE_VERTS];
        for (int f = 0; f < origN; f++) {
            int r = faceCell[f] / M;
            int c = faceCell[f] % M;
            int split = faceEdgeMask[f];
            int origLabel = src.faceLabels[f];
            int tier = faceTier[f];
            int segment = values ? src.faceValues[f] : 0;
            // Faces outside boundary cells are copied whole.
            int interiorOpen = 0;
            if (!boundary[faceCell[f]]) {
                int[] verts = src.faceVertices[f].clone();
                int nf = dst.addFace(src.faceVertexCount[f], verts, src.faceColours[f], origLabel, false);
                if (nf >= 0) {
                    // -1 tells transferLabels that this face was not split.
                    faceSlot[nf] = -1;
                    if (values) {
                        dst.faceValues[nf] = segment;
                    }
                }
                continue;
            }
            // Bits 1/2/4/8: left/right/up/down neighbour is a face cell that is not a boundary cell.
            if (boundary[faceCell[f]]) {
                if (c > 0 && hasFace[faceCell[f] - 1] && !boundary[faceCell[f] - 1]) {
                    interiorOpen |= 1;
                }
                if (c < M - 1 && hasFace[faceCell[f] + 1] && !boundary[faceCell[f] + 1]) {
                    interiorOpen |= 2;
                }
                if (r > 0 && hasFace[faceCell[f] - M] && !boundary[faceCell[f] - M]) {
                    interiorOpen |= 4;
                }
                if (r < M - 1 && hasFace[faceCell[f] + M] && !boundary[faceCell[f] + M]) {
                    interiorOpen |= 8;
                }
            }

            // Split kind of the cell: 1 for the diagonal through corners 1 and 2 (missing corner 0
            // or 3), 2 for the other diagonal (missing corner 1 or 2).
            byte kind = cellKind[faceCell[f]];
            // Each quarter of the cell becomes nothing (0), a quad (1) or one of two triangles (2, 3).
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int mode;
                    if (split == -1) {
                        mode = 1;
                    } else if (kind == 1) {
                        int odd = i + j;
                        mode = split == 3 ? 1 : 0;
                        if (odd > 0) {
                            mode = odd >= 2 ? (mode ^ 1) : ((mode == 0) ? 3 : 2);
                        }
                    } else {
                        mode = split == 1 ? 1 : 0;
                        if (j > i) mode = mode ^ 1;
                        else if (i == j) mode = (mode == 0) ? 3 : 2;
                    }
                    if (mode == 0) {
                        continue;
                    }
                    int nv = 0;
                    // Points are (row, column) offsets 0..2 on the cell's half-tile lattice;
                    // quarter (0, 0) as a quad is (1,0), (0,0), (0,1), (1,1).
                    if (mode == 1) {
                        nv = unpackPairs(X, Y, j + 1, i, j, i, j, i + 1, j + 1, i + 1);
                    } else if (kind == 1) {
                        if (mode == 2) {
                            nv = unpackPairs(X, Y, j + 1, i, j, i, j, i + 1);
                        } else {
                            nv = unpackPairs(X, Y, j, i + 1, j + 1, i + 1, j + 1, i);
                        }
                    } else if (mode == 2) {
                        nv = unpackPairs(X, Y, j, i + 1, j + 1, i + 1, j, i);
                    } else {
                        nv = unpackPairs(X, Y, j + 1, i, j, i, j + 1, i + 1);
                    }
                    // Removing midpoints on sides that face unsplit neighbours makes those sides
                    // run corner to corner, like the neighbour's whole face. A piece left with
                    // fewer than three points is dropped.
                    int m = clipPolygon(X, Y, nv, interiorOpen);
                    if (m < 3) {
                        continue;
                    }
                    emitFace(dst, oldH, f, r, c, X, Y, m, src.faceColours[f], origLabel, tier, values, segment);
                }
            }
            // Sides of the cell that the face covers; open sides get a fan triangle to the centre.
            int mask;
            // Quads cover all four sides (15). Split 3 covers the column-0 and row-0 sides (1 and
            // 4) next to corner 0, split 0 the opposite pair (10), split 1 sides 2 and 4 (6), and
            // split 2 sides 1 and 8 (9).
            if (split == -1) {
                mask = 15;
            } else if (kind == 1) {
                mask = split == 3 ? 5 : 10;
            } else {
                mask = split == 1 ? 6 : 9;
            }
            // Dropping a side's midpoint from the two quarters along it leaves a triangular gap
            // between that side's corners and the cell centre. For example, with side 1 open the
            // pieces lose (1,0), and the fan (2,0), (0,0), (1,1) fills the hole.
            for (int wall = 1; wall <= 8; wall <<= 1) {
                if ((interiorOpen & wall & mask) == 0) {
                    continue;
                }
                int nv = 0;
                if (wall == 1) {
                    nv = putPair(X, Y, nv, 2, 0);
                    nv = putPair(X, Y, nv, 0, 0);
                    nv = putPair(X, Y, nv, 1, 1);
                }
                if (wall == 2) {
                    nv = putPair(X, Y, nv, 0, 2);
                    nv = putPair(X, Y, nv, 2, 2);
                    nv = putPair(X, Y, nv, 1, 1);
                }
                if (wall == 4) {
                    nv = putPair(X, Y, nv, 0, 0);
                    nv = putPair(X, Y, nv, 0, 2);
                    nv = putPair(X, Y, nv, 1, 1);
                }
                if (wall == 8) {
                    nv = putPair(X, Y, nv, 2, 2);
                    nv = putPair(X, Y, nv, 2, 0);
                    nv = putPair(X, Y, nv, 1, 1);
                }
                int m = clipPolygon(X, Y, nv, interiorOpen & ~wall);
                if (m < 3) {
                    continue;
                }
                ensureCounterClockwise(X, Y, m);
                emitFace(dst, oldH, f, r, c, X, Y, m, src.faceColours[f], origLabel, tier, values, segment);
            }
        }

        // Remaining faces are copied whole, adding the vertices they use beyond the grid.
        int[] origV = new int[src.vertexCount];
        // -1 marks source vertices not yet added; grid vertices then take their own index.
        Arrays.fill(origV, -1);
        for (int v = 0; v < M * M; v++) {
            origV[v] = v;
        }
        // Faces from origN on are copied in order with their labels; each extra vertex is appended
        // once, on first use, with its shade and height.
        for (int f = origN; f < src.faceCount; f++) {
            int[] pv = new int[src.faceVertexCount[f]];
            for (int k = 0; k < pv.length; k++) {
                int sv = src.faceVertices[f][k];
                if (origV[sv] < 0) {
                    origV[sv] = dst.addVertex(false, src.vertexZ[sv], src.vertexX[sv], oldH[sv]);
                    dst.vertexShade[origV[sv]] = src.vertexShade[sv];
                }
                pv[k] = origV[sv];
            }
            int newF = dst.addFace(src.faceVertexCount[f], pv, src.faceColours[f], src.faceLabels[f], false);
            if (newF >= 0) {
                faceSlot[newF] = -1;
                if (values) {
                    dst.faceValues[newF] = src.faceValues[f];
                }
            }
        }
        // Kept so that transferLabels can read the source faces that faceSlot refers to.
        lastInput = src;
        return dst;
    }

    /**
     * Hyperbolic tangent computed as (e^2x - 1)/(e^2x + 1); for example 0 gives 0 and 1 gives
     * about 0.7616.
     */
    static double tanhApprox(double value) {
        if (value > 20 || value < -20) {
            return value > 0 ? 1 : -1; // avoids exp() overflow for large magnitudes
        }
        double n = Math.exp(value * 2);
        return (n - 1) / (n + 1);
    }

    /**
     * False once disable has run in any instance.
     */
    static boolean isEnabled() {
        return !disabled;
    }

    // Rotated value noise with quintic fade.
    static double valueNoise(double px, double pz, double scale, double cos, double sin, int seed) {
        // Rotates the point by the given cosine and sine and then divides by scale, so one noise
        // cell spans scale units.
        double u = (px * cos - pz * sin) / scale;
        double v = (px * sin + pz * cos) / scale;
        // floor keeps negative coordinates in the correct cell: u = -0.25 gives iu = -1 with
        // fraction 0.75.
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        double fu = fade(u - iu), fv = fade(v - iv);
        double a = hash(iu, iv, seed), b = hash(iu + 1, iv, seed);
        double c = hash(iu, iv + 1, seed), d = hash(iu + 1, iv + 1, seed);
        // Bilinear blend of the four corner hashes with faded weights; at an integer point it
        // returns that corner's hash exactly.
        return (a + (b - a) * fu) * (1 - fv) + (c + (d - c) * fu) * fv;
    }

    // Sub-cell tier for a cell of the given age; at dusk young cells get none.
    private int tierFor(int age) {
        if (dusk && age <= 39) {
            return 0;
        }
        // Daylight bands: ages 0-23 and 128-207 give tier 2, while 24-127 and 208 up give tier 1.
        // Age 30 is therefore tier 2 by day and 0 at dusk.
        if (age < 24) {
            return 2;
        }
        if (age < 128) {
            return 1;
        }
        if (age < 192) {
            return 2;
        }
        if (age - 192 < 16) {
            return 2;
        }
        return 1;
    }

    /**
     * Selects the sub-cells whose centres, at (index + 0.5) / 4 tiles, lie within r of x and of y,
     * clamped to 0..383. For example, x = 10 and r = 0.5 give indices 38..41. Returns false when
     * the range is empty.
     */
    private boolean setBounds(double x, double y, double r) {
        sMinI = Math.max(0, (int) Math.ceil((x - r) * SE - 0.5));
        sMaxI = Math.min(SM - 1, (int) Math.floor((x + r) * SE - 0.5));
        sMinJ = Math.max(0, (int) Math.ceil((y - r) * SE - 0.5));
        sMaxJ = Math.min(SM - 1, (int) Math.floor((y + r) * SE - 0.5));
        return sMinI <= sMaxI && sMinJ <= sMaxJ;
    }

    // Builds the summed-area table of cells holding walls or objects over the given rectangle.
    private void buildPrefix(int[][] walls, byte[][] objects, int minRow, int minCol, int maxRow, int maxCol) {
        this.prefixMinRow = minRow;
        this.prefixMinCol = minCol;
        this.prefixMaxRow = maxRow;
        this.prefixMaxCol = maxCol;
        // Each table row starts with a zero column, so the stride is the rectangle width plus one;
        // 97×97 entries cover the whole grid.
        this.prefixStride = maxCol - minCol + 2;
        // Table row 0 stays all zeros, so each row can add the row above without a bounds check.
        for (int col = 0; col < this.prefixStride; col++) {
            this.prefixCount[col] = 0;
        }
        for (int row = minRow; row <= maxRow; row++) {
            int stride = this.prefixStride;
            int at = (row - minRow + 1) * stride;
            int above = at - stride;
            this.prefixCount[at] = 0;
            int[] wallRow = walls[row];
            byte[] objectRow;
            if (objects == null) {
                objectRow = null;
            } else {
                objectRow = objects[row];
            }
            int count = 0;
            for (int col = minCol; col <= maxCol; col++) {
                // A cell counts when any of the low six wall bits is set or its object byte is
                // positive. count is the running total along this row and is added to the column
                // total above.
                if ((wallRow[col] & 0x3f) != 0 || objectRow != null && objectRow[col] > 0) {
                    count++;
                }
                int[] sums = this.prefixCount;
                sums[at + col - minCol + 1] = sums[above + col - minCol + 1] + count;
            }
        }
    }

    static int budget() {
        return 900;
    }

    // Shade lift at a point from objects and wall edges within two cells.
    private double featureHeight(double x, double y, int[][] walls, byte[][] objects, double objectWeight,
            double wallWeight) {
        // x is a row and y a column, in tiles. Features more than two cells away lie beyond both
        // falloff ranges, so the 5×5 block misses no lift.
        int cx = (int) Math.floor(x);
        int cy = (int) Math.floor(y);
        int startCol = cy - 2;
        double objectMax = 0.0;
        double wallMax = 0.0;
        double objectSum = 0.0;
        for (int row = cx - 2; row <= cx + 2; row++) {
            if (row >= 0 && row < M) {
                for (int col = startCol; col <= cy + 2; col++) {
                    if (col >= 0 && col < M) {
                        // Object lift depends on the distance to the cell shrunk by 0.15 on each
                        // side and fades to zero 1.35 tiles out. Every lift adds to objectSum, and
                        // the largest is kept.
                        if (objects != null && objects[row][col] > 0) {
                            double lift = falloff(distanceToBox(x, y, row + 0.15, col + 0.15, row + 1 - 0.15,
                                    col + 1 - 0.15) / 1.35) * objectWeight;
                            objectSum += lift;
                            objectMax = Math.max(objectMax, lift);
                        }
                        // Bits 1 and 4 are the column edges at col and col+1, bits 2 and 8 the row
                        // edges at row and row+1, and 0x10 and 0x20 the two diagonals. Each fades
                        // to zero 0.8 tiles from its segment; weight 34 at 0.4 tiles gives
                        // falloff(0.5) = 0.5, a lift of 17.
                        int flags = walls[row][col];
                        if ((flags & 0x3f) != 0) {
                            if ((flags & 1) != 0) {
                                double edge = col;
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, row, edge, row + 1, edge) / 0.8) * wallWeight);
                            }
                            if ((flags & 4) != 0) {
                                double edge = col + 1;
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, row, edge, row + 1, edge) / 0.8) * wallWeight);
                            }
                            if ((flags & 2) != 0) {
                                double edge = row;
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, edge, col, edge, col + 1) / 0.8) * wallWeight);
                            }
                            if ((flags & 8) != 0) {
                                double edge = row + 1;
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, edge, col, edge, col + 1) / 0.8) * wallWeight);
                            }
                            if ((flags & 0x10) != 0) {
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, row + 1, col, row, col + 1) / 0.8) * wallWeight);
                            }
                            if ((flags & 0x20) != 0) {
                                wallMax = Math.max(wallMax,
                                        falloff(distanceToSegment(x, y, row, col, row + 1, col + 1) / 0.8) * wallWeight);
                            }
                        }
                    }
                }
            }
        }
        // Strongest lift, plus a quarter of the other kind, plus 0.12 of the remaining objects,
        // capped at 64. For example, wall 34 with objects 20 and 10 gives 34 + 5 + 1.2 = 40.2.
        return Math.min(64.0, Math.max(objectMax, wallMax) + Math.min(objectMax, wallMax) * 0.25
                + (objectSum - objectMax) * 0.12);
    }

    /**
     * Euclidean distance to an axis-aligned box, 0 inside it; point (0, 0) to box (1, 1)-(2, 2)
     * gives √2.
     */
    private static double distanceToBox(double px, double py, double minX, double minY, double maxX, double maxY) {
        double dx = Math.max(Math.max(minX - px, 0.0), px - maxX);
        double dy = Math.max(Math.max(minY - py, 0.0), py - maxY);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Projects the point onto the segment with t clamped to 0..1, so beyond an end the distance is
     * to that endpoint. The segment must have non-zero length; every call here passes length 1 or
     * √2.
     */
    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double ex = bx - ax;
        double ey = by - ay;
        double t = Math.max(0.0, Math.min(1.0, ((px - ax) * ex + (py - ay) * ey) / (ex * ex + ey * ey)));
        double dx = px - (ax + ex * t);
        double dy = py - (ay + t * ey);
        return Math.sqrt(dx * dx + dy * dy);
    }

    // Drops edge-midpoint vertices on the sides flagged open in the mask; returns the kept count.
    private static int clipPolygon(int[] X, int[] Y, int n, int openMask) {
        int kept = 0;
        for (int k = 0; k < n; k++) {
            int x = X[k];
            int y = Y[k];
            // A midpoint has coordinate 1 along its side. Bit 1 tests side y = 0, bit 2 y = 2, bit
            // 4 x = 0 and bit 8 x = 2, matching the neighbour bits; corners and the centre (1, 1)
            // always survive.
            boolean midX = x > 0 && x < 2;
            boolean midY = y > 0 && y < 2;
            if (((openMask & 1) == 0 || y != 0 || !midX) && ((openMask & 2) == 0 || y != 2 || !midX)
                    && ((openMask & 4) == 0 || x != 0 || !midY) && ((openMask & 8) == 0 || x != 2 || !midY)) {
                // Kept points are compacted to the front in their original order.
                X[kept] = x;
                Y[kept] = y;
                kept++;
            }
        }
        return kept;
    }

    /**
     * Turns each offset point into lattice point (2r + X, 2c + Y), reusing or creating its vertex,
     * then adds the face with the source colour and label and records the source face in faceSlot.
     */
    private void emitFace(LightRequest dst, int[] oldH, int face, int r, int c, int[] X, int[] Y, int n, int colour,
            int label, int tier, boolean values, int segment) {
        int[] verts = new int[n];
        for (int k = 0; k < n; k++) {
            verts[k] = emitVertex(dst, oldH, r * 2 + X[k], c * 2 + Y[k], r, c);
            int px = X[k];
            int py = Y[k];
        }
        int nf = dst.addFace(n, verts, colour, label, false);
        if (nf >= 0) {
            faceSlot[nf] = face;
            if (values) {
                dst.faceValues[nf] = segment;
            }
        }
    }

    /**
     * Quintic 6t^5 - 15t^4 + 10t^3: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends,
     * so the blended noise has no creases at cell borders.
     */
    private static double fade(double t) {
        return t * t * t * (t * (6.0 * t - 15.0) + 10.0);
    }

    /**
     * Switches the pass off for every instance, counts the failure and logs the throwable's string
     * form.
     */
    static void disable(Throwable e) {
        disabled = true;
        failures++;
        lastFailure = String.valueOf(e);
        System.out.println("World ground: smooth ground off for this session (" + lastFailure + ")");
    }

    /**
     * Inverted smoothstep: 1 at distance 0, 0.84375 at 0.25, 0.5 at 0.5, and 0 at 1 and beyond.
     */
    private static double falloff(double d) {
        if (d >= 1) {
            return 0;
        }
        if (d <= 0) {
            return 1;
        }
        return 1 - d * d * (3 - 2 * d);
    }

    /**
     * Noise and sub-cell feature shade at one lattice sample: the tier counts of the sub-cells
     * within half a tile, scaled by the noise, plus a bonus where tiers mix.
     */
    private double density(double wx, double wz) {
        // Noise factor, lowered to 0.9 at dusk. It can be negative, so features can also darken.
        double fine = (dusk ? 0.9 : 1.0) * sampleSmooth(wx, wz);
        if (!setBounds(wx, wz, 0.5)) {
            return 0;
        }
        // Tiers 1, 2 and 3 count as dig, slope and mine; tier-0 sub-cells only enlarge the area.
        int dig = 0, slope = 0, mine = 0;
        for (int si = sMinI; si <= sMaxI; si++) {
            int base = si * SM;
            for (int sj = sMinJ; sj <= sMaxJ; sj++) {
                byte v = subCellClass[base + sj];
                if (v == 1) {
                    dig++;
                } else if (v == 2) {
                    slope++;
                } else if (v == 3) {
                    mine++;
                }
            }
        }
        double area = (sMaxI - sMinI + 1) * (sMaxJ - sMinJ + 1);
        double sloped = slope;
        double sided = mine;
        // Tier density weighted and scaled by the noise; 8 tier-1 and 8 tier-3 sub-cells out of 16
        // give fine × (104 + 20) / 16 = fine × 7.75.
        double features = fine * (dig * 13.0 + 10.0 * sloped + 2.5 * sided) / area;
        int bodied = dig + slope;
        double total = mine + bodied;
        // Mixing bonus that does not depend on the noise. With those 8 + 8 sub-cells, openness and
        // closed are both 0.5, giving max(1, 0) × 4 = 4; all tier 3 gives 0, since closed is 0.
        if (total > 0) {
            double openness = sided / total;
            double sideness = sloped / (bodied + 1e-9);
            double closed = 1.0 - openness;
            features += Math.max(openness * 4 * closed, 2.4 * sideness * (1 - sideness) * closed) * 4;
        }
        return features;
    }

    // Integer hash of a lattice point and seed, mapped to about [-1, 1].
    static double hash(int cx, int cz, int seed) {
        // Multiplications wrap in 32-bit int arithmetic; the low 24 bits are divided by 2^23 - 1
        // and shifted, so 0 maps to -1 and 0xFFFFFF to just over 1.
        int h = cx * 374761393 + cz * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return ((h & 0xFFFFFF) / 8388607.0) - 1.0;
    }

    /**
     * Tests a point (u along the row, v along the column, each 0..1) against the half kept by a
     * triangle, named by its missing corner: 0 keeps u+v ≥ 1, 3 keeps u+v ≤ 1, 1 keeps v ≥ u and 2
     * keeps u ≥ v. Points on the diagonal pass for both triangles.
     */
    private static boolean passesCut(int split, double u, double v) {
        switch (split) {
        case -1: return true;
        case 0:  return u + v >= 1;
        case 1:  return v >= u;
        case 2:  return u >= v;
        case 3:  return u + v <= 1;
        default: return false;
        }
    }

    // Interpolates the four cell corners, per triangle for split cells.
    private static double interpolateCorner(double h0, double h1, double h2, double h3, double u, double v, int kind) {
        // Kind 1 splits along u+v = 1, between h1 and h2; kind 2 splits along u = v, between h0
        // and h3. At the centre, kind 1 gives (h1 + h2) / 2, kind 2 gives (h0 + h3) / 2, and other
        // kinds give the mean of all four.
        if (kind == 1) {
            if (u + v <= 1.0) return (h1 - h0) * u + h0 + v * (h2 - h0);
            return (1.0 - u) * (h2 - h3) + h3 + (1.0 - v) * (h1 - h3);
        } else if (kind == 2) {
            if (v >= u) return u * (h3 - h2) + h0 + v * (h2 - h0);
            return h0 + (h1 - h0) * u + v * (h3 - h1);
        }
        // Along any cell side every kind gives the same linear blend of that side's two corners,
        // so a point on a shared side gets one value whichever cell computes it.
        double iu = 1 - u;
        return (h0 * iu + h1 * u) * (1 - v) + (h2 * iu + h3 * u) * v;
    }

    /**
     * The cell base is c*96 + r, so the first argument steps in rows of 96: h1 is the next row's
     * corner and h2 the next column's. The split kind comes from the last smoothTerrain.
     */
    private double sampleHeight(int c, int r, double u, double v) {
        int base = c * M + r;
        return interpolateCorner(heights[base], heights[base + M], heights[base + 1], heights[base + M + 1], u, v, cellKind[base]);
    }

    /**
     * Returns the vertex already at lattice point (i, j), or creates it at X = 64i, Z = 64j. Its
     * height comes from the source grid heights and its shade from the captured shades, both
     * through the cell's split kind. u and v are 0, 0.5 or 1, and a point on a cell side gets the
     * same values whichever cell creates it first.
     */
    private int emitVertex(LightRequest dst, int[] oldH, int i, int j, int r, int c) {
        int key = latticeSize * i + j;
        if (vertexMap[key] >= 0) {
            return vertexMap[key];
        }
        int x = (int) Math.round(i * E / 2.0), y = (int) Math.round(j * E / 2.0);
        double u = (i - r * 2) / 2.0, v = (j - c * 2) / 2.0;
        int base = r * M + c;
        double z = interpolateCorner(oldH[base], oldH[base + M], oldH[base + 1], oldH[base + M + 1], u, v, cellKind[base]);
        int idx = dst.addVertex(false, y, x, (int) Math.round(z));
        // Captured shades are bytes and interpolation stays between the corner values, so the
        // rounded result fits the byte cast.
        dst.vertexShade[idx] = (byte) (int) Math.round(sampleHeight(r, c, u, v));
        vertexMap[key] = idx;
        return idx;
    }

    // Two rotated noise layers, shaped by tanh and normalised.
    private double sampleSmooth(double x, double z) {
        // Shifts the tile-unit point by the captured region offset. The weighted sum stays within
        // about ±1.5, so the result lies within about ±tanh(1.5)/tanh(0.9) ≈ ±1.26.
        double px = x + offsetX;
        double pz = z + offsetY;
        return tanhApprox((valueNoise(px, pz, 6.0, COS_A, SIN_A, 11) * 0.62
                + valueNoise(px, pz, 3.0, COS_B, SIN_B, 23) * 0.38) * 1.5) / NOISE_NORM;
    }

    /**
     * Prints a microsecond count as milliseconds with three decimals: 12345 gives 12.345 and 7
     * gives 0.007. A negative count prints null.
     */
    private static String formatMs(int us) {
        return us < 0 ? "null" : us / 1000 + "." + us % 1000 / 100 + us % 100 / 10 + us % 10;
    }

    // Reverses the polygon when its signed area is positive.
    private static void ensureCounterClockwise(int[] X, int[] Y, int n) {
        // Sums the shoelace cross products, twice the signed area, in long. (0,0), (0,1), (1,1)
        // sums to -1 and is kept; the reverse order sums to 1 and is flipped in place.
        long area = 0L;
        for (int k = 0; k < n; k++) {
            int next = (k + 1) % n;
            area += (long) X[k] * Y[next] - (long) X[next] * Y[k];
        }
        if (area > 0L) {
            for (int lo = 0, hi = n - 1; lo < hi; lo++, hi--) {
                int tx = X[lo];
                X[lo] = X[hi];
                X[hi] = tx;
                int ty = Y[lo];
                Y[lo] = Y[hi];
                Y[hi] = ty;
            }
        }
    }

    /**
     * Relights the region meshes' vertices inside the given cell rectangle from the shade
     * lattice, adding wall and object lifts where any are near.
     */
    void relightRegion(LightRequest[] tiles, int[][] walls, byte[][] objects, int objectWeight, int minRow, int minCol,
            int maxRow, int maxCol) {
        long start = System.nanoTime();
        // Clamps the rectangle to the grid; nothing runs, and no timing is recorded, when tiles is
        // null or the clamped rectangle is empty.
        int r0 = Math.max(0, minRow);
        int c0 = Math.max(0, minCol);
        int r1 = Math.min(M - 1, maxRow);
        int c1 = Math.min(M - 1, maxCol);
        if (tiles != null && r0 <= r1 && c0 <= c1) {
            double objectScale = objectWeight;
            // Object lift uses the caller's weight; wall lift is 34, or 28.9 at dusk.
            double wallScale = 34.0 * (dusk ? 0.85 : 1.0);
            // The table gets a three-cell margin so the ±2-cell hasTerrainIn checks around edge
            // vertices see every nearby wall or object.
            buildPrefix(walls, objects, Math.max(0, r0 - 3), Math.max(0, c0 - 3), Math.min(M - 1, r1 + 3),
                    Math.min(M - 1, c1 + 3));
            // Vertex bounds are taken before r0 and c0 are decremented, so they cover only grid
            // rows r0..r1 and columns c0..c1.
            int minX = r0 * E;
            int maxX = r1 * E;
            int minZ = c0 * E;
            int maxZ = c1 * E;
            // Stepping back one cell also scans the mesh that ends on the first row's line: with
            // r0 = 12 the scan starts at mesh row 0 instead of 1.
            r0--;
            int tileRow = Math.max(0, r0 / TILE);
            int lastTileRow = Math.min(TILES - 1, r1 / TILE);
            c0--;
            int firstTileCol = Math.max(0, c0 / TILE);
            int lastTileCol = Math.min(TILES - 1, c1 / TILE);
            for (; tileRow <= lastTileRow; tileRow++) {
                for (int tileCol = firstTileCol; tileCol <= lastTileCol; tileCol++) {
                    // Meshes are indexed as mesh column × 8 + mesh row, as in transferLabels.
                    int index = tileCol * TILES + tileRow;
                    if (index < tiles.length) {
                        LightRequest tile = tiles[index];
                        if (tile != null) {
                            for (int v = 0; v < tile.vertexCount; v++) {
                                int gx = tile.vertexX[v];
                                int gz = tile.vertexZ[v];
                                if (gx >= minX && gx <= maxX && gz >= minZ && gz <= maxZ) {
                                    // Each vertex maps to the nearest half-tile lattice point; X =
                                    // 640 gives li = 10, in cell 5. The feature lift is evaluated
                                    // at that point, not at the exact vertex.
                                    int li = (int) Math.round(gx * 2 / 128.0);
                                    int lj = (int) Math.round(gz * 2 / 128.0);
                                    if (li >= 0 && lj >= 0 && li < LATTICE && lj < LATTICE) {
                                        double shade = smoothedHeights[li * LATTICE + lj];
                                        int ci = li / 2;
                                        int cj = lj / 2;
                                        // The summed-area test skips the 5×5 feature scan when no
                                        // wall or object lies within two cells.
                                        if (hasTerrainIn(ci - 2, cj - 2, ci + 2, cj + 2)) {
                                            shade += featureHeight(li / 2.0, lj / 2.0, walls, objects, objectScale,
                                                    wallScale);
                                        }
                                        // The shade is rounded and clamped to -128..127 before the
                                        // byte cast, so large lifts saturate instead of wrapping.
                                        tile.vertexShade[v] = (byte) (int) Math.max(-128L, Math.min(127L, Math.round(shade)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Elapsed microseconds, clamped to 0..Integer.MAX_VALUE; stored in the ...Ms fields
            // and printed through formatMs.
            int us = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, (System.nanoTime() - start) / 1000L));
            run++;
            lastRegionMs = us;
            maxRegionMs = Math.max(maxRegionMs, us);
        }
    }

    // Resamples every in-range vertex shade of the tiles from the captured corner shades.
    void refreshHeights(LightRequest[] tiles) {
        if (tiles == null) {
            return;
        }
        for (LightRequest tile : tiles) {
            if (tile == null) {
                continue;
            }
            for (int i = 0; i < tile.vertexCount; i++) {
                int gx = tile.vertexX[i];
                int gy = tile.vertexZ[i];
                // Vertices outside 0..12287 on either axis are left untouched.
                if (gx < 0 || gy < 0 || gx >= E * M || gy >= E * M) {
                    continue;
                }
                // The cell is capped at 94 so the far corner exists: X = 12160 becomes cell 94
                // with u = 1.0, and u is capped at 1 beyond that line.
                int c = Math.min(M - 2, gx >> 7);
                int r = Math.min(M - 2, gy >> 7);
                double u = Math.min(1.0, (gx - c * E) / (double) E);
                double v = Math.min(1.0, (gy - r * E) / (double) E);
                tile.vertexShade[i] = (byte) (int) Math.round(sampleHeight(c, r, u, v));
            }
        }
    }

    /**
     * For each split face of the output, records in its region mesh the region-mesh vertices of
     * the grid corners of the source face it came from.
     */
    void transferLabels(LightRequest out, LightRequest[] all) {
        if (faceSlot == null || lastInput == null) {
            return;
        }
        // pos counts output faces per region mesh, giving each face its position there; lat holds
        // each mesh's corner lookup, built on first use.
        int[] pos = new int[all.length];
        int[][] lat = new int[all.length][];
        int[] oldH = lastInput.vertexHeights();
        int lastSlot = -1;
        int lastTile = -1;
        int[] lastLabels = null;
        for (int k = 0; k < out.faceCount; k++) {
            // Region mesh holding the piece's centre.
            int ng = out.faceVertexCount[k];
            int[] idx = out.faceVertices[k];
            // Integer division by n × 1536 gives the mean coordinate's 12-tile span; a triangle
            // whose X sum is 3 × 2000 lands in mesh row 1.
            int sumX = 0, sumY = 0;
            for (int g = 0; g < ng; g++) {
                sumX += out.vertexX[idx[g]];
                sumY += out.vertexZ[idx[g]];
            }
            int span = ng * TILE * E;
            int q = sumX / span + sumY / span * TILES;

            // The position advances for every face, including those skipped below for slot -1 or a
            // null mesh.
            int positionIndex = pos[q]++;
            int slot = faceSlot[k];
            if (slot < 0) continue;
            LightRequest tile = all[q];
            if (tile == null) continue;
            if (tile.faceSourceVertices == null) tile.faceSourceVertices = new int[tile.faceCount][];
            // Maps each of the mesh's 13×13 grid corners (local X × 13 + local Z) to the first
            // vertex on it whose height equals the source grid height there; corners without such
            // a vertex stay -1.
            if (lat[q] == null) {
                int[] gl = new int[(TILE + 1) * (TILE + 1)];
                Arrays.fill(gl, -1);
                int[] oH = tile.vertexHeights();
                int o0 = (q % TILES) * TILE, o1 = (q / TILES) * TILE;
                for (int i = 0; i < tile.vertexCount; i++) {
                    if ((tile.vertexX[i] & (E - 1)) != 0 || (tile.vertexZ[i] & (E - 1)) != 0) continue;
                    int c0 = tile.vertexX[i] / E, r0 = tile.vertexZ[i] / E;
                    int ic = c0 - o0, jr = r0 - o1;
                    if (ic < 0 || jr < 0 || ic > TILE || jr > TILE || c0 >= M || r0 >= M
                        || oH[i] != oldH[c0 * M + r0]) continue;
                    int t = ic * (TILE + 1) + jr;
                    if (gl[t] < 0) gl[t] = i;
                }
                lat[q] = gl;
            }
            // Consecutive pieces of the same source face in the same mesh reuse the previous
            // mapping, or record nothing if that mapping failed.
            if (slot == lastSlot && q == lastTile) {
                if (lastLabels != null && positionIndex < tile.faceSourceVertices.length) tile.faceSourceVertices[positionIndex] = lastLabels;
                continue;
            }
            int[] src = lastInput.faceVertices[slot];
            int[] mapped = new int[lastInput.faceVertexCount[slot]];
            int o0 = (q % TILES) * TILE, o1 = (q / TILES) * TILE;
            boolean okFace = true;
            // Each source corner is split into X and Z grid indices and made local to the mesh;
            // any corner outside the 13×13 block, or without a matching vertex, drops the whole
            // face.
            for (int g = 0; g < mapped.length && okFace; g++) {
                int c0 = src[g] / M - o0, jr = src[g] % M - o1;
                int target = (c0 < 0 || jr < 0 || c0 > TILE || jr > TILE)
                    ? -1 : lat[q][c0 * (TILE + 1) + jr];
                if (target < 0) okFace = false;
                else mapped[g] = target;
            }
            lastLabels = okFace ? mapped : null;
            lastSlot = slot;
            lastTile = q;
            // Positions beyond the mesh's faceSourceVertices array, which is sized to its face
            // count when first created here, are not written.
            if (okFace && positionIndex < tile.faceSourceVertices.length) tile.faceSourceVertices[positionIndex] = mapped;
        }
    }

    /**
     * Captures the grid vertices' shades of a region mesh; false when the mesh does not start
     * with the full 96x96 grid in order.
     */
    boolean captureInput(LightRequest src, int offX, int offY, boolean isDusk) {
        long t0 = System.nanoTime();
        // splitNanos restarts here, so the build time that logBuild reports begins with this
        // capture.
        splitNanos = 0;
        if (src.vertexCount < M * M) {
            return false;
        }
        for (int i = 0; i < M * M; i++) {
            // Grid vertex i must sit at X = (i / 96) × 128, Z = (i % 96) × 128; index 97 is at X =
            // 128, Z = 128. A mismatch returns false before the offsets or dusk change, leaving
            // the shades copied so far in heights.
            if (src.vertexX[i] != (i / M) * E || src.vertexZ[i] != (i % M) * E) {
                return false;
            }
            heights[i] = src.vertexShade[i];
        }
        offsetX = offX;
        offsetY = offY;
        dusk = isDusk;
        splitNanos = System.nanoTime() - t0;
        return true;
    }

    /**
     * Classifies the first {@code origN} faces (grid faces) by cell and split, marks their
     * sub-cell tiers, builds the split mesh and samples the shade lattice.
     */
    LightRequest smoothTerrain(LightRequest src, int origN) {
        long t0 = System.nanoTime();
        // Per-face arrays grow to at least 18688 entries and never shrink, so repeated builds
        // reuse them.
        if (faceTier.length < origN) {
            int cap = Math.max(origN, 18688);
            faceTier = new int[cap];
            faceCell = new int[cap];
            faceEdgeMask = new int[cap];
            faceSpare = new int[cap];
        }
        // Sub-cell tiers and split kinds are cleared on each build, so only the current faces mark
        // them.
        Arrays.fill(subCellClass, (byte) 0);
        Arrays.fill(subCellMark, (short) 0);
        Arrays.fill(cellKind, (byte) 0);
        for (int j = 0; j < origN; j++) {
            int nVerts = src.faceVertexCount[j];
            int[] verts = src.faceVertices[j];
            int minR = M, minC = M;
            // Any vertex index outside the 96×96 grid throws IllegalStateException and aborts the
            // build.
            for (int k = 0; k < nVerts; k++) {
                int v = verts[k];
                if (v < 0 || v >= M * M) throw new IllegalStateException("terrain face " + j + " off the grid");
                minR = Math.min(minR, v / M);
                minC = Math.min(minC, verts[k] % M);
            }
            int mask = 0;
            // Each corner sets bit dr + 2 × dc from its row and column offset, so corner 0 is
            // (0,0), 1 is +row, 2 is +column and 3 is both. A triangle on corners 0, 1 and 2 gives
            // mask 7 and split 3.
            for (int k = 0; k < nVerts; k++) {
                int v = verts[k];
                mask |= 1 << ((v / M - minR) + (v % M - minC) * 2);
            }
            // Quads are -1; a triangle is identified by its missing corner.
            int split = (nVerts == 4) ? -1 : Integer.numberOfTrailingZeros(~mask & 15);
            int qr = minR * M + minC;
            faceCell[j] = qr;
            faceEdgeMask[j] = split;
            // Only triangles set the kind, so a quad leaves 0. Complementary triangles 0 and 3, or
            // 1 and 2, set the same kind.
            if (split == 0 || split == 3) cellKind[qr] = 1;
            else if (split == 1 || split == 2) cellKind[qr] = 2;

            int label = src.faceLabels[j];
            // A labelled face (label 0 or more) gets tier 0. An unlabelled face keeps 3 when its
            // cell has cellLabel 1 and its label equals tag, gets tierFor(age) when its label
            // equals cellLevel, and gets 0 otherwise.
            int tier = 3;
            if (label < 0) {
                if (cellLabel[qr] != 1 || label != tag) {
                    if (label == cellLevel[qr]) {
                        tier = tierFor(cellAge[qr]);
                    } else {
                        tier = 0;
                    }
                }
            } else {
                tier = 0;
            }
            faceTier[j] = tier;

            if (tier != 0) {
                // Marks the face's 4×4 sub-cells with its tier; a triangle marks only those whose
                // centres pass the cut. Split 0 marks 10 of 16, because the four anti-diagonal
                // sub-cells also pass.
                for (int si = 0; si < SE; si++) {
                    for (int sj = 0; sj < SE; sj++) {
                        if (split >= 0 && !passesCut(split, (si + 0.5) / SE, (sj + 0.5) / SE)) continue;
                        int sidx = (minR * SE + si) * SM + (minC * SE + sj);
                        subCellClass[sidx] = (byte) tier;
                        subCellMark[sidx] = 0;
                    }
                }
            }
        }
        LightRequest out = buildMesh(src, origN);
        // Shade lattice at half-tile spacing: corner interpolation plus features.
        for (int i = 0; i < LATTICE; i++) {
            // The row is capped at 94, so the last point i = 190 is cell 94 at u = 1.0; other
            // points get u = 0 or 0.5.
            int r = Math.min(M - 2, i / 2);
            double u = (i - r * 2) / 2.0;
            for (int j = 0; j < LATTICE; j++) {
                int c = Math.min(M - 2, j / 2);
                double v = (j - c * 2) / 2.0;

                double halfTileHeight = sampleHeight(r, c, u, v);
                // Interpolated captured shade plus density sampled at (i/2, j/2) in tiles, stored
                // as float.
                smoothedHeights[i * LATTICE + j] = (float) (halfTileHeight + density(i / 2.0, j / 2.0));
            }
        }
        // Restarting at 0 makes the next log count only the recolour calls made after this build.
        recoloured = 0;
        faceCount = out.faceCount;
        splitNanos += System.nanoTime() - t0;
        return out;
    }

    /**
     * Adds the split time and the last region pass, both in microseconds, counts the build and
     * prints a summary for the first 24 builds; a region time of -1 adds nothing.
     */
    void logBuild() {
        int ms = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, splitNanos / 1000 + Math.max(0, lastRegionMs)));
        builds++;
        lastBuildMs = ms;
        maxBuildMs = Math.max(maxBuildMs, ms);
        lastDusk = dusk;
        if (builds <= 24) {
            System.out.println("World ground: smooth region " + offsetX + "," + offsetY
                + (dusk ? " dusk" : " daylight") + " built in " + formatMs(ms) + " ms"
                + " (faces " + faceCount + ", recoloured " + recoloured + ", subdivision " + 2 + ")");
        }
    }

    /**
     * Re-interpolates the colours of off-grid vertices in the tiles from the source mesh's
     * grid vertex colours.
     */
    void recolour(LightRequest source, LightRequest[] tiles) {
        int[] colours = new int[M * M];
        // Only the first 96×96 source colours are read, so source must hold at least that many.
        System.arraycopy(source.vertexColours, 0, colours, 0, colours.length);
        for (LightRequest tile : tiles) {
            if (tile == null) {
                continue;
            }
            for (int i = 0; i < tile.vertexCount; i++) {
                int gx = tile.vertexX[i];
                int gy = tile.vertexZ[i];
                // Vertices on grid corners keep their colour.
                if ((gx & (E - 1)) == 0 && (gy & (E - 1)) == 0) {
                    continue;
                }
                double fx = gx / (double) E;
                double fy = gy / (double) E;
                int c = Math.max(0, Math.min(M - 2, (int) Math.floor(fx)));
                int r = Math.max(0, Math.min(M - 2, (int) Math.floor(fy)));
                // Offsets are rounded to the nearest half tile, so the weights are 0, 0.5 or 1; X
                // = 704 gives cell 5 with u = 0.5.
                double u = Math.round((fx - c) * 2) / 2.0;
                double v = Math.round((fy - r) * 2) / 2.0;
                // TL, BL, TR and BR are corners 0, 1, 2 and 3 in interpolateCorner's order,
                // blended with the cell's split kind; a midpoint on a cell side gets the mean of
                // that side's two colour values.
                int TL = colours[c * M + r];
                int TR = colours[c * M + r + 1];
                int BL = colours[(c + 1) * M + r];
                int BR = colours[(c + 1) * M + r + 1];
                int kind = (int) cellKind[c * M + r];
                tile.vertexColours[i] = (int) Math.round(interpolateCorner(TL, BL, TR, BR, u, v, kind));
                // Counted since the last smoothTerrain and reported by logBuild.
                recoloured++;
            }
        }
    }
}
