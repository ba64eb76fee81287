package app.sound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mixer behind the soundscape: decoded stereo tracks (44.1 kHz) are mixed
 * into a float bus with per-frame gain fades. Long ambient tracks ("amb_")
 * are crossfaded into a fresh copy starting at frame 2400 once they have
 * played 60 s past that point, so they never run out.
 *
 * <p>Mixing happens on the caller's refill; a track that hasn't decoded yet
 * simply isn't mixed until it has. Only the loader thread blocks on loading.
 */
public final class SoundscapePlayer {
  public interface SampleLoader {
    short[] load(String trackId) throws IOException; // interleaved stereo; may block
  }

  /** One decoded track with a live cursor. */
  static final class Voice {
    final Clip clip;
    final boolean looping;
    int position; // next stereo frame to mix
    float gain;
    float targetGain;
    float gainStep; // per-frame gain change toward targetGain
    boolean stopping;
    /**
     * Set once and never cleared, so each voice spawns at most one successor.
     */
    boolean started; // mid-loop: the successor has been scheduled already
    int delay; // output frame at which a spawned successor starts mixing

    Voice(Clip clip, boolean looping, int start) {
      this.clip = clip;
      this.looping = looping;
      this.position = start;
    }

    void fadeTo(float target, int frames, boolean stop) {
      targetGain = target;
      stopping = stop;
      // With frames ≤ 0 the step is larger than the gap, so the gain reaches the target on the
      // next mixed frame.
      gainStep = frames <= 0 ? Math.abs(target - gain) + 1f
          : Math.abs(target - gain) / frames;
    }
  }

  static final class Clip {
    final String name;
    final short[] samples; // stereo interleaved, frame = 2 shorts
    final int frameCount;
    final boolean looping;
    final int loopStart; // frame a successor copy starts from

    Clip(String name, short[] samples) {
      this.name = name;
      this.samples = samples;
      this.frameCount = samples.length / 2;
      this.looping = name.startsWith("amb_")
          && this.frameCount >= 2681475;
      this.loopStart = this.looping ? 2400 : 0;
    }
  }

  private final SampleLoader loader;
  private final Object lock = new Object(); // voices + state; mix never waits on IO
  /**
   * Access order: iteration starts at the entry least recently put or fetched. trimCache evicts
   * from there, and cache.get in queueVoices refreshes an entry.
   */
  private final Map cache = new LinkedHashMap(8, 0.75f, true);
  /**
   * A name stays here until its decode finishes, so queueLoad does not queue a track a second time
   * while it is loading.
   */
  private final List loadQueue = new ArrayList(); // names pending decode
  private Thread loaderThread;
  private boolean stopping;

  private String ambientId;
  private float ambientGain;
  private int ambientFade;
  private String musicId;
  private float musicGain;
  private int musicFade;
  private volatile boolean musicPending; // music requested and not yet finished
  private long framesRendered;
  private final List voices = new ArrayList();
  private float[] mixBuffer = new float[0];

  public SoundscapePlayer(SampleLoader loader) {
    this.loader = loader;
  }

  private static int msToSamples(int ms) {
    // The result is stereo frames at 44.1 kHz, e.g. 400 ms gives 17640. Negative input gives 0.
    // Long math keeps ms × 44100 from overflowing int.
    return (int) ((long) Math.max(0, ms) * 44100L / 1000L);
  }

  /** Queue a track for background decode (idempotent). Never blocks. */
  private void queueLoad(String name) {
    if (cache.containsKey(name) || loadQueue.contains(name)) {
      return;
    }
    loadQueue.add(name);
    // One lazily started daemon thread serves every later request and never keeps the JVM alive.
    if (loaderThread == null) {
      loaderThread = new Thread(SoundscapePlayer.this::runLoader,
          "voidscape-soundscape-loader");
      loaderThread.setDaemon(true);
      loaderThread.start();
    }
    // Callers hold lock, which notifyAll requires, and this wakes the loader waiting in runLoader.
    lock.notifyAll();
  }

  private void runLoader() {
    for (;;) {
      String name;
      synchronized (lock) {
        while (loadQueue.isEmpty() && !stopping) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        if (stopping) {
          return;
        }
        // The name is only read here. It is removed after the decode so that it stays visible to
        // queueLoad.
        name = (String) loadQueue.get(0);
      }
      Clip clip = null;
      // Decoding runs outside lock, so render and the control methods never wait on IO.
      try {
        final short[] samples = loader.load(name);
        // Fewer than 2 shorts is less than one frame and is treated as a failed load.
        if (samples != null && samples.length >= 2) {
          clip = new Clip(name, samples);
        }
      } catch (Throwable t) {
        System.out.println("Soundscape: could not load " + name + ": " + t);
      }
      synchronized (lock) {
        loadQueue.remove(name);
        if (clip != null) {
          cache.put(name, clip);
          trimCache();
        } else if (name.equals(musicId)) {
          musicId = null; // give up on this track - don't retry every frame
          musicPending = false;
        } else if (name.equals(ambientId)) {
          ambientId = null;
        }
      }
    }
  }

  /** Keep the decode cache bounded: evict oldest idle, unrequested tracks. */
  private void trimCache() {
    final int capacity = 4;
    if (cache.size() <= capacity) {
      return;
    }
    for (Iterator it = cache.entrySet().iterator();
        it.hasNext() && cache.size() > capacity;) {
      final String name = (String) ((Map.Entry) it.next()).getKey();
      boolean keep = name.equals(ambientId) || name.equals(musicId);
      for (Iterator v = voices.iterator(); v.hasNext() && !keep;) {
        keep |= ((Voice) v.next()).clip.name.equals(name);
      }
      if (!keep) {
        it.remove();
      }
    }
  }

  private boolean hasVoice(String name, boolean looping) {
    for (Iterator it = voices.iterator(); it.hasNext();) {
      final Voice voice = (Voice) it.next();
      if (voice.looping == looping && !voice.stopping
          && voice.clip.name.equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Start voices for the requested tracks once they are decoded - never
   * blocks, never touches IO. Safe to call every refill.
   */
  private void queueVoices() {
    // Ambient voices are created with looping false and music voices with true. Voice.looping
    // marks music, while Clip.looping marks long ambient clips.
    if (ambientId != null && !hasVoice(ambientId, false)) {
      final Clip clip = (Clip) cache.get(ambientId);
      if (clip != null) {
        // Long ambient clips start at frame 2400, the same frame their successors start from.
        final Voice voice = new Voice(clip, false, clip.loopStart);
        voice.gain = 0f;
        voice.fadeTo(ambientGain, ambientFade, false);
        voices.add(voice);
      }
    }
    if (musicId != null && !hasVoice(musicId, true)) {
      final Clip clip = (Clip) cache.get(musicId);
      if (clip != null) {
        final Voice voice = new Voice(clip, true, 0);
        voice.gain = 0f;
        voice.fadeTo(musicGain, musicFade, false);
        voices.add(voice);
      }
    }
  }

  /** Audio out of the mix: accumulate into the float bus, clamp, convert. */
  public void render(short[] stereo, int frames) {
    // The bus only ever grows.
    if (mixBuffer.length < frames * 2) {
      mixBuffer = new float[frames * 2];
    }
    final float[] bus = mixBuffer;
    for (int i = 0, n = frames * 2; i < n; ++i) {
      bus[i] = 0f;
    }
    synchronized (lock) {
      queueVoices();
      // framesRendered counts only quanta in which some voice existed.
      if (!voices.isEmpty()) {
        framesRendered += frames;
      }
      // Voices that reach their crossfade point spawn a successor, which is
      // mixed from the frame it was spawned at in this quantum.
      final List incoming = new ArrayList();
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        if (mixVoice(voice, bus, 0, frames, incoming)) {
          it.remove();
          onVoiceEnded(voice);
        }
      }
      for (Iterator it = incoming.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        // With spawn null a successor cannot spawn again within this quantum. One that finishes at
        // once is never kept.
        if (!mixVoice(voice, bus, voice.delay, frames, null)) {
          voices.add(voice);
        }
      }
    }
    for (int i = 0, n = frames * 2; i < n; ++i) {
      final float sample = bus[i];
      // Clamping comes before the cast because float-to-short narrowing wraps: 40000f would become
      // -25536.
      stereo[i] = (short) (sample > 32767f ? 32767f
          : (sample < -32768f ? -32768f : sample));
    }
  }

  /**
   * Add one voice's contribution for output frames [from, to). Looping
   * voices spawn a successor 60 s after the loop start and crossfade into
   * it over 0.75 s. Returns true when the voice is done and should be dropped.
   */
  private boolean mixVoice(Voice voice, float[] bus, int from, int to,
      List spawn) {
    final Clip clip = voice.clip;
    final short[] samples = clip.samples;
    // For long ambient clips this is 2400 + 2646000 = 2648400. 2646000 frames is 60 s at 44.1 kHz.
    final int preLoop = clip.loopStart + 2646000;
    for (int i = from; i < to; ++i) {
      if (spawn != null && clip.looping && !voice.started && !voice.stopping
          && voice.position >= preLoop) {
        // The successor starts at loopStart and fades in while this one
        // fades out.
        final Voice next = new Voice(clip, false, clip.loopStart);
        next.gain = 0f;
        // 33075 frames is 0.75 s. The successor heads for the gain the outgoing voice was heading
        // for.
        next.fadeTo(voice.targetGain, 33075, false);
        next.delay = i;
        spawn.add(next);
        voice.started = true;
        voice.fadeTo(0f, 33075, true);
      }
      // The end check comes before the gain step, so reaching the clip end drops a voice even
      // mid-fade.
      if (voice.position >= clip.frameCount) {
        return true;
      }
      // Gain moves one step per frame toward the target.
      if (voice.gain != voice.targetGain) {
        if (voice.gain < voice.targetGain) {
          voice.gain = Math.min(voice.targetGain, voice.gain + voice.gainStep);
        } else {
          voice.gain = Math.max(voice.targetGain, voice.gain - voice.gainStep);
        }
      }
      // A stopping voice is dropped on the frame its gain reaches 0, before that frame is mixed.
      if (voice.stopping && voice.gain <= 0f) {
        return true;
      }
      final int frame = voice.position;
      bus[i * 2] += samples[frame * 2] * voice.gain;
      bus[i * 2 + 1] += samples[frame * 2 + 1] * voice.gain;
      voice.position = frame + 1;
    }
    return false;
  }

  /** A music voice that ran out on its own ends the requested music. */
  private void onVoiceEnded(Voice voice) {
    // Only a music voice that reached its end without being stopped clears the request. Stopped or
    // replaced voices leave musicId alone.
    if (voice.looping && !voice.stopping && musicId != null
        && musicId.equals(voice.clip.name)) {
      musicPending = false;
      musicId = null;
    }
  }

  // --- control ----------------------------------------------------------

  public void playAmbient(String trackId, float gain, int fadeMs) {
    synchronized (lock) {
      final int fade = msToSamples(fadeMs);
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        // This fades every non-music voice, crossfade successors included. A null trackId only
        // fades out.
        if (!voice.looping) {
          voice.fadeTo(0f, fade, true);
        }
      }
      ambientId = trackId;
      ambientGain = gain;
      // ambientFade is used for the fade-in of the voice started once the decode completes.
      ambientFade = fade;
      if (trackId != null) {
        queueLoad(trackId);
      }
    }
  }

  public void setAmbientGain(float gain, int fadeMs) {
    synchronized (lock) {
      // Stored so that a voice not yet started begins at the new gain.
      ambientGain = gain;
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        if (!voice.looping && !voice.stopping) {
          voice.fadeTo(gain, msToSamples(fadeMs), false);
        }
      }
    }
  }

  /** Fade the playing music voices to a new gain. */
  public void setMusicGain(float gain, int fadeMs) {
    synchronized (lock) {
      musicGain = gain;
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        if (voice.looping && !voice.stopping) {
          voice.fadeTo(gain, msToSamples(fadeMs), false);
        }
      }
    }
  }

  public void playMusic(String trackId, float gain, int fadeMs) {
    synchronized (lock) {
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        if (voice.looping) {
          // The old music fades over a fixed 400 ms (17640 frames), whatever fadeMs is.
          voice.fadeTo(0f, msToSamples(400), true);
        }
      }
      musicId = trackId;
      musicGain = gain;
      musicFade = msToSamples(fadeMs);
      // "Pending" covers the decode wait too - nothing can be playing yet.
      musicPending = trackId != null;
      if (trackId != null) {
        queueLoad(trackId);
      }
    }
  }

  public void stopMusic(int fadeMs) {
    synchronized (lock) {
      for (Iterator it = voices.iterator(); it.hasNext();) {
        final Voice voice = (Voice) it.next();
        if (voice.looping) {
          voice.fadeTo(0f, msToSamples(fadeMs), true);
        }
      }
      musicId = null;
      musicPending = false;
    }
  }

  public boolean isIdle() {
    synchronized (lock) {
      return voices.isEmpty() && ambientId == null && musicId == null;
    }
  }

  public boolean isMusicPending() {
    // Read without lock; volatile makes the latest write visible.
    return musicPending;
  }

  /** JSON fragment describing the voices, cached tracks and loader state. */
  public String describeState() {
    synchronized (lock) {
      final StringBuilder sb = new StringBuilder();
      sb.append("\"voices\":[");
      for (int i = 0; i < voices.size(); ++i) {
        final Voice voice = (Voice) voices.get(i);
        if (i > 0) {
          sb.append(',');
        }
        sb.append("{\"id\":\"").append(voice.clip.name)
            .append("\",\"music\":").append(voice.looping)
            .append(",\"pos\":").append(voice.position)
            .append(",\"gain\":")
            .append(Math.round(voice.gain * 1000f) / 1000.0)
            .append(",\"loopStart\":").append(voice.clip.loopStart)
            .append('}');
      }
      sb.append("],\"cached\":[");
      int n = 0;
      for (Iterator it = cache.keySet().iterator(); it.hasNext();) {
        if (n++ > 0) {
          sb.append(',');
        }
        sb.append('"').append(it.next()).append('"');
      }
      sb.append("],\"loading\":").append(loadQueue.size())
          .append(",\"musicPending\":").append(musicPending)
          .append(",\"framesRendered\":").append(framesRendered);
      return sb.toString();
    }
  }
}
