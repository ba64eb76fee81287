/*
 * Loads a zip archive of tile sprites into an 18-by-60 grid and keeps the result only if every
 * entry passes its checks. loadArchive first checks the 18 base textures, then reads each entry
 * named "plane/x", unpacks it as a Sprite and compares it to that plane's base with sameLayout.
 * Any failure leaves tiles null and totalBytes at zero. getTile then serves sprites from the grid,
 * or returns the caller's fallback.
 */
package orsc;

import graphics.Sprite;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MapArchiveLoader2 {
  private Sprite[][] tiles;
  private int totalBytes;

  /**
   * Shifts and full sizes must match; then, pixel by pixel, zero pixels must line up, texture
   * pixels must fall within per-channel bounds, lightwood pixels may differ, and all other pixels
   * must be identical.
   */
  private static boolean sameLayout(final Sprite basis, final Sprite section, final int fill) {
    if (section.getXShift() != basis.getXShift()
        || section.getYShift() != basis.getYShift()
        || section.requiresShift() != basis.requiresShift()
        || section.getFullWidth() != basis.getFullWidth()
        || section.getFullHeight() != basis.getFullHeight()) return false;
    final int[] a = basis.getPixels();
    final int[] b = section.getPixels();
    for (int i = 0; i < a.length; i++) {
      final boolean blockedInMaster = a[i] == 0, blockedInSection = b[i] == 0;
      if (blockedInMaster != blockedInSection) return false;
      final int master = a[i] & 0xFFFFFF;
      final boolean lightwood =
          master == 6560297 || master == 11086912 || master == 13319243;
      final boolean texture =
          master == 723990
              || master == 1316388
              || master == 1974579
              || master == 2764357
              || master == 3817564
              || master == 5133942;
      if (texture) {
        final int r = (b[i] >> 16) & 0xFF, g = (b[i] >> 8) & 0xFF, blue = b[i] & 0xFF;
        // Each section channel must lie between the master's channel and a fixed upper limit, and
        // red, green and blue must rise strictly in that order.
        if (r < (master >> 16) || r > 0xAB || g < ((master >> 8) & 0xFF) || g > 0xB4
            || blue < (master & 0xFF) || blue > 0xC5 || r >= g || g >= blue)
          return false;
      } else if (!lightwood && a[i] != b[i]) return false;
    }
    return true;
  }

  /**
   * Requires a width and height from 1 to 128 and a pixel array of exactly width times height.
   */
  private static boolean isValidSection(final Sprite section) {
    return section != null
        && section.getWidth() > 0
        && section.getWidth() <= 128
        && section.getHeight() > 0
        && section.getHeight() <= 128
        && section.getFullWidth() > 0
        && section.getFullHeight() > 0
        && section.getPixels() != null
        && section.getPixels().length == section.getWidth() * section.getHeight();
  }

  public static int secondOfMinute(final long nowMs) {
    // Divides by 50, not 1000, so the result counts 50 ms steps modulo 60: 1234 ms gives 24, and
    // 3100 ms gives 62 % 60 = 2.
    return (int) ((Math.max(0L, nowMs) / 50L) % 60L);
  }

  public Sprite getTile(final int plane, final int x, final Sprite quest) {
    // Returns the fallback when nothing is loaded or the indices fall outside the 18-by-60 grid.
    return tiles == null || plane < 0 || plane >= 18 || x < 0 || x >= 60
        ? quest
        : tiles[plane][x];
  }

  public boolean loadArchive(final byte[] archive, final Sprite[] baseTextures) {
    // Clears any earlier result first, so a failed load leaves nothing loaded.
    tiles = null;
    totalBytes = 0;
    if (archive == null
        || archive.length == 0
        || archive.length > 3_000_000
        || baseTextures == null
        || baseTextures.length != 18) return false;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
      final Sprite[][] decoded = new Sprite[18][60];
      int expectedBytes = 0;
      for (int plane = 0; plane < 18; plane++) {
        final Sprite base = baseTextures[plane];
        if (!isValidSection(base)) return false;
        // Each plane holds 60 tiles of 4 bytes per pixel, so 240 bytes per base pixel; one
        // 128-by-128 plane alone comes to 3,932,160.
        expectedBytes += base.getPixels().length * 240;
      }
      if (expectedBytes > 9_000_000) return false;
      int entries = 0;
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        final String name = entry.getName();
        final int slash = name.indexOf('/');
        // Rejects names with no slash or a leading slash; non-numeric parts throw inside parseInt
        // and land in the catch.
        if (slash < 1) return false;
        final int plane = Integer.parseInt(name.substring(0, slash));
        final int x = Integer.parseInt(name.substring(slash + 1));
        // Rebuilding the name rejects forms such as "01/5" or "+1/5"; a second entry for the same
        // cell is also rejected.
        if (plane < 0
            || plane >= 18
            || x < 0
            || x >= 60
            || !name.equals(plane + "/" + x)
            || decoded[plane][x] != null) return false;
        final Sprite base = baseTextures[plane];
        // An entry must hold exactly payload plus 25 bytes; the buffer is one byte larger, so an
        // overlong entry fills it and fails. For a 10-by-10 base, payload is 400, expected is 425
        // and the buffer is 426.
        final int payload = base.getPixels().length * 4, expectedLength = payload + 25;
        final byte[] buffer = new byte[payload + 26];
        int read = 0;
        while (read < buffer.length) {
          final int count = zip.read(buffer, read, buffer.length - read);
          if (count == -1) break;
          read += count;
        }
        if (read != expectedLength) return false;
        final ByteBuffer headers = ByteBuffer.wrap(buffer, 0, read);
        // The first two ints must repeat the base width and height before unpacking.
        if (headers.getInt(0) != base.getWidth() || headers.getInt(4) != base.getHeight()) return false;
        final Sprite section = Sprite.unpack(headers);
        if (!sameLayout(base, section, x)) return false;
        decoded[plane][x] = section;
        entries++;
      }
      // 18 planes times 60 tiles, with duplicates already rejected, means every cell is filled.
      if (entries != 1080) return false;
      tiles = decoded;
      totalBytes = expectedBytes;
      return true;
    } catch (final IOException | RuntimeException ignored) {
      return false;
    }
  }
}
