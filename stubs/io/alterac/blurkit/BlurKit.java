// Stand-in for blurkit: blurs a bitmap (or a view's drawing) with a box blur in plain Java.
package io.alterac.blurkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

public class BlurKit {
    private static BlurKit instance;

    public static void init(Context context) {
        if (instance == null) {
            instance = new BlurKit();
        }
    }

    public static BlurKit getInstance() {
        // Works without init, where blurkit's getInstance throws until init has been called.
        init(null);
        return instance;
    }

    /** Draws the view scaled by downscaleFactor into a bitmap and blurs it. */
    public Bitmap fastBlur(View view, int radius, float downscaleFactor) {
        int width = Math.max(1, (int) (view.getWidth() * downscaleFactor));
        int height = Math.max(1, (int) (view.getHeight() * downscaleFactor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        matrix.setScale(downscaleFactor, downscaleFactor);
        canvas.setMatrix(matrix);
        view.draw(canvas);
        return blur(bitmap, radius);
    }

    /** One horizontal and one vertical box-blur pass of the given radius. */
    public Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        // Box blur of any radius; blurkit runs a RenderScript Gaussian capped at radius 25 and
        // writes the result into src.
        pixels = pass(pass(pixels, w, h, radius, 1, w), w, h, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // Averages each pixel with its neighbours along one axis: step is the offset between
    // neighbours, lineStep the offset between lines.
    private static int[] pass(int[] in, int w, int h, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        int length = step == 1 ? w : h, lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
