package client;

import graphics.Sprite;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** What the client asks of its host (the Android activity): the server endpoint, screen metrics, the
 * loading screen and the definitions and art requests and reports. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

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

	/** A value the client keeps on this device under key, null when none is kept. */
	String loadLocalClientPreference(String key);

	/** Keeps value under key on this device; false when it could not be written. */
	boolean storeLocalClientPreference(String key, String value);

	/** A file the app ships (its assets), e.g. "worldmap/search.tsv". */
	InputStream openCacheResource(String path) throws FileNotFoundException;

	/** The image in the bytes, or null when they do not decode. */
	Sprite getSpriteFromByteArray(ByteArrayInputStream in);
}
