package app.sound;

import java.util.Random;

import orsc.SoundscapeAudio;

/**
 * Follows the player's region and drives ambient and music playback,
 * switching tracks on region changes and fading on level changes.
 */
public final class SoundscapeTracker {
  private static final int R3 = 3000;
  private static final int R12 = 1500;

  private AmbientRegions.Region region;
  private AmbientRegions.Region lastRegion;
  private long regionChangedAt;
  private String ambientTrack; // queued (or already playing) ambient track
  private String musicTrack; // queued (or already playing) music track
  private boolean musicActive;
  private long musicDueAt;
  private final Random random = new Random();
  private float ambientVolume = -1f; // re-sent (fade-only) on level changes
  private float musicVolume = -1f;

  /** Per-level volume factor (0 = muted, 1 = half, 2+ = full). */
  public static float levelVolume(int level) {
    // Level 1 gives 0.5, and any level below 1, negatives included, gives 0.
    return level >= 2 ? 1f : level == 1 ? 0.5f : 0f;
  }

  private static boolean sameString(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Switches the ambient track on change, otherwise only fades its volume. */
  private void updateAmbient(boolean muffled, int ambientLevel) {
    String track = ambientLevel > 0 ? region.ambientTrack : null;
    // Shadow scales the level volume by 0.4, so level 1 in shadow gives 0.5 × 0.4 = 0.2.
    final float volume = levelVolume(ambientLevel) * (muffled ? 0.4f : 1f);
    // Tracks are compared by name, so regions that share an ambient track keep it playing across a
    // region change.
    if (!sameString(track, ambientTrack)) {
      ambientTrack = track; // null stops
      ambientVolume = volume;
      SoundscapeAudio.queueSound(track, volume, R3);
    } else if (track != null && Math.abs(volume - ambientVolume) > 0.001f) {
      ambientVolume = volume;
      SoundscapeAudio.setVolume(volume, R12); // fade only - never track swap
    }
  }

  /** Queues the region's music after a delay and handles level fades. */
  private void updateMusic(long now, int musicLevel, boolean enteringWorld) {
    // Clearing musicTrack here means a later rise in level counts as idle and takes the 4 s delay.
    if (musicLevel <= 0) {
      if (musicTrack != null) {
        SoundscapeAudio.stopChannel(R3); // fade out
        musicTrack = null;
        musicActive = false;
        musicVolume = -1f;
      }
      return;
    }
    final float volume = levelVolume(musicLevel);
    if (!sameString(region.musicTrack, musicTrack)) {
      // A new music track starts after 4 s when nothing was queued before or
      // on first entry, otherwise after 4.5 s.
      if (musicActive) {
        SoundscapeAudio.stopChannel(R3);
      }
      // This must be read before musicTrack is overwritten. A track that was queued but never
      // started has only its due time replaced.
      final boolean wasIdle = musicTrack == null;
      musicTrack = region.musicTrack;
      musicActive = false;
      musicDueAt = now + (wasIdle || enteringWorld ? 4000 : 4500);
    }
    if (musicActive) {
      if (!SoundscapeAudio.isPlaying()) {
        // Track ended: wait 1-2 minutes before playing it again.
        musicActive = false;
        // nextDouble is in [0, 1), so the wait runs from 60000 to just under 120000.
        musicDueAt = now + 60000 + (long) (random.nextDouble() * 60000);
      } else if (Math.abs(volume - musicVolume) > 0.001f) {
        musicVolume = volume;
        SoundscapeAudio.setFade(volume, R12); // fade only - never track swap
      }
    } else if (musicTrack != null && now >= musicDueAt) {
      musicVolume = volume;
      musicActive = true;
      // musicVolume is set at start so that later fade checks compare against the volume actually
      // played.
      SoundscapeAudio.playSoundscape(musicTrack, volume, 500);
    }
  }

  public String getAmbientTrack() {
    return ambientTrack;
  }

  public String getMusicTrack() {
    return musicTrack;
  }

  public String getRegionId() {
    return region == null ? null : region.id;
  }

  public boolean isMusicActive() {
    return musicActive;
  }

  /** Fade the streaming tracks down and forget tracked state (world switch). */
  public void reset() {
    if (ambientTrack != null) {
      SoundscapeAudio.queueSound(null, 0f, R12);
    }
    if (musicTrack != null) {
      SoundscapeAudio.stopChannel(R12);
    }
    // With region null, the next non-null sample is taken at once and counts as first entry for
    // the music delay.
    region = null;
    lastRegion = null;
    ambientTrack = null;
    musicTrack = null;
    musicActive = false;
    ambientVolume = -1f;
    musicVolume = -1f;
  }

  public void update(long now, AmbientRegions.Region sampled, boolean inShadow,
      int ambientLevel, int musicLevel) {
    // An immediate first detection seeds the region, but a *change* applies
    // only after the region has been sampled steadily for 2 seconds.
    if (sampled != lastRegion) {
      // Any change in the raw sample restarts the 2 s wait, so a region that flickers between
      // samples never switches.
      lastRegion = sampled;
      regionChangedAt = now;
    }
    boolean entered = region == null;
    // A null sample held for 2 s clears the region. Later updates then return early and leave
    // queued tracks as they are.
    if (region != sampled && (entered || now - regionChangedAt >= 2000)) {
      region = sampled;
    }
    if (region == null) {
      return;
    }
    updateAmbient(inShadow, ambientLevel);
    updateMusic(now, musicLevel, entered);
  }
}
