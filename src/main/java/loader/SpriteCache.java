package loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import graphics.Sprite;
import java.io.File;
import java.io.InputStream;

/** Decodes image files (PNG) into sprites; a file that is missing or does not decode gives null. */
public final class SpriteCache {

	private SpriteCache() {
	}

	public static Sprite load(File file) {
		return file.isFile() ? decode(BitmapFactory.decodeFile(file.getPath())) : null;
	}

	public static Sprite decode(InputStream in) {
		return decode(BitmapFactory.decodeStream(in));
	}

	/** Fully transparent pixels become 0, the sprite's transparent value. */
	private static Sprite decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] >>> 24 == 0) {
				pixels[i] = 0;
			}
		}
		return new Sprite(pixels, width, height);
	}
}
