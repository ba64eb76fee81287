package orsc;

/** Handed through to the loaders that run for the client (DefinitionsLoader, ArtOverlayCache). */
public final class ClientThreadHandle {

	final GameClient client;

	ClientThreadHandle(GameClient client) {
		this.client = client;
	}
}
