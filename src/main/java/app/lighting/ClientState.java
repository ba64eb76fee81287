package app.lighting;

import java.util.BitSet;
import orsc.ClientConfig;

/** The client's state that the world lights read. */
final class ClientState {
	/** The client's options that are on; 161 and 162 together mean night. */
	static final BitSet options = new BitSet();

	private ClientState() {
	}

	/** Lighting needs memory: a device low on it draws none. */
	static boolean lightingAllowed() {
		return !ClientConfig.isLowMemory();
	}

	/** 0 no lights, 1 a low-end device, 2 full detail. */
	static int lightMode() {
		return !lightingAllowed() ? 0 : ClientConfig.isLowEndDevice() ? 1 : 2;
	}

	/** The region's look mode (WorldLook): 0 outside, 1 interior, 2 overlay, 3 underground, 4 region map. */
	static int surfaceMode() {
		return WorldLook.currentModeValue();
	}

	/** The scene's colours failed and are latched off for the run. */
	static boolean isLatchedOff() {
		return WorldLook.isLatchedOff();
	}

	static boolean isOptionSet(int option) {
		return options.get(option);
	}
}
