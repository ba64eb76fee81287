/*
 * Adds a colored elliptical glow onto packed RGB pixels in place, brightest at the center and
 * fading to nothing at the ellipse edge.
 */
package app.lighting;

public abstract class LightBlender
{

	public static void blendLight(int[] rgb, int stride, int width, int height, int centerX, int centerY, int radiusX, int radiusY, int glowColor, int strengthMilli)
	{
		if (radiusX <= 0 || radiusY <= 0 || strengthMilli <= 0) return;
		int lightR = glowColor >> 16 & 255;
		int lightG = glowColor >> 8 & 255;
		int lightB = glowColor & 255;
		// The bounds are clamped to the image, so a partly off-screen glow draws only its visible
		// part, and a fully off-screen one runs no iterations.
		int startX = Math.max(0, centerX - radiusX);
		int endX = Math.min(width - 1, centerX + radiusX);
		int startY = Math.max(0, centerY - radiusY);
		int endY = Math.min(height - 1, centerY + radiusY);
		long radiusX2 = (long) radiusX * radiusX;
		long radiusY2 = (long) radiusY * radiusY;
		for (int y = startY; y <= endY; ++y)
		{
			long dy = (long) (y - centerY);
			long ellipseY = dy * dy * radiusX2;
			int offset = y * stride;
			for (int x = startX; x <= endX; ++x)
			{
				long dx = (long) (x - centerX);
				// The scaled squared distance is (dx²/rx² + dy²/ry²) × 1,024, and pixels at 1,024
				// or more lie outside the ellipse.
				long normalized = (dx * dx * radiusY2 + ellipseY << 10) / (radiusX2 * radiusY2);
				if (normalized >= 1_024) continue;
				int fade = 1_024 - (int) normalized;
				int index = offset + x;
				int base = rgb[index];
				// At the center fade is 1,024, so strength equals strengthMilli; where fade is 512
				// it drops to a quarter.
				int strength = strengthMilli * fade * fade >> 20;
				int r = Math.min(255, (base >> 16 & 255) + (lightR * strength >> 8));
				int g = Math.min(255, (base >> 8 & 255) + (lightG * strength >> 8));
				int b = Math.min(255, (base & 255) + (lightB * strength >> 8));
				// Each channel saturates at 255, and the top byte is written as zero.
				rgb[index] = r << 16 | g << 8 | b;
			}
		}
	}
}
