package net.steamcrafted.loadtoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the LoadToast library's net.steamcrafted.loadtoast.LoadToast (not served by any
 * package registry). Only the members iuMenuLogin calls: a small rounded label added at the top of
 * the given ViewGroup. show() displays the text; success() and error() mark the outcome and hide the
 * label after a short delay. Must be used on the main thread.
 */
public class LoadToast {

	private static final long RETARDO_OCULTAR = 1200;

	private final TextView vista;
	private final GradientDrawable fondo;
	private String texto = "";

	private final Runnable ocultar = new Runnable() {
		@Override
		public void run() {
			vista.setVisibility(View.GONE);
		}
	};

	public LoadToast(Context context, ViewGroup parent) {
		vista = new TextView(context);
		float densidad = context.getResources().getDisplayMetrics().density;
		int relleno = Math.round(12 * densidad);
		vista.setPadding(relleno, relleno / 2, relleno, relleno / 2);
		vista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		vista.setGravity(Gravity.CENTER);
		fondo = new GradientDrawable();
		fondo.setCornerRadius(20 * densidad);
		vista.setBackgroundDrawable(fondo);
		setBackgroundColor(Color.WHITE);
		vista.setVisibility(View.GONE);

		int margen = Math.round(24 * densidad);
		ViewGroup.LayoutParams params;
		if (parent instanceof FrameLayout) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			lp.topMargin = margen;
			params = lp;
		} else if (parent instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.topMargin = margen;
			params = lp;
		} else {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		parent.addView(vista, params);
	}

	public LoadToast setText(String message) {
		texto = message != null ? message : "";
		vista.setText(texto);
		return this;
	}

	/**
	 * The text turns white on dark colours and black on light ones.
	 */
	public LoadToast setBackgroundColor(int color) {
		fondo.setColor(color);
		int luz = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		vista.setTextColor(luz < 128 ? Color.WHITE : Color.BLACK);
		return this;
	}

	public View getLoadView() {
		return vista;
	}

	public LoadToast show() {
		vista.removeCallbacks(ocultar);
		vista.setText(texto);
		vista.setVisibility(View.VISIBLE);
		vista.bringToFront();
		return this;
	}

	public void success() {
		terminar("\u2714 " + texto);
	}

	public void error() {
		terminar("\u2716 " + texto);
	}

	private void terminar(String resultado) {
		vista.removeCallbacks(ocultar);
		vista.setText(resultado);
		vista.setVisibility(View.VISIBLE);
		vista.bringToFront();
		vista.postDelayed(ocultar, RETARDO_OCULTAR);
	}
}
