package unnamed;

/**
 * Recolours car textures.
 */
public final class TexturePalette {
    /**
     * Turns the hue of each pixel by the given degrees, in place: a rotation of the colour about
     * the grey axis, which keeps grey pixels and alpha as they are.
     */
    public static void remap(int degrees, int[] pixels) {
        float c = GameUtils.cosDeg(degrees);
        // 0.57735026 is 1/sqrt(3), the length of each part of the unit grey axis (1,1,1)/sqrt(3).
        float s = GameUtils.sinDeg(degrees) * 0.57735026F;
        // At 120 degrees, same is 0, ahead is 1 and behind is 0, so red takes blue's value, green
        // takes red's and blue takes green's.
        float same = c + (1.0F - c) / 3.0F;
        float ahead = (1.0F - c) / 3.0F + s;
        float behind = (1.0F - c) / 3.0F - s;
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 255;
            int g = (pixels[i] >> 8) & 255;
            int b = pixels[i] & 255;
            // The top byte is kept as it is, so alpha never changes.
            pixels[i] = (pixels[i] & 0xFF000000)
                | clamp(same * r + behind * g + ahead * b) << 16
                | clamp(ahead * r + same * g + behind * b) << 8
                | clamp(behind * r + ahead * g + same * b);
        }
    }

    private static int clamp(float value) {
        // The cast cuts toward zero, then the result is held to 0..255.
        return Math.max(0, Math.min(255, (int) value));
    }
}
