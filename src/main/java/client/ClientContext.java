package client;

import graphics.Sprite;

/** What the client asks of its host (the Android activity): the server endpoint and screen metrics. */
public interface ClientContext {

	String getServerHost();

	int getServerPort();

	/** The size in client pixels of a touch target px density-independent pixels wide. */
	int getTouchTargetClientPixels(int px);

	/** A PNG of the app's assets by name, decoded; null when there is none. */
	Sprite loadSprite(String name);
}
