/*
 * Supplies fixed display values (a 346 by 512 base size, density 1, orientation 0, device type
 * "Phone") through static getters, plus one lazily created shared instance.
 */
package orsc;

public class DisplayConfig {
	private static volatile DisplayConfig instance;

	private DisplayConfig() {
		instance = this;
	}

	public static int getBaseWidth() { return 346; }
	public static int getBaseHeight() { return 512; }

	// Singleton access
	public static DisplayConfig getInstance() {
		// Double-checked locking: the volatile field lets this unlocked check see a fully built
		// instance, and the second check stops two threads each creating one.
		if(instance == null) {
			synchronized(DisplayConfig.class) {
				if(instance == null) {
					instance = new DisplayConfig();
				}
			}
		}
		return instance;
	}

	public static int getDensity() { return 1; }

	public static int getOrientation() { return 0; }

	public static String getDeviceType() { return "Phone"; }

	public void onScaleChanged(int oldScale) {
	}

	public void onReset() {
	}

	public enum ScalingMode {
		INTEGER_SCALING,
		BILINEAR_INTERPOLATION,
		BICUBIC_INTERPOLATION
	}
}
