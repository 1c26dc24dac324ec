package com.jalnenor.newblur;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Desenfoque de un bitmap en Java puro: tres pasadas de caja (horizontal y vertical) sobre el array
 * de píxeles, que se acercan a un desenfoque gaussiano.
 */
public class Blur {

    private static final int PASADAS = 3;

    /**
     * Returns a new bitmap; the source is left untouched (the caller may recycle it). Radius 10
     * gives boxes of radius 4, about a gaussian of sigma 4.6.
     */
    public static Bitmap apply(Context context, Bitmap sentBitmap, int radius) {
        int ancho = sentBitmap.getWidth();
        int alto = sentBitmap.getHeight();
        int[] pixeles = new int[ancho * alto];
        sentBitmap.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);

        int caja = Math.max(1, Math.round(radius * 0.4f));
        int[] temporal = new int[pixeles.length];
        for (int i = 0; i < PASADAS; i++) {
            // Each pass writes its result transposed, so the second call blurs the columns.
            cajaTranspuesta(pixeles, temporal, ancho, alto, caja);
            cajaTranspuesta(temporal, pixeles, alto, ancho, caja);
        }

        Bitmap resultado = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        resultado.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        return resultado;
    }

    /**
     * Averages every pixel of each row of src (w x h) with its r neighbours on each side, edges
     * repeated, and stores the row as a column of dst (h x w). Running sums keep it linear in the
     * number of pixels whatever the radius.
     */
    private static void cajaTranspuesta(int[] src, int[] dst, int w, int h, int r) {
        int ventana = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int fila = y * w;
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[fila + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                rr += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((a / ventana) << 24) | ((rr / ventana) << 16) | ((g / ventana) << 8) | (b / ventana);
                int sale = src[fila + Math.max(x - r, 0)];
                int entra = src[fila + Math.min(x + r + 1, w - 1)];
                a += (entra >>> 24) - (sale >>> 24);
                rr += ((entra >> 16) & 0xff) - ((sale >> 16) & 0xff);
                g += ((entra >> 8) & 0xff) - ((sale >> 8) & 0xff);
                b += (entra & 0xff) - (sale & 0xff);
            }
        }
    }
}
