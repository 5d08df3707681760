/*
 * Blurs a bitmap by running a sliding-window box blur over every row and then every column, three
 * times over, on an int pixel array that is finally written back into the bitmap.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;

/**
 * 图片模糊：横向、纵向各做三次盒式模糊，效果接近高斯模糊。
 */
public final class StackBlur {

    private StackBlur() {
    }

    /**
     * @param source           原图
     * @param radius           模糊半径（像素），小于 1 时原样返回
     * @param canReuseInBitmap 为 true 且原图可修改时直接写回原图，否则写到一份拷贝里
     * @return 模糊后的图；原图为 null 时为 null
     */
    public static Bitmap blur(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null) {
            return null;
        }
        // A copy is made unless reuse is allowed and the source is mutable, so an immutable source
        // is never written to.
        Bitmap bitmap = canReuseInBitmap && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        // Each pass blurs rows from pixels into buffer and columns back into pixels, so the result
        // ends up in pixels. The in and out arrays must differ because the window keeps reading
        // the input while it writes.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 一维盒式模糊：horizontal 为 true 时按行，否则按列；边缘像素向外延伸
     */
    static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int window = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // Each channel keeps its own running sum; alpha is taken with >>> so it stays 0–255
            // instead of turning negative.
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // The first window is centred on index 0, with positions below 0 clamped to the edge
            // pixel.
            for (int i = -r; i <= r; i++) {
                int p = in[index(line, clamp(i, len), w, horizontal)];
                sa += p >>> 24;
                sr += (p >> 16) & 0xff;
                sg += (p >> 8) & 0xff;
                sb += p & 0xff;
            }
            // After writing position i, the pixel at i-r leaves the window and the one at i+r+1
            // enters, so each output costs one add and one subtract whatever the radius. Example
            // for one channel, r=1, row 10,20,30,40: the first sum is 10+10+20=40, giving 13; then
            // 10 leaves and 30 enters, the sum becomes 60, giving 20.
            for (int i = 0; i < len; i++) {
                // Integer division truncates each channel average.
                out[index(line, i, w, horizontal)] = ((sa / window) << 24) | ((sr / window) << 16)
                        | ((sg / window) << 8) | (sb / window);
                int pOut = in[index(line, clamp(i - r, len), w, horizontal)];
                int pIn = in[index(line, clamp(i + r + 1, len), w, horizontal)];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                sb += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // Column mode walks down a column by stepping w through the row-major array.
        return horizontal ? line * w + i : i * w + line;
    }
}
