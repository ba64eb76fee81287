package client;

import graphics.Sprite;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** What the client asks of its host (the Android activity): the server endpoint and screen metrics. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

	/** A file the app ships (its assets), e.g. "worldmap/search.tsv". */
	InputStream openCacheResource(String path) throws FileNotFoundException;

	/** The image in the bytes, or null when they do not decode. */
	Sprite getSpriteFromByteArray(ByteArrayInputStream in);
}
