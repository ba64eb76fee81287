package math;

/**
 * Fixed-point trigonometry. A full turn is 1024 steps and values are scaled by 32768.
 */
public final class Trig {
	/** sin(a) at [a] and cos(a) at [a + 1024], for a in 0..1023. */
	public static final int[] table = new int[2048];
	public static final int[] sinCos = table;
	public static final int[] trigTable = table;

	static {
		for (int a = 0; a < 1024; a++) {
			double radians = a * Math.PI * 2.0 / 1024.0;
			table[a] = (int) Math.round(Math.sin(radians) * 32768.0);
			table[a + 1024] = (int) Math.round(Math.cos(radians) * 32768.0);
		}
	}

	private Trig() {
	}

	public static int and(int a, int b) {
		return a & b;
	}
}
