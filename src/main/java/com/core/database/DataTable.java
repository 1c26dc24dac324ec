/*
 * Adapts a list of DataRow entries to list rows, filling each inflated row layout from a table of
 * column names or "bind_"-prefixed field paths mapped to view ids. getView reuses or inflates a
 * row view and caches its target views in a ViewHolder. For each mapping it reads the value from
 * the row, or by reflection from the row's bound object through getValueOf, and applies it
 * according to the view's type. It then notifies the OnRowChange listener and, when click
 * animations are set, installs a touch handler that animates the row and emulates item click and
 * long click. dispose releases the mappings, rows and view tags, after which getView only returns
 * blank layouts.
 */
package com.core.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serializable adapter whose rows live in a RowArray that disposes each DataRow as it is removed.
 */
public class DataTable extends BaseAdapter implements Serializable {
	private static final long serialVersionUID = 425473329328809077L;
	/**
	 * Counter shared by every instance and incremented once per constructor call, so the first
	 * table gets id 1 and the next gets 2.
	 */
	private static int AutoID=0;
	private int id=-1;
	private Animation AnimationDown,AnimationUp;
	public int rowLayout=0;
	/**
	 * Keys are plain column names or binding_pref plus a field path, and values are view ids. The
	 * iteration order of this map defines the slot order in every ViewHolder.
	 */
	private Map<String, Object> mapa = new HashMap<String, Object>();
	private RowArray rows=new RowArray();
	private boolean disposed=false;
	protected ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Highest position that getView has rendered so far.
	 */
	private int lastVisible=0;
	private ViewHolder holder=null;
	/**
	 * Every distinct row view returned by getView, kept so that dispose can clear their tags.
	 */
	private ArrayList<View> views=new ArrayList<View>();
	private DisplayImageOptions options;
	/**
	 * Slot index shared by both loops in getView; it is reset to 0 before each loop.
	 */
	private int i=0;
	public static final String binding_pref="bind_";
	/**
	 * With intercalarColor set, text views get colorA on even positions and colorB on odd
	 * positions.
	 */
	private int colorA=0xff333333,colorB=0xff888888;
	public boolean intercalarColor=false;
	private OnTextChangedListener _OnTextChangedListener;
	
	public RowArray getRows() {
		return rows;
	}

	/**
	 * Builds image options with RGB_565 bitmaps, view reset before loading, memory and disk
	 * caching and the given scale type; setImageLoaderOption can replace them later.
	 */
	protected DataTable(int textviewResource,ImageScaleType scaleType,int fallbackResource)
	{
		rowLayout=textviewResource;
		options =new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(scaleType)
			.build();
		AutoID++;
		id=AutoID;
	}
	
	/**
	 * Uses power-of-two sampling as the default image scale type.
	 */
	public static DataTable createDataTable(int textviewResource)
	{
		return new DataTable(textviewResource, ImageScaleType.IN_SAMPLE_POWER_OF_2, -1);
	}
	
	public static DataTable createDataTable(int textviewResource,ImageScaleType scaleType)
	{
		return new DataTable(textviewResource, scaleType, -1);
	}
	
	public static DataTable createDataTable(int textviewResource,ImageScaleType scaleType,int fallbackResource)
	{
		return new DataTable(textviewResource, scaleType, fallbackResource);
	}
	
	public void setImageLoaderOption(DisplayImageOptions value)
	{
		options=value;
	}
	
	public void setDefaultScaleClickAnimation()	{
		setDefaultScaleClickAnimation(null);
	}
	
	/**
	 * Shrinks the animated view to 95% around its centre over 100 ms and holds that size with
	 * fillAfter until the up animation restores 100%. A null id keeps any id already set, because
	 * setClickAnimations ignores null.
	 */
	public void setDefaultScaleClickAnimation(Integer idViewAnimateDown) {
		ScaleAnimation scaleAnimationDown;
		scaleAnimationDown = new ScaleAnimation(1,0.95f,1,0.95f,
		    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationDown.setDuration(100);
		scaleAnimationDown.setFillEnabled(true);
		scaleAnimationDown.setFillAfter(true);
		
		ScaleAnimation scaleAnimationUp = new ScaleAnimation(0.95f,1,0.95f,1,
												Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationUp.setDuration(100);	
		setClickAnimations(scaleAnimationUp,scaleAnimationDown,idViewAnimateDown);
	}
	

	/**
	 * The value shown is read from row.getValue(nombre); a duplicate name replaces the earlier
	 * view id.
	 */
	public void addColumn(String nombre,Integer id)
	{
		mapa.put(nombre,id);
	}
	
	/**
	 * Stored under the binding_pref prefix, so getView reads the value by reflection from the
	 * row's bound object; nombre may be a dotted path.
	 */
	public void bind(String nombre,Integer id)
	{
		mapa.put(binding_pref+nombre,id);
	}

	public void add(DataRow row)
	{
		rows.add(row);
	}

	public DataRow newRow()
	{
		return disposed?null:new DataRow(this);
	}
	
	/**
	 * Returns null after dispose; otherwise the new row is bound to the given object.
	 */
	public DataRow newRow(iBindable bind) {
		DataRow result=disposed?null:new DataRow(this);
		if(result!=null)result.bind(bind);
		return result;
	}
	
	/**
	 * Resolves a field path on source. For "address.city" it reads the declared field address and
	 * recurses with "city" on that object. A single name reads a declared field after making it
	 * accessible. Any failure yields "".
	 */
	public static Object getValueOf(Object source,String lookingForValue) throws Exception
	{
		try 
		{
			String campos[] = lookingForValue.split("\\."); 
			if (campos.length>1)
			{
				try 
				{
					Field field = source.getClass().getDeclaredField(campos[0]);
					Class<?> clazzType = field.getType();
					// A primitive class prints as its bare name, so only primitive double and int
					// fields take these branches; boxed Double or Integer fields fall through to
					// field.get.
					if(clazzType.toString().equals("double"))
						return field.getDouble(source);
					else if(clazzType.toString().equals("int"))
						return field.getInt(source);
					else
						return getValueOf(field.get(source),lookingForValue.replace(campos[0]+".", ""));
				} 
				catch (NoSuchFieldException e) 
				{
					// Form "package.Class.method(field)": call the static method with the field's value
					try
					{
						// For "com.x.Fmt.money(price)", the class is "com.x.Fmt", the method is
						// "money" and the argument is the value of field price on source.
						String className="";
						int i=0;
						for (i=0;i< campos.length-2;i++)
							className=className+campos[i]+".";
						className=className+campos[i];
						String cad=campos[campos.length-1];
						String fieldName=cad.substring(cad.indexOf("(")+1);
						fieldName=fieldName.substring(0,fieldName.indexOf(")"));
						cad=cad.substring(0,cad.indexOf("("));				
						// getField finds only public fields. The static method is then looked up
						// with exactly the field's declared type as its single parameter type.
						Field fi = source.getClass().getField(fieldName);
						Object o=null;
						Class<?> cl = fi.getType();
						if(cl.toString().equals("double")) o=fi.getDouble(source);
						else if(cl.toString().equals("int")) o=fi.getInt(source);
						else o=fi.get(source);
						Class<?>[] tipoparam=new Class<?>[1];
						tipoparam[0]=cl;
						Method metodo = Class.forName(className).getDeclaredMethod(cad,tipoparam);
						// For a static method the target argument is ignored, so passing cl works.
						// Any failure here is swallowed and the method returns "" at its end.
						o=metodo.invoke(cl, fi.get(source));
						return o;
					}
					catch(Exception e2){
					}
				}
			}
			else
			{
		       	try
		       	{		
	            	Field field = source.getClass().getDeclaredField(lookingForValue);
	            	field.setAccessible(true);
	            	Class<?> clazzType = field.getType();
	            	if(clazzType.toString().equals("double"))
						return field.getDouble(source);
					else if(clazzType.toString().equals("int"))
						return field.getInt(source);
					else
	            		return field.get(source);
		        }
		       	catch (Exception e) 
		        {
		        	return "";
		        }
			}
		} 
		catch (Exception e2) 
		{
			return "";
		}
		// Reached when the static-method form fails.
		return "";
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v=null; 
		// Returns null when there is no parent to inflate against.
		if(parent==null) return v;
		else if(disposed)
		{
			 // After dispose rows is null, so a blank inflated row layout is returned instead of a
			 // filled one.
			 LayoutInflater vi = (LayoutInflater)parent
					 .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             return vi.inflate(rowLayout, null);
		}
		else
		{
			v= convertView;
			DataRow row=rows.get(position);
		try
		{
            holder = null;
            
            int layout=rowLayout;
            // A row's own Resource overrides the table's default layout when it is greater than 0,
            // so one list can mix layouts.
            if(row.Resource>0)layout=row.Resource;
            
            if (v != null) 
            	{
            		holder = (ViewHolder) v.getTag();
            		// A recycled view whose holder was built for another layout is re-inflated,
            		// because its slots would point at the wrong views.
            		if(holder.layout!=layout) holder=null;
            	}
            if (holder == null)
            {
                   LayoutInflater vi = (LayoutInflater)parent
						 .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   v = vi.inflate(layout, null);
                   i=0;
                   // One slot per mapping. A slot stays null when the mapping's value is null or
                   // when findViewById finds no such id in this layout.
                   holder = new ViewHolder(mapa.size(),layout);
                   for (Map.Entry<String, Object> e : mapa.entrySet()) 
                   {
                	   if(e.getValue()!=null)holder.views[i] = v.findViewById((Integer)e.getValue());
                	   i++;
                   }
                   v.setTag(holder);
            }
                Object result;
                i=0;
                
                // Iterates the same map in the same order as the inflation loop, so slot i matches
                // the i-th entry; adding columns between the two loops would break that alignment.
                for (Map.Entry<String, Object> e : mapa.entrySet())
         {
                	   result=null;
                	   // Bound values are always shown, while column values carry their own
                	   // visibility in the row's data list.
                	   Visibilidad=View.VISIBLE;
                	   String key=e.getKey();
                	   if(key.startsWith(binding_pref))
                		   result=getValueOf(row.getBind(), key.replace(binding_pref, ""));
                	   else
                	   {
                		   // The per-column list holds the value at VALOR, the visibility at
                		   // VISIBILIDAD, a comparison string at COMPARADOR, view ids to hide at
                		   // OCULTADOS and a listener at OBJETO.
                		   rowDataAux=row.getValue(key);
                		   result=rowDataAux.get(DataRow.VALOR);
                		   Visibilidad=Integer.parseInt(rowDataAux.get(DataRow.VISIBILIDAD).toString());
                	   }
                	   // Entries with no view in this layout still advance i, which keeps later
                	   // slots aligned.
                	   if(holder.views[i]==null) {
                		   i++;
                		   continue;
                	   }
                		
                	   // CheckBox is a Button subclass, so it is excluded here to reach its own
                	   // branch further down.
                	   if(holder.views[i] instanceof Button && !(holder.views[i] instanceof CheckBox))
                	   {
                		   try
                		   {
                			   Button btn=(Button)holder.views[i];
                			   btn.setVisibility(Visibilidad);
                			   // Tags the button with the whole row view so that a click handler
                			   // can reach sibling views.
                			   btn.setTag(v);
                			   // The value must be an OnButtonClickListener; a failed cast is
                			   // caught and leaves the button as it was.
                			   final OnButtonClickListener onButtonClickListener=(OnButtonClickListener)result;
                			   btn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) 
								{
									try
									{
										if(onButtonClickListener!=null) onButtonClickListener.onclick(view, position);
									}catch(Exception t){}
								}
								});
                			   // A null listener hides the button, overriding the visibility that
                			   // was just set.
                			   if(onButtonClickListener==null) btn.setVisibility(View.GONE);
                		   }
                		   catch(Exception t){}
                	   }
                	   else if(holder.views[i] instanceof TextView && !(holder.views[i] instanceof EditText) && !(holder.views[i] instanceof CheckBox))
                	   {
                		   // A null value leaves the current text unchanged.
                		   if(result!=null) ((TextView)holder.views[i]).setText(String.valueOf(result));                		   
                		   holder.views[i].setVisibility(Visibilidad);
                		   ArrayList<Object> datosAdicionales=row.getValue(key);
                		   String comparador = (String)datosAdicionales.get(DataRow.COMPARADOR);
                		   // String.equals matches only String values, so a comparator "0" hides
                		   // the OCULTADOS views for the value "0" but not for the Integer 0.
                		   if(comparador!=null && comparador.equals(result))
                		   {
                			   int[] ids=(int[])datosAdicionales.get(DataRow.OCULTADOS);
                			   for(int id:ids)
    		            	   {
                				   try
                				   {
    		            		   View findView = v.findViewById(id);
    		            		   findView.setVisibility(View.GONE);
                				   }catch(Exception t){}
    		            	   }
                		   }
                		   if(intercalarColor)
                		   {
	                		   // For example, positions 0 and 2 get colorA and positions 1 and 3
	                		   // get colorB.
	                		   if(position%2==0)
	                			   ((TextView)holder.views[i]).setTextColor(colorA);
	                		   else
	                			   ((TextView)holder.views[i]).setTextColor(colorB);
                		   }
                	   }
                	   else if(holder.views[i] instanceof EditText  )
                	   {
                		   final EditText txt=(EditText)holder.views[i];
                		   if(result!=null) txt.setText(String.valueOf(result));                		   
                		   txt.setVisibility(Visibilidad);
                		   ArrayList<Object> datosAdicionales=row.getValue(key);
                		   String comparador = (String)datosAdicionales.get(DataRow.COMPARADOR);
                		   if(comparador!=null && comparador.equals(result))
                		   {
                			   int[] ids=(int[])datosAdicionales.get(DataRow.OCULTADOS);
                			   for(int id:ids)
    		            	   {
                				   View findView = v.findViewById(id);
                				   findView.setVisibility(View.GONE);
    		            	   }
                		   }
                		   // Sets only the no-suggestions flag as the input type.
                		   txt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                		   
                		   // A new watcher is added on every bind and captures this bind's
                		   // position and key.
                		   txt.addTextChangedListener(new TextWatcher() {
                			   final int pos=position;
                			   final EditText aux=txt;
                			   final String auxKey=key;
                			   boolean changeText=true;       			   
                			   public void onTextChanged(CharSequence cs, int start, int before, int count) 
                			   {
                				  
                			       // The listener fires only when beforeTextChanged judged the
                			       // change to be a user edit.
                			       if (_OnTextChangedListener!=null && changeText) {
                			    	   _OnTextChangedListener.OnTextChanged(aux, pos, auxKey);
                			       }
                			   
                			   }
 
                			   // Replacing the whole text or an empty range does not count as a user edit
                			   public void beforeTextChanged(CharSequence cs, int start, int count, int after) 
                			   {
                				   String antes=aux.getText().toString();
                				   if(start==count) changeText=false;
                				   else if(start==0 && count==antes.length()) changeText=false;
                				   else changeText=true;
                			   }

                			   public void afterTextChanged(Editable s) 
                			   {
                				   
                			   }
                			});
                	   }
                	   else if(holder.views[i] instanceof ImageButton )
                	   {
                		   try
                		   {
                			   ImageButton btn=(ImageButton)holder.views[i];
                			   btn.setVisibility(Visibilidad);
                			   btn.setTag(v);
                			   final OnButtonClickListener onButtonClickListener=(OnButtonClickListener)result;
                			   btn.setOnClickListener(new View.OnClickListener() {								
								@Override
								public void onClick(View view) 
								{
									try
									{
										if(onButtonClickListener!=null) onButtonClickListener.onclick(view, position);
									}catch(Exception t){}
								}
								});
                			   if(onButtonClickListener==null) btn.setVisibility(View.GONE);
                		   }
                		   catch(Exception t){}
                	   }
                	   else if(holder.views[i] instanceof ImageView )
                	   {
                		   	holder.views[i].setVisibility(Visibilidad);
                		   	if(result!=null)
                		   	{
                		   		String imagen=String.valueOf(result);		            				            	      
			            	    // A numeric string is used as a drawable resource id; anything
			            	    // else is handed to the image loader as a URI with this table's
			            	    // options.
			            	    if(isNumeric(imagen))  {
			            	    	((ImageView)holder.views[i]).setImageResource(Integer.parseInt(imagen));		            	    			
		            			}
			            	    else
			            	    {
			            	    	ImageView img=(ImageView) holder.views[i];
			            	    	try
			            	    	{
			            	    	imageLoader.displayImage(imagen, img, options,
			            	    			new ImageLoadingListener(){ ProgressBar pb;
										@Override
										public void onLoadingStarted(String imageUri, View view) {if(pb!=null)pb.setVisibility(View.VISIBLE); }
										@Override
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {if(pb!=null)pb.setVisibility(View.GONE);	}
										@Override
										public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {try{if(pb!=null)pb.setVisibility(View.GONE);}catch(Exception t1){} }
										@Override
										public void onLoadingCancelled(String imageUri,View view) {	if(pb!=null)pb.setVisibility(View.GONE); }										
											}, 
			            	    			new ImageLoadingProgressListener(){	
													@Override
													public void onProgressUpdate(String imageUri, View view, int current, int total) 
													{	}
												});
			            	    	}catch(Exception t2){}
			            	    }		
                		   	}
                		   ArrayList<Object> datosAdicionales=row.getValue(key);
                		   String comparador = (String)datosAdicionales.get(DataRow.COMPARADOR);
                		   if(comparador!=null && comparador.equals(result))
                		   {
                			   int[] ids=(int[])datosAdicionales.get(DataRow.OCULTADOS);
                			   for(int id:ids)
    		            	   {
                				   try
                				   {
    		            		   View findView = v.findViewById(id);
    		            		   findView.setVisibility(View.GONE);
                				   }catch(Exception t){}
		            		   }
                		   }
                	   }
                	   else if(holder.views[i] instanceof CheckBox )
                	   {
                		   holder.views[i].setVisibility(Visibilidad);
                		   CheckBox chk=(CheckBox)holder.views[i];
                		   // Detaching the old listener first stops setChecked from firing a
                		   // listener left over from a previous row.
                		   chk.setOnCheckedChangeListener(null);
                		   chk.setChecked(Boolean.valueOf(result.toString()));
                		   chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                		   {
                			   // Captures the row at bind time; a check change writes isChecked
                			   // back into it and then calls the OBJETO value as an
                			   // OnCheckBoxStatusListener when it is present.
                			   DataRow row=rows.get(position);
                			   
                			    @Override
                			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                			    {
                			     row.setValor(key,isChecked);
                			     Object evento=row.getValue(key).get(DataRow.OBJETO);
                			     if(evento!=null)
                			     	((OnCheckBoxStatusListener)evento).onStatusChanged(buttonView,position);
			            	  }
                		   });
                	   }
                	   else if(holder.views[i] instanceof RatingBar )
                	   {
                		   holder.views[i].setVisibility(Visibilidad);
                		   RatingBar rate=(RatingBar)holder.views[i];
                		   // The value is parsed from its string form, for example "3.5" gives
                		   // three and a half stars.
                		   rate.setRating(Float.parseFloat(String.valueOf(result)));
                	   }
                	   else if ((holder.views[i] instanceof ProgressBar)) 
                	   {
                		   // The value must be an OnProgress; it receives the whole row view and
                		   // the position.
                		   if(result!=null)
                			   ((OnProgress)result).OnProgressInit(v, position);	            	      
                	   }
                	   else if(holder.views[i] instanceof WebView )
                	   {
                		   WebView video=(WebView)holder.views[i];
	            	       // Resets the page and then loads the value's string form as a URL.
	            	       video.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			               video.loadUrl(null);
			               video.clearView();
			               video.loadUrl(String.valueOf(result));
                	   }
                	   else if(holder.views[i] instanceof VideoView )
                	   {
                		   VideoView video=(VideoView)holder.views[i];
                		   video.setVideoPath(String.valueOf(result));
                	   }
                	   i++;
                	}
                	}
                	catch(Exception t3){}
                	// indexOf keeps each recycled view only once in the list.
                	if(views.indexOf(v)<0) views.add(v);
                	if(position>lastVisible)lastVisible=position;
	           		raiseOnRowChangeEvent(position, v, row);
	           		try{
				// The touch handler is installed only when an up animation has been set.
				if(AnimationUp!=null)
				{
					// Plays the press animations and emulates click and long click on the row
					v.setOnTouchListener(new View.OnTouchListener() {
						
						Timer longPressTimer;
						boolean longClicked=false;
						View animatedView=null;
						
						@Override
						public boolean onTouch(View v, final MotionEvent event) {
							try{
							if (event.getAction() == MotionEvent.ACTION_DOWN) 
							{
								animatedView=v;
								
								if(idViewAnimateDown!=null)
								{
									// Animates the child with idViewAnimateDown when the row has
									// one, and otherwise the row itself.
									animatedView = v.findViewById(idViewAnimateDown);
									if(animatedView==null) animatedView=v;
								}
								
								if(AnimationDown!=null)
									animatedView.startAnimation(AnimationDown);
								
								// The Timer runs on its own thread, so the long click is posted
								// back to the view. When the long click is handled, a copied
								// CANCEL event restores the animation and marks the tap as
								// consumed.
								TimerTask doAsynchronousTask = new TimerTask() {
									@Override
									public void run() {
										v.post(new Runnable() {
											public void run() {
												
												try {
													if (v.performLongClick()) {
														longClicked = true;
														MotionEvent copia=MotionEvent.obtain(event);
														copia.setAction(MotionEvent.ACTION_CANCEL);
														onTouch(v, copia);
														copia.recycle();
													}
												} catch (Exception e) {
												}
											}
										});
									}
								};
								longPressTimer = new Timer();
								longPressTimer.schedule(doAsynchronousTask, ViewConfiguration.getLongPressTimeout());																
								// Consuming DOWN ensures that the later UP and CANCEL events reach
								// this handler.
								return true;
							} 
							else if (event.getAction() == MotionEvent.ACTION_UP) 
							{
								if(longPressTimer!=null) longPressTimer.cancel();
								if(longPressTimer!=null) longPressTimer.purge();
							
								// A short tap is turned into the parent list's item click with id
								// -1. After a long click the flag is only reset, so no item click
								// follows it.
								if (!longClicked) 
								{
									v.post(new Runnable() {
										public void run() {
											if (v.getParent() instanceof AbsListView) 
												((AbsListView) v.getParent())
													.performItemClick(v,position,-1);
										}
									});
									if(AnimationUp!=null)
										animatedView.startAnimation(AnimationUp);
								}
								else
								{
									longClicked=false;
								}
								return true;
							}
							else if(event.getAction() == MotionEvent.ACTION_CANCEL)
							{
								if(animatedView==null) return false;
								// Skips the restore when the up animation is already playing.
								if(animatedView.getAnimation()!=AnimationUp)
								{
									if(longPressTimer!=null) longPressTimer.cancel();									
									if(longPressTimer!=null) longPressTimer.purge();
									if(AnimationUp!=null)
										animatedView.startAnimation(AnimationUp);									
								}
								return true;
							}
							}
							catch(Exception t){}
							// Other actions, such as MOVE, are not consumed.
							return false;
						}
					});
				}
                }catch(Exception t){}
	           		
		} 
			return v;
	}
	
	/**
	 * Only the first call has effect. Clearing the rows disposes every DataRow, and removing the
	 * tags drops the holders. Afterwards getCount returns 0, newRow returns null and getView
	 * returns blank layouts.
	 */
	public void dispose()
	{
		if(!disposed)
		{
		disposed=true;
		mapa.clear();
		mapa=null;
		rows.clear();
		rows=null;
		for(int i=0;i<views.size();i++)
			views.get(i).setTag(null);
		views.clear();
		views = null;
		holder=null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		disposed=true;
		mapa.clear();
		mapa=null;
		rows.clear();
		rows=null;
		for(int i=0;i<views.size();i++)
			views.get(i).setTag(null);
		views.clear();
		views = null;
		holder=null;
		super.finalize();
	}

	@Override
	public int getCount() {
		// Returns 0 after dispose, when rows is null.
		return rows==null?0:rows.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear()
	{
		rows.clear();
	}
	
	public boolean isDisposed()
	{
		return disposed;
	}

	@Override
	public DataRow getItem(int position) {
		return rows.get(position);
	}
	
	private OnRowChange _OnRowChangeAux;
	private ArrayList<Object> rowDataAux;
	private int Visibilidad;
	private Integer idViewAnimateDown=null;
	
	
	public static interface OnRowChange{void onChange(int position,View view, DataRow row);}
	
	public static interface OnTextChangedListener{ void OnTextChanged(EditText aux,int position,String key);}
	
	public static interface OnProgress{void OnProgressInit(View view,int position);}
	public static interface OnCheckBoxStatusListener{void onStatusChanged(CompoundButton buttonView,int position);}
	public static interface OnButtonClickListener{void onclick(View view,int position);}
	public static interface ProgressButtonHandler{
		void onclick(View view,int position);
		void OnProgressInit(View view,View progress,int position);
	}
	
	public void setOnTextChangedListener(OnTextChangedListener listener)
	{
		_OnTextChangedListener=listener;
	}
	
	public void setOnChange(OnRowChange event)
	{
		// Holds a single listener; null removes it.
		if(event==null) _OnRowChangeAux=null;
		else _OnRowChangeAux = event;
	}
	
	/**
	 * Exceptions thrown by the listener are swallowed, so row rendering continues.
	 */
	private void raiseOnRowChangeEvent(int pos,View v,DataRow row)
	{
		try
		{
			if(_OnRowChangeAux!=null)
				_OnRowChangeAux.onChange(pos, v,row);
		}
		catch(Exception t){}
	}
	
	@SuppressWarnings("unused")
	public ArrayList<?> getArrayBindable()
	{
		ArrayList<Object> result=new ArrayList<Object>();
		try
		{
			for (DataRow row:rows) 
				result.add(row.getBind());
		}
		catch(Exception t){}		
		return result;
	}
	
	@SuppressWarnings("serial")
	class RowArray extends ArrayList<DataRow>
	{
		@Override
		public DataRow remove(int index) 
		{
			return get(index).Dispose()?super.remove(index):null;
		}

		@Override
		public boolean remove(Object object) 
		{
			try
			{
				// Removes the row only when it is already disposed or disposes successfully; a
				// non-DataRow argument fails the cast and returns false.
				return (((DataRow)object).isDisposed||((DataRow)object).Dispose())?
						super.remove(indexOf(object))!=null:false;
			}
			catch(Exception t){}
			return false;
		}

		@Override
		public void clear() 
		{
			// The list shrinks only if Dispose takes the row out of this list, so the loop ends
			// only when each Dispose call removes its row.
			while(size()>0)
				get(0).Dispose();
			super.clear();
		}
		private static final long serialVersionUID = 1126506887856051039L;
	}

	public void setDefaultRowLayout(int rowLayout)
	{
		this.rowLayout=rowLayout;
	}
	
	public int getDefaultRowLayout()
	{
		return this.rowLayout;
	}
	
	public int getID()
	{
		return id;
	}
	
	/**
	 * A null id keeps the previously set idViewAnimateDown.
	 */
	public void setClickAnimations(Animation animationUp,Animation animationDown,Integer idViewAnimateDown)
	{
		AnimationUp=animationUp;
		AnimationDown=animationDown;
		if(idViewAnimateDown!=null)
			this.idViewAnimateDown=idViewAnimateDown;
	}
	
	/**
	 * True for any string that Double.parseDouble accepts, such as "12", "1.5", "1e3" or " 7 "
	 * with surrounding spaces. A null argument throws NullPointerException rather than returning
	 * false.
	 */
	public static boolean isNumeric(String cadena){

		boolean resultado=true;

		try {
			Double.parseDouble(cadena);

		} catch(NumberFormatException excepcion){

			resultado=false;

		}

		return resultado;

    }

	
	/**
	 * Records the layout it was inflated from, so getView can reject holders that belong to
	 * another layout.
	 */
	class ViewHolder{
	    public int layout=-1;
		View[] views;
	    public ViewHolder(int size,int layout) {
	    	views = new View[size];
	    	this.layout=layout;
	    }
	}
}
