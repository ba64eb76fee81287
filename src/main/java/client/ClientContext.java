package client;

/** What the client asks of its host (the Android activity): the server endpoint, screen metrics, the
 * loading screen and the definitions and art requests and reports. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

	/** A value the client saved on this device, or null. */
	String loadLocalClientPreference(String key);

	/** Saves a value on this device; false when it could not be saved. */
	boolean storeLocalClientPreference(String key, String value);

	/** The host asks for the definitions self-test (the served tables compared with the compiled ones). */
	boolean isDefinitionsSelfTestRequested();

	/** The host asks for the sprite-table dump. */
	boolean isArtDumpRequested();

	/** Shows step (1 connecting .. 3 art) and text on the loading screen. */
	void showLoadingProgress(int step, String text);

	/** The definitions load state, as JSON (DefinitionsLoader.getStateJson). */
	void publishDefinitionsState(String json);

	/** The art overlay state as JSON, and the sprite-table dump as ASCII when one was kept. */
	void publishArtState(String json, String dumpAscii);
}
