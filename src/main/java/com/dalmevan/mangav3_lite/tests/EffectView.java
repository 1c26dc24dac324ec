/*
 * Draws a full-size overlay that shows a background image with a transparent circular hole, and
 * animates the hole's radius to reveal or cover whatever lies beneath the view. reveal and hide
 * store the circle centre, set up a clearing paint and an offscreen bitmap with its canvas, then
 * start an Animation. The animation's initialize computes the distance from the centre to the
 * farthest corner, and its applyTransformation moves the shared radius field and invalidates.
 * onDraw repaints the offscreen bitmap from the background (or white), clears the circle and
 * copies the result to the screen. Animation events go to one optional listener, which also gets
 * onAnimationEnd(null) when setup throws.
 */
package com.dalmevan.mangav3_lite.tests;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dalmevan.mangav3_lite.R;

public class EffectView extends View {

	/**
	 * Duration in milliseconds passed to setDuration for both reveal and hide; changing it affects
	 * only animations started afterwards.
	 */
	int AnimationTime = 500;
	/**
	 * Decides which branch of the switch in reveal and hide runs; TRANSPARENT_HOLE is the only
	 * branch that draws anything.
	 */
	RevealMode revealMode = RevealMode.TRANSPARENT_HOLE;
	/**
	 * Current hole radius in pixels, written by the running animation and read by onDraw.
	 */
	int radius = 0;

	/**
	 * Optional; every forwarding call checks it for null first.
	 */
	Animation.AnimationListener mAnimationListener = null;

	public EffectView(Context context) {
		super(context);
		init(context, null);
	}

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EffectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@SuppressLint("NewApi")
	public EffectView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	/**
	 * Returns this so calls can be chained, e.g. setRevealAnimationTime(300).reveal(x, y).
	 */
	public EffectView setRevealAnimationTime(int time) {
		this.AnimationTime = time;
		return this;
	}

	void init(Context context, AttributeSet attrs) {
		// Clears the will-not-draw flag so the framework calls onDraw for this view.
		this.setWillNotDraw(false);

	}

	public void setAnimationListener(Animation.AnimationListener listener) {
		this.mAnimationListener = listener;
	}

	/**
	 * Starts growing the hole from radius 0 at (x, y), given in this view's coordinates. If the
	 * view has no measured width or height yet, it only turns invisible, since a zero-size bitmap
	 * cannot be created.
	 */
	public EffectView reveal(int x, int y) {
		if (this.getMeasuredWidth() != 0 && this.getMeasuredHeight() != 0) {
			try {
				this.requestLayout();
				// The centre must be stored before startAnimation, because the animation's
				// initialize reads x and y to size the circle.
				this.x = x;
				this.y = y;
				switch (this.revealMode) {
					case TRANSPARENT_HOLE:
						this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						this.mPaint.setStrokeWidth(4f);
						this.mPaint.setStyle(Paint.Style.FILL);
						// CLEAR makes drawCircle erase the bitmap's pixels to transparent instead
						// of painting over them.
						this.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						// The offscreen bitmap is reused across reveals, so it keeps the size
						// measured when it was first created.
						if (this.mBitmap == null) {
							this.mBitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
							this.mCanvas = new Canvas(this.mBitmap);
						}

						Animation revealAnimation = new Animation() {

							int nextRadious = 0;
							double hipotenusa;

							@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {
								super.applyTransformation(interpolatedTime, t);
								// The radius grows linearly with interpolated time, e.g. 0.5 of a
								// 1739 px span gives 869.
								nextRadious = (int) (interpolatedTime * hipotenusa);
								// Invalidating only when the integer radius changes skips redraws
								// that would look identical.
								if (nextRadious != EffectView.this.radius) {
									EffectView.this.radius = nextRadious;
									EffectView.this.invalidate();
								}
							}

							@Override
							public void initialize(int width, int height, int parentWidth,
												   int parentHeight) {
								super.initialize(width, height, parentWidth, parentHeight);

								// On each axis this takes the distance to the farther edge, so the
								// final circle covers the farthest corner. Example: in a 1080x1920
								// view with centre (200, 1500), w = 1080 - 200 = 880, h = 1500,
								// and hipotenusa = sqrt(880² + 1500²) ≈ 1739.
								int h = EffectView.this.getMeasuredHeight();
								if (EffectView.this.y < h / 2) h -= EffectView.this.y;
								else h = EffectView.this.y;
								int w = EffectView.this.getMeasuredWidth();
								if (EffectView.this.x < w / 2) w -= EffectView.this.x;
								else w = EffectView.this.x;

								hipotenusa = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
							}

							@Override
							public boolean willChangeBounds() {
								return super.willChangeBounds();
							}

						};
						revealAnimation.setDuration(AnimationTime);
						revealAnimation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// Each callback is forwarded unchanged to the optional listener.
								if (EffectView.this.mAnimationListener != null) {
									EffectView.this.mAnimationListener.onAnimationStart(animation);
								}
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								if (EffectView.this.mAnimationListener != null) {
									EffectView.this.mAnimationListener.onAnimationEnd(animation);
								}
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								if (EffectView.this.mAnimationListener != null) {
									EffectView.this.mAnimationListener.onAnimationRepeat(animation);
								}
							}
						});
						this.startAnimation(revealAnimation);
						break;
					default:
						break;
				}
			} catch (OutOfMemoryError ex) {
				// On failure the listener still gets onAnimationEnd, with a null animation, so a
				// caller waiting for the end still hears of it. The bitmap is also released, so
				// onDraw draws nothing.
				if (EffectView.this.mAnimationListener != null) {
					EffectView.this.mAnimationListener.onAnimationEnd(null);
				}
				if (this.mBitmap != null) {
					this.mBitmap.recycle();
					this.mBitmap = null;
				}
			} catch (Exception ex) {
				if (EffectView.this.mAnimationListener != null) {
					EffectView.this.mAnimationListener.onAnimationEnd(null);
				}
				if (this.mBitmap != null) {
					this.mBitmap.recycle();
					this.mBitmap = null;
				}
			}
		} else {
			this.setVisibility(View.INVISIBLE);
		}
		return this;
	}

	/**
	 * Runs the reverse of reveal: the hole starts at the farthest-corner distance and shrinks to
	 * 0, covering the content beneath with the background again. Unlike reveal, it creates a fresh
	 * bitmap on each call.
	 */
	public EffectView hide(int x, int y) {
		try {
			this.x = x;
			this.y = y;
			switch (this.revealMode) {
				case TRANSPARENT_HOLE:
					this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					this.mPaint.setStrokeWidth(4f);
					this.mPaint.setStyle(Paint.Style.FILL);
					this.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					this.mBitmap = Bitmap.createBitmap(this.getMeasuredWidth(), this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
					this.mCanvas = new Canvas(this.mBitmap);

					Animation revealAnimation = new Animation() {
						int nextRadious = 0;
						double hipotenusa;

						@Override
						protected void applyTransformation(float interpolatedTime, Transformation t) {
							super.applyTransformation(interpolatedTime, t);
							// Radius = hipotenusa × (1 − interpolatedTime), e.g. 1739 at the
							// start, 869 halfway and 0 at the end.
							nextRadious = (int) (hipotenusa - (interpolatedTime * hipotenusa));
							if (nextRadious != EffectView.this.radius) {
								EffectView.this.radius = nextRadious;
								EffectView.this.invalidate();
							}
						}

						@Override
						public void initialize(int width, int height, int parentWidth,
											   int parentHeight) {
							super.initialize(width, height, parentWidth, parentHeight);

							int h = EffectView.this.getMeasuredHeight();
							if (EffectView.this.y < h / 2) h -= EffectView.this.y;
							else h = EffectView.this.y;
							int w = EffectView.this.getMeasuredWidth();
							if (EffectView.this.x < w / 2) w -= EffectView.this.x;
							else w = EffectView.this.x;

							hipotenusa = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
						}

						@Override
						public boolean willChangeBounds() {
							return super.willChangeBounds();
						}

					};
					revealAnimation.setDuration(AnimationTime);
					revealAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							if (EffectView.this.mAnimationListener != null) {
								EffectView.this.mAnimationListener.onAnimationStart(animation);
							}
						}

						// Exceptions thrown by the caller's listener at the end are swallowed
						// here.
						@Override public void onAnimationEnd(Animation animation) {
							try {
								if (EffectView.this.mAnimationListener != null) {
									EffectView.this.mAnimationListener.onAnimationEnd(animation);
								}
							} catch (Exception ex) {

							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							if (EffectView.this.mAnimationListener != null) {
								EffectView.this.mAnimationListener.onAnimationRepeat(animation);
							}
						}
					});
					this.startAnimation(revealAnimation);
					break;
				default:
					break;
			}
		} catch (OutOfMemoryError ex) {
			if (EffectView.this.mAnimationListener != null) {
				EffectView.this.mAnimationListener.onAnimationEnd(null);
			}
			if (this.mBitmap != null) {
				this.mBitmap.recycle();
				this.mBitmap = null;
			}
		} catch (Exception ex) {
			if (EffectView.this.mAnimationListener != null) {
				EffectView.this.mAnimationListener.onAnimationEnd(null);
			}
			if (this.mBitmap != null) {
				this.mBitmap.recycle();
				this.mBitmap = null;
			}
		}
		return this;
	}

	/**
	 * Circle centre in this view's coordinates, set by reveal and hide.
	 */
	int x = 0, y = 0;
	Paint mPaint;
	/**
	 * Screenshot used as the background; when it is null, onDraw fills with white.
	 */
	Bitmap bmpBackground = null;
	Canvas mCanvas;
	/**
	 * Offscreen layer drawn through mCanvas; onDraw draws only when both are non-null.
	 */
	Bitmap mBitmap;

	/**
	 * Stores the bitmap that onDraw paints under the hole, then schedules layout and a redraw.
	 */
	public void setBackground(Bitmap bmp) {
		this.bmpBackground = bmp;
		this.requestLayout();
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mBitmap == null || mCanvas == null) {
			//draw nothing
		} else {
			// The background is repainted every frame, so each frame starts from the full image.
			// Without this, a hole shrinking during hide would keep the larger area cleared by
			// earlier frames.
			if (this.bmpBackground == null) {
				this.mCanvas.drawColor(getResources().getColor(R.color.white));
			} else {
				// shift the screenshot so it lines up with this view's position on screen
				int[] location = new int[2];
				this.getLocationOnScreen(location);
				// Example: with the view at screen position (0, 210), the screenshot is drawn at
				// (0, -210), so its row 210 lands on this view's row 0.
				mCanvas.drawBitmap(this.bmpBackground, location[0] * -1, location[1] * -1, null);
			}
			mCanvas.drawCircle(x, y, radius, mPaint);

			// The layer's transparent pixels let the views beneath this one show through the hole.
			canvas.drawBitmap(this.mBitmap, 0, 0, null);
		}
	}

	public enum RevealMode {TRANSPARENT_HOLE}


}
