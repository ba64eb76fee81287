package definitions;

/**
 * A floor overlay row (tile definition): the texture it shows (a texture id, a packed 5-5-5 colour
 * as -1 - rgb, or 12345678 for none), its type and whether it blocks walking (0 walkable).
 */
public class FloorDef {
	public int texture;
	public int type;
	public int blockingType;

	public int getTexture() {
		return texture;
	}

	public int getType() {
		return type;
	}

	public int getBlockingType() {
		return blockingType;
	}

	public int getBlocking() {
		return getBlockingType();
	}
}
