/*
 * Shows a static map image for a position and its markers, fetched with Picasso into this image
 * view. A position comes from setPosition or from the bound object's longitud and latitud values
 * in UpdateBinding; each change builds a request URL from the measured size, map type and markers.
 * Loading waits until the view is attached, has markers and has been measured, and onSizeChanged
 * reloads when the size changes. Picasso's result goes to the optional loading listener.
 */
package com.jalnenor;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MSimpleMapView extends MImageView {
	
	/**
	 * Accepted by setMapType; any other value leaves the current type unchanged.
	 */
	public static final int TYPE_ROADMAP = 0;
	public static final int TYPE_SATELLITE = 1;
	public static final int TYPE_HYBRID = 2;
	public static final int TYPE_TERRAIN = 3;
	double latitud=-1.0;
	double longitud=-1.0;
	ArrayList<Mark> marks;
	private String mMapType = "roadmap";

	public MSimpleMapView(Context context) {
		super(context);
	}

	public MSimpleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MSimpleMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void Init(AttributeSet attrs) {
		super.Init(attrs);
	}
	
	/**
	 * If either value is missing or fails to parse, the exception is caught and the previous
	 * position stays.
	 */
	@Override
	public Object UpdateBinding(String id, String bind) {
		Object object = super.UpdateBinding(id, bind);
		if(object!=null)
		{
			try {
				double longitud=Double.parseDouble(Tools.getValueOf(object, "longitud").toString());
				double latitud=Double.parseDouble(Tools.getValueOf(object, "latitud").toString());
				setPosition(latitud, longitud);
			} catch (Exception e) {}
		}
		
		return object;
	}
	

	public void setMapType(int type) {
		switch (type) {
		case TYPE_ROADMAP:
			mMapType = "roadmap";
			break;
		case TYPE_SATELLITE:
			mMapType = "satellite";
			break;
		case TYPE_HYBRID:
			mMapType = "hybrid";
			break;
		case TYPE_TERRAIN:
			mMapType = "terrain";
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Replaces any markers with a single one at this position.
	 */
	public void setPosition(double latitud,double longitud)
	{
		this.longitud=longitud;
		this.latitud=latitud;
		marks= new ArrayList<Mark>(1);
		marks.add(new Mark(latitud, longitud));
		loadImage();
	}
	
	/**
	 * Keeps the caller's list as the markers; the request is built from the markers, size and
	 * type, not from the stored centre.
	 */
	public void setPosition(float latitud,float longitud,ArrayList<Mark> marks)
	{
		this.longitud=longitud;
		this.latitud=latitud;
		this.marks =marks;
		loadImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reloads only at a positive size that differs from the previous one.
		if(isAttachedToWindow())
			if(w>0 &&h > 0 && (w!=oldw || h!=oldh))
				loadImage();
	}
	
	private void loadImage()
	{
		// Skipped before attachment, without markers or before measuring; onSizeChanged calls it
		// once a size exists.
		if(isAttachedToWindow() && marks!=null && getMeasuredWidth()!=0 && getMeasuredHeight()!=0)
		{
			String marcadores="";
			// Each marker adds its markers parameter and an &.
			for (Mark mark: marks ) {
				marcadores+=mark.toString()+"&";
			}
			 String url = "http://maps.google.com/maps/api/staticmap?zoom=16&size="+getMeasuredWidth() +
					 			"x" + getMeasuredHeight() + 
					 			"&maptype="+mMapType+"&" +
					 			marcadores+
					 			"&sensor=true";
			Picasso.with(getContext())
			.load(url)
			.fit()
			.centerCrop()
			.into(this, imageCallback);
		}
	}
	
	Callback imageCallback = new Callback() {
		
		@Override
		public void onSuccess() {
			if(mOnLoadingListener!=null)
				mOnLoadingListener.onSuccess();
			
		}
		
		@Override
		public void onError() {
			
			if(mOnLoadingListener!=null)
				mOnLoadingListener.onError();
			
		}
	};
	OnLoadingListener mOnLoadingListener;
	public void setOnLoadingListener(OnLoadingListener mOnLoadingListener) {
		this.mOnLoadingListener = mOnLoadingListener;
	}
	public interface OnLoadingListener
	{
		public void onSuccess();
		public void onError();
	}
	
	class Mark
	{
		
		public final static int tiny = 0;
		public final static int mid = 1;
		public final static int small = 2;
		double latitud=-1.0;
		double longitud=-1.0;
		public int size = mid;
		public int color=16777164;
		private String mLabel = "C";
		
		
		public Mark(double latitud,double longitud)
		{
			this.longitud = longitud;
			this.latitud = latitud;
			
		}
		
		/**
		 * Stores the letter uppercased and returns this for chaining; label('b') gives B.
		 */
		public Mark label(char letter)
		{
			 String cadena = letter + "";
			 cadena = cadena.toUpperCase();
			 this.mLabel = cadena;
			 return this;
		}
		
		@Override
		public String toString() 
		{
			String text = "markers=";
			text += "color:"+color +""+"%7C";
			text += "label:"+mLabel  +""+"%7C";
			text += latitud+","+longitud;
			
			return text;
			
		}
		
		
	}

}
