package assets;

import graphics.Sprite;

/** A custom texture's frames, as the custom sprites hold them under "textures". */
public final class TextureSet {

	/** One frame of a texture. */
	public static final class Frame {
		private final Sprite sprite;

		public Frame(Sprite sprite) {
			this.sprite = sprite;
		}

		public Sprite getSprite() {
			return sprite;
		}
	}

	private final Frame[] frames;

	public TextureSet(Frame[] frames) {
		this.frames = frames;
	}

	public Frame[] getFrames() {
		return frames;
	}
}
