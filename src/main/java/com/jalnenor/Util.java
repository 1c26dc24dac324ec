package com.jalnenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Ayudas de MImageView para la cabecera desenfocada.
 */
public class Util {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap reduced by downSampling (3 turns 300x150 into
     * 100x50); never smaller than 1x1.
     */
    public static Bitmap drawViewToBitmap(View view, int width, int height, int downSampling) {
        float escala = 1f / downSampling;
        int anchoBmp = Math.max(1, (int) (width * escala));
        int altoBmp = Math.max(1, (int) (height * escala));
        Bitmap bitmap = Bitmap.createBitmap(anchoBmp, altoBmp, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(escala, escala);
        // The view draws from its own origin, whatever its scroll.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
