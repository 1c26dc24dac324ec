/*
 * A TextView that animates dots. Each attach starts a low-priority thread that wakes every 400 ms
 * and posts a step to the UI thread. Each step appends "." while the text is shorter than 4
 * characters and otherwise clears it, giving "", ".", "..", "...", "....". Detach interrupts the
 * thread.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Es un TextView que muestra puntos suspensivos animados, simulando el efecto que te dice que esta cargando
 * @see MTextView
 */
public class MLoadingTextView extends MTextView {

	public MLoadingTextView(Context context) {
		super(context);
	}

	public MLoadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MLoadingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	String fixedText = "";
	
	MThread update;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Stops any earlier thread so that only one ticker updates the text.
		if(update!=null){
			update.interrupt();
		}
		update = new MThread(){
			@Override
			public void run() {
				super.run();
				try {
					// An interrupt during sleep throws InterruptedException, which ends the loop
					// through the catch.
					while (!isInterrupted()) {
						sleep(400);
						post(new Runnable() {
							
							public void run() {
								// The length counts any existing text, so a starting text of 4 or
								// more characters is cleared on the first tick.
								if(getText().length()<4){
									setText(getText()+".");
								}else{
									setText("");
								}
							}
						});
					}
				} catch (Exception e) {}
			}
		};
		update.setPriority(Thread.MIN_PRIORITY);
		update.start();
	}
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        update.interrupt();// Mata el thread actual
    }
	
	static class MThread extends Thread{
		
	}
	
}
