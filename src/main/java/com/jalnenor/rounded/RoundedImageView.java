package com.jalnenor.rounded;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalnenor.R;

/**
 * ImageView que muestra su imagen con las esquinas redondeadas (rounded_cornerRadius) o como óvalo
 * (rounded_oval): cada imagen que recibe se envuelve en un RoundedDrawable.
 */
public class RoundedImageView extends ImageView {

    private float cornerRadius;
    private boolean oval;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_rounded_cornerRadius, 0);
        oval = a.getBoolean(R.styleable.RoundedImageView_rounded_oval, false);
        a.recycle();
        // The image set from XML (android:src) was applied before the attributes were known.
        setImageDrawable(getDrawable());
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        setImageDrawable(getDrawable());
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        setImageDrawable(getDrawable());
    }

    /**
     * setImageBitmap also ends here. A drawable that yields no bitmap is shown unchanged.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof RoundedDrawable) {
            RoundedDrawable rounded = (RoundedDrawable) drawable;
            rounded.setCornerRadius(cornerRadius);
            rounded.setOval(oval);
        } else if (drawable != null) {
            Bitmap bitmap = RoundedDrawable.drawableToBitmap(drawable);
            if (bitmap != null) {
                drawable = new RoundedDrawable(bitmap, cornerRadius, oval);
            }
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        setImageDrawable(resId != 0 ? getContext().getResources().getDrawable(resId) : null);
    }
}
