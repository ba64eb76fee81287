/*
 * Picks the ambient and music pairing for a world position by testing inclusive rectangles in a
 * fixed priority order. Absolute-coordinate areas come first, and any remaining point at plane 3
 * or above becomes dungeon or wilderness. Plane-relative rectangles use y modulo 944, split around
 * the wilderness override, and are followed by an exact location-name lookup. OVERWORLD is the
 * final default. Regions are shared constants compared by reference, as isUnderground does with
 * VOID_DUNGEON.
 */
package app.sound;

/**
 * Maps a world position (and optional location name) to the ambient/music
 * region that should play there.
 */
public abstract class AmbientRegions {
  /** A region: an ambient track (amb_) plus the music it pairs with (mus_). */
  public static final class Region {
    public final String id; // region id
    public final String ambientTrack; // e.g. "amb_coast"
    public final String musicTrack; // e.g. "mus_city"

    /**
     * Package-private, so only this package creates regions; a new Region with equal fields is not
     * the same as a constant under reference comparison.
     */
    Region(String id, String ambientTrack, String musicTrack) {
      this.id = id;
      this.ambientTrack = ambientTrack;
      this.musicTrack = musicTrack;
    }
  }

  /**
   * Several regions share tracks, such as SNOW and ICE_CAVES, which both use amb_ice and mus_ice;
   * only the id tells them apart.
   */
  public static final Region YOMI = new Region("yomi", "amb_yomi", "mus_dungeon");
  public static final Region SHINIGAMI = new Region("shinigami", "amb_shinigami", "mus_shinigami");
  public static final Region GARDEN = new Region("garden", "amb_forest", "mus_void");
  public static final Region LAVA = new Region("lava", "amb_lava", "mus_dungeon");
  public static final Region VOID_DUNGEON = new Region("voiddungeon", "amb_void", "mus_void");
  public static final Region ICE_CAVES = new Region("icecaves", "amb_ice", "mus_ice");
  public static final Region HOME = new Region("home", "amb_home", "mus_home");
  public static final Region VOID = new Region("void", "amb_void", "mus_void");
  public static final Region WILDERNESS = new Region("wilderness", "amb_wilderness", "mus_wilderness");
  public static final Region SNOW = new Region("snow", "amb_ice", "mus_ice");
  public static final Region DUNGEON = new Region("dungeon", "amb_dungeon", "mus_dungeon");
  public static final Region DESERT = new Region("desert", "amb_desert", "mus_desert");
  public static final Region JUNGLE = new Region("jungle", "amb_swamp", "mus_jungle");
  public static final Region DOCKS = new Region("docks", "amb_coast", "mus_city");
  public static final Region CITY = new Region("city", "amb_town", "mus_city");
  public static final Region VILLAGE = new Region("village", "amb_town", "mus_countryside");
  public static final Region OVERWORLD = new Region("overworld", "amb_forest", "mus_countryside");

  /** Every track name a region can use. */
  public static final String[] TRACK_NAMES = {
      "amb_coast", "amb_desert", "amb_dungeon", "amb_forest", "amb_home",
      "amb_ice", "amb_lava", "amb_shinigami", "amb_swamp", "amb_town",
      "amb_void", "amb_wilderness", "amb_yomi",
      "mus_city", "mus_countryside", "mus_desert", "mus_dungeon", "mus_home",
      "mus_ice", "mus_jungle", "mus_shinigami", "mus_void", "mus_wilderness"
  };

  /**
   * Both bounds are inclusive, and the result is false for every point when x1 > x2 or y1 > y2.
   */
  private static boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
    return x >= x1 && x <= x2 && y >= y1 && y <= y2;
  }

  /** True on planes 1 and 2, except inside the void dungeon. */
  public static boolean isUnderground(int sectionY, Region region) {
    // The plane is the integer quotient by 944, so values 944 to 2831 give planes 1 and 2 and
    // return true unless the region is the void dungeon.
    int plane = sectionY / 944;
    return (plane == 1 || plane == 2) && region != VOID_DUNGEON;
  }

  // Checked top to bottom; rectangle bounds are inclusive.
  public static Region regionAt(int x, int y, boolean wildernessOverride, String location) {
    // For example, y = 2000 gives plane 2 and sectionY 112.
    int plane = y / 944;
    int sectionY = y % 944;

    // Absolute rectangles are tested before the plane check, so they win on any plane; YOMI at y
    // 3600 is plane 3 and would otherwise be dungeon.
    if (inRect(x, y, 192, 3600, 335, 3743)) {
      return YOMI;
    }
    if (inRect(x, y, 192, 2928, 239, 2975) || inRect(x, y, 243, 2988, 283, 3020)) {
      return LAVA;
    }
    // The first three rectangles are 944 apart in y, so the same area matches on planes 3, 2 and
    // 1.
    if (inRect(x, y, 54, 3193, 90, 3256) || inRect(x, y, 54, 2249, 90, 2312)
        || inRect(x, y, 54, 1305, 90, 1368) || inRect(x, y, 748, 3650, 787, 3720)
        || inRect(x, y, 732, 3598, 756, 3643) || inRect(x, y, 582, 2897, 616, 2916)) {
      return VOID_DUNGEON;
    }
    if (inRect(x, y, 390, 3260, 425, 3290) || inRect(x, y, 295, 3505, 335, 3530)) {
      return ICE_CAVES;
    }
    // Plane 3 starts at y = 2832; every point there that no earlier rectangle matched ends here.
    if (plane >= 3) {
      return wildernessOverride ? WILDERNESS : DUNGEON;
    }

    // The remaining rectangles are relative to the current plane.
    if (inRect(x, sectionY, 192, 768, 335, 911)) {
      return SHINIGAMI;
    }
    if (inRect(x, sectionY, 48, 816, 143, 911)) {
      return GARDEN;
    }
    if (inRect(x, sectionY, 489, 199, 671, 371) || inRect(x, sectionY, 672, 151, 814, 326)) {
      return HOME;
    }
    if (inRect(x, sectionY, 16, 17, 32, 42) || inRect(x, sectionY, 33, 17, 46, 41)
        || inRect(x, sectionY, 98, 300, 128, 330)) {
      return VOID;
    }
    // The override is checked after SHINIGAMI, GARDEN, HOME and VOID, so those areas keep their
    // own tracks in the wilderness.
    if (wildernessOverride) {
      return WILDERNESS;
    }

    if (inRect(x, sectionY, 395, 435, 440, 470)) {
      return SNOW;
    }
    // The desert rows end at 815 and GARDEN starts at 816, but GARDEN is tested first for x 48 to
    // 143 anyway.
    if (inRect(x, sectionY, 48, 659, 96, 703) || inRect(x, sectionY, 48, 700, 140, 815)) {
      return DESERT;
    }
    if (inRect(x, sectionY, 260, 655, 285, 672)) {
      return DOCKS;
    }
    // Names match exactly and case-sensitively; a null, unknown or differently cased name falls
    // through to OVERWORLD.
    if (location != null) {
      switch (location) {
        case "Edgeville":
        case "Port Sarim":
        case "Falador":
        case "Varrock":
        case "Yanille":
        case "Ardougne":
          return CITY;
        case "Shilo Village":
        case "Brimhaven":
        case "Karamja":
          return JUNGLE;
        case "Seers Village":
        case "Lumbridge":
        case "Draynor":
        case "Catherby":
        case "Taverly":
        case "Barbarian Village":
        case "Seers Party Hall":
        case "Grand Tree":
        case "Entrana":
        case "Gnome Stronghold":
          return VILLAGE;
        default:
          break;
      }
    }
    return OVERWORLD;
  }
}
