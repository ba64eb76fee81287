package textures;

import entity.BaseDef;

/** A ground or wall texture row: its name, description and the sprite that draws it (-1: the default one). */
public class TextureDef extends BaseDef {
	public int sprite;

	/** The sprite id of this texture, or defaultSpriteId when it names none. */
	public int resolveSpriteId(int defaultSpriteId) {
		return sprite >= 0 ? sprite : defaultSpriteId;
	}
}
