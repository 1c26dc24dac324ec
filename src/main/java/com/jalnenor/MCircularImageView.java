package com.jalnenor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * MCircleImageView cuya imagen se recorta al círculo (u óvalo) que dibuja su borde.
 */
public class MCircularImageView extends MCircleImageView {

    private final Path recorte = new Path();
    private final RectF area = new RectF();

    public MCircularImageView(Context context) {
        super(context);
    }

    public MCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clips to the same shape as the border: the view's oval when mcircle_oval is true, otherwise a
     * circle whose radius is half the width, centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float ancho = getWidth();
        float alto = getHeight();
        recorte.reset();
        if (oval) {
            area.set(0, 0, ancho, alto);
            recorte.addOval(area, Path.Direction.CW);
        } else {
            recorte.addCircle(ancho / 2, alto / 2, ancho / 2, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(recorte);
        super.onDraw(canvas);
        canvas.restore();
    }
}
