package client;

/** What the client asks of its host (the Android activity): the server endpoint and screen metrics. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

	/** A value the client saved on this device, or null. */
	String loadLocalClientPreference(String key);

	/** Saves a value on this device; false when it could not be saved. */
	boolean storeLocalClientPreference(String key, String value);
}
