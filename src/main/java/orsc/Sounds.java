package orsc;

/** Sound effects by name, played as the interface sounds are (SoundPlayer: one folder, the player's sound toggle). */
final class Sounds {

	private Sounds() {
	}

	static void play(String name) {
		SoundPlayer.play(name);
	}
}
