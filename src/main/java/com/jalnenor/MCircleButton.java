/*
 * Draws a round button: a filled circle, a pie-shaped progress wedge over it, and the image of the
 * base view on top. A translucent ring around the circle grows and shrinks through an
 * ObjectAnimator while the button is pressed. Geometry is computed in onSizeChanged from the view
 * size and the ring width set in init, and onDraw reads it. The progress percentage comes from
 * UpdateBinding, which reads a bound property of a data-context object and also hides the button
 * when it has no click target.
 */
package com.jalnenor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class MCircleButton extends MImageView {

    /**
     * Fill paint for the main circle; setPressed swaps its colour between defaultColor and
     * pressedColor.
     */
    private Paint circlePaint;
    /**
     * Fill paint for the progress wedge, always green.
     */
    private Paint circleProgressPaint;
    /**
     * Stroked paint for the pressed ring, in the button colour at alpha 75 of 255.
     */
    private Paint focusPaint;

    private int centerX;
    private int centerY;
    private int outerRadius;
    /**
     * Radius of the ring's stroke centre at rest; animationProgress is added to it while pressed.
     */
    private int pressedRingRadius;

    private int pressedRingWidth;

    private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;
    private static final int PRESSED_COLOR_LIGHTUP = 10;
    private static final int PRESSED_RING_ALPHA = 75;
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 6;

    private int pressedColor;
    /**
     * Property name taken from a "{Binding name}" attribute; null when the attribute is missing or
     * has no brace.
     */
    private String BindingProgress;
    private int defaultColor = Color.BLACK;
    
    private float animationProgress;
    private ObjectAnimator pressedAnimator;


    public MCircleButton(Context context) {
        super(context);
        init(context, null);
    }

    public MCircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MCircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The null check covers calls that arrive before init has created the paint.
     */
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (circlePaint != null) {
            // instead of modifying the whole image, we just change the color but keep the shape
            circlePaint.setColor(pressed ? pressedColor : defaultColor);
        }
        // Only the ring is animated; the colour switch above is immediate.
        if (pressed)
            showPressedRing();
        else
            hidePressedRing();
    }

    /**
     * Layers are drawn back to front: ring, circle, wedge, then the image from super.onDraw so it
     * stays visible.
     */
    protected void onDraw(Canvas canvas) {
        // fill
         canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
         // The circle is inset by one ring width, which leaves the outer band free for the ring to
         // grow into.
         canvas.drawCircle(centerX, centerY, outerRadius - pressedRingWidth, circlePaint);
         
         // The wedge starts at 12 o'clock (-90 degrees) and sweeps clockwise. For example, 25
         // gives a 90-degree quarter, and 100 or more gives a full disc.
         if (percentage>0){
     		int xi = centerX-(outerRadius-pressedRingWidth);
     		int ancho = (outerRadius-pressedRingWidth)*2;
     		int yi = centerY-(outerRadius-pressedRingWidth);
     		rect.set(xi,yi,xi+ancho,yi+ancho);
     		canvas.drawArc(rect, -90,   (360*percentage/100) , true,
     				circleProgressPaint);
     	}

        super.onDraw(canvas);
    }
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    RectF rect = new RectF();
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // circle fills the entire canvas
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        // For example, 100 by 80 with a 6 px ring gives outerRadius 40, circle radius 34 and ring
        // radius 31. The 6 px stroke then covers 28 to 34 at rest and 34 to 40 at full progress 6.
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * The animator calls this setter by the property name "animationProgress", so renaming it
     * breaks the animation.
     */
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * Must run after init has created both paints.
     */
    public void setColor(int color) {
        defaultColor = color;
        pressedColor = getHighlightColor(color, PRESSED_COLOR_LIGHTUP);

        circlePaint.setColor(defaultColor);

        focusPaint.setColor(defaultColor);
        focusPaint.setAlpha(PRESSED_RING_ALPHA);
        invalidate();
    }

    /**
     * Always starts from the full width, even if the grow animation was cut short.
     */
    private void hidePressedRing() {
        // shrink the ring from its full width back to 0
        pressedAnimator.setFloatValues(pressedRingWidth, 0f);
        pressedAnimator.start();
    }

    /**
     * Starts from the current value, so a quick re-press continues from where the shrink stopped.
     */
    private void showPressedRing() {
        // grow the ring from its current size to its full width
        pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
        pressedAnimator.start();
    }

    private void init(Context context, AttributeSet attrs) {
    	
    	TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.Binds);	
        
        try{
		    // A missing attribute makes data null; the catch below then leaves BindingProgress
		    // null.
		    String data = a.getString(R.styleable.Binds_BindingProgress);
			if (data.startsWith("{")){
	    		String binding =  data.toString().replace("Binding", "").replace("{","").replace("}", "").trim();
	    		BindingProgress=binding;
	    	}
            
        }catch(Exception e){}
        a.recycle();
    	
        setFocusable(true);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setClickable(true);
        circleProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleProgressPaint.setStyle(Paint.Style.FILL);
        circleProgressPaint.setColor(Color.GREEN);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);
        pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP, getResources().getDisplayMetrics());

        // This local shadows the field; setColor below is what stores it in the field.
        int defaultColor = Color.BLACK;
        if (attrs!=null){
            TypedArray circleButtonAttrs = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            defaultColor = circleButtonAttrs.getColor(R.styleable.CircleButton_cb_color, defaultColor);
            pressedRingWidth = (int) circleButtonAttrs.getDimension(R.styleable.CircleButton_cb_pressedRingWidth,pressedRingWidth);
            circleButtonAttrs.recycle();
        }
        // Called after the attributes are read so that cb_color wins over black.
        setColor(defaultColor);

        // Set after cb_pressedRingWidth may have changed the width.
        focusPaint.setStrokeWidth(pressedRingWidth);

        int pressedAnimationTime = getResources().getInteger(ANIMATION_TIME_ID);
        // The 0-to-0 values are placeholders that show and hide replace before each start.
        pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        pressedAnimator.setDuration(pressedAnimationTime);
        
    	forceClickEvent(this.GlobalOnClick,this.GlobalOnLongClick);
    }

    /**
     * Adds the amount to each colour channel, clamped at 255. For example, 0xFF202020 with 10
     * gives 0xFF2A2A2A. Alpha is kept.
     */
    private int getHighlightColor(int color, int amount) {
        return Color.argb(
                Math.min(255, Color.alpha(color)),
                Math.min(255, Color.red(color) + amount),
                Math.min(255, Color.green(color) + amount),
                Math.min(255, Color.blue(color) + amount));
    }
    public float percentage=0;
    /**
     * An id such as "order.items[2]" strips the index, reads "order" from the data context, reads
     * its "items" property, then takes element 2. Visibility follows whether that object has the
     * click property. The percentage is set only when bind names BindingProgress or "[ALL]", and a
     * non-numeric value gives 0. Returns false when bind does not match; otherwise returns what
     * the base class returned.
     */
    @Override
    public Object UpdateBinding(String id,String bind) {
    	
    	Object value = super.UpdateBinding(id, bind);
    	try{
    		if (id == null || "".equals(id)) return false;
            int posicion = -1;
            int index = id.indexOf("[");
            if (index>-1){
            	String pos = id.substring(index+1);
            	id = id.substring(0,index);
            	String s = pos.substring(0,pos.indexOf("]"));
            	try{posicion = Integer.parseInt(s);}catch(Exception e){}
            } 
            index = id.lastIndexOf(".");
            Object evaluator = null;
            if (index>-1){
            	evaluator = activity.getDefaultDataContext().get(id.substring(0,index));
                evaluator = Tools.getValueOf(evaluator, id.substring(index+1));
            }else{
            	evaluator = activity.getDefaultDataContext().get(id);
            } 
            if (posicion>-1){
            	try{
            		ArrayList<Object> data = (ArrayList<Object>)evaluator;
                	evaluator = data.get(posicion);
            	}catch(Exception e){}
            }
            
    		if (Tools.getValueOf(evaluator, this.onClickSTRING)==null){
    			setVisibility(INVISIBLE);
    		}else{
    			if (getVisibility()==INVISIBLE) setVisibility(VISIBLE);
    		}
            
    		if (BindingProgress!=null && (bind.equals(BindingProgress) || bind.equals("[ALL]"))){
    			if (!empty.equals(BindingProgress)){
            		String valor = Tools.getValueOf(evaluator, BindingProgress).toString();
            		try{
            			percentage = Float.parseFloat(valor);
            		}catch(Exception e){percentage=0;}
            		 invalidate();
            	}
            }else{
            	value = false;
            }
    	}catch(Exception e){}
    	return value;
    }
}
