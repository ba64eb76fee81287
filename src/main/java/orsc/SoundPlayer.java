package orsc;

import android.media.MediaPlayer;
import java.io.File;
import java.io.IOException;

/**
 * Plays a short interface sound: the file audio/NAME.mp3 in the cache folder, next to the
 * soundscape's tracks. Silent while sound is off or when the file is absent (no sound ships).
 */
public final class SoundPlayer {

	private SoundPlayer() {
	}

	/** Off until the player turns sound on (GameClient.toggleSound). */
	public static volatile boolean enabled;

	/** The sound's file: audio/NAME.mp3 in the cache folder. */
	static File file(String name) {
		return new File(ClientConfig.F_CACHE_DIR, "audio" + File.separator + name + ".mp3");
	}

	public static void play(String name) {
		File file = file(name);
		if (!enabled || !file.isFile()) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			player.setOnCompletionListener(MediaPlayer::release);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			player.release();
		}
	}
}
