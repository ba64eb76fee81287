package orsc;

/** Sound effects by name, played through the app's sound path (SoundscapeAudio); silent when a sound does not ship. */
final class Sounds {

	private Sounds() {
	}

	static void play(String name) {
		if (GameClient.hasSound(name)) {
			SoundscapeAudio.queueSound(name, 1f, 0);
		}
	}
}
