/*
 * Loads a 2×2 block of 48-tile sectors around a probe point for every level from 0 to levels,
 * marks which upper-level cells carry a roof or overlay, and then checks that the floor region
 * under the probe on each upper level is flat and matches a second archive. The constructor sets
 * ready only when every check passes; otherwise it returns early and status names the check that
 * failed. floodRegion finds 4-connected floor regions on the 96×96 cell grid. computeHeightmap
 * reuses it to lift each upper-level region to a single height. cellAt and tileAt map a grid cell
 * to one of the four loaded sectors.
 */
package app.lighting;

import util.ArchiveStore;
import java.io.IOException;
import java.nio.ByteBuffer;
import terrain.Sector;
import terrain.Tile;

final class GroundLayers {
    /**
     * Width of one sector in tiles; two sectors side by side span the WORLD_TILES grid, 2 × 48 =
     * 96.
     */
    private static final int REGION_SIZE = 48;
    private static final int WORLD_TILES = 96;

    final int levels;
    boolean ready;
    /**
     * Keeps its initial value on success; each early return in the constructor overwrites it with
     * the reason and leaves ready false.
     */
    String status = "layered";
    /**
     * Indexed [level][slot]. slot % 2 adds to x and slot / 2 adds to y, so slots 0..3 are (sx,sy),
     * (sx+1,sy), (sx,sy+1) and (sx+1,sy+1). This is the same order tileAt computes with x/48 +
     * (y/48)*2.
     */
    final Sector[][] tiles;
    /**
     * Level 0 is never filled. On upper levels, row and column 95 stay false because the marking
     * loop and floodRegion both stop at 94.
     */
    final boolean[][][] floorCells;
    /**
     * Each entry stays null until computeHeightmap runs for that level.
     */
    final int[][][] heights;

    GroundLayers(ArchiveStore arch, ArchiveStore memArch, int probeX, int probeZ, int levels)
            throws IOException {
        this.levels = levels;
        tiles = new Sector[levels + 1][4];
        floorCells = new boolean[levels + 1][WORLD_TILES][WORLD_TILES];
        heights = new int[levels + 1][][];

        // The rounding centres the probe: for probeX 72..119 this gives sectorX 1 (origin 48), so
        // the probe sits 24..71 tiles into the 96-tile block. For example, 100 gives (100+24)/48 −
        // 1 = 1.
        int sectorX = (probeX + REGION_SIZE / 2) / REGION_SIZE - 1;
        int sectorY = (probeZ + REGION_SIZE / 2) / REGION_SIZE - 1;

        for (int level = 0; level <= levels; level++) {
            for (int slot = 0; slot < 4; slot++) {
                int sx = sectorX + slot % 2;
                int sy = sectorY + slot / 2;
                ByteBuffer data = arch.load("h" + level + "x" + sx + "y" + sy);

                // A missing ground-level sector aborts the whole load. A missing upper-level
                // sector is replaced by a default Sector, and loading goes on.
                if (data == null) {
                    if (level == 0) {
                        status = "missing-ground-sector";
                        return;
                    }

                    tiles[level][slot] = new Sector();
                } else {
                    tiles[level][slot] = Sector.decode(data);
                }
            }

            if (level > 0) {
                // The upper bound 94 lets computeHeightmap read corner cx+1, cy+1 without leaving
                // the 96-wide arrays.
                for (int x = 0; x < WORLD_TILES - 1; x++) {
                    for (int y = 0; y < WORLD_TILES - 1; y++) {
                        Tile cell = cellAt(level, x, y);
                        floorCells[level][x][y] = cell.roof != 0 || cell.overlay != 0;
                    }
                }
            }
        }

        // The probe's cell on the 96×96 grid, e.g. probeX 100 with sectorX 1 gives relX 52.
        int relX = probeX - sectorX * REGION_SIZE;
        int relY = probeZ - sectorY * REGION_SIZE;

        for (int level = 1; level <= levels; level++) {
            // Comparison sectors for this level from the second archive, using the same key
            // scheme. Missing entries become default Sectors instead of aborting.
            Sector[] walls = new Sector[4];

            for (int slot = 0; slot < 4; slot++) {
                int sx = sectorX + slot % 2;
                int sy = sectorY + slot / 2;
                ByteBuffer data = memArch.load("h" + level + "x" + sx + "y" + sy);

                walls[slot] = data == null ? new Sector() : Sector.decode(data);
            }

            // The region is empty when the probe cell is outside 0..94, or when neither it nor any
            // of its eight neighbours is floor.
            int[] component = floodRegion(floorCells[level], relX, relY);
            if (component.length == 0) {
                status = "no-supported-floor";
                return;
            }

            // Every tile around the reachable floor must be flat and match the second archive.
            for (int packed : component) {
                // The 3×3 window also covers cells bordering the region; only cells beyond the
                // 0..95 grid are skipped.
                for (int tx = -1; tx <= 1; tx++) {
                    for (int ty = -1; ty <= 1; ty++) {
                        int x = packed / WORLD_TILES + tx;
                        int y = packed % WORLD_TILES + ty;
                        if (x < 0 || y < 0 || x >= WORLD_TILES || y >= WORLD_TILES) {
                            continue;
                        }

                        Tile cell = cellAt(level, x, y);
                        Tile wall = tileAt(walls, x, y);
                        // Both sources must report zero elevation, and all five layout fields must
                        // be equal. Any single difference stops the load.
                        boolean flatCell = cell.elevation == 0 && wall.elevation == 0;
                        boolean faithfulCell = cell.roof == wall.roof && cell.overlay == wall.overlay
                                && cell.horizontalWall == wall.horizontalWall
                                && cell.verticalWall == wall.verticalWall
                                && cell.diagonalWall == wall.diagonalWall;
                        if (!flatCell || !faithfulCell) {
                            status = "custom-floor-layout";
                            return;
                        }
                    }
                }
            }
        }

        // Reached only when all four level-0 sectors loaded and every upper level passed. With
        // levels 0 the check loop never runs.
        ready = true;
    }

    // Returns the packed (x * 96 + y) cells of the floor region containing the start cell,
    // or of an adjacent floor cell when the start itself is not floor.
    private static int[] floodRegion(boolean[][] floor, int startX, int startY) {
        // Start cells on index 95 or beyond are rejected, matching the 0..94 range used everywhere
        // in this class.
        if (startX < 0 || startY < 0 || startX >= WORLD_TILES - 1 || startY >= WORLD_TILES - 1) {
            return new int[0];
        }

        if (!floor[startX][startY]) {
            boolean found = false;

            // Neighbours are tried from dx −1 upward and dy −1 upward, and the first floor cell
            // wins. The break leaves only the dy loop; the !found test stops the dx loop.
            for (int dx = -1; dx <= 1 && !found; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    int x = startX + dx;
                    int y = startY + dy;
                    if (x >= 0 && y >= 0 && x < WORLD_TILES - 1 && y < WORLD_TILES - 1
                            && floor[x][y]) {
                        startX = x;
                        startY = y;
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                return new int[0];
            }
        }

        boolean[][] seen = new boolean[WORLD_TILES][WORLD_TILES];
        // The array holds every grid cell, so count cannot overrun it. It works as a breadth-first
        // queue, with i reading behind count.
        int[] work = new int[WORLD_TILES * WORLD_TILES];
        int count = 0;
        // Cells are packed as x*96+y, e.g. (52,30) → 5022, and unpacked with /96 and %96.
        work[count++] = startX * WORLD_TILES + startY;
        seen[startX][startY] = true;
        int[] dxs = {-1, 1, 0, 0};
        int[] dys = {0, 0, -1, 1};

        for (int i = 0; i < count; i++) {
            int packed = work[i];
            int x = packed / WORLD_TILES;
            int y = packed % WORLD_TILES;

            for (int dir = 0; dir < 4; dir++) {
                int nx = x + dxs[dir];
                int ny = y + dys[dir];
                if (nx < 0 || ny < 0 || nx >= WORLD_TILES - 1 || ny >= WORLD_TILES - 1
                        || !floor[nx][ny] || seen[nx][ny]) {
                    continue;
                }

                // Marking a cell seen when it is queued, not when it is read, keeps duplicates out
                // of the queue.
                seen[nx][ny] = true;
                work[count++] = nx * WORLD_TILES + ny;
            }
        }

        int[] result = new int[count];
        System.arraycopy(work, 0, result, 0, count);
        return result;
    }

    // Interpolates the height on the triangle of the tile holding the point (7-bit fractions).
    static int sampleHeight(int[][] h, int fx, int fz) {
        // The high bits select the cell and the low 7 bits are the fraction 0..127. For example,
        // fx 300 gives gx 2 and rx 44. Cells outside 0..94, including negative ones since >> keeps
        // the sign, return 0.
        int gx = fx >> 7;
        int gz = fz >> 7;
        int rx = fx & 127;
        int rz = fz & 127;

        if (gx < 0 || gz < 0 || gx >= WORLD_TILES - 1 || gz >= WORLD_TILES - 1) {
            return 0;
        }

        // rx ≤ 128−rz selects the triangle anchored at (gx,gz); otherwise the triangle anchored at
        // (gx+1,gz+1) is used. For rx 44 and rz 20 (44 ≤ 108) the result is h00 + (h10−h00)·44/128
        // + (h01−h00)·20/128, with each term truncated separately.
        return rx <= 128 - rz
                ? h[gx][gz] + ((h[gx + 1][gz] - h[gx][gz]) * rx) / 128
                + ((h[gx][gz + 1] - h[gx][gz]) * rz) / 128
                : h[gx + 1][gz + 1] + ((h[gx][gz + 1] - h[gx + 1][gz + 1]) * (128 - rx)) / 128
                + ((h[gx + 1][gz] - h[gx + 1][gz + 1]) * (128 - rz)) / 128;
    }

    private static Tile tileAt(Sector[] sectors, int x, int y) {
        // For example, (52,30) → sector 1 + 0·2 = 1, local tile (4,30). Coordinates 0..95 give
        // sector indexes 0..3.
        int sector = (x / REGION_SIZE) + (y / REGION_SIZE) * 2;
        return sectors[sector].tileAt(x % REGION_SIZE, y % REGION_SIZE);
    }

    boolean isFloorCell(int plane, int x, int z) {
        // plane counts upper levels from 0, so plane 0 reads floorCells[1], and plane ≥ levels
        // reports no floor.
        if (plane >= levels || x < 0 || z < 0
                || x >= WORLD_TILES || z >= WORLD_TILES) {
            return false;
        }

        return floorCells[plane + 1][x][z];
    }

    // Level 0 uses the tile elevations; upper levels lift each floor region to its highest corner.
    int[][] computeHeightmap(int level, int[][] walls) {
        int[][] field = new int[WORLD_TILES][WORLD_TILES];

        for (int x = 0; x < WORLD_TILES; x++) {
            for (int y = 0; y < WORLD_TILES; y++) {
                // Level 0 keeps the low eight bits of the elevation and triples them, e.g. −1 →
                // 255 → 765. Upper levels copy walls, which must be at least 96×96.
                field[x][y] = level == 0 ? (cellAt(level, x, y).elevation & 0xff) * 3 : walls[x][y];
            }
        }

        if (level > 0) {
            // A working copy: cells are cleared as their region is handled, so each region is
            // processed once and floorCells stays untouched.
            boolean[][] covered = new boolean[WORLD_TILES][WORLD_TILES];

            for (int x = 0; x < WORLD_TILES; x++) {
                covered[x] = floorCells[level][x].clone();
            }

            for (int x = 0; x < WORLD_TILES - 1; x++) {
                for (int y = 0; y < WORLD_TILES - 1; y++) {
                    if (!covered[x][y]) {
                        continue;
                    }

                    int[] component = floodRegion(covered, x, y);
                    // Because the ceiling starts at 0, a region whose corners are all negative is
                    // set to 0.
                    int ceiling = 0;

                    for (int packed : component) {
                        int cx = packed / WORLD_TILES;
                        int cy = packed % WORLD_TILES;
                        // Each cell owns corners (cx..cx+1, cy..cy+1). Regions touching only
                        // diagonally share a corner, and the region handled later sets it.
                        for (int dx = 0; dx <= 1; dx++) {
                            for (int dy = 0; dy <= 1; dy++) {
                                ceiling = Math.max(ceiling, walls[cx + dx][cy + dy]);
                            }
                        }
                    }

                    for (int packed : component) {
                        int cx = packed / WORLD_TILES;
                        int cy = packed % WORLD_TILES;
                        covered[cx][cy] = false;

                        for (int dx = 0; dx <= 1; dx++) {
                            for (int dy = 0; dy <= 1; dy++) {
                                field[cx + dx][cy + dy] = ceiling;
                            }
                        }
                    }
                }
            }
        }

        // Replaces any earlier heightmap stored for this level.
        heights[level] = field;
        return field;
    }

    Tile cellAt(int level, int x, int y) {
        return tileAt(tiles[level], x, y);
    }
}
