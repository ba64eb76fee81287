/*
 * Plays soundscape music and ambient audio on Android by feeding a shared SoundscapePlayer mixer
 * into an AudioTrack. The first getMixer call creates the mixer, with decodeSoundscape as its
 * loader, and starts a daemon thread running runOutputLoop. The play methods forward to the mixer
 * and notify lock to wake a waiting output thread. lock guards lazy creation, both suspend flags
 * and the wait/notify handshake, and while either flag is set the output thread releases its track
 * and idles.
 */
package orsc;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.sound.SoundscapePlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;

public abstract class SoundscapeAudio {
	private static final Object lock = new Object();
	private static boolean backgroundSuspended;
	private static boolean afkSuspended;
	private static SoundscapePlayer mixer;

	private static Thread outputThread;

	/**
	 * Decodes a cached scape MP3 into interleaved 16-bit stereo PCM; mono input is
	 * written to both channels.
	 */
	private static short[] decodeSoundscape(final String name) throws IOException {
		// Decodes only track 0 of audio/scape/<name>.mp3 under the client cache directory.
		final File file = new File(ClientConfig.F_CACHE_DIR, "audio" + File.separator + "scape" + File.separator + name
			+ ".mp3");
		final MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(file.getPath());
			final MediaFormat format = extractor.getTrackFormat(0);
			extractor.selectTrack(0);
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();

			int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// pre-allocate 64 seconds of 44.1 kHz stereo; grown as needed
			short[] out = new short[5644800];
			int outLen = 0;

			final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			while (true) {
				// Each pass queues at most one compressed sample and drains at most one decoded
				// buffer, waiting up to 10 ms for each, until the end-of-stream flag reaches the
				// output side.
				if (!inputDone) {
					final int inIndex = codec.dequeueInputBuffer(10_000);
					if (inIndex >= 0) {
						final java.nio.ByteBuffer inBuf = codec.getInputBuffer(inIndex);
						final int sample = extractor.readSampleData(inBuf, 0);
						if (sample < 0) {
							codec.queueInputBuffer(inIndex, 0, 0, 0,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							codec.queueInputBuffer(inIndex, 0, sample, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}

				final int outIndex = codec.dequeueOutputBuffer(info, 10_000);
				if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// The decoder's reported output format replaces the channel count taken from
					// the extractor.
					channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				} else if (outIndex >= 0) {
					final java.nio.ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
					final java.nio.ShortBuffer pcm = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
					final int sampleCount = info.size / 2;
					// info.size is in bytes, so halving it gives 16-bit samples, and mono doubles
					// the space needed. E.g. 4,608 mono bytes are 2,304 samples and 4,608 output
					// shorts.
					final int needed = channels == 1 ? outLen + sampleCount * 2 : outLen + sampleCount;
					if (needed > out.length) {
						final short[] grown = new short[Math.max(needed, out.length + out.length / 2)];
						System.arraycopy(out, 0, grown, 0, outLen);
						out = grown;
					}
					for (int i = 0; i < sampleCount; i++) {
						// The short view already starts at info.offset, so it is indexed from 0.
						final short value = pcm.get(i);
						out[outLen++] = value;
						if (channels == 1) {
							out[outLen++] = value; // mono -> dual-mono stereo
						}
					}
					codec.releaseOutputBuffer(outIndex, false);
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						break;
					}
				}
			}
			// expose only the samples actually decoded (stereo -> even length)
			final short[] exact = new short[outLen - (outLen & 1)];
			System.arraycopy(out, 0, exact, 0, exact.length);
			return exact;
		} finally {
			if (codec != null) {
				try {
					// A runtime failure from stop is ignored so that both releases still run.
					codec.stop();
				} catch (final RuntimeException ignored) {
				}
				codec.release();
			}
			extractor.release();
		}
	}

	public static boolean isPlaying() {
		// Calling this creates the mixer and starts the output thread if they don't exist yet.
		return getMixer().isMusicPending();
	}

	private static SoundscapePlayer getMixer() {
		synchronized (lock) {
			if (mixer == null) {
				// Created under lock, so concurrent first callers share one mixer and one output
				// thread. The thread is a daemon, so it does not keep the JVM alive.
				mixer = new SoundscapePlayer(SoundscapeAudio::decodeSoundscape);
			}
			if (outputThread == null) {
				outputThread = new Thread(SoundscapeAudio::runOutputLoop, "voidscape-soundscape-output");
				outputThread.setDaemon(true);
				outputThread.start();
			}
			return mixer;
		}
	}

	/**
	 * Pulls PCM from the mixer and writes it to an {@link android.media.AudioTrack}
	 * on its own daemon thread.
	 */
	private static void runOutputLoop() {
		android.media.AudioTrack track = null;
		// millis at which the mixer went idle; used to release the track after idle
		long silentSince = 0;
		final short[] buffer = new short[2048];
		while (true) {
			try {
				final SoundscapePlayer engine = mixer;
				// Idle when no mixer exists, the mixer has nothing to play, or playback is
				// suspended.
				final boolean idle = engine == null || engine.isIdle() || isSuspended();
				if (idle) {
					// silentSince is still 0 on the first idle pass, so an unsuspended track
					// always survives at least one more wait.
					if (track != null) {
						// while suspended release at once; otherwise after 2 s of idle
						if (isSuspended() || (silentSince != 0
							&& System.currentTimeMillis() - silentSince > 2_000)) {
							track.pause();
							track.flush();
							track.release();
							track = null;
						}
					}
					if (silentSince == 0) {
						silentSince = System.currentTimeMillis();
					}
					synchronized (lock) {
						// notifyAll from the play methods or the suspend setters cuts this wait
						// short.
						lock.wait(track == null ? 1000 : 50);
					}
					// while suspended stay dark and don't start a track;
					// otherwise fall through and keep rendering
					if (track == null || isSuspended()) {
						continue;
					}
				} else {
					silentSince = 0;
				}
				if (track == null) {
					// Built lazily, only once there is something to render: 44.1 kHz 16-bit stereo
					// streaming, with a buffer of at least 16,384 bytes (4,096 frames).
					final int minBuffer = android.media.AudioTrack.getMinBufferSize(44100,
						android.media.AudioFormat.CHANNEL_OUT_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT);
					track = new android.media.AudioTrack.Builder()
						.setAudioAttributes(new android.media.AudioAttributes.Builder()
							.setUsage(android.media.AudioAttributes.USAGE_GAME)
							.setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
							.build())
						.setAudioFormat(new android.media.AudioFormat.Builder()
							.setSampleRate(44100)
							.setChannelMask(android.media.AudioFormat.CHANNEL_OUT_STEREO)
							.setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
							.build())
						.setBufferSizeInBytes(Math.max(minBuffer, 4096 * 4))
						.setTransferMode(android.media.AudioTrack.MODE_STREAM)
						.build();
					track.play();
				}
				final SoundscapePlayer engine2 = mixer;
				if (engine2 == null) {
					continue;
				}
				// Renders 1,024 stereo frames into the 2,048-short buffer. In stream mode the
				// blocking write paces the loop to the playback rate.
				engine2.render(buffer, 1024);
				track.write(buffer, 0, buffer.length);
			} catch (final InterruptedException interrupted) {
				return;
			} catch (final Exception ex) {
				// Any other failure drops the track and retries after 2 s. An interrupt ends the
				// thread.
				System.out.println("Soundscape output stopped: " + ex);
				if (track != null) {
					try {
						track.release();
					} catch (final Exception ignored) {
					}
					track = null;
				}
				try {
					Thread.sleep(2000);
				} catch (final InterruptedException interrupted) {
					return;
				}
			}
		}
	}

	public static void playSoundscape(final String trackName, final float volume,
									  final int fadeDuration) {
		getMixer().playMusic(trackName, volume, fadeDuration);
		// Wakes the output thread so a track opens promptly instead of after the idle wait.
		wakeOutputThread();
	}

	public static void resumeBackground() {
		synchronized (lock) {
			backgroundSuspended = false;
			lock.notifyAll();
		}
	}

	public static void setAfkSuspended(final boolean suspended) {
		synchronized (lock) {
			afkSuspended = suspended;
			lock.notifyAll();
		}
	}

	public static void queueSound(final String trackName, final float volume,
								  final int fadeDuration) {
		getMixer().playAmbient(trackName, volume, fadeDuration);
		wakeOutputThread();
	}

	public static void setVolume(final float volume, final int fade) {
		getMixer().setAmbientGain(volume, fade);
	}

	public static void setFade(final float fade, final int fadeDuration) {
		getMixer().setMusicGain(fade, fadeDuration);
	}

	public static void stopChannel(final int fadeDuration) {
		getMixer().stopMusic(fadeDuration);
	}

	public static void suspendBackground() {
		synchronized (lock) {
			// No notify is needed, since the output thread checks isSuspended on every pass and
			// releases its track at once.
			backgroundSuspended = true;
		}
	}

	private static boolean isSuspended() {
		synchronized (lock) {
			return backgroundSuspended || afkSuspended;
		}
	}

	private static void wakeOutputThread() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public static String describeState() {
		final SoundscapePlayer engine = mixer;
		// mixer is read once before locking. The mixer's own description is spliced in after the
		// flags, inside the same braces.
		synchronized (lock) {
			final String shared = "\"backgroundSuspended\":" + backgroundSuspended
				+ ",\"afkSuspended\":" + afkSuspended;
			if (engine == null) {
				return "{\"backend\":\"android\",\"started\":false," + shared + "}";
			}
			return "{\"backend\":\"android\",\"started\":true," + shared + ","
				+ engine.describeState() + "}";
		}
	}
}
