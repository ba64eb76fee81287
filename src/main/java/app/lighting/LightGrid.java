package app.lighting;

final class LightGrid {
   /**
    * Shared by every instance. toByte turns any rounded value below this into 0, and hasEnergy
    * uses it as the least value that counts as light in a channel.
    */
   static int minCoverage = 12;
   /**
    * reset reads this and clamps it to 0..50 before using it. The value 6 gives dampFactor 0.06
    * and gainFactor 1/0.94 ≈ 1.0638, which are the same as those fields' starting values.
    */
   static int maxCutoffPercent = 6;
   /**
    * Scale for every per-vertex contribution in computeLight. Mode 2 uses softGainPercent (0.90),
    * other non-face modes use hardGainPercent (0.85), and face mode (mode 1) uses 1.0.
    */
   static int softGainPercent = 90;
   static int hardGainPercent = 85;
   /**
    * When false, face-mode computeLight evaluates every vertex again instead of reading
    * recordValues.
    */
   static boolean cacheEnabled = true;
   /**
    * Wall bits per cell, indexed [cx][cz]. lineOfSightClear treats bits 8/2/4/1 as walls on the
    * +x/-x/+z/-z sides and 0x30 as a closed cell. Null means there are no walls at all.
    */
   int[][] blockerMap;
   /**
    * updateCell takes the negated height at each texel centre as the ground y; when this is null
    * the ground is at 0.
    */
   HeightField heightField;
   /**
    * 96x96 flags indexed cx*96+cz, where nonzero marks a cell as open. Null lets every point pass
    * isClear; reset sets it back to null.
    */
   byte[] obstacleMask;
   /**
    * overflowCount counts addSample calls refused by a full table. evictCount counts storeSample
    * calls that found a cell list already full, whether or not they replaced an entry.
    */
   int overflowCount;
   int evictCount;
   /**
    * Per-call stamp for the face-mode vertex cache. It fills the low 15 bits of recordIds, so it
    * is reset before it reaches 32767.
    */
   private int stampCounter;
   /**
    * visitCount counts faces with 3..64 vertices seen by computeLight; totalCount sums
    * computeLight's return values.
    */
   int visitCount;
   int totalCount;
   /**
    * computeCount counts vertices that were evaluated and reuseCount counts vertices read from the
    * cache. sharedCount counts faces packed with the wide flag.
    */
   int computeCount;
   int reuseCount;
   int sharedCount;
   /**
    * Number of registered lights, and also the next free index in the per-light arrays. Only reset
    * sets it back to zero.
    */
   int sampleCount;
   /**
    * cellCount counts updateCell calls. usedCount and skippedCount count, per rebuild, the lights
    * that took cached visibility and the lights that were recomputed.
    */
   int cellCount;
   int usedCount;
   int skippedCount;
   /**
    * The per-light arrays below are parallel and indexed by the value addSample returns; each
    * holds at most 1536 lights.
    */
   final float[] posX = new float[1536];
   final float[] posY = new float[1536];
   final float[] posZ = new float[1536];
   /**
    * Inverse squared radius: sampleWeight applies it to the forward axis of a directional light,
    * or to the horizontal distance of a radial one.
    */
   final float[] invSqRadius = new float[1536];
   /**
    * Inverse squared heightRadius, used by sampleWeight for the sideways axis. A value of 0
    * (heightRadius <= 0) makes the light radial.
    */
   final float[] invSqHeightRadius = new float[1536];
   /**
    * Inverse squared lateralRadius; sampleWeight applies it to the vertical offset dy.
    */
   final float[] invSqWidth = new float[1536];
   /**
    * Facing of a directional light in the x-z plane: dirX holds x and dirY holds the z component.
    */
   final float[] dirX = new float[1536];
   final float[] dirY = new float[1536];
   /**
    * The falloffOverride given to addSample, always at least 1 because smaller values are refused.
    */
   final float[] weight = new float[1536];
   /**
    * ceil(max(radius, heightRadius)). For example, radius 100.2 and heightRadius 80 give 101. It
    * sets the reach for cell lists, visibility windows and cache keys.
    */
   final int[] extent = new int[1536];
   final byte[] kind = new byte[1536];
   /**
    * Light-map group, read from typeGroups by channel. computeLight uses it as an offset into
    * three-slot arrays, and updateCell adds any group other than 0 or 1 into group 2.
    */
   final byte[] channel = new byte[1536];
   final byte[] group = new byte[1536];
   /**
    * hashPosition of the light's position, 0..7; selectMaterial packs it into bits 4..6.
    */
   final byte[] sector = new byte[1536];
   /** addSample's radius, heightRadius and lateralRadius per light. */
   final float[] radius = new float[1536];
   /**
    * rangeX holds heightRadius and rangeZ holds lateralRadius, as given to addSample.
    */
   final float[] rangeX = new float[1536];
   final float[] rangeZ = new float[1536];
   /**
    * An 11x11 visibility window per light (121 bytes × 1536 lights). Byte (dz+5)*11+(dx+5) is
    * nonzero when the cell at offset (dx,dz) from the light's cell is in sight. The back buffer
    * keeps the window from the last swapBuffers.
    */
   private byte[] pixelCache = new byte[185856];
   private byte[] pixelCacheBack = new byte[185856];
   /**
    * Positions and extents saved at the last swapBuffers. findCached matches against them, and
    * they line up with pixelCacheBack.
    */
   private final float[] prevX = new float[1536];
   private final float[] prevZ = new float[1536];
   private final int[] prevExtent = new int[1536];
   /**
    * Stays -1 until the first swapBuffers. rebuild uses the cache only when this is >= 0, and
    * findCached only when it is > 0.
    */
   private int lastCount = -1;
   /**
    * Open-addressing table over the previous lights that holds index+1, so 0 marks an empty slot.
    */
   private final short[] hashTable = new short[4096];
   /**
    * Cell of each light as of the last rebuild; isVisible measures window offsets from here.
    */
   private final int[] cellX = new int[1536];
   private final int[] cellZ = new int[1536];
   /**
    * Up to 10 light indices and their falloff weights per grid cell, in blocks of 10 starting at
    * (cx*96+cz)*10.
    */
   private final short[] cellSlots = new short[92160];
   private final float[] slotWeights = new float[92160];
   /**
    * Number of filled slots per cell, 0..10. Only reset clears it, so rebuild adds to whatever
    * lists are already there.
    */
   private final byte[] slotCounts = new byte[9216];
   /**
    * Per cell, bit 1 copies blockerMap bit 8 and bit 2 copies blockerMap bit 4; sampleLight reads
    * these.
    */
   private final byte[] cellFlags = new byte[9216];
   /**
    * edgeFalloff drops results at or below dampFactor, then scales the rest by gainFactor so that
    * a full value of 1 maps back to 1.
    */
   private float dampFactor = 0.06f;
   private float gainFactor = 1.0638298f;
   /**
    * Coordinates of the current face's vertices; computeLight skips faces with more than 64
    * vertices, so 64 slots are enough.
    */
   private final float[] scratchX = new float[64];
   private final float[] scratchY = new float[64];
   private final float[] scratchZ = new float[64];
   /**
    * Lights chosen for the current face. All of them come from a single cell list, which holds at
    * most 10.
    */
   private final int[] candidates = new int[10];
   /**
    * Per-vertex group sums: pass p, vertex k and group g sit at p*192 + k*3 + g, giving 2 passes ×
    * 64 vertices × 3 groups.
    */
   private final float[] sampleValues = new float[384];
   /**
    * Per-group totals for the current face. computeLight zeroes them, the passes add vertex
    * values, and accumulateCells then adds light-map texels on top.
    */
   private final float[] accum = new float[3];
   /**
    * Face-mode vertex cache. A vertex's entry is valid while recordIds holds (cell index + 1) <<
    * 15 | stampCounter. Both arrays only grow.
    */
   private int[] recordIds = new int[0];
   private float[] recordValues = new float[0];
   /**
    * Three group light maps, each holding 192x192 texels (2x2 per cell) at index qx*192+qz. Values
    * are unsigned bytes.
    */
   final byte[][] lightMap = new byte[3][36864];
   /**
    * A cell's texels are current when its visitedStamps entry equals stamp. clearRegion writes 0,
    * and stamp never takes the value 0.
    */
   private final int[] visitedStamps = new int[9216];
   private int stamp = 1;
   /**
    * Highest texel value per group from the last accumulateCells call.
    */
   private final int[] maxLights = new int[3];

   // Grid traversal LOS check - returns true if no opaque walls between two world points
   static boolean lineOfSightClear(int[][] blockers, float x0, float z0, float x1, float z1) {
      if (blockers == null) return true;
      int cx0 = toCell(x0);
      int cz0 = toCell(z0);
      int cx1 = toCell(x1);
      int cz1 = toCell(z1);
      // When both points are in the same cell, no wall bits are checked at all.
      if (cx0 == cx1 && cz0 == cz1) return true;

      float dirX = x1 - x0;
      float dirZ = z1 - z0;
      int stepX = dirX > 0 ? 1 : (dirX < 0 ? -1 : 0);
      int stepZ = dirZ > 0 ? 1 : (dirZ < 0 ? -1 : 0);

      // World coordinate of the first cell border crossed on each axis (cells are 128 units wide).
      float nextBoundaryX = stepX == 0 ? Float.MAX_VALUE : (stepX > 0 ? ((cx0 + 1) * 128) : (cx0 * 128));
      float nextBoundaryZ = stepZ == 0 ? Float.MAX_VALUE : (stepZ > 0 ? ((cz0 + 1) * 128) : (cz0 * 128));

      // How much t advances per cell boundary crossed on each axis
      float tStepX = stepX == 0 ? Float.MAX_VALUE : 128f / Math.abs(dirX);
      float tStepZ = stepZ == 0 ? Float.MAX_VALUE : 128f / Math.abs(dirZ);
      // Parametric t, running from 0 at the start to 1 at the end, of the first border on each
      // axis. For example, going from x=10 to x=300 gives tMaxX=(128-10)/290≈0.41 and tStepX≈0.44,
      // so borders are crossed at t≈0.41 and t≈0.85, reaching cell 2.
      float tMaxX = stepX == 0 ? Float.MAX_VALUE : (nextBoundaryX - x0) / dirX;
      float tMaxZ = stepZ == 0 ? Float.MAX_VALUE : (nextBoundaryZ - z0) / dirZ;

      // If the end cell is not reached within 64 crossings, the path counts as clear.
      int maxSteps = 64;
      for (int i = 0; i < maxSteps; i++) {
         int cell = safeGet(blockers, cx0, cz0);
         // The axis with the nearer border steps first; on a tie, z steps.
         if (tMaxX < tMaxZ) {
            // Tests the wall bit on the side being left; safeGet gives 0 outside the grid, so
            // cells beyond it have no walls.
            int wallBit = stepX > 0 ? 8 : 2;
            if ((cell & wallBit) != 0) return false;
            cx0 += stepX;
            tMaxX += tStepX;
         } else {
            int wallBit = stepZ > 0 ? 4 : 1;
            if ((cell & wallBit) != 0) return false;
            cz0 += stepZ;
            tMaxZ += tStepZ;
         }
         // The end cell is accepted before its 0x30 bits are read, and the start cell's 0x30 bits
         // are never read, so only cells in between can block that way.
         if (cx0 == cx1 && cz0 == cz1) return true;
         cell = safeGet(blockers, cx0, cz0);
         // Entering a cell with bit 0x10 or 0x20 set blocks the line.
         if ((cell & 0x30) != 0) return false;
      }
      return true;
   }

   /**
    * Each part is clamped to 0..127, so the top byte never sets the sign bit. For example,
    * (3,4,5,6) packs to 0x03040506, and a negative cell such as -2 becomes 0.
    */
   static int packColor(int rawRed, int rawGreen, int rawBlue, int rawAlpha) {
      return clampByte(rawRed) << 24 | clampByte(rawGreen) << 16 | clampByte(rawBlue) << 8 | clampByte(rawAlpha);
   }

   static boolean isEnabledId(int scriptId) {
      // Non-negative ids are enabled unless isDoorway is true. A negative id n maps to (-1-n) &
      // 32767 (for example, -1 maps to 0) and is enabled unless isLit is true for that value.
      if (scriptId == 12345678) return false;
      return !(scriptId >= 0 ? LightSources.isDoorway(scriptId) : LightSources.isLit(-1 - scriptId & 32767));
   }

   private boolean isClear(float worldX, float worldZ) {
      byte[] mask = this.obstacleMask;
      // A null mask passes every point, but with a mask any point outside the 96x96 grid fails.
      if (mask == null) return true;
      int cx = toCell(worldX);
      int cz = toCell(worldZ);
      return cx >= 0 && cz >= 0 && cx < 96 && cz < 96 && mask[cx * 96 + cz] != 0;
   }

   private void storeSample(int cellIdx, int entryIdx, float weight) {
      // Below 10 entries the light is appended. When full, the lowest-weight slot (the first one
      // on ties) is replaced only if the new weight is strictly greater, so slot order does not
      // follow weight.
      int count = this.slotCounts[cellIdx];
      int base = cellIdx * 10;
      if (count < 10) {
         this.cellSlots[base + count] = (short)entryIdx;
         this.slotWeights[base + count] = weight;
         this.slotCounts[cellIdx] = (byte)(count + 1);
      } else {
         this.evictCount++;
         int weakest = 0;
         for (int i = 1; i < 10; i++) {
            if (this.slotWeights[base + i] < this.slotWeights[base + weakest]) {
               weakest = i;
            }
         }
         if (this.slotWeights[base + weakest] < weight) {
            this.cellSlots[base + weakest] = (short)entryIdx;
            this.slotWeights[base + weakest] = weight;
         }
      }
   }

   private static int hashCell(float x, float z, int extent) {
      // Uses the exact float bits, so a cache hit needs bit-identical coordinates; the result is a
      // slot in 0..4095.
      int h = Float.floatToIntBits(x) * 73856093 ^ Float.floatToIntBits(z) * 19349663 ^ extent * 83492791;
      h ^= h >>> 15;
      return h & 4095;
   }

   private void refreshRegion(int qMinX, int qMinZ, int qMaxX, int qMaxZ) {
      // Widen the region by one cell on each side
      int minX = Math.max(0, qMinX - 1);
      int maxX = Math.min(95, qMaxX + 1);
      int minZ = Math.max(0, qMinZ - 1);
      int maxZ = Math.min(95, qMaxZ + 1);
      for (int cellX = minX; cellX <= maxX; cellX++) {
         for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
            int idx = cellX * 96 + cellZ;
            if (this.visitedStamps[idx] != this.stamp) {
               this.visitedStamps[idx] = this.stamp;
               this.updateCell(cellX, cellZ);
            }
         }
      }
   }

   private void updateCell(int cellX, int cellZ) {
      this.cellCount++;
      // Texels are cleared first, so cells with no lights end up all zero in every group.
      int sampleTotal = this.cellSampleCount(cellX, cellZ);
      // Each cell has a 2x2 sub-grid of texel samples (64-unit spacing)
      for (int texZ = 0; texZ < 2; texZ++) {
         for (int texX = 0; texX < 2; texX++) {
            int qx = cellX * 2 + texX;
            int qz = cellZ * 2 + texZ;
            int slot = qx * 192 + qz;
            for (int group = 0; group < 3; group++) {
               this.lightMap[group][slot] = 0;
            }
            if (sampleTotal != 0) {
               // The texel centre is qx*64+32. For example, cell 3 with texX 1 gives qx 7 and x
               // 480.
               float sampleX = (float)(qx * 64 + 32);
               float sampleZ = (float)(qz * 64 + 32);
               float groundY = this.heightField == null ? 0.0F : -this.heightField.getHeight((int)sampleX, (int)sampleZ);
               float g0 = 0.0F;
               float g1 = 0.0F;
               float g2 = 0.0F;
               for (int si = 0; si < sampleTotal; si++) {
                  int entryIdx = this.cellEntry(cellX, cellZ, si);
                  // The receiver lies 6 units below the ground point with vector (0,-1,0) in face
                  // mode, so evaluate keeps only lights whose posY is at most groundY-6.
                  float w = this.evaluate(entryIdx, sampleX, groundY, sampleZ, sampleX, groundY - 6.0F, sampleZ, 0.0F, -1.0F, 0.0F, true);
                  if (!(w <= 0.0F)) {
                     byte lightGroup = this.group[entryIdx];
                     if (lightGroup == 0) {
                        g0 += w;
                     } else if (lightGroup == 1) {
                        g1 += w;
                     } else {
                        g2 += w;
                     }
                  }
               }
               // toByte drops sums below minCoverage and caps them at 255.
               this.lightMap[0][slot] = toByte(g0);
               this.lightMap[1][slot] = toByte(g1);
               this.lightMap[2][slot] = toByte(g2);
            }
         }
      }
   }

   // Color packing: R=minX, G=minZ, B=maxX, A=maxZ in cell coords
   static boolean withinBounds(int color, int minX, int minZ, int maxX, int maxZ) {
      // A packed value of 0 matches every region. Otherwise this tests whether two inclusive
      // rectangles overlap. For example, packColor(2,2,4,4) against minX 4, minZ 0, maxX 9, maxZ 9
      // gives 2<=9, 4>=4, 2<=9 and 4>=0, so the result is true.
      if (color == 0) return true;
      return (color >>> 24 & 255) <= maxX && (color >>> 8 & 255) >= minX && (color >>> 16 & 255) <= maxZ && (color & 255) >= minZ;
   }

   private static float clampFloat(float value, float min, float max) {
      if (value < min) return min;
      return value > max ? max : value;
   }

   private static int clampByte(int value) {
      if (value < 0) return 0;
      return value > 127 ? 127 : value;
   }

   private float sampleWeight(int entryIdx, float px, float py, float pz) {
      // Returns a normalised squared distance: below 1 inside the light, 1 at its edge. For
      // example, a radial light with radius 100 and lateralRadius 50, at a point 50 units away
      // horizontally and 25 vertically, gives 0.25+0.25=0.5.
      float dx = px - this.posX[entryIdx];
      float dy = py - this.posY[entryIdx];
      float dz = pz - this.posZ[entryIdx];
      float invSqH = this.invSqHeightRadius[entryIdx];
      if (invSqH > 0.0f) {
         float fx = this.dirX[entryIdx];
         float fz = this.dirY[entryIdx];
         float forward = dx * fx + dz * fz;
         // Points more than 44 units behind a directional light return -1, which every caller
         // treats as unlit.
         if (forward < -44.0f) return -1.0f;
         float lateral = dz * fx - dx * fz;
         return forward * forward * this.invSqRadius[entryIdx] + lateral * lateral * invSqH + dy * dy * this.invSqWidth[entryIdx];
      }
      return (dx * dx + dz * dz) * this.invSqRadius[entryIdx] + dy * dy * this.invSqWidth[entryIdx];
   }

   private float falloff(int entryIdx, float px, float pz) {
      // Horizontal ranking weight with reach extent+96. For example, extent 160 gives reach 256;
      // at distance 128, distSq=0.25 and t=0.75, giving weight*0.5625+0.01. Beyond the reach the
      // result is weight*0.01.
      float dx = px - this.posX[entryIdx];
      float dz = pz - this.posZ[entryIdx];
      int ext = this.extent[entryIdx];
      float distSq = (dx * dx + dz * dz) / ((float)(ext + 96) * (ext + 96));
      if (distSq >= 1.0f) return this.weight[entryIdx] * 0.01f;
      float t = 1.0f - distSq;
      return this.weight[entryIdx] * t * t + 0.01f;
   }

   private float edgeFalloff(float sampleVal) {
      // Squared falloff, cut at dampFactor and rescaled. For example, sw 0.5 gives 0.25, then
      // (0.25-0.06)*1.0638≈0.202; sw 0 gives exactly 1.
      if (sampleVal >= 1.0f) return 0.0f;
      float t = 1.0f - sampleVal;
      float result = t * t;
      return result <= this.dampFactor ? 0.0f : (result - this.dampFactor) * this.gainFactor;
   }

   private boolean hasEnergy(int channel, int sampleCount, int passCount, boolean wideNormal) {
      // When wideNormal is set, the channel counts if any covered light-map texel reached
      // minCoverage. Otherwise, or failing that, it counts if any vertex value in any pass reached
      // minCoverage.
      if (wideNormal && this.maxLights[channel] >= minCoverage) return true;
      for (int p = 0; p < passCount; p++) {
         for (int s = 0; s < sampleCount; s++) {
            if (this.sampleValues[p * 192 + s * 3 + channel] >= (float)minCoverage) return true;
         }
      }
      return false;
   }

   private static int safeGet(int[][] grid, int cx, int cz) {
      // Each row's own length is checked, so ragged arrays work; anything out of range reads as 0,
      // meaning no walls.
      if (cx < 0 || cz < 0 || cx >= grid.length || cz >= grid[cx].length) return 0;
      return grid[cx][cz];
   }

   static int toCell(float worldUnit) {
      // floor keeps negative coordinates in negative cells: -1 gives cell -1 and 128 gives cell 1.
      return (int)Math.floor(worldUnit / 128f);
   }

   private void accumulateCells(int qMinX, int qMinZ, int qMaxX, int qMaxZ) {
      // Only maxLights is reset here; accum keeps the vertex sums that computeLight built just
      // before this call.
      for (int group = 0; group < 3; group++) {
         this.maxLights[group] = 0;
      }
      for (int cellX = Math.max(0, qMinX); cellX <= Math.min(95, qMaxX); cellX++) {
         for (int cellZ = Math.max(0, qMinZ); cellZ <= Math.min(95, qMaxZ); cellZ++) {
            // Between them, the two inner loops visit all four texels of each cell.
            for (int texX = 0; texX < 2; texX++) {
               for (int texZ = 0; texZ < 2; texZ++) {
                  int qx = cellX * 2 + texZ;
                  int qz = cellZ * 2 + texX;
                  int idx = qx * 192 + qz;
                  for (int group = 0; group < 3; group++) {
                     int v = this.lightMap[group][idx] & 255;
                     this.accum[group] += v;
                     if (v > this.maxLights[group]) this.maxLights[group] = v;
                  }
               }
            }
         }
      }
   }

   static int hashPosition(float x, float z) {
      // Hashes the 64-unit square that contains the point down to 0..7.
      int hx = (int)Math.floor(x / 64.0f);
      int hz = (int)Math.floor(z / 64.0f);
      int hash = hx * 73856093 ^ hz * 19349663;
      hash ^= hash >>> 13;
      hash *= 1540483477;
      hash ^= hash >>> 15;
      return hash & 7;
   }

   private int selectMaterial(int group, float px, float py, float pz, int recordCount) {
      int bestIdx = -1;
      float bestStrength = -1.0f;
      for (int i = 0; i < recordCount; i++) {
         int idx = this.candidates[i];
         if (this.group[idx] == group) {
            float sw = this.sampleWeight(idx, px, py, pz);
            // The strength is weight*(1-min(1,sw)), floored at 0.001, and a point behind the light
            // counts as 0.001. For example, weight 40 at sw 0.75 scores 10, while weight 20 at sw
            // 0.1 scores 18 and wins. On equal scores the earlier candidate is kept.
            float strength = this.weight[idx] * Math.max(0.001f, sw < 0.0f ? 0.001f : 1.0f - Math.min(1.0f, sw));
            if (strength > bestStrength) {
               bestStrength = strength;
               bestIdx = idx;
            }
         }
      }
      // When no candidate is in the group, the result defaults to 6 for group 1, 7 for group 2 and
      // 1 for any other group.
      if (bestIdx < 0) return group == 1 ? 6 : (group == 2 ? 7 : 1);
      return this.channel[bestIdx] | this.sector[bestIdx] << 4;
   }

   private int findCached(float px, float pz, int ext) {
      if (this.lastCount <= 0) return -1;
      int slot = hashCell(px, pz, ext);
      // Probes linearly from the hashed slot and stops at the first empty slot. The result is an
      // index into the previous light arrays, not the current ones.
      for (int i = 0; i < 4096; i++) {
         int idx = this.hashTable[slot];
         if (idx == 0) return -1;
         int prev = idx - 1;
         if (this.prevX[prev] == px && this.prevZ[prev] == pz && this.prevExtent[prev] == ext) {
            return prev;
         }
         slot = slot + 1 & 4095;
      }
      return -1;
   }

   private static byte toByte(float value) {
      // Values are rounded first: 11.6 rounds to 12 and is kept, while 11.4 rounds to 11 and
      // becomes 0. Values above 255 are stored as 255, which reads back as 255 with & 255.
      int x = Math.round(value);
      if (x < minCoverage) return 0;
      return (byte)(x > 255 ? 255 : x);
   }

   // Returns total brightness (capped at 255) in bits 8-15 and the dominant channel in the low byte
   int sampleColor(float worldX, float height, float worldZ) {
      int cx = toCell(worldX);
      int cz = toCell(worldZ);
      int count = this.cellSampleCount(cx, cz);
      // Points in a cell with no lights, or blocked by obstacleMask, get 0.
      if (count != 0 && this.isClear(worldX, worldZ)) {
         byte bestChannel = 0;
         float bestValue = 0.0F;
         float totalLight = 0.0F;
         for (int i = 0; i < count; i++) {
            int idx = this.cellEntry(cx, cz, i);
            float sw = this.sampleWeight(idx, worldX, height, worldZ);
            if (!(sw < 0.0F) && this.isVisible(idx, worldX, worldZ)) {
               float value = this.weight[idx] * this.edgeFalloff(sw);
               if (!(value <= 0.0F)) {
                  totalLight += value;
                  if (value > bestValue) {
                     bestValue = value;
                     bestChannel = this.channel[idx];
                  }
               }
            }
         }
         int total = Math.round(totalLight);
         // For example, lights worth 30 (channel 3) and 20 (channel 5) give 50<<8|3 = 12803. A
         // dominant channel of 0 also returns 0.
         return total > 0 && bestChannel != 0 ? Math.min(255, total) << 8 | bestChannel : 0;
      }
      return 0;
   }

   boolean isVisible(int entryIdx, float worldX, float worldZ) {
      // Uses the window and cell from the last rebuild; any point more than 5 cells from the light
      // on either axis is never visible. The offset (0,0) is byte 60 of the window.
      int dx = toCell(worldX) - this.cellX[entryIdx];
      int dz = toCell(worldZ) - this.cellZ[entryIdx];
      return dx < -5 || dx > 5 || dz < -5 || dz > 5 ? false : this.pixelCache[entryIdx * 121 + (dz + 5) * 11 + (dx + 5)] != 0;
   }

   // Shades a span in runs of at most 32 pixels and returns the sum of the shading calls' results
   int blendSpan(int[] buf, int pos, int len, int fx, int fdx, int fy, int fdy, int baseW, int dw, int tableBase, int tableSize, int colorA, int colorB, int shift, int colorBGain, int dithered, int ditherScale, int ditherRoll) {
      if (len <= 0) return 0;
      int end = pos + len;
      // A negative colorBGain turns off the second channel for the whole span.
      if (colorBGain < 0) dithered = 0;
      // Because + binds tighter than >>, u works out as (tableBase + fx*16/w) >> 4, and v the same
      // way with fy. A w of 0 or below gives zero light at that end.
      int w = baseW >> 8;
      int la;
      int lb;
      int colored = 0;
      if (w > 0) {
         int u = tableBase + fx * 16 / w >> 4;
         int v = tableSize + fy * 16 / w >> 4;
         la = this.sampleLight(colorA, u, v) * shift >> 8;
         lb = dithered == 0 ? 0 : this.sampleLight(colorBGain, u, v) * ditherScale >> 8;
      } else {
         la = 0;
         lb = 0;
      }
      while (pos < end) {
         int span = end - pos;
         // Light is sampled only at the ends of each run of at most 32 pixels and interpolated
         // linearly in between, in 8.8 fixed point.
         if (span > 32) span = 32;
         fx += fdx * span;
         fy += fdy * span;
         baseW += dw * span;
         int w2 = baseW >> 8;
         int la2;
         int lb2;
         if (w2 > 0) {
            int u = tableBase + fx * 16 / w2 >> 4;
            int v = tableSize + fy * 16 / w2 >> 4;
            la2 = this.sampleLight(colorA, u, v) * shift >> 8;
            lb2 = dithered == 0 ? 0 : this.sampleLight(colorBGain, u, v) * ditherScale >> 8;
         } else {
            la2 = 0;
            lb2 = 0;
         }
         int threshold = ColorShader.minTint;
         // A run whose four end values are all below ColorShader.minTint is left unshaded and adds
         // nothing to the result.
         if (la >= threshold || la2 >= threshold || lb >= threshold || lb2 >= threshold) {
            int dla = (la2 - la << 8) / span;
            int dlb = (lb2 - lb << 8) / span;
            // The start value is offset by roundBit steps, where roundBit is 1 << (ditherRoll-1).
            int roundBit = 1 << ditherRoll - 1;
            if (dithered == 0) {
               colored += ColorShader.shadeRun(buf, pos, span, (la << 8) + roundBit * dla, dla, colorB, 256, ditherRoll);
            } else {
               colored += ColorShader.shadeRunBlend(buf, pos, span, (la << 8) + dla * roundBit, dla, colorB, 256, (lb << 8) + roundBit * dlb, dlb, dithered, 256, ditherRoll);
            }
         }
         pos += span;
         la = la2;
         lb = lb2;
      }
      return colored;
   }

   // Registers a light; returns its index, or -1 when it is rejected or the table is full
   int addSample(int type, float x, float height, float z, float radius, float heightRadius, float lateralRadius, float falloffOverride, float dirX, float dirZ) {
      // A light is refused when falloffOverride is below 1 or radius is below 16. Accepted lights
      // enter the cell lists only at the next rebuild.
      if (!(falloffOverride < 1.0f) && !(radius < 16.0f)) {
         int i = this.sampleCount;
         if (i >= 1536) {
            this.overflowCount++;
            return -1;
         } else {
            this.sampleCount = i + 1;
            this.posX[i] = x;
            this.posY[i] = height;
            this.posZ[i] = z;
            this.invSqRadius[i] = 1.0f / (radius * radius);
            this.invSqHeightRadius[i] = heightRadius > 0.0f ? 1.0f / (heightRadius * heightRadius) : 0.0f;
            this.invSqWidth[i] = 1.0f / (lateralRadius * lateralRadius);
            this.dirX[i] = dirX;
            this.dirY[i] = dirZ;
            this.weight[i] = falloffOverride;
            this.extent[i] = (int)Math.ceil(Math.max(radius, heightRadius));
            this.kind[i] = (byte)type;
            // channel comes from objectTypes[type], and group is then read from typeGroups by that
            // channel.
            this.channel[i] = (byte)LightSources.objectTypes[type];
            this.group[i] = (byte)LightSources.typeGroups[this.channel[i]];
            this.sector[i] = (byte)hashPosition(x, z);
            this.radius[i] = radius;
            this.rangeX[i] = heightRadius;
            this.rangeZ[i] = lateralRadius;
            return i;
         }
      } else {
         return -1;
      }
   }

   // Computes per-vertex light bytes for the faces of a request; returns the number of faces that got data
   int computeLight(LightRequest light) {
      // This is cleared first, so every early return leaves faceLights null.
      light.faceLights = null;
      if (light.mode == 3) return 0;
      if (this.sampleCount == 0) return 0;
      // prepare is called before the vertex arrays are read.
      light.prepare();
      int[] xs = light.getVertexX();
      int[] ys = light.getVertexY();
      int[] zs = light.getVertexZ();
      if (xs != null && light.faceCount > 0 && light.vertexCount > 0) {
         int scanMinX = Integer.MAX_VALUE;
         int scanMaxX = Integer.MIN_VALUE;
         int scanMinZ = Integer.MAX_VALUE;
         int scanMaxZ = Integer.MIN_VALUE;
         for (int i = 0; i < light.vertexCount; i++) {
            int px = xs[i];
            int pz = zs[i];
            if (px < scanMinX) scanMinX = px;
            if (px > scanMaxX) scanMaxX = px;
            if (pz < scanMinZ) scanMinZ = pz;
            if (pz > scanMaxZ) scanMaxZ = pz;
         }
         int minCellX = Math.max(0, toCell(scanMinX));
         int maxCellX = Math.min(95, toCell(scanMaxX));
         int minCellZ = Math.max(0, toCell(scanMinZ));
         int maxCellZ = Math.min(95, toCell(scanMaxZ));
         // Uses the unclamped cells; packColor then clamps each one to 0..127.
         light.cellBounds = packColor(toCell(scanMinX), toCell(scanMinZ), toCell(scanMaxX), toCell(scanMaxZ));
         boolean hasLights = false;
         // Stops as soon as any cell under the bounding box has a light list, and skips all faces
         // otherwise.
         outer: for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
               if (this.slotCounts[cellX * 96 + cellZ] != 0) {
                  hasLights = true;
                  break outer;
               }
            }
         }
         if (!hasLights) return 0;
      } else {
         return 0;
      }
      boolean pack = false;
      int grew = 0;
      byte lightType = light.mode;
      boolean face = lightType == 1;
      float critical = face ? 1.0F : (lightType == 2 ? softGainPercent : hardGainPercent) / 100.0F;
      if (face) {
         // Growing the arrays resets stampCounter; the new arrays are zeroed, so no stale id can
         // match.
         if (this.recordIds.length < light.vertexCount) {
            this.recordIds = new int[light.vertexCount];
            this.recordValues = new float[light.vertexCount * 3];
            this.stampCounter = 0;
         }
         // stampCounter fills only 15 bits of an id, so at 32767 every id is cleared and counting
         // restarts at 1.
         if (++this.stampCounter >= 32767) {
            for (int i = 0; i < this.recordIds.length; i++) {
               this.recordIds[i] = 0;
            }
            this.stampCounter = 1;
         }
      }
      for (int faceIdx = 0; faceIdx < light.faceCount; faceIdx++) {
         int vCount = light.faceVertexCount[faceIdx];
         // Fewer than 3 vertices gives no normal, and more than 64 would overflow the scratch and
         // sampleValues arrays.
         if (vCount >= 3 && vCount <= 64) {
            int[] vIds = light.faceVertices[faceIdx];
            this.visitCount++;
            int typeA = light.frontIds[faceIdx];
            int typeB = light.backIds[faceIdx];
            boolean warmActive = isEnabledId(typeA);
            boolean coolActive = isEnabledId(typeB);
            // A face is lit only if its front or back id is enabled; in two-sided modes, each pass
            // also checks its own side.
            if (warmActive || coolActive) {
               float minX = Float.MAX_VALUE;
               float maxX = -Float.MAX_VALUE;
               float minZ = Float.MAX_VALUE;
               float maxZ = -Float.MAX_VALUE;
               float avgX = 0.0F;
               float avgY = 0.0F;
               float avgZ = 0.0F;
               for (int j = 0; j < vCount; j++) {
                  int vi = vIds[j];
                  this.scratchX[j] = xs[vi];
                  this.scratchY[j] = ys[vi];
                  this.scratchZ[j] = zs[vi];
                  avgX += this.scratchX[j];
                  avgY += this.scratchY[j];
                  avgZ += this.scratchZ[j];
                  if (this.scratchX[j] < minX) minX = this.scratchX[j];
                  if (this.scratchX[j] > maxX) maxX = this.scratchX[j];
                  if (this.scratchZ[j] < minZ) minZ = this.scratchZ[j];
                  if (this.scratchZ[j] > maxZ) maxZ = this.scratchZ[j];
               }
               float centerX = avgX / vCount;
               float centerY = avgY / vCount;
               float centerZ = avgZ / vCount;
               // Face-light faces spanning at least 120 units on either axis count as wide
               boolean needWide = face && (maxX - minX >= 120.0f || maxZ - minZ >= 120.0f);
               int centerCellX = toCell(centerX);
               int centerCellZ = toCell(centerZ);
               int count0 = this.cellSampleCount(centerCellX, centerCellZ);
               // Lights are taken only from the list of the cell holding the face centre.
               if (count0 != 0) {
                  int recordCount = 0;
                  if (face) {
                     for (int i = 0; i < count0; ++i) {
                        int entryIdx = this.cellEntry(centerCellX, centerCellZ, i);
                        this.candidates[recordCount++] = entryIdx;
                     }
                  } else {
                     float maxRadiusSq = 0.0F;
                     for (int j = 0; j < vCount; j++) {
                        float dx = this.scratchX[j] - centerX;
                        float dz = this.scratchZ[j] - centerZ;
                        float dSq = dx * dx + dz * dz;
                        if (dSq > maxRadiusSq) maxRadiusSq = dSq;
                     }
                     // bounds is the face's largest vertex distance from its centre. Outside face
                     // mode, a light is kept only if its centre is within extent+bounds of the
                     // face centre.
                     float bounds = (float)Math.sqrt(maxRadiusSq);
                     for (int j = 0; j < count0; j++) {
                        int ei = this.cellEntry(centerCellX, centerCellZ, j);
                        float offX = centerX - this.posX[ei];
                        float offZ = centerZ - this.posZ[ei];
                        float reach = this.extent[ei] + bounds;
                        if (offX * offX + offZ * offZ <= reach * reach) {
                           candidates[recordCount++] = ei;
                        }
                     }
                  }
                  if (recordCount != 0) {
                     // Face normal from the first three vertices
                     float e1x = this.scratchX[1] - this.scratchX[0];
                     float e1y = this.scratchY[1] - this.scratchY[0];
                     float e1z = this.scratchZ[1] - this.scratchZ[0];
                     float e2x = this.scratchX[2] - this.scratchX[0];
                     float e2y = this.scratchY[2] - this.scratchY[0];
                     float e2z = this.scratchZ[2] - this.scratchZ[0];
                     float nx = e1y * e2z - e1z * e2y;
                     float ny = e1z * e2x - e2z * e1x;
                     float nz = e1x * e2y - e1y * e2x;
                     float nLen = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
                     // Faces whose cross product is shorter than 0.001 are skipped as degenerate.
                     if (!(nLen < 0.001F)) {
                        nx /= nLen;
                        ny /= nLen;
                        nz /= nLen;
                        for (int j = 0; j < 3; j++) {
                           this.accum[j] = 0.0F;
                        }
                        // This is the centre cell index plus 1, so a cache id is never 0, and
                        // vertices shared by faces centred in the same cell can reuse results.
                        int neighborCount = (centerCellX * 96 + centerCellZ) + 1;
                        // Face mode makes a single pass with vector (0,-1,0). Other modes make
                        // pass 0 along +normal (front id) and pass 1 along -normal (back id).
                        int numNeighbors = face ? 1 : 2;
                        for (int side = 0; side < numNeighbors; side++) {
                           if (!face && (side == 0 ? !warmActive : !coolActive)) {
                              // An inactive side is zeroed so that later packing and hasEnergy
                              // read 0.
                              for (int j = 0; j < vCount * 3; j++) {
                                 this.sampleValues[side * 192 + j] = 0.0F;
                              }
                           } else {
                              float lateralOffset = face ? 6.0F : 6.0F;
                              // For normal-based passes: each side gets a 6-unit push along the normal
                              float localNx = 0;
                              float localNy = -1;
                              float localNz = 0;
                              if (!face) {
                                 float sign = side == 0 ? 1.0F : -1.0F;
                                 localNx = nx * sign;
                                 localNy = ny * sign;
                                 localNz = nz * sign;
                              }
                              for (int k = 0; k < vCount; k++) {
                                 int pixelIdx = side * 192 + k * 3;
                                 // Reuse the vertex result cached for this cell and stamp
                                 int vi = vIds[k];
                                 if (face && cacheEnabled && this.recordIds[vi] == (neighborCount << 15 | this.stampCounter)) {
                                    for (int g = 0; g < 3; g++) {
                                       this.sampleValues[pixelIdx + g] = this.recordValues[vi * 3 + g];
                                    }
                                    ++reuseCount;
                                 } else {
                                    // Compute path: evaluate lights and store
                                    for (int g = 0; g < 3; g++) {
                                       this.sampleValues[pixelIdx + g] = 0.0F;
                                    }
                                    // The receiver is the vertex moved 8% toward the face centre
                                    // plus 6 units along the pass vector. evaluate still measures
                                    // the light's shape at the raw vertex.
                                    float txA = this.scratchX[k] + (centerX - this.scratchX[k]) * 0.08F + localNx * lateralOffset;
                                    float tyA = this.scratchY[k] + (centerY - this.scratchY[k]) * 0.08F + localNy * lateralOffset;
                                    float tzA = this.scratchZ[k] + (centerZ - this.scratchZ[k]) * 0.08F + localNz * lateralOffset;
                                    for (int ci = 0; ci < recordCount; ci++) {
                                       int entryIdx = this.candidates[ci];
                                       float w = this.evaluate(entryIdx, this.scratchX[k], this.scratchY[k], this.scratchZ[k], txA, tyA, tzA, localNx, localNy, localNz, face);
                                       if (w > 0.0F) {
                                          // Each light adds into its own group slot, scaled by the
                                          // mode's gain factor.
                                          this.sampleValues[pixelIdx + this.group[entryIdx]] += w * critical;
                                       }
                                    }
                                    ++computeCount;
                                    if (face) {
                                       // Face mode takes every light in the centre cell, so the
                                       // cached sums hold for any face centred in that cell during
                                       // this call.
                                       this.recordIds[vi] = neighborCount << 15 | this.stampCounter;
                                       for (int g = 0; g < 3; g++) {
                                          this.recordValues[vi * 3 + g] = this.sampleValues[pixelIdx + g];
                                       }
                                    }
                                 }
                                 // Sum samples for winner selection
                                 for (int g = 0; g < 3; g++) {
                                    this.accum[g] += this.sampleValues[pixelIdx + g];
                                 }
                              }
                           }
                        }
                        // For wide faces, refresh the covered cells and add their light-map values
                        if (needWide) {
                           int nX0 = toCell(minX);
                           int nZ0 = toCell(minZ);
                           // Subtracting 1 keeps a face that ends exactly on a border out of the
                           // next cell. For example, maxX 256 gives cell 1, not 2.
                           int nX1 = toCell(maxX - 1.0F);
                           int nZ1 = toCell(maxZ - 1.0F);
                           this.refreshRegion(nX0, nZ0, nX1, nZ1);
                           this.accumulateCells(toCell(minX), toCell(minZ), toCell(maxX - 1.0F), toCell(maxZ - 1.0F));
                        }
                        int best3 = -1;
                        int best2 = -1;
                        // best3 is the channel with the highest accum among those that have
                        // energy, and best2 is the runner-up; channels without energy are ignored.
                        for (int ch = 0; ch < 3; ++ch) {
                           if (this.hasEnergy(ch, vCount, numNeighbors, needWide)) {
                              if (best3 < 0 || this.accum[ch] > this.accum[best3]) {
                                 best2 = best3;
                                 best3 = ch;
                              } else if (best2 < 0 || this.accum[ch] > this.accum[best2]) {
                                 best2 = ch;
                              }
                           }
                        }
                        if (best3 >= 0) {
                           // The layout is byte 0 for the material, then 2*vCount primary values
                           // (pass 0, then pass 1). If there is a runner-up, one more material
                           // byte and 2*vCount runner-up values follow. For example, vCount 3
                           // takes 7 bytes, or 14 with a runner-up.
                           int byteCount = best2 < 0 ? 1 + 2 * vCount : 2 + 4 * vCount;
                           byte[] packedLights = new byte[byteCount];
                           // Bit 7 marks a wide face; the low bits are selectMaterial's channel |
                           // sector<<4.
                           packedLights[0] = (byte)((needWide ? 128 : 0) | this.selectMaterial(best3, centerX, centerY, centerZ, recordCount));
                           if (best2 >= 0) {
                              packedLights[1 + 2 * vCount] = (byte)this.selectMaterial(best2, centerX, centerY, centerZ, recordCount);
                           }
                           // Two passes are packed; face lights repeat pass 0.
                           for (int side = 0; side < 2; side++) {
                              int pass = face ? 0 : side;
                              for (int k = 0; k < vCount; k++) {
                                 int pixelIdx = pass * 192 + k * 3;
                                 float combined = this.sampleValues[pixelIdx + best3];
                                 for (int g = 0; g < 3; g++) {
                                    // The channel that is neither best3 nor best2 is folded into
                                    // the primary value.
                                    if (g != best3 && g != best2) combined += this.sampleValues[pixelIdx + g];
                                 }
                                 int packedIdx = 1 + side * vCount + k;
                                 packedLights[packedIdx] = toByte(combined);
                                 if (best2 >= 0) packedLights[1 + 2 * vCount + 1 + side * vCount + k] = toByte(this.sampleValues[pixelIdx + best2]);
                              }
                           }
                           // The array of faces is allocated on the first face that gets data;
                           // faces without data stay null.
                           if (!pack) {
                              light.faceLights = new byte[light.faceCount][];
                              pack = true;
                           }
                           light.faceLights[faceIdx] = packedLights;
                           if (needWide) ++this.sharedCount;
                           ++grew;
                        }
                     }
                  }
               }
            }
         }
      }
      this.totalCount += grew;
      return grew;
   }

   // Rebuilds per-light visibility and the per-cell light lists.
   // When incremental, lights outside the given cell region reuse the visibility stored
   // for the same position and extent at the last buffer swap.
   void rebuild(boolean incremental, int qMinX, int qMinZ, int qMaxX, int qMaxZ) {
      // The cache is only used when incremental is true and swapBuffers has run at least once.
      boolean hasCache = incremental && this.lastCount >= 0;
      this.usedCount = 0;
      this.skippedCount = 0;
      // Precompute per-cell wall flags
      for (int cx = 0; cx < 96; cx++) {
         for (int cz = 0; cz < 96; cz++) {
            int cell = this.blockerMap == null ? 0 : safeGet(this.blockerMap, cx, cz);
            // Bit 2 holds the +z wall (blocker bit 4) and bit 1 holds the +x wall (blocker bit 8).
            this.cellFlags[cx * 96 + cz] = (byte)(((cell & 4) != 0 ? 2 : 0) | ((cell & 8) != 0 ? 1 : 0));
         }
      }
      for (int i = 0; i < this.sampleCount; i++) {
         int cx = toCell(this.posX[i]);
         int cz = toCell(this.posZ[i]);
         this.cellX[i] = cx;
         this.cellZ[i] = cz;
         // Window radius in cells, capped at 5 so it fits the 11x11 window. For example, extent
         // 300 gives 300/128+1 = 3.
         int rc = Math.min(5, this.extent[i] / 128 + 1);
         int base = i * 121;
         // Look up cached visibility for lights outside the changed region
         int ci = -1;
         // The cache is used only if the light's window, plus a one-cell margin, lies entirely
         // outside the changed region; even then the position and extent must match exactly.
         if (hasCache && (cx + rc + 1 < qMinX || cx - rc - 1 > qMaxX || cz + rc + 1 < qMinZ || cz - rc - 1 > qMaxZ)) {
            ci = this.findCached(this.posX[i], this.posZ[i], this.extent[i]);
            if (ci >= 0) {
               // Copies the whole 121-byte window from the previous index to this light's slot.
               System.arraycopy(this.pixelCacheBack, ci * 121, this.pixelCache, base, 121);
            }
         }
         if (ci >= 0) {
            this.usedCount++;
         } else {
            this.skippedCount++;
         }
         for (int dz = -5; dz <= 5; dz++) {
            for (int dx = -5; dx <= 5; dx++) {
               int pb = base + (dz + 5) * 11 + (dx + 5);
               // Cells outside the rc window are zeroed, so every byte of the window is rewritten
               // on both paths.
               if (dx >= -rc && dx <= rc && dz >= -rc && dz <= rc) {
                  int sx = cx + dx;
                  int sz = cz + dz;
                  boolean los;
                  if (ci >= 0) {
                     los = this.pixelCache[pb] != 0;
                  } else {
                     // The line of sight is cast from the light to the centre of the target cell.
                     float tx = sx * 128 + 64f;
                     float tz = sz * 128 + 64f;
                     los = lineOfSightClear(this.blockerMap, this.posX[i], this.posZ[i], tx, tz);
                     this.pixelCache[pb] = (byte)(los ? 1 : 0);
                  }
                  if (los && sx >= 0 && sz >= 0 && sx < 96 && sz < 96) {
                     float px = sx * 128f;
                     float pz2 = sz * 128f;
                     // Nearest point of the target cell to the light. The cell joins the light's
                     // list when that point is within extent+96, using falloff at the cell centre
                     // as its weight.
                     float closestX = clampFloat(this.posX[i], px, px + 128f) - this.posX[i];
                     float closestZ = clampFloat(this.posZ[i], pz2, pz2 + 128f) - this.posZ[i];
                     float cutoff = this.extent[i] + 96;
                     if (!(closestX * closestX + closestZ * closestZ > cutoff * cutoff)) {
                        float maxMag = this.falloff(i, px + 64f, pz2 + 64f);
                        this.storeSample(sx * 96 + sz, i, maxMag);
                     }
                  }
               } else {
                  this.pixelCache[pb] = 0;
               }
            }
         }
      }
      // Only a full rebuild moves stamp, which makes every cell stale for refreshRegion; stamp
      // skips 0 because clearRegion uses 0.
      if (!incremental && ++this.stamp == 0) {
         this.stamp = 1;
      }
   }

   int cellSampleCount(int cx, int cz) {
      if (cx >= 0 && cz >= 0 && cx < 96 && cz < 96) {
         return this.slotCounts[cx * 96 + cz];
      } else {
         return 0;
      }
   }

   int cellEntry(int cx, int cz, int slot) {
      // There is no range check here: slot must be below cellSampleCount for the same cell, and
      // the cell must be inside the grid.
      return this.cellSlots[(cx * 96 + cz) * 10 + slot];
   }

   void reset() {
      // Clears the light count and cell lists but not lightMap, visitedStamps or the visibility
      // buffers.
      this.sampleCount = 0;
      this.obstacleMask = null;
      this.overflowCount = 0;
      this.evictCount = 0;
      for (int i = 0; i < this.slotCounts.length; i++) {
         this.slotCounts[i] = 0;
      }
      // The cap of 50% keeps gainFactor at most 2.
      this.dampFactor = Math.max(0, Math.min(50, maxCutoffPercent)) / 100.0F;
      this.gainFactor = 1.0F / (1.0F - this.dampFactor);
   }

   float evaluate(int entryIdx, float px, float py, float pz, float receiverX, float receiverY, float receiverZ, float lateralX, float lateralY, float lateralZ, boolean faceLight) {
      // The light's shape is measured at (px,py,pz), while direction and visibility use the
      // receiver point.
      float sw = this.sampleWeight(entryIdx, px, py, pz);
      if (sw < 0.0f) return 0.0f;
      float edgeFalloff = this.edgeFalloff(sw);
      if (edgeFalloff <= 0.0f) return 0.0f;
      float dx = this.posX[entryIdx] - receiverX;
      float dy = this.posY[entryIdx] - receiverY;
      float dz = this.posZ[entryIdx] - receiverZ;
      float angularBias = lateralX * dx + lateralY * dy + lateralZ * dz;
      float surfaceBias = 1.0f;
      if (faceLight) {
         // In face mode, the light must lie on the non-negative side of the given vector.
         if (angularBias < 0.0f) return 0.0f;
      } else {
         float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
         // In two-sided modes this is the cosine between the vector and the direction to the
         // light. For example, 1 gives bias min(1, 1.45/1.25) = 1, 0 gives 0.36, and anything
         // below -0.02 is dropped.
         float alignment = distance > 1.0f ? angularBias / distance : 1.0f;
         if (alignment < -0.02f) return 0.0f;
         surfaceBias = Math.min(1.0f, (alignment + 0.45f) / 1.25f);
      }
      // The receiver's cell must be in the light's visibility window and pass isClear.
      return this.isVisible(entryIdx, receiverX, receiverZ) ? this.isClear(receiverX, receiverZ) ? this.weight[entryIdx] * edgeFalloff * surfaceBias : 0.0f : 0.0f;
   }

   // Bilinear sample of one light-map channel (texels 64 units apart).
   // Where the texel pair straddles a cell edge flagged as a wall, that axis
   // steps to one side instead of interpolating.
   int sampleLight(int channelIndex, int fx, int fz) {
      byte[] samples = this.lightMap[channelIndex];
      // Texel centres sit at 64q+32. For example, fx 100 gives px 68, qx 1 and du 4, blending
      // 60/64 of texel 1 with 4/64 of texel 2.
      int px = fx - 32;
      int pz = fz - 32;
      int qx = px >> 6;
      int qz = pz >> 6;
      int du = px & 63;
      int dv = pz & 63;
      // Check if a texel boundary falls on a wall - if so, hard-step that axis
      if ((qx & 1) != 0) {
         int wx = px >> 7;
         int wz = fz >> 7;
         if (wx >= 0 && wx < 96 && wz >= 0 && wz < 96 && (this.cellFlags[wx * 96 + wz] & 1) != 0) {
            du = fx < (wx + 1) * 128 ? 0 : 64;
         }
      }
      if ((qz & 1) != 0) {
         int wx = pz >> 7;
         int wz = fx >> 7;
         // This is the same test for z, with wx holding the z cell and wz the x cell, so the index
         // still reads as x-cell*96 + z-cell.
         if (wx >= 0 && wx < 96 && wz >= 0 && wz < 96 && (this.cellFlags[wz * 96 + wx] & 2) != 0) {
            dv = fz < (wx + 1) * 128 ? 0 : 64;
         }
      }
      int u0 = qx;
      int u1 = qx + 1;
      int v0 = qz;
      int v1 = qz + 1;
      // Texel indices are clamped to 0..191, so points off the map repeat the edge texels.
      if (u0 < 0) u0 = 0;
      if (u1 < 0) u1 = 0;
      if (v0 < 0) v0 = 0;
      if (v1 < 0) v1 = 0;
      if (u0 >= 192) u0 = 191;
      if (u1 >= 192) u1 = 191;
      if (v0 >= 192) v0 = 191;
      if (v1 >= 192) v1 = 191;
      int s00 = samples[u0 * 192 + v0] & 255;
      int s10 = samples[u1 * 192 + v0] & 255;
      int s01 = samples[u0 * 192 + v1] & 255;
      int s11 = samples[u1 * 192 + v1] & 255;
      int i00 = (64 - du) * (64 - dv);
      int i10 = du * (64 - dv);
      int i01 = (64 - du) * dv;
      int i11 = du * dv;
      // The four weights add up to 4096, so the shift by 12 gives a result in 0..255.
      return (s00 * i00 + s10 * i10 + s01 * i01 + s11 * i11) >> 12;
   }

   // Clear visited stamps for a 2D cell region - triggers re-evaluation
   void clearRegion(int qMinX, int qMinZ, int qMaxX, int qMaxZ) {
      // The next refreshRegion recomputes these cells, plus the one-cell border it adds.
      for (int cx = Math.max(0, qMinX); cx <= Math.min(95, qMaxX); cx++) {
         for (int cz = Math.max(0, qMinZ); cz <= Math.min(95, qMaxZ); cz++) {
            this.visitedStamps[cx * 96 + cz] = 0;
         }
      }
   }

   void swapBuffers() {
      // Should follow a rebuild: the swap makes the visibility just built the back buffer,
      // matching the positions copied below.
      byte[] t = this.pixelCacheBack;
      this.pixelCacheBack = this.pixelCache;
      this.pixelCache = t;
      int i = this.sampleCount;
      System.arraycopy(this.posX, 0, this.prevX, 0, i);
      System.arraycopy(this.posZ, 0, this.prevZ, 0, i);
      System.arraycopy(this.extent, 0, this.prevExtent, 0, i);
      // The table is rebuilt storing index+1. With at most 1536 entries in 4096 slots, an empty
      // slot is always found.
      for (int j = 0; j < 4096; j++) this.hashTable[j] = 0;
      for (int j = 0; j < i; j++) {
         int slot = hashCell(this.posX[j], this.posZ[j], this.extent[j]);
         while (this.hashTable[slot] != 0) {
            slot = slot + 1 & 4095;
         }
         this.hashTable[slot] = (short)(j + 1);
      }
      this.lastCount = i;
   }
}
