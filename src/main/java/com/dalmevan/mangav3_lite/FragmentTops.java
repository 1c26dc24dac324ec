/*
 * Shows one of three ranked manga lists (adult, top rated, most viewed) in a grid, picked by the
 * string given to newInstance and kept in the arguments and saved state. onCreateView inflates the
 * layout once, puts the matching list from the Application object into the activity's data context
 * under a key, binds the grid to that key, and wires the row, loading, scroll and click listeners.
 * onActivityCreated then applies the saved row style and, shortly after, closes the drawer and
 * restores a scroll position saved across rotation. While a row is bound, a missing header image
 * may be fetched on a background thread, sent to the server and pushed back into the list. Row
 * style changes set the column count from the grid width and store the choice in preferences.
 */
package com.dalmevan.mangav3_lite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.MLoadingPanel;
import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.MFragment;
import com.dalmevan.mangav3_lite.masters.MThread;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

public class FragmentTops extends MFragment {
	
	MGridView grid = null;
	View root = null;
	/**
	 * Holds one of TOP_ADULTOS, TOP_VALORADOS or TOP_VISTOS. Every listener below compares against
	 * these to choose both the data-context key and the Application list.
	 */
	String tipo = "";
	/**
	 * A value of -1 means there is nothing to restore. onCreateView sets it from saved state, and
	 * the delayed runnable in onActivityCreated uses it once and then resets it.
	 */
	int lastGridPosition = -1;
	MLoadingPanel loading;
	private static final String TIPO_TOP = "TIPO_TOP";
	public static final String TOP_ADULTOS = "TOP_ADULTOS";
	public static final String TOP_VALORADOS = "TOP_VALORADOS";
	public static final String TOP_VISTOS = "TOP_VISTOS";
	/**
	 * A small progress indicator shown in every loading phase, while the loading panel is shown
	 * only for the initial load.
	 */
	View pbloading;
	
    /**
     * Storing the kind in the arguments lets a fragment the system recreates read it back in
     * onCreateView.
     */
    public static FragmentTops newInstance(String TOP_) {
        FragmentTops fragment = new FragmentTops();
        Bundle args = new Bundle();
        args.putString(TIPO_TOP, TOP_);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 
		// grid was assigned in onCreateView, which runs before this, so the style can be applied
		// here.
		setRowStyle(Sistema.lastRowDisplaySelected);
		
		// Runs 200 ms later on the grid's message queue. The drawer is closed only if the layout
		// has one, and a saved position is applied once. Any exception, such as a detached
		// activity, is dropped.
		grid.postDelayed(new Runnable() {

			@Override
			public void run() {
				try{
					DrawerLayout drawer = (DrawerLayout)((MActivity)getActivity()).findViewById(R.id.drawer_layout);
					if(drawer!=null)
						drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
					if(lastGridPosition>-1){
						grid.setSelection(lastGridPosition);
						lastGridPosition = -1;
					}
				}catch(Exception e){}		
			}
		}, 200);
		

		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Arguments take priority, and saved state is consulted only when they lack the kind.
		tipo = this.getArguments().getString(TIPO_TOP);
		if(tipo == null && savedInstanceState!=null){
			try{
				tipo = savedInstanceState.getString("tipo");
			}catch(Exception e){}
		}
		// Inflated only once. On later calls the kept root is detached from its old parent, if it
		// still has one, in the else branch, because a view can have only one parent.
		if(root == null){
			root = inflater.inflate(R.layout.fragment_tops,container, false);
			pbloading = root.findViewById(R.id.pbloading);
			grid = (MGridView)root.findViewById(R.id.grid_listado);
			// Adds the status bar height to the top padding, so the first row is not drawn under
			// the status bar.
			grid.setPadding(grid.getPaddingLeft(), grid.getPaddingTop()+Sistema.StatusBarHeight, grid.getPaddingRight(), grid.getPaddingBottom());
			grid.setOnListChange(new  MGridView.OnListChange() {
				
				@Override
				public void onRowEnter(View v, int position) {
					// Maps the fragment's kind to the data-context key. With an unrecognised kind
					// the key stays empty.
					String top = "";
					if(TOP_ADULTOS.equals(tipo))		top="TOPADULTOS";
					else if(TOP_VALORADOS.equals(tipo)) top="TOPVALORADOS";
					else if(TOP_VISTOS.equals(tipo))    top="TOPVISTOS";
					final String topID = top;
					// position indexes the same list that onCreateView stored under this key, so
					// the row and the manga match.
					final CoreManga manga = ((CoreManga) ((MActivity) getActivity()).getDefaultDataContext().getList(top).get(position));

					
					@SuppressWarnings("deprecation")
					View fav = v.findViewById(R.id.row_manga_fav);
					@SuppressWarnings("deprecation")
					View licenciado = v.findViewById(R.id.img_manga_licenciado);
					if(manga.isFavorito() )  fav.setVisibility(View.VISIBLE);
					else 					 fav.setVisibility(View.GONE);
					if(manga.isLicenciado()) licenciado.setVisibility(View.VISIBLE);
					else 					 licenciado.setVisibility(View.GONE);
					// When Sistema.stupidVariable is set, the licensed marker stays hidden
					// whatever isLicenciado returns, and the header lookup below is skipped as
					// well.
					if(Sistema.stupidVariable) licenciado.setVisibility(View.GONE);
					try{
						@SuppressWarnings("deprecation")
						View lblNuevoCap = v.findViewById(R.id.lbl_manga_nuevocap);
						// Reset to INVISIBLE before the check because the row view may carry state
						// from an earlier manga. It is shown only if the notificacion table has a
						// row for this manga's ID.
						lblNuevoCap.setVisibility(View.INVISIBLE);
						if(c_ConexionesBD.getInstance().alMenosUnRegistro("notificacion", " where mangaid="+manga.ID)){
							lblNuevoCap.setVisibility(View.VISIBLE);
						}
					}catch(Exception ex){}
					
					// The header lookup runs only for the ROW_STYLED2 layout and only while
					// cabecera1 is null or empty, so each manga is looked up until a result is
					// stored.
					if(Sistema.lastRowDisplaySelected == Application.ROW_STYLED2){
							try{
								if((manga.cabecera1==null || manga.cabecera1.equals("")) && !(Sistema.stupidVariable)) { 
									
									Thread thr = new Thread(){

										@Override
										public void run() {
											try{
												// Stops whatever the row's holder was running before
												// it queues this manga's lookup. get() then blocks
												// this background thread, not the UI thread, until
												// the lookup ends. A lookup cancelled by a later
												// shutdown lands in the CancellationException
												// branch.
												MGridView.BaseAdapterAux.ViewHolder holder = (MGridView.BaseAdapterAux.ViewHolder) v.getTag();

												holder.executorShutdownNow();
												FutureTask<String> task1 = manga.getImagenFromGoogleAsynk();
												holder.executor.execute(task1);
												String cabecera = task1.get();
												manga.cabecera1 = cabecera;
												// An empty result is kept in cabecera1, but it is
												// neither sent to the server nor shown.
												if(!"".equals(manga.cabecera1)){
													
													// The manga id, the found header and the cover are
													// posted to app_insertaImagenCabecera.php on a
													// separate MThread. This thread does not wait for
													// that post.
													ArrayList<BasicNameValuePair> parametros = new  ArrayList<BasicNameValuePair>();
													parametros.add(new BasicNameValuePair("id",manga.ID.toString()));
													parametros.add(new BasicNameValuePair("web",manga.cabecera1));
													parametros.add(new BasicNameValuePair("cover",manga.imagen));
													MThread t = new MThread(parametros){

														@SuppressWarnings("unchecked")
														@Override
														public void run() {
															 Post post = new Post();
															 String php = Sistema.source+"app_insertaImagenCabecera.php";
															 post.getServerData((ArrayList<BasicNameValuePair>)data,php);
														}
														
													};
													t.start();
													
													
													// The interrupt flag is checked here and again on
													// the UI thread. update then refreshes the cabecera1
													// field of the list bound under topID.
													if(!isInterrupted()){
														getActivity().runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
																try{
																	if(!isInterrupted())
																	((MActivity)getActivity())
																		.getDefaultDataContext()
																		.update(topID, "cabecera1");
																}catch (Exception ex) {	}
																
															}
														});
													}
													
												}
												
												
	
											
											 }catch (CancellationException ex) {
												//si se ejecuto el shutdown return
												ex.printStackTrace();
											 } catch (Exception ex) {
												ex.printStackTrace();
											}
										}
										
									};
									thr.start();
									
								}
							
							}catch(Exception ex){
							}
						}
					
				}
			});
			// The list is put into the data context under the key first, so setBindingContext can
			// find it by that key.
			loading = (MLoadingPanel)root.findViewById(R.id.loading_panel);
	        if(TOP_ADULTOS.equals(tipo)){
	        	((MActivity) getActivity()).getDefaultDataContext().set("TOPADULTOS",Application.getInstance().TOPADULTOS);
	        	grid.setBindingContext("TOPADULTOS",null);
	        }else if(TOP_VALORADOS.equals(tipo)){
	        	((MActivity) getActivity()).getDefaultDataContext().set("TOPVALORADOS",Application.getInstance().TOPVALORADOS);
	        	grid.setBindingContext("TOPVALORADOS",null);
	        }else if(TOP_VISTOS.equals(tipo)){
	        	((MActivity) getActivity()).getDefaultDataContext().set("TOPVISTOS",Application.getInstance().TOPVISTOS);
	        	grid.setBindingContext("TOPVISTOS",null);
	        }
		}else{
	        ViewGroup papa = (ViewGroup) root.getParent();
	        if(papa != null)
	        	papa.removeView(root);
		}
    	((iuMenuPrincipal)this.getActivity()).getCustomActionBar().showExtras(View.GONE);
    	
        // Bundle.getInt returns 0 when the key is missing, so any saved state restores at least
        // position 0.
        if(savedInstanceState!=null){
        	try{
        		lastGridPosition = savedInstanceState.getInt("posicionGiro");
        	}catch(Exception e){}
        }		
        // onInitLoading shows both the panel and the small indicator. onStartLoading shows only
        // the indicator, onEndLoading hides the indicator, and onDataRecived hides both.
        grid.setOnLoadingListener(new MGridView.OnLoadingListener() {
			
			@Override
			public void onStartLoading() {
				FragmentTops.this.pbloading.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onInitLoading() {
				if(loading!=null){
					loading.show("Loading ");
				}
				FragmentTops.this.pbloading.setVisibility(View.VISIBLE);
				
			}
			
			@Override
			public void onEndLoading() {
				FragmentTops.this.pbloading.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onDataRecived() {
				if(loading!=null)
					loading.hide();
				FragmentTops.this.pbloading.setVisibility(View.GONE);
			}
		});
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // Picasso loads tagged with the activity are paused during a fling and resumed
		        // when the list is idle or dragged by touch.
		        Picasso picasso = Picasso.with(getActivity());
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					picasso.resumeTag(getActivity());
				} else {
					picasso.pauseTag(getActivity());
				}
			}
			
			@Override
	        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
	            // The bar toggles only after the offset moves 25 px or more from the last toggle.
	            // For example, from 0, an offset of 30 hides the bar and stores 30; 10 changes
	            // nothing (a difference of 20); 4 shows it (a difference of 26).
	            int offset = grid.computeVerticalScrollOffset();
	            if (Math.abs(offset - mInitialScroll) >= 25) {
	                boolean isScrollingDown =offset > mInitialScroll;
	                if(isScrollingDown){
	                	((iuMenuPrincipal) (getActivity())).getCustomActionBar().Hide();
	                }else{
	                	((iuMenuPrincipal) (getActivity())).getCustomActionBar().Show();
	                }
	                mInitialScroll = offset;
	            }
	        }
	        // A field of the listener object that holds the offset at the last toggle. It starts
	        // at 0.
	        private int mInitialScroll = 0;
	        
		});
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
		 		// Sets the tapped manga as current from the same Application list and position
		 		// that fed the row.
		 		if(TOP_ADULTOS.equals(tipo))		Application.getInstance().setMangaActual(Application.getInstance().TOPADULTOS.get(position));
		 		else if(TOP_VALORADOS.equals(tipo)) Application.getInstance().setMangaActual(Application.getInstance().TOPVALORADOS.get(position));
		 		else if(TOP_VISTOS.equals(tipo))    Application.getInstance().setMangaActual(Application.getInstance().TOPVISTOS.get(position));				        

				// A visible notification bar is hidden before leaving. Any error here does not
				// stop the navigation.
				try{
					if( ((iuMenuPrincipal) (getActivity())).notificator.status == NotificationMessage.Status.SHOW) {
						((iuMenuPrincipal) (getActivity())).notificator.Hide();
						((iuMenuPrincipal) (getActivity())).getCustomActionBar().hideOptions();
					}
				}catch(Exception e){ }
				Intent intent = new Intent(getActivity(), iuMenuManga.class);
				// Request code 555 is the one onActivityResult checks to redraw the rows on
				// return.
				startActivityForResult(intent, 555);
				getActivity().overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
			
				
			}
		});
        
        
		return root;
	}
	/**
	 * Both animations are shared fields, so each call to setRowStyleAnimated reconfigures them and
	 * sets a new listener.
	 */
	Animation fadeIn = new AlphaAnimation(0, 1);
    Animation fadeOut = new AlphaAnimation(1, 0);
	/**
	 * Fades the grid out over 300 ms, and setFillAfter keeps it transparent. At the end it applies
	 * the style, then fades back in over 300 ms after a 500 ms pause, about 1.1 s in all. It does
	 * nothing while grid is null.
	 */
	public void setRowStyleAnimated(final int row_style) {
		if(grid!= null ){
		    this.fadeOut.setInterpolator(new AccelerateInterpolator()); 
		    fadeOut.setDuration(300);
		    fadeOut.setFillEnabled(true); 
		    fadeOut.setFillAfter(true);
		    fadeOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					FragmentTops.this.setRowStyle(row_style);	
					grid.postDelayed(new Runnable() {
						
						@Override
						public void run() {
						    FragmentTops.this.fadeIn.setInterpolator(new DecelerateInterpolator()); 
						    FragmentTops.this.fadeIn.setDuration(300);
						    grid.startAnimation(fadeIn);								
						}
					}, 500);

					
				}
			});
			grid.startAnimation(fadeOut);
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Waits for the next layout pass, so getNumColumns measures the width after the change.
		// The listener removes itself after one run.
		ViewTreeObserver vto = this.getView().getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				FragmentTops.this.setRowStyle(Sistema.lastRowDisplaySelected);
		        try {
		    		// removeOnGlobalLayoutListener exists only from API 16. On older platforms the
		    		// call throws NoSuchMethodError, and the older removeGlobalOnLayoutListener is
		    		// used instead.
		    		FragmentTops.this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }catch(NoSuchMethodError e) {
		    		FragmentTops.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			}
		});

	}
	
	/**
	 * Each case sets the column count and row layout, then records the style in Sistema and
	 * commits it to preferences. An unknown value changes nothing. An exception in a case is
	 * dropped, which can leave that case only partly applied.
	 */
	private void setRowStyle(int row_style) {
		switch(row_style){
		case Application.ROW_SINGLE:
			try{
				grid.setNumColumns(1);
				grid.setItemView(R.layout.row_manga_list);
					Sistema.lastRowDisplaySelected = Application.ROW_SINGLE;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected"	, Sistema.lastRowDisplaySelected).commit();
			}catch(Exception e){				}
			break;
		case Application.ROW_DETAIL:
			try{
				// The argument is the column width in dp, so wider layouts such as this 370 dp one
				// get fewer columns.
				grid.setNumColumns(getNumColumns(370));
				grid.setItemView(R.layout.row_manga_detail);
					Sistema.lastRowDisplaySelected = Application.ROW_DETAIL;
					frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected"	, Sistema.lastRowDisplaySelected).commit();
			}catch(Exception e){				}
		break;
		case Application.ROW_STYLED:
			try{
				grid.setNumColumns(getNumColumns(150));
				grid.setItemView(R.layout.row_manga_fashion);
				Sistema.lastRowDisplaySelected = Application.ROW_STYLED;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected"	, Sistema.lastRowDisplaySelected).commit();
			}catch(Exception e){				}
		break;
		case Application.ROW_STYLED2:
			try{
				grid.setNumColumns(getNumColumns(300));
				grid.setItemView(R.layout.row_manga_fashion2);
				Sistema.lastRowDisplaySelected = Application.ROW_STYLED2;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected"	, Sistema.lastRowDisplaySelected).commit();
			}catch(Exception e){				}
		break;
		default:
		}
	}	
	/**
	 * Divides the grid width in pixels by the column width converted from dp. For example, a 1080
	 * px width with 150 dp at density 2 (300 px) gives 1080 / 300 = 3 columns, truncated.
	 */
	private int getNumColumns(int anchoColumna) {
		int ancho = grid.getMeasuredWidth();
		// The measured width is 0 until the grid has been laid out, so the full screen width is
		// used instead.
		if(ancho==0){ //ancho no finalizado
			ancho = Sistema.getScreenSize().x;
		}
    	int styles_columnWidthDP;
    	styles_columnWidthDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna, getResources().getDisplayMetrics());
    	return ancho / styles_columnWidthDP;
	}
	
	public MGridView getGrid(){
		return this.grid;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The first visible row and the kind are saved. onCreateView reads both back under the
		// same keys.
		outState.putInt("posicionGiro", grid.getFirstVisiblePosition());
		outState.putString("tipo", tipo);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			if(requestCode == 555){
				// Redraws the rows on return from the manga screen, so changes made there to the
				// shown manga objects appear. Any other request code goes to the superclass.
				grid.getAdapter().notifyDataSetChanged();
			}else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}catch(Exception e){
		}
		
	}
	@Override
	public void onDestroy() {
		//Liberamos memoria
		grid.setAdapter(null);
		ViewGroup papa = (ViewGroup) grid.getParent();
		papa.removeView(grid);
		super.onDestroy();
	}

	@Override
	public void UpdateList() {
		//recordar ultima posicion visitada
        int indicePosicion_Anterior = grid.getFirstVisiblePosition();
		grid.setAdapter(grid.getAdapter()); //ACTUALIZAMOS EL LISTADO EN LA FRAGMENT DE BASE
	    grid.setSelection(indicePosicion_Anterior);
	}
	

}
