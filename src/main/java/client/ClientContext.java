package client;

/** What the client asks of its host (the Android activity): the server endpoint and screen metrics. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

	/** A value the client keeps on this device under key, null when none is kept. */
	String loadLocalClientPreference(String key);

	/** Keeps value under key on this device; false when it could not be written. */
	boolean storeLocalClientPreference(String key, String value);
}
