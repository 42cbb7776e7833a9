/*
 * Converts packed 0xRRGGBB pixels (top byte ignored) into RGBX, NV12 or I420 byte buffers. Each
 * method checks the destination length, then walks src row by row, reading index y * width + x, so
 * src needs at least width * height entries.
 */
package co.solvonix.cobrowse;

public abstract class ImageConverter {

    public static void toRgbx(final int[] src, byte[] dst, int width, int height) {
        // For a 2x2 image, dst must hold exactly 16 bytes. Four bytes are written per pixel in the
        // order R, G, B, then a zero filler.
        if (dst.length != width * height * 4) {
            throw new IllegalArgumentException(
                    "Destination array length must be " + width * height * 4 + " (width * height * 4).");
        }

        int dstIdx = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int pixel = src[y * width + x];
                dst[dstIdx++] = (byte) ((pixel & 0xff0000) >> 16);
                dst[dstIdx++] = (byte) ((pixel & 0xff00) >> 8);
                dst[dstIdx++] = (byte) (pixel & 0xff);
                dst[dstIdx++] = 0;
            }
        }
    }

    public static void toNv12(final int[] src, byte[] dst, int width, int height) {
        int yDstIdx = 0;
        // In NV12, a full Y plane of width * height bytes comes first, followed by interleaved U,V
        // pairs. For 4x2, chroma starts at 8 and two pairs end at 12, which equals 8 * 3 / 2.
        int uvDstIdx = width * height;
        if (dst.length != uvDstIdx * 3 / 2) {
            throw new IllegalArgumentException(
                    "Destination array length must be " + width * height * 3 / 2 + " (width * height * 3 / 2).");
        }

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int c = src[y * width + x];
                final int r = (c & 0xff0000) >> 16;
                final int g = (c & 0xff00) >> 8;
                final int b = (c & 0xff);

                // These are integer BT.601 weights. Because + binds tighter than >>, the 128
                // rounds before the shift. For white, 220 * 255 + 128 = 56228, which shifts to
                // 219, plus 16 gives 235. U and V come out at 128.
                final int Y = ((66 * r) + (129 * g) + (25 * b) + 128 >> 8) + 16;
                final int U = ((-38 * r) - (74 * g) + (112 * b) + 128 >> 8) + 128;
                final int V = ((112 * r) - (94 * g) - (18 * b) + 128 >> 8) + 128;

                dst[yDstIdx++] = (byte) Math.max(0, Math.min(255, Y));

                // Chroma comes from the top-left pixel of each 2x2 block, with no averaging.
                if (y % 2 == 0 && x % 2 == 0) {
                    dst[uvDstIdx++] = (byte) Math.max(0, Math.min(255, U));
                    dst[uvDstIdx++] = (byte) Math.max(0, Math.min(255, V));
                }
            }
        }
    }

    public static void toI420(final int[] src, byte[] dst, int width, int height) {
        int yDstIdx = 0;
        int uDstIdx = width * height;
        // The U and V planes are each a quarter of the Y plane. For 4x4, U starts at 16 and V at
        // 20, for 24 bytes in total.
        int vDstIdx = uDstIdx * 5 / 4;
        if (dst.length != width * height * 3 / 2) {
            throw new IllegalArgumentException(
                    "Destination array length must be " + width * height * 3 / 2 + " (width * height * 3 / 2).");
        }

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final int c = src[y * width + x];
                final int r = (c & 0xff0000) >> 16;
                final int g = (c & 0xff00) >> 8;
                final int b = (c & 0xff);

                final int Y = ((66 * r) + (129 * g) + (25 * b) + 128 >> 8) + 16;
                final int U = ((-38 * r) - (74 * g) + (112 * b) + 128 >> 8) + 128;
                final int V = ((112 * r) - (94 * g) - (18 * b) + 128 >> 8) + 128;

                // Each value is clamped to 0..255 before the byte cast, so it cannot wrap.
                dst[yDstIdx++] = (byte) Math.max(0, Math.min(255, Y));

                if (y % 2 == 0 && x % 2 == 0) {
                    dst[uDstIdx++] = (byte) Math.max(0, Math.min(255, U));
                    dst[vDstIdx++] = (byte) Math.max(0, Math.min(255, V));
                }
            }
        }
    }
}
