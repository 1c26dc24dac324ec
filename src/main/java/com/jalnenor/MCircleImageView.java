/*
 * Draws the base image and then a stroked outline around it, either an oval filling the measured
 * bounds or a circle sized by the shorter side. Width, colour and shape come from the mcircle
 * attributes read once in init, and the bounds are refreshed on every measure.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * MCircleImageView es una imagen que se muestra de forma Circular, puede ser ovalada o circular
 */
public class MCircleImageView extends MImageView {

    /**
     * Replaced in init by the mcircle_oval attribute, which defaults to true.
     */
    boolean oval = false;
    Paint circlePaint;
    Rect bound = new Rect();

    public MCircleImageView(Context context) {
        super(context);
        init(context,null);
    }

    public MCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public MCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    void init(Context context,AttributeSet attrs){
  	  TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.mcircle);
        // Stroke width in pixels, read as a plain integer, not a dimension.
        int anchoLinea = a.getInt(R.styleable.mcircle_mcircle_ancholinea, 0);
        int color = a.getColor(R.styleable.mcircle_mcircle_color,Color.BLACK);
        oval = a.getBoolean(R.styleable.mcircle_mcircle_oval,true);
  	  
  	  circlePaint = new Paint();
        circlePaint.setStrokeWidth(anchoLinea);
  	  circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(color);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        
    }

    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        // Recomputed on each measure so onDraw uses the current size.
        bound = new Rect(0,0,getMeasuredWidth(),getMeasuredHeight());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is drawn after the image so it sits on top.
        super.onDraw(canvas);
        try {
			if (oval){
			    // Inset by half the stroke so the whole stroke stays inside the view. For example,
			    // 100 by 60 with stroke 4 gives the oval 2,2 to 98,58.
			    RectF rectF = new RectF(bound.left + circlePaint.getStrokeWidth() / 2, bound.top + circlePaint.getStrokeWidth() / 2, bound.right - circlePaint.getStrokeWidth() / 2, bound.bottom - circlePaint.getStrokeWidth() / 2);
			    canvas.drawOval(rectF,circlePaint);
			}else{
			  // The radius comes from the shorter side. For example, 100 by 60 and stroke 4 give a
			  // radius of 28.
			  canvas.drawCircle(bound.centerX(),bound.centerY(), Math.min(bound.centerX(), bound.centerY()) - circlePaint.getStrokeWidth() / 2, circlePaint);
			}
	  } catch (Exception e) {
	  }
    }
}
