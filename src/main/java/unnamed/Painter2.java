package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers that need the pixel API: translucent fills, tinted and scaled images.
 */
public final class Painter2 {
    private Painter2() {
    }

    // Blends an ARGB colour over the rectangle.
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // w must be positive, since it sizes the row buffer.
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            // One row at a time, so the buffer is only w ints; true makes the alpha blend.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    // A new image of img's size whose every pixel is argb.
    public static Image applyTint(Image img, int argb) {
        // Only the size of img is used, not its pixels.
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // A nearest-neighbour scaled copy of img.
    public static Image scaleImage(Image img, int w, int h) {
        int srcW = img.getWidth();
        int srcH = img.getHeight();
        // A non-positive size returns img itself, unscaled.
        if (w <= 0 || h <= 0) {
            return img;
        }
        int[] src = new int[srcW * srcH];
        img.getRGB(src, 0, srcW, 0, 0, srcW, srcH);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Example: srcH 10 and h 4 map y = 3 to source row 7.
            int row = (y * srcH / h) * srcW;
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[row + x * srcW / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }
}
