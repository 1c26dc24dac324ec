/*
 * Full-screen reader that shows a chapter's page images in a swipeable pager, with a horizontal
 * thumbnail strip and top and bottom menus that slide in and out. onCreate resolves the chapter
 * either from a serialized chapter extra or from a web string plus a chapter number, stores manga
 * and chapter in the Application singleton, starts image loading and registers this activity for
 * image notifications. When onImagenesRecived fires, pages are prefetched and loadImageComponents
 * orders the shared image list for the reading direction, builds both adapters and jumps to the
 * saved page. Both adapters index that same shared list, and the shown page is recorded through
 * marcar when scrolling settles and on finish.
 */
package com.dalmevan.mangav3_lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnenor.DirectionalViewPager;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MTextView;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.CustomPicasso;
import com.dalmevan.mangav3_lite.masters.MThread;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.corePagina;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

public class iuMenuVisor extends MActivity implements CoreCapitulo.ImagenesNotification{
	public static final int IUMENUVISOR = 1;
	/**
	 * Extra keys: CHAPTER carries the chapter number as text and WEB the string used to look up
	 * the local manga; CHAPTER_OBJECT carries a serialized CoreCapitulo and is checked first.
	 */
	public static final String CHAPTER = "CHAPTER";
	public static final String CHAPTER_OBJECT = "CHAPTER_OBJECT";
	public static final String WEB = "WEB";
	
	/**
	 * When true, pages are cropped to cover the view instead of fitted to the top; toggled by the
	 * fill button and carried into relaunch intents under the "fill" extra.
	 */
	boolean fill = false;
	private CustomViewPager viewPager;
	private ImagePagerAdapter imageAdapter;
	/**
	 * Shows the 1-based number of the page on screen, out of the chapter's page count.
	 */
	ProgressBar pbPaginas;
	private RecyclerView list_images;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates, initializes and preloads the ad instance only when none exists yet; ads are
		// then shown on this activity either way.
		if( Publicidad.getInstance()==null){
			Publicidad.newInstance(iuMenuVisor.this);
			Publicidad.getInstance().initAds();
			Publicidad.getInstance().preLoadAdd();
		}
		Publicidad.getInstance().showAds(true,this);
		// Window features must be requested before setContentView, which runs further down.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(this.getIntent().hasExtra(CHAPTER) || this.getIntent().hasExtra(CHAPTER_OBJECT)){
			try{
				// Returns null when only the CHAPTER and WEB pair was sent, which selects the
				// lookup branch below.
				CoreCapitulo capitulo = (CoreCapitulo)this.getIntent().getSerializableExtra(CHAPTER_OBJECT);
				if(capitulo==null){
					String web = this.getIntent().getStringExtra(WEB);
					// The chapter is found by float equality against each chapter number of the
					// first source, so "12.5" selects the chapter numbered 12.5; with no match the
					// activity finishes.
					float capitulo_float = Sistema.parseFloat(this.getIntent().getStringExtra(CHAPTER));
					CoreManga manga = CoreManga.getMangaLocal(web);
					CoreSources source = manga.getSources(null).get(0); 
					CoreCapitulo miCapitulo = null;
					manga.getCapitulos(source, false);
					for (CoreCapitulo item : source.capitulos) {
						if(item.capitulo.floatValue()==capitulo_float){
							miCapitulo = item;
							break;
						}
					}
					if (miCapitulo == null) {
						this.finish();
						return;
					}
					Application.getInstance().setMangaActual(manga);
					Application.getInstance().setCapituloActual(miCapitulo);
					miCapitulo.getImages(true);
				}else{
					Application.getInstance().setMangaActual(capitulo.source.mangaPadre);
					Application.getInstance().setCapituloActual(capitulo);
					capitulo.getImages(true);
				}
			}catch(Exception ex){
				ex.printStackTrace();
				this.finish();
				return;
			}
			// The chapter buttons relaunch this intent with their chapter set as current.
			this.getIntent().removeExtra(CHAPTER);
			this.getIntent().removeExtra(CHAPTER_OBJECT);
		}
		
		// Restores the fill mode passed by the chapter buttons when they relaunch this activity.
		this.fill = getIntent().getBooleanExtra("fill", false);
		
		// A chapter may still be current from the Application singleton even without extras; only
		// when none is current does the activity close without a layout.
		if(Application.getInstance().getCapituloActual() == null){
			this.finish();
		}else{
			setContentView(R.layout.iumenuvisor);
			root = findViewById(R.id.root);
			pbPaginas = ((ProgressBar)findViewById(R.id.pbPaginas));
			viewPager = (CustomViewPager) findViewById(R.id.imagePager);
			viewPager.setPageMargin(30);
			viewPager.setPageMarginDrawable( new ColorDrawable(getResources().getColor(R.color.actionbar_color)) );
			// Screens wider than tall page vertically, others horizontally;
			// reCalculateHorientation applies the same rule after configuration changes.
			Point size = Sistema.getScreenSize();
			if(size.x>size.y){
				viewPager.setOrientation(DirectionalViewPager.VERTICAL);
			}else{
				viewPager.setOrientation(DirectionalViewPager.HORIZONTAL);
			}
			viewPager.setOnPageChangeListener( new  DirectionalViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int position,float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					try{
						// Uses the page's own number rather than the pager position, so with a
						// reversed list the bar still shows reading progress: in a reversed
						// 20-page chapter, position 0 holds page 19 and shows 20. Errors, such as
						// no adapter yet, are ignored.
						pbPaginas.setMax(imageAdapter.getCount());
						pbPaginas.setProgress( imageAdapter.getCurrentPage().page +1);
					}catch(Exception ex){ }
				}
				@Override
				public void onPageScrollStateChanged(int state) {
					if( state == DirectionalViewPager.SCROLL_STATE_IDLE)
					{
						try{
							// Once scrolling stops, passes the settled page number and the last
							// index (count minus one) to marcar; finish makes the same call.
							Application.getInstance().getCapituloActual().marcar(imageAdapter.getCurrentPage().page, imageAdapter.getCount()-1, true);
						}catch(Exception ex){ }
					}
				}
				
			});
			
		    // From here on this activity receives the chapter's image callbacks, including
		    // onImagenesRecived.
		    Application.getInstance().getCapituloActual().addImagenesNotification(this);
		    list_images = (RecyclerView) this.findViewById(R.id.list_images);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
	        list_images.setLayoutManager(layoutManager);
		    lyMenu = (LinearLayout) this.findViewById(R.id.ly_iumenuvisor_menu);
		    lyInferior = this.findViewById(R.id.lyInferior);
		    btnSignal = (ImageButton) this.findViewById(R.id.btn_iumenuvisor_signal);
		    
		    btnInvertirLectura = (MButton) this.findViewById(R.id.btn_iumenuvisor_invertir_lectura);
		    btnInvertirLectura.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					invertirLectura(!Sistema.invertirLectura);
				}
			});
		    // The reading direction is persisted in the "Manga World" preferences; invertirLectura
		    // applies it and, when images already exist, rebuilds the pager in the new order.
		    Sistema.invertirLectura = getSharedPreferences("Manga World", MODE_PRIVATE).getBoolean("InvertirLectura", false);
		    invertirLectura(Sistema.invertirLectura);
		    
		    findViewById(R.id.btn_iumenuvisor_refresh).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					// The adapter is detached before the shared image list is cleared, so the
					// pager does not ask for pages that no longer exist; the pager stays empty
					// until loadImageComponents runs again.
					viewPager.setAdapter(null);
					imageAdapter = null;
					Application.getInstance().getCapituloActual().imagenes.clear();
					Application.getInstance().getCapituloActual().getImages(true,true);
				}
		    	
		    });
		    
		    findViewById(R.id.btn_iumenuvisor_fill).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// reCalculateHorientation rebuilds the pages and applies the crop or fit scale
					// type that matches the new value.
					fill = !fill;
					reCalculateHorientation();
				}
		    });
		    TextView lblTitulo = (TextView) this.findViewById(R.id.lbl_iumenuvisor_Capitulo);
		    lblTitulo.setText("["+Application.getInstance().getCapituloActual().capitulo+"] "+Application.getInstance().getCapituloActual().titulo);
			// Menus start visible; the first image delivery hides them after 800 ms.
			visibleMenu=true;
		}
	} 
	private MButton btnInvertirLectura;
	private ImageButton btnSignal;
	/**
	 * Sets the shared direction flag, writes it synchronously with commit, updates the button
	 * label and shows a toast, then calls loadImageComponents so list order and starting page
	 * follow the new direction.
	 */
	private void invertirLectura(boolean invertida){
		SharedPreferences sp = getSharedPreferences("Manga World", MODE_PRIVATE);
		Sistema.invertirLectura = invertida;
		sp.edit().putBoolean("InvertirLectura", Sistema.invertirLectura).commit();
		if(Sistema.invertirLectura){
			btnInvertirLectura.setText(getText(R.string.rl));
			Toast.makeText(iuMenuVisor.this, getText(R.string.right_to_left), Toast.LENGTH_SHORT).show();
		}else{
			btnInvertirLectura.setText(getText(R.string.lr));
			Toast.makeText(iuMenuVisor.this, getText(R.string.left_to_right), Toast.LENGTH_SHORT).show();
		}
		loadImageComponents();
	}
	/**
	 * Normalizes the order of the shared image list, then rebuilds both adapters. The first
	 * element's page number tells the order: above 0 means descending (9..0), 0 means ascending.
	 * Right-to-left reading uses descending and left-to-right ascending; the list is reversed in
	 * place only when it does not match, so repeated calls leave it unchanged.
	 */
	private void loadImageComponents(){
		// Returns early while there are no images; onImagenesRecived calls this again once they
		// arrive.
		if(Application.getInstance().getCapituloActual().imagenes==null)
			return;
		if(Application.getInstance().getCapituloActual().imagenes.size()==0)
			return;
		if(Application.getInstance().getCapituloActual().imagenes.get(0).page >0){//indica que las imagenes estan Descendentes
			if(!Sistema.invertirLectura)
				Collections.reverse(Application.getInstance().getCapituloActual().imagenes);
		}else{// indica que las imagenes estan Ascendentes
			if(Sistema.invertirLectura)
				Collections.reverse(Application.getInstance().getCapituloActual().imagenes);
		}
		
		 imageAdapter = new ImagePagerAdapter();
		viewPager.setAdapter( imageAdapter);
		// The saved page is mirrored for a reversed list: with 20 images and saved page 3, the
		// pager opens at 20 - 3 - 1 = 16.
		int pagina =Application.getInstance().getCapituloActual().getPage();
		if(Sistema.invertirLectura){
			pagina = Application.getInstance().getCapituloActual().imagenes.size() - pagina -1;
		}
		viewPager.setCurrentItem(pagina);
		pbPaginas.setProgress( imageAdapter.getCurrentPage().page +1);
		list_images.setAdapter(new PageAdapter(this));
		list_images.scrollToPosition(Application.getInstance().getCapituloActual().getPage());
	}
	private LinearLayout lyMenu;
	private View lyInferior;
	private boolean visibleMenu=false;
	
	/**
	 * Toggles the top menu and bottom strip with 500 ms slides. Hiding moves the top menu up and
	 * the bottom strip down by their own heights and sets both GONE when the bottom slide ends;
	 * showing makes both VISIBLE as the top slide starts, so they slide in from off-screen.
	 * visibleMenu flips at once, so a tap during an animation starts the opposite one.
	 */
	public void invertMenus(){
		try{
			if(visibleMenu){
	            Animation slideUp = new TranslateAnimation(
	            	   Animation.RELATIVE_TO_SELF,	0, 
	            	   Animation.RELATIVE_TO_SELF,	0,  
	            	   Animation.RELATIVE_TO_SELF,	0, 
	            	   Animation.RELATIVE_TO_SELF, -1);               
                slideUp.setDuration(500);

                Animation slideDown = new TranslateAnimation(            	   
                	   Animation.RELATIVE_TO_SELF,	0, 
	            	   Animation.RELATIVE_TO_SELF,	0,  
	            	   Animation.RELATIVE_TO_SELF,	0, 
	            	   Animation.RELATIVE_TO_SELF,	1);                
                slideDown.setDuration(500);
                slideDown.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
	                    lyInferior.setVisibility(View.GONE);
	                    lyMenu.setVisibility(View.GONE);
					}
				});
                lyInferior.startAnimation(slideDown);
                lyMenu.startAnimation(slideUp);
            }else{
	            Animation slideDown = new TranslateAnimation(            	   
	            	   Animation.RELATIVE_TO_SELF,	0, 
		            	   Animation.RELATIVE_TO_SELF,	0,  
		            	   Animation.RELATIVE_TO_SELF,	1, 
		            	   Animation.RELATIVE_TO_SELF,	0);               
	                slideDown.setDuration(500);
	                Animation slideUp = new TranslateAnimation(
	                	   Animation.RELATIVE_TO_SELF,	0, 
		            	   Animation.RELATIVE_TO_SELF,	0,  
		            	   Animation.RELATIVE_TO_SELF,	-1, 
		            	   Animation.RELATIVE_TO_SELF,	0);               
	                slideUp.setDuration(500);
	                // make animation listener.
	                 
	                slideUp.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							//scroll to item
		                    list_images.scrollToPosition(viewPager.getCurrentItem());
		                    
		                    lyInferior.setVisibility(View.VISIBLE);
		                    lyMenu.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							
						}
					});


	                lyInferior.startAnimation(slideDown);
	                lyMenu.startAnimation(slideUp);
            }
			visibleMenu = !visibleMenu;
        }catch(Exception ex){ }
		 
	}

	@Override
	public void finish() {
		// With a null adapter, as after a chapter button cleared it, the exception is swallowed
		// and marcar is not reached.
		try{
			Application.getInstance().getCapituloActual().marcar(imageAdapter.getCurrentPage().page, imageAdapter.getCount()-1, true);
		}catch(Exception ex){ }
		// Hands null to the registration call made in onCreate, on whichever chapter is current at
		// this moment.
		if(Application.getInstance().getCapituloActual()!=null)
			Application.getInstance().getCapituloActual().addImagenesNotification(null);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try{
			// The first page's folder is its URL up to the last slash with "file:" removed; when
			// that folder ends in "_temp" in any case it is deleted, so file:/x/ch_temp/001.jpg
			// removes /x/ch_temp.
			String path = imageAdapter.getPage(0).url.substring(0, imageAdapter.getPage(0).url.lastIndexOf("/"));
			path = path.replace("file:", "");
			if(path.toLowerCase(Locale.getDefault()).endsWith("_temp")){
				File f = new File(path);
				Sistema.deleteDirectory(f);
			}
		}catch(Exception ex){
			
		}
		try{
			viewPager.setKeepScreenOn(false);
		}catch(Exception ex){ }
		
		if(viewPager!=null){
			// Each page's drawable is dropped before the views are detached so their bitmaps are
			// no longer referenced.
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				try{
					((PhotoView)viewPager.getChildAt(i).findViewById(R.id.visor)).setImageDrawable(null);
				}catch(Exception ex){ }
			}
			
			viewPager.removeAllViews();
			viewPager.setAdapter(null);
		}
		// Stops the network polling thread started in onResume.
		if(checkNetWork!=null)
			checkNetWork.interrupt();
		
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onImagenesRecived(CoreCapitulo capitulo) {
		// Queues a Picasso fetch for every page so images are cached before they are shown. The
		// rebuild goes through viewPager.post, which runs it on the UI thread whatever thread
		// delivered this callback.
		for (corePagina item : capitulo.imagenes) {
			CustomPicasso.getImageLoader(this).load(item.url).fetch();
			System.gc();
		}
		
		/////inicializamos las imagenes en el punto correod
		viewPager.post(new Runnable(){
			@Override
			public void run() {
				loadImageComponents();
				
				//auto hide menus
				lyMenu.postDelayed(new Runnable(){
					@Override
					public void run() {
						if(visibleMenu){
							invertMenus();
						}
					}
				}, 800);
			}});

		findViewById(R.id.loading).setVisibility(View.GONE);
	}
	/**
	 * Pager adapter over the current chapter's image list in the Application singleton; each
	 * position inflates an image_page frame holding a zoomable MPhotoView, a spinner and, at the
	 * two ends of the list, buttons that open the adjacent chapter.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		/**
		 * Reload buttons call notifyDataSetChanged, which with POSITION_NONE rebuilds every live
		 * page and so retries its image load.
		 */
		OnClickListener onClickRecargar = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageAdapter.notifyDataSetChanged();
								
			}
		};
		
		ImagePagerAdapter() {
			inflater = getLayoutInflater();
		}

		public corePagina getPage(int page){
			return Application.getInstance().getCapituloActual().imagenes.get(page);
		}
		/**
		 * Picks the image at the pager position; its page field then gives the real page number in
		 * either reading order.
		 */
		public corePagina getCurrentPage(){
			return Application.getInstance().getCapituloActual().imagenes.get(viewPager.getCurrentItem());
		}
		@Override
		public int getItemPosition(Object object) {
		    return POSITION_NONE;
		}
		/**
		 * Removes the page and clears its drawable so the bitmap is not held by a detached view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((CustomViewPager) container).removeView((View) object);
			((PhotoView)((FrameLayout)object).findViewById(R.id.visor)).setImageDrawable(null);
			System.gc();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return Application.getInstance().getCapituloActual().imagenes.size();
		}
		
		/**
		 * The chapter list may be sorted either way; comparing first and last numbers picks the
		 * step: ascending (1,2,3) uses +1, descending (3,2,1) uses -1, so in a sorted list the
		 * higher neighbour is returned. At an end the index leaves the list, the exception is
		 * caught and null is returned.
		 */
		private CoreCapitulo getCapituloSiguiente(){
			try{
				ArrayList<CoreCapitulo> capitulos = Application.getInstance().getCapituloActual().source.capitulos;
				int modo=1;
				if(capitulos.get(0).capitulo>capitulos.get(capitulos.size()-1).capitulo){
					modo=-1;
				}
				return capitulos.get( capitulos.indexOf(Application.getInstance().getCapituloActual())+modo);
			}catch(Exception ex){ }
			return null;
		}
		/**
		 * Mirror of getCapituloSiguiente, stepping toward the lower chapter number.
		 */
		private CoreCapitulo getCapituloAnterior(){
			try{
				ArrayList<CoreCapitulo> capitulos = Application.getInstance().getCapituloActual().source.capitulos;
				int modo=-1;
				if(capitulos.get(0).capitulo>capitulos.get(capitulos.size()-1).capitulo){
					modo=1;
				}
				return capitulos.get( capitulos.indexOf(Application.getInstance().getCapituloActual())+modo);
			}catch(Exception ex){ }
			return null;
		}
		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			System.gc();
			FrameLayout imageLayout = (FrameLayout) inflater.inflate(R.layout.image_page, null);
			imageLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					invertMenus();
					
				}
			});
			
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			Button btnReload = (Button) imageLayout.findViewById(R.id.btnReload);
			btnReload.setVisibility(View.GONE);
			btnReload.setOnClickListener(onClickRecargar);
			spinner.setVisibility(View.VISIBLE);
			spinner.bringToFront();
			MPhotoView imageView = new MPhotoView(iuMenuVisor.this);
			imageView.setId(R.id.visor);
			imageView.setCustomViewPager(viewPager);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.canZoom();
			
			// A portrait pager without fill fits the image to the top; a landscape pager or fill
			// mode crops it to cover the page.
			if(viewPager.getWidth()<=viewPager.getHeight() && !fill)
				imageView.setScaleType(ScaleType.FIT_START);
			else
				imageView.setScaleType(ScaleType.CENTER_CROP);
			
			imageLayout.addView(imageView);
			imageLayout.setPadding(5, 5, 5, 5);
			imageLayout.setBackgroundColor(0xff222222);
			
			imageView.setOnPhotoTapListener(new OnPhotoTapListener(){

				@Override
				public void onPhotoTap(View view, float x, float y) {
					invertMenus();
				}
				
			});
			
			try{
				// The next-chapter button sits on the last position in left-to-right order and on
				// position 0 when reversed, since the list is then descending; the
				// previous-chapter button takes the other end, and a one-image chapter gets both.
				// When a neighbour is null, reading its number throws and the catch below ends
				// button setup for this page.
				int en = Application.getInstance().getCapituloActual().imagenes.size()-1;
				if(Sistema.invertirLectura) en = 0;
				if(position ==en){
					Button btnSiguienteCapitulo = new Button(inflater.getContext());
					btnSiguienteCapitulo.setText(iuMenuVisor.this.getString(R.string.capitulo)+"\n" + getCapituloSiguiente().capitulo.toString());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity =  Gravity.TOP | Gravity.RIGHT;
					if(Sistema.invertirLectura) {
						params.gravity =  Gravity.CENTER_VERTICAL | Gravity.LEFT;
					}else{
						params.gravity =  Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					}
					btnSiguienteCapitulo.setLayoutParams(params);
					imageLayout.addView(btnSiguienteCapitulo);
					btnSiguienteCapitulo.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Finishes this activity while the old chapter is still current, sets
							// the neighbour as current, starts its image load and relaunches the
							// same intent; its CHAPTER extras were removed in onCreate, so the new
							// instance takes the chapter from the Application singleton and keeps
							// the fill mode.
							viewPager.setAdapter(null);
							imageAdapter = null;
							iuMenuVisor.this.finish();
							Intent actual = iuMenuVisor.this.getIntent();
							Application.getInstance().setCapituloActual(getCapituloSiguiente());//asignamos el nuevo capitulo
							Application.getInstance().getCapituloActual().getImages(true);
							actual.putExtra("fill", fill);
							iuMenuVisor.this.startActivity(actual);
						}
					});
					btnSiguienteCapitulo.bringToFront();
				}
				en = 0;
				if(Sistema.invertirLectura) en = Application.getInstance().getCapituloActual().imagenes.size()-1;
				if(position ==en){
					Button btnAnteriorCapitulo = new Button(inflater.getContext());
					btnAnteriorCapitulo.setText(iuMenuVisor.this.getString(R.string.capitulo)+"\n" + getCapituloAnterior().capitulo.toString());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity =  Gravity.TOP | Gravity.LEFT;
					if(Sistema.invertirLectura) {
						params.gravity =  Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					}else{
						params.gravity =  Gravity.CENTER_VERTICAL | Gravity.LEFT;
					}
					btnAnteriorCapitulo.setLayoutParams(params);
					imageLayout.addView(btnAnteriorCapitulo);
					btnAnteriorCapitulo.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Same relaunch as the next-chapter button, using the previous
							// chapter.
							viewPager.setAdapter(null);
							imageAdapter = null;
							iuMenuVisor.this.finish();
							Intent actual = iuMenuVisor.this.getIntent();
							Application.getInstance().setCapituloActual(getCapituloAnterior());//asignamos el nuevo capitulo
							Application.getInstance().getCapituloActual().getImages(true);
							actual.putExtra("fill", fill);
							iuMenuVisor.this.startActivity(actual);
						}
					});
					btnAnteriorCapitulo.bringToFront();
				}
			}catch(Exception ex){ }
			
			try{((CustomViewPager) view).addView(imageLayout, 0);}catch(Exception ex){ }
			String image = Application.getInstance().getCapituloActual().imagenes.get(position).url;
			if(!image.toLowerCase(Locale.US).startsWith("http://")&&!image.toLowerCase(Locale.US).startsWith("https://"))
				image = "http://" + Application.getInstance().getCapituloActual().imagenes.get(position).url;
			
			if(Application.getInstance().getCapituloActual().source.mangaPadre.local)
				image = Application.getInstance().getCapituloActual().imagenes.get(position).url;
	        
			// The reload button stays hidden here; the callback only takes the spinner away.
			CustomPicasso.getImageLoader(iuMenuVisor.this)
				.load( image )
				.into(imageView,new LoaderCallback(spinner,image){
					
				});
			return imageLayout;
		}
		
		/**
		 * Hides the page spinner whether Picasso succeeds or fails, so a failed page is left
		 * showing no image.
		 */
		class LoaderCallback implements com.squareup.picasso.Callback{

			View progress;
			String image;
			public LoaderCallback(View progress,String image){
				this.progress=progress;
				this.image = image;
			}
			
			@Override
			public void onSuccess() {
				progress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onError() {
				progress.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	/**
	 * Gets the menu color in landscape or fill mode and no background otherwise, set in
	 * reCalculateHorientation.
	 */
	View root;
	/**
	 * Created anew on each onResume and interrupted in onPause and onDestroy.
	 */
	Thread checkNetWork;
	@Override
	public void onImagenesStarted(CoreCapitulo capitulo) {
		
	}

	@Override
	public void onImagenesCancelled(CoreCapitulo capitulo) {
	}
	/**
	 * Thumbnail strip over the same shared image list as the pager, so a row position equals a
	 * pager position. It holds the activity only through a WeakReference, so a click after the
	 * activity is collected does nothing.
	 */
	public static class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {
		WeakReference<iuMenuVisor> visor;
		public static class ViewHolder extends RecyclerView.ViewHolder {
	        public ImageView imgcover;
	        public MTextView lblPagina;
	        
	        public ViewHolder(ViewGroup v) {
	            super(v);
	            imgcover = (ImageView) v.findViewById(R.id.img_row_pagina_img);
	            lblPagina = (MTextView) v.findViewById(R.id.lbl_row_pagina_pagina);
	        }
	    }
		public PageAdapter(iuMenuVisor padre){
			visor = new WeakReference<iuMenuVisor>(padre);
		}
		 // Create new views (invoked by the layout manager)
	    @Override
	    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        // create a new view
	        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
	                               .inflate(R.layout.row_pagina, parent, false);
	        return new ViewHolder(v);
	    }

	    // Replace the contents of a view (invoked by the layout manager)
	    @Override
	    public void onBindViewHolder(ViewHolder holder, final int position) {
	        try{
	        	// Starts from an empty page so that a failed index lookup still reaches the image
	        	// load and the label instead of aborting the bind.
	        	corePagina pagina=new corePagina();
	        	holder.imgcover.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(visor==null)return;
						if(visor.get()==null)return;
						visor.get().viewPager.setCurrentItem(position);
					}
				});
	        	try{
	        		pagina= Application.getInstance().getCapituloActual().imagenes.get(position);
	        	}catch(Exception ex){
	        		
	        	}
	            CustomPicasso.getImageLoader(holder.imgcover.getContext()).load(pagina.url).fit().centerCrop()
	            .priority(Picasso.Priority.HIGH).into(holder.imgcover);
	            // Labels are 1-based from the page's own number, so they stay correct in a
	            // reversed list.
	            holder.lblPagina.setText(String.valueOf(pagina.page + 1));
	        }catch(Exception ex){
	        }
	    }
	    @Override
	    public int getItemCount() {
	        return Application.getInstance().getCapituloActual().imagenes.size();
	    }
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reCalculateHorientation();
	}
	/**
	 * Revisa el tamaño de la pantalla y cambia el modo de visualizacion
	 */
	void reCalculateHorientation(){
		// After the orientation is reset, notifyDataSetChanged rebuilds pages through
		// POSITION_NONE. After 200 ms each child's visor is switched to CENTER_CROP in landscape
		// or fill mode, else FIT_START, and the root background is set or cleared to match. The
		// loop runs up to the page count, but the pager holds fewer children; a missing child
		// throws and the inner catch skips it.
		Point size = Sistema.getScreenSize();
		if(size.x>size.y){
			viewPager.setOrientation(DirectionalViewPager.VERTICAL);
		}else{
			viewPager.setOrientation(DirectionalViewPager.HORIZONTAL);
		}
		if(viewPager.getAdapter()!=null)
			viewPager.getAdapter().notifyDataSetChanged();
		
		try{
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					try{
						Point size = Sistema.getScreenSize();
						for(int i=0;i<imageAdapter.getCount();i++){
							try{
								PhotoView imgV = (PhotoView) viewPager.getChildAt(i).findViewById(R.id.visor);
								if(imgV==null)continue;
								if(size.x>size.y || fill ){
									
									imgV.setScaleType(ScaleType.CENTER_CROP);
									root.setBackgroundDrawable(new ColorDrawable(iuMenuVisor.this.getResources().getColor(R.color.actionbar_color)));
								}else{
									imgV.setScaleType(ScaleType.FIT_START);
									root.setBackgroundDrawable(null);
								}
								imgV.invalidate();
								imgV.requestLayout();
							}catch(Exception ex){	}
						}
						
					}catch(Exception ex){
					}
					
				}
			}, 200);
		}catch(Exception ex){	}
	}
	@Override
	public void onBackPressed() {
		// Back first hides the menus; only with them hidden does it leave the reader.
		if(visibleMenu){
			this.invertMenus();
		}else
			super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the display awake while the reader is in front; onPause and onDestroy turn this
		// off.
		viewPager.setKeepScreenOn(true);
		// Shows the current connection type at once; the thread below then refreshes it every 30
		// seconds.
		switch(Sistema.chkNetworkStatus2()){
		case NONE://o se conecta a internet ni localmente
			btnSignal.setImageResource(R.drawable.ic_info_outline_black);
			break;
		case WIFI://se conecta a internet con wifi
			btnSignal.setImageResource(R.drawable.ic_network_wifi_black);
			break;
		case GPRS://se conecta a internet con gprs
			btnSignal.setImageResource(R.drawable.ic_network_cell_black);
			break;
		default:
			btnSignal.setImageResource(R.drawable.ic_info_outline_black);
				break;
		}
		// Interrupting this thread ends the loop: either the loop check sees the flag or sleep
		// throws, which the catch absorbs.
		checkNetWork = new MThread(){
			public void run() {
				super.run();
				try{
				while(!isInterrupted() && btnSignal!=null){
					// Icon updates are posted to the button because views may only be changed on
					// the UI thread.
					btnSignal.post(new Runnable() {
						
						@Override
						public void run() {
							switch(Sistema.chkNetworkStatus2()){
							case NONE://o se conecta a internet ni localmente
								btnSignal.setImageResource(R.drawable.ic_info_outline_black);
								break;
							case WIFI://se conecta a internet con wifi
								btnSignal.setImageResource(R.drawable.ic_network_wifi_black);
								break;
							case GPRS://se conecta a internet con gprs
								btnSignal.setImageResource(R.drawable.ic_network_cell_black);
								break;
							default:
								btnSignal.setImageResource(R.drawable.ic_info_outline_black);
									break;
							}
						}
					});
					Thread.sleep(30000);
				}
				}catch(Exception ex){}
			}
		};
		checkNetWork.start();
	}
	@Override
	protected void onPause() {
		super.onPause();
		viewPager.setKeepScreenOn(false);
		// Stops the polling so it does not run while the reader is hidden; onResume starts a new
		// thread.
		if(checkNetWork!=null)checkNetWork.interrupt();
	}
}
