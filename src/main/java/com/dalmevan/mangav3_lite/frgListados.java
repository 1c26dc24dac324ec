/*
 * Shows a grid of manga in one of three modes, remote search, favourites or local downloads,
 * chosen by the Tipo field, which newInstance sets or saved state restores. onCreateView builds
 * the view once and binds the grid to the key for that mode in the activity's default data
 * context. Each search stores a new search object under that same key and then refreshes the grid
 * adapter. The genre filters are three-state buttons: state 0 puts a genre in the include list and
 * state 1 in the exclude list. Opening a row makes that manga current in Application and starts
 * iuMenuManga with request code 555, which onActivityResult handles.
 */
package com.dalmevan.mangav3_lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MEditText;
import com.jalnenor.MGridView;
import com.jalnenor.MImageView;
import com.jalnenor.MLoadingPanel;
import com.jalnenor.MSpinner;
import com.jalnenor.SlidingLayer;
import com.jalnenor.ThreeStateButton;
import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.MFragment;
import com.dalmevan.mangav3_lite.masters.MThread;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreFavoritos;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

/**
 * Acts as a back-press listener on the host MActivity so that an open filter layer is closed
 * before the activity handles Back.
 */
public class frgListados extends MFragment implements MActivity.BackPressedListener{

	/**
	 * The ordinal is written to saved state and read back with values()[i], so reordering these
	 * constants changes which mode a recreated fragment restores.
	 */
	public static enum Tipo {FAVORITO,REMOTO,LOCAL};
	/**
	 * Must be non-null by the time onCreateView reaches its final switch, since a Java switch on a
	 * null enum throws NullPointerException.
	 */
	public Tipo tipo;
	/**
	 * Holds the inflated view across onCreateView calls so that widgets and their state outlive a
	 * destroyed and recreated view.
	 */
	View root;
	MLoadingPanel loading;

	/**
	 * Setting the same adapter again makes the grid rebuild every visible row. The first visible
	 * position is read before and restored after, so the list does not jump back to the top.
	 */
	@Override
	public void UpdateList() {
		int indicePosicion_Anterior=gridMangas.getFirstVisiblePosition();
		gridMangas.setAdapter(gridMangas.getAdapter());
		gridMangas.setSelection(indicePosicion_Anterior);		
	}
	/**
	 * Returns true when it used up the Back press by closing the filter layer, and false so the
	 * activity goes on with its normal handling.
	 */
	public boolean onMBackPressed() {
		if (slidingLayer.isOpened()){
			slidingLayer.closeLayer(true);
			return true;
		}
		return false;
	}

	private static class inutil extends Thread{
		iuMenuPrincipal c;
		public inutil(iuMenuPrincipal c){
			this.c=c;
		}
		public void run() {
			c.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
				}
			});
		}
	}

	/**
	 * The mode is kept in a plain field rather than in fragment arguments, so after recreation
	 * onCreateView has to recover it from the saved "tipo" ordinal.
	 */
	static frgListados newInstance(Tipo tipo){
		frgListados f=new frgListados();
		f.tipo=tipo;
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {   
		// Bundle.getInt returns 0 for a missing key, so a bundle without "tipo" restores
		// values()[0], FAVORITO. An exception here is dropped and tipo stays null.
		if (tipo==null && savedInstanceState!=null){
			try{
				tipo=frgListados.Tipo.values()[savedInstanceState.getInt("tipo")];
			}catch (Exception e) {}
		}
		// The saved first visible position is applied later, by the delayed runnable in
		// onActivityCreated.
		if (savedInstanceState!=null){
			try{
				lastGridPosition=savedInstanceState.getInt("posicionGiro"); 
			}catch (Exception e) {}
		}
		// The inflated view is kept in root and reused. Widget lookups and the row listener are
		// set only once; the listeners after this block are set on every call. A reused root that
		// still has its old parent must be detached from it first, because a view with a parent
		// cannot be added again.
		if (root==null){
			root = inflater.inflate(R.layout.iumenulistado, container, false);
			loading=(MLoadingPanel)root.findViewById(R.id.loading_panel);
			txtAutor=(MEditText) root.findViewById(R.id.txtAutor);
			
			cbIdioma = (MSpinner)root.findViewById(R.id.cbIdiomas);
			// A prompt entry is inserted at index 0 ahead of the languages, so every spinner
			// position is one higher than the language index. Callers subtract 1: position 3 gives
			// language 2, and the prompt gives -1.
			String[] idiomas=getResources().getStringArray(R.array.language);
			ArrayList<String> listado=new ArrayList<String>(Arrays.asList(idiomas));
			listado.add(0,getString(R.string.language));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, listado);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			cbIdioma.setAdapter(adapter);
			cbIdioma.setSelection(0);
			
			// Publishes the source list under "fuentes" in the activity's data context before
			// cbFuentes is looked up. Any exception in this block is ignored.
			try{
				((iuMenuPrincipal)getActivity()).getDefaultDataContext().set("fuentes", Application.getInstance().SOURCES);
				cbFuentes = (MSpinner)root.findViewById(R.id.cbFuentes);
				cbFuentes.setSelection(0);
			}catch (Exception e) {}

			ACTION=(ThreeStateButton) root.findViewById(R.id.chkACTION);
			ADULT=(ThreeStateButton) root.findViewById(R.id.chkADULT);
			ADVENTURE=(ThreeStateButton) root.findViewById(R.id.chkADVENTURE);
			COMEDY=(ThreeStateButton) root.findViewById(R.id.chkCOMEDY);
			DOUJINSHI=(ThreeStateButton) root.findViewById(R.id.chkDOUJINSHI);
			DRAMA=(ThreeStateButton) root.findViewById(R.id.chkDRAMA);
			ECCHI=(ThreeStateButton) root.findViewById(R.id.chkECCHI);
			FANTASY=(ThreeStateButton) root.findViewById(R.id.chkFANTASY);
			GENDER_BENDER=(ThreeStateButton) root.findViewById(R.id.chkGENDER_BENDER);
			HAREM=(ThreeStateButton) root.findViewById(R.id.chkHAREM);
			HISTORICAL=(ThreeStateButton) root.findViewById(R.id.chkHISTORICAL);
			HORROR=(ThreeStateButton) root.findViewById(R.id.chkHORROR);
			JOSEI=(ThreeStateButton) root.findViewById(R.id.chkJOSEI);
			MARTIAL_ARTS=(ThreeStateButton) root.findViewById(R.id.chkMARTIAL_ARTS);
			MATURE=(ThreeStateButton) root.findViewById(R.id.chkMATURE);
			MECHA=(ThreeStateButton) root.findViewById(R.id.chkMECHA);
			MYSTERY=(ThreeStateButton) root.findViewById(R.id.chkMYSTERY);
			ONE_SHOT=(ThreeStateButton) root.findViewById(R.id.chkONE_SHOT);
			PSYCHOLOGICAL=(ThreeStateButton) root.findViewById(R.id.chkPSYCHOLOGICAL);
			ROMANCE=(ThreeStateButton) root.findViewById(R.id.chkROMANCE);
			SCHOOL_LIFE=(ThreeStateButton) root.findViewById(R.id.chkSCHOOL_LIFE);
			SCI_FI=(ThreeStateButton) root.findViewById(R.id.chkSCI_FI);
			SEINEN=(ThreeStateButton) root.findViewById(R.id.chkSEINEN);
			SHOUJO=(ThreeStateButton) root.findViewById(R.id.chkSHOUJO);
			SHOUJO_AI=(ThreeStateButton) root.findViewById(R.id.chkSHOUJO_AI);
			SHOUNEN=(ThreeStateButton) root.findViewById(R.id.chkSHOUNEN);
			SHOUNEN_AI=(ThreeStateButton) root.findViewById(R.id.chkSHOUNEN_AI);
			SLICE_OF_LIFE=(ThreeStateButton) root.findViewById(R.id.chkSLICE_OF_LIFE);
			SMUT=(ThreeStateButton) root.findViewById(R.id.chkSMUT);
			SPORTS=(ThreeStateButton) root.findViewById(R.id.chkSPORTS);
			SUPERNATURAL=(ThreeStateButton) root.findViewById(R.id.chkSUPERNATURAL);
			TRAGEDY=(ThreeStateButton) root.findViewById(R.id.chkTRAGEDY);
			MANHWA=(ThreeStateButton) root.findViewById(R.id.chkMANHWA);
			YAOI=(ThreeStateButton) root.findViewById(R.id.chkYAOI);
			YURI=(ThreeStateButton) root.findViewById(R.id.chkYURI);
			// These five buttons start in state 1, so buscar puts them in the exclude list unless
			// the user changes them.
			ADULT.setSate(1);
			ECCHI.setSate(1);
			YAOI.setSate(1);
			YURI.setSate(1);
			DOUJINSHI.setSate(1);

			// The title field and the search button belong to the activity's custom action bar,
			// not to this layout, so their listeners are set on shared widgets.
			txtTitulo=((iuMenuPrincipal)getActivity()).getCustomActionBar().txtTitulo;
			btnBuscar=((iuMenuPrincipal)getActivity()).getCustomActionBar().btnBuscar;

			((iuMenuPrincipal)getActivity()).getCustomActionBar().setOnClickLetrasListener(new CustomActionBar.OnClickLetrasListener() {
				
				@Override
				public void OnClick(MButton button) {
					onClickLetras.onClick(button);
				}
			});
			pbloading=root.findViewById(R.id.pbloading);
			
			gridMangas = (MGridView)root.findViewById(R.id.grid_listado);
			
			// Runs for each row as it is shown and sets the favourite star, the licensed icon and
			// the new-chapter label from the manga at that position.
			gridMangas.setOnListChange(new MGridView.OnListChange() {
				
				@Override
				public void onRowEnter( final View v, int position) {
					View fav=v.findViewById(R.id.row_manga_fav);					
					View licenciado=v.findViewById(R.id.img_manga_licenciado);
					View lblNuevoCap=v.findViewById(R.id.lbl_manga_nuevocap);
					
					// Picks the data context key for the row lookup. LOCAL rows hide all three
					// badges and return early, because they never use them.
					String top="";
					switch (tipo) {
						case REMOTO:
							top="BUSQUEDA_REMOTA";
							break;
						case FAVORITO:
							top="BUSQUEDA_FAVORITA";
							break;
						case LOCAL:
							fav.setVisibility(View.GONE);
							licenciado.setVisibility(View.INVISIBLE);
							lblNuevoCap.setVisibility(View.INVISIBLE);
							return;
					}
					final String topID=top;
					// The position is an index into the list bound under topID, so it must follow
					// that list's order.
					final CoreManga manga=((CoreManga)((MActivity)getActivity()).getDefaultDataContext().getList(topID).get(position));	
					
					fav.setVisibility(manga.isFavorito() ? View.VISIBLE : View.GONE);

					//Verifica si esta en la area de fovoritos o historial... no muestra estrellas en esas areas
					if (tipo==Tipo.FAVORITO || tipo==Tipo.LOCAL){
						fav.setVisibility(View.GONE);
					}
					//--------------------------------------------------------------------
					//Verifica si esta licenciado para mostrar el icono de licenciado
					licenciado.setVisibility(manga.isLicenciado() ? View.VISIBLE : View.GONE);
					// When Sistema.stupidVariable is set, the licensed icon is hidden and the
					// header fetch further down is skipped.
					if (Sistema.stupidVariable){
						licenciado.setVisibility(View.GONE);
					}
					//--------------------------------------------------------------------
					//Verifica si tiene uno nuevo capi local
					try{
						// The label is hidden first so that a recycled row view does not keep the
						// label of the manga it showed before. It is shown when the notificacion
						// table has at least one row for this manga's ID.
						lblNuevoCap.setVisibility(View.INVISIBLE);
						if (c_ConexionesBD.getInstance().alMenosUnRegistro("notificacion", " where mangaid="+manga.ID)){
							lblNuevoCap.setVisibility(View.VISIBLE);
						}
					}catch (Exception e) {}				
					//--------------------------------------------------------------------
					//Descarga la imagen cabecera si no la tiene
					if (Sistema.lastRowDisplaySelected==Application.ROW_STYLED2){
						try{
							if ((manga.cabecera1==null || manga.cabecera1.equals("")) && !Sistema.stupidVariable){
								// Runs off the UI thread because task1.get() blocks. It first
								// calls executorShutdownNow on the row's holder, then queues the
								// new fetch on holder.executor. Any cancellation or other failure
								// is only printed.
								Thread thrCargaImagen=new Thread() {
									public void run() {
										try{
											MGridView.BaseAdapterAux.ViewHolder holder=(MGridView.BaseAdapterAux.ViewHolder)v.getTag();
											holder.executorShutdownNow();
											
											FutureTask<String> task1= manga.getImagenFromGoogleAsynk();
											holder.executor.execute(task1);
											
											String cabecera=task1.get();
											manga.cabecera1=cabecera;									
											//Envia la imagen de cabecera al servidor
											if (!"".equals(manga.cabecera1)){
												//Enviar la imagen al servidor----------------------------------------------------
												final ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
												parametros.add(new BasicNameValuePair("id",manga.ID.toString()));
												parametros.add(new BasicNameValuePair("web",manga.cabecera1));
												parametros.add(new BasicNameValuePair("cover",manga.imagen));
												MThread t=new MThread(parametros){public void run() {
													final Post post = new Post();	
													final String php=Sistema.source+"app_insertaImagenCabecera.php";
													post.getServerData((ArrayList<BasicNameValuePair>)data, php);				

												}};
												t.start();
												if (!isInterrupted()){
													getActivity().runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															try{
																// Inside the Runnable, isInterrupted() refers to the
																// enclosing thrCargaImagen thread, so the update is
																// skipped once that thread has been interrupted.
																if (!isInterrupted()){
																	((MActivity)getActivity()).getDefaultDataContext().update(topID,"cabecera1");
																}
															}catch (Exception e) {}
														}
													});
												}
												//--------------------------------------------------------------------------------
											}	
										}catch (CancellationException ex) {ex.printStackTrace();
										}catch (Exception ex) {ex.printStackTrace();}
									};
								};
								thrCargaImagen.start();
							}
						}catch (Exception e) {}
					}
					
				}
			});
			
			slidingLayer=(SlidingLayer) root.findViewById(R.id.sliding_filtros);
			btnSlide=((iuMenuPrincipal)getActivity()).getCustomActionBar().btnFiltro;
		}else if (root.getParent() != null){
			((ViewGroup)root.getParent()).removeView(root);
		}

		// onInitLoading shows both the full loading panel and the small progress view, while
		// onStartLoading shows only the small one. onDataRecived and onEndLoading hide both. The
		// loading panel is null-checked and pbloading is not.
		gridMangas.setOnLoadingListener(new MGridView.OnLoadingListener() {
			
			@Override
			public void onDataRecived() {
				if (loading!=null){
					loading.hide();
				}
				pbloading.setVisibility(View.GONE);
			}

			@Override
			public void onStartLoading() {
				pbloading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onInitLoading() {
				if (loading!=null){
					loading.show("Loading ");
				}
				pbloading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onEndLoading() {
				if (loading!=null){
					loading.hide();
				}
				pbloading.setVisibility(View.GONE);
			}
		});		
		gridMangas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Reads the search object stored for the current mode and makes the manga at the
				// clicked position the current one in Application, which iuMenuManga is opened
				// for.
				switch (tipo) {
				case REMOTO:
					final CoreManga.BuscarOnline busqueda=((CoreManga.BuscarOnline)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_REMOTA"));
					Application.getInstance().setMangaActual(busqueda.get(position));
					break;
				case FAVORITO:
					final CoreManga.BuscarFavoritos favorita=	((CoreManga.BuscarFavoritos)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_FAVORITA"));
					Application.getInstance().setMangaActual(favorita.get(position));		
					break;
				case LOCAL:
					final CoreManga.BuscarLocal local=((CoreManga.BuscarLocal)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_LOCAL"));
					Application.getInstance().setMangaActual(local.get(position));
					break;
				}

				// If a notification message is showing, it is hidden along with the action bar
				// options before the new screen starts.
				try{
					if (((iuMenuPrincipal)getActivity()).notificator.status==NotificationMessage.Status.SHOW){
						((iuMenuPrincipal)getActivity()).notificator.Hide();
						((iuMenuPrincipal)getActivity()).getCustomActionBar().hideOptions();
					}
				}catch (Exception e) {}

				Intent intent = new Intent(getActivity(),iuMenuManga.class);
				// Passes the language index without the prompt entry, so leaving the spinner on
				// the prompt sends -1.
				intent.putExtra("idioma", cbIdioma.getSelectedItemPosition()-1);
				// Request code 555 is the one onActivityResult checks before refreshing the grid.
				startActivityForResult(intent,555);
				getActivity().overridePendingTransition(R.anim.slide_up_back,R.anim.slide_down_back);								
			}
		});
		gridMangas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				
				// A long press deletes only in LOCAL and FAVORITO mode and returns true so the
				// click does not go further. REMOTO returns false.
				if (tipo==Tipo.LOCAL){//Borrar Mangas local
					final CoreManga.BuscarLocal local=((CoreManga.BuscarLocal)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_LOCAL"));
					final CoreManga manga = local.get(position);
					NotificationMessage.Builder builder=new NotificationMessage.Builder().
							Icon(R.drawable.ic_delete_black).
							ButtonsText(getString(R.string.accept),getString(R.string.cancel)).
							Title(String.format(getString(R.string.ask_delete_manga),manga.titulo)).
							OnButonClickListener(new NotificationMessage.OnButonClickListener() {

								@Override
								public void onClick(final NotificationMessage.OnButonClickListener.Button button) {
									if (button==NotificationMessage.OnButonClickListener.Button.ACEPT){// ----------------Borra el registro de la lista local
										// The manga is removed from the list only when its folder
										// at manga.web was deleted. The "[ALL]" update then
										// refreshes the whole list.
										if (Sistema.deleteDirectory(new File(manga.web))){
											final CoreManga.BuscarLocal local=((CoreManga.BuscarLocal)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_LOCAL"));
											local.remove(manga);
											((MActivity)getActivity()).getDefaultDataContext().update("BUSQUEDA_LOCAL","[ALL]");
										}
									}
								}
							});
					((iuMenuPrincipal)getActivity()).notificate(builder);					
					return true;
				}else if (tipo==Tipo.FAVORITO){//Borrar favoritos
					final CoreManga.BuscarFavoritos fav=((CoreManga.BuscarFavoritos)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_FAVORITA"));
					final CoreManga manga = fav.get(position);
					NotificationMessage.Builder builder=new NotificationMessage.Builder().
							Icon(R.drawable.ic_delete_black).
							ButtonsText(getString(R.string.accept),getString(R.string.cancel)).
							Title(String.format(getString(R.string.ask_delete_favourite),manga.titulo)).
							OnButonClickListener(new NotificationMessage.OnButonClickListener() {

								@Override
								public void onClick(final NotificationMessage.OnButonClickListener.Button button) {
									if (button==NotificationMessage.OnButonClickListener.Button.ACEPT){// ----------------Borra el favorito
										final CoreManga.BuscarFavoritos favoritos=((CoreManga.BuscarFavoritos)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_FAVORITA"));
										// All three callbacks rerun the search with an empty
										// title, so the favourites list is rebuilt whichever
										// callback the delete ends with.
										coreFavoritos.deleteFavorito(manga, new coreFavoritos.FavoritoListener() {
											
											@Override
											public void onFavoritoAgregado(boolean hecho) {
												buscar("");
											}
											
											@Override
											public void onFavoritoBorrado(boolean isFavorito) {
												buscar("");
											}
											
											@Override
											public void isFavorito(boolean isFavorito) {
												buscar("");
											}
										});
									}
								}
							});
					((iuMenuPrincipal)getActivity()).notificate(builder);					
					return true;
				}
				
				return false;
			}
		});
		gridMangas.setOnScrollListener(new AbsListView.OnScrollListener() {
			// The reference offset moves only once the scroll has crossed the 15 px threshold, so
			// small jitters do nothing. Starting at 0, offset 10 does nothing and offset 20 hides
			// the bar and moves the reference to 20. A later offset of 4 shows the bar again.
			private  int mInitialScroll = 0 ;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int scrolledOffset = gridMangas.computeVerticalScrollOffset();
				if (Math.abs(scrolledOffset - mInitialScroll) >= 15)
				{
					boolean scrollUp = scrolledOffset > mInitialScroll;
					if (scrollUp){
						((iuMenuPrincipal)getActivity()).getCustomActionBar().Hide();
					}else{
						((iuMenuPrincipal)getActivity()).getCustomActionBar().Show();
					}
					// Any scroll past the threshold, up or down, also closes the filter layer.
					slidingLayer.closeLayer(true);
					mInitialScroll = scrolledOffset;
				}

			}
		});

		// The keyboard's search action in the author field works like a tap on the search button.
		// The title field below does the same.
		txtAutor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_SEARCH){
					btnBuscar.performClick();
					return true;
				}
				return false;
			}
		});
		txtTitulo.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_SEARCH){
					btnBuscar.performClick();
					return true;
				}
				return false;
			}
		});
		// This shared listener reacts only when the clicked view is btnBuscar.
		btnBuscar.setOnClickListener(OnClick);
		// Toggles the filter panel between open and closed.
		btnSlide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {			
				if (slidingLayer.isOpened()){
					slidingLayer.closeLayer(true);
				}else{
					slidingLayer.openLayer(true);
				}			
				
			}
		});
		
		// Only binds the grid to the list for this mode and does not load anything. LOCAL and
		// FAVORITO get their first load from onActivityCreated, and REMOTO waits for a user
		// search.
		switch (tipo) {
		case REMOTO:
			gridMangas.setBindingContext("BUSQUEDA_REMOTA", null);
			break;
		case FAVORITO:
			gridMangas.setBindingContext("BUSQUEDA_FAVORITA", null);
			break;
		case LOCAL:
			gridMangas.setBindingContext("BUSQUEDA_LOCAL", null);
			break;
		default:
			break;
		}
		
		// Both search fields are cleared each time the view is built, so the first automatic
		// search runs with an empty title.
		txtTitulo.setText("");
		txtAutor.setText("");
        return root;
    }	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==555 && resultCode==Activity.RESULT_OK){
			try{
				gridMangas.getAdapter().notifyDataSetChanged();
				if (tipo==Tipo.FAVORITO){
					buscar("");
				}
			}catch (Exception e) {}
		}
	}

	private ThreeStateButton ACTION;
	private ThreeStateButton ADULT;
	private ThreeStateButton ADVENTURE;
	private ThreeStateButton COMEDY;
	private ThreeStateButton DOUJINSHI;
	private ThreeStateButton DRAMA;
	private ThreeStateButton ECCHI;
	private ThreeStateButton FANTASY;
	private ThreeStateButton GENDER_BENDER;
	private ThreeStateButton HAREM;
	private ThreeStateButton HISTORICAL;
	private ThreeStateButton HORROR;
	private ThreeStateButton JOSEI;
	private ThreeStateButton MARTIAL_ARTS;
	private ThreeStateButton MATURE;
	private ThreeStateButton MECHA;
	private ThreeStateButton MYSTERY;
	private ThreeStateButton ONE_SHOT;
	private ThreeStateButton PSYCHOLOGICAL;
	private ThreeStateButton ROMANCE;
	private ThreeStateButton SCHOOL_LIFE;
	private ThreeStateButton SCI_FI;
	private ThreeStateButton SEINEN;
	private ThreeStateButton SHOUJO;
	private ThreeStateButton SHOUJO_AI;
	private ThreeStateButton SHOUNEN;
	private ThreeStateButton SHOUNEN_AI;
	private ThreeStateButton SLICE_OF_LIFE;
	private ThreeStateButton SMUT;
	private ThreeStateButton SPORTS;
	private ThreeStateButton SUPERNATURAL;
	private ThreeStateButton TRAGEDY;
	private ThreeStateButton MANHWA;
	private ThreeStateButton YAOI;
	private ThreeStateButton YURI;
	public MGridView gridMangas;
	private MEditText txtAutor;
	private MSpinner cbIdioma;
	private MSpinner cbFuentes;

	/**
	 * Closes the filter layer, then searches with the tapped letter button's text as the title.
	 */
	View.OnClickListener onClickLetras = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			slidingLayer.closeLayer(true);
			buscar(((MButton)v).getText().toString());		
		}
	};

	/**
	 * The keyboard is hidden through the focused view's window token. If nothing has focus, that
	 * step throws and is skipped, and the search still runs with the title text.
	 */
	View.OnClickListener OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v==btnBuscar){
				slidingLayer.closeLayer(true);
				try{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}catch (Exception e) {}
				buscar(txtTitulo.getText().toString());
			}

		}			
	};

	/**
	 * Attached to each local manga's onBorrarClick in buscar. It asks to confirm with fixed
	 * Spanish texts and then follows the same delete-then-refresh path as the long press.
	 */
	MButton.OnClickListener BorrarMangaLocal=new MButton.OnClickListener() {

		@Override
		public void onClick(View v, int posicion, String BindingContext, String Binding) {
			final CoreManga.BuscarLocal local=((CoreManga.BuscarLocal)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_LOCAL"));
			final CoreManga manga = local.get(posicion);
			NotificationMessage.Builder builder=new NotificationMessage.Builder().
					Icon(R.drawable.ic_delete_black).
					ButtonsText("Aceptar","Cancelar").
					Title("¿Quieres Eliminar "+manga.titulo+"?").
					OnButonClickListener(new NotificationMessage.OnButonClickListener() {

						@Override
						public void onClick(final NotificationMessage.OnButonClickListener.Button button) {
							if (button==NotificationMessage.OnButonClickListener.Button.ACEPT){// ----------------Borra el registro de la lista local
								if (Sistema.deleteDirectory(new File(manga.web))){
									final CoreManga.BuscarLocal local=((CoreManga.BuscarLocal)((MActivity)getActivity()).getDefaultDataContext().get("BUSQUEDA_LOCAL"));
									local.remove(manga);
									((MActivity)getActivity()).getDefaultDataContext().update("BUSQUEDA_LOCAL","[ALL]");
								}
							}
						}
					});
			((iuMenuPrincipal)getActivity()).notificate(builder);	
		}
	};

	private SlidingLayer slidingLayer;
	private MImageView btnSlide;
	private MImageView btnBuscar;
	private MEditText txtTitulo;
	View pbloading;
	/**
	 * Quick filter: the genre is taken from the first child of the clicked view's parent
	 * LinearLayout. That genre becomes the only include filter, the exclude list is empty and the
	 * title is empty. For example, a tap in the row whose first child is HORROR gives filtros
	 * ["HORROR"] and noFiltros [].
	 */
	public void buscarFiltroRapido(View v){
		try{
			slidingLayer.closeLayer(true);		
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}catch (Exception e) {}

		try{
			String titulo="";
			ArrayList<String> filtros=new ArrayList<String>();
			if (ACTION.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				// trim() strips the padding around each label: "ACTION \t\t ".trim() is "ACTION".
				// The same labels are used in buscar, so both searches send identical genre
				// strings.
				filtros.add("ACTION \t\t ".trim());
			}else if (ADULT.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("ADULT \t\t ".trim());
			}else if (ADVENTURE.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("ADVENTURE \t ".trim());
			}else if (COMEDY.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("COMEDY \t\t ".trim());
			}else if (DOUJINSHI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("DOUJINSHI \t ".trim());
			}else if (DRAMA.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("DRAMA \t\t ".trim());
			}else if (ECCHI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("ECCHI \t\t ".trim());
			}else if (FANTASY.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("FANTASY \t ".trim());
			}else if (GENDER_BENDER.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("GENDER_BENDER".trim());
			}else if (HAREM.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("HAREM \t\t ".trim());
			}else if (HISTORICAL.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("HISTORICAL \t ".trim());
			}else if (HORROR.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("HORROR \t\t ".trim());
			}else if (JOSEI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("JOSEI \t\t ".trim());
			}else if (MARTIAL_ARTS.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("MARTIAL_ARTS ".trim());
			}else if (MATURE.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("MATURE \t\t ".trim());
			}else if (MECHA.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("MECHA \t\t ".trim());
			}else if (MYSTERY.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("MYSTERY \t ".trim());
			}else if (ONE_SHOT.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("ONE_SHOT \t ".trim());
			}else if (PSYCHOLOGICAL.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("PSYCHOLOGICAL".trim());
			}else if (ROMANCE.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("ROMANCE \t ".trim());
			}else if (SCHOOL_LIFE.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SCHOOL_LIFE  ".trim());
			}else if (SCI_FI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SCI_FI \t\t ".trim());
			}else if (SEINEN.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SEINEN \t\t ".trim());
			}else if (SHOUJO.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SHOUJO \t\t ".trim());
			}else if (SHOUJO_AI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SHOUJO_AI \t ".trim());
			}else if (SHOUNEN.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SHOUNEN \t ".trim());
			}else if (SHOUNEN_AI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SHOUNEN_AI \t ".trim());
			}else if (SLICE_OF_LIFE.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SLICE_OF_LIFE".trim());
			}else if (SMUT.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SMUT \t\t ".trim());
			}else if (SPORTS.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SPORTS \t\t ".trim());
			}else if (SUPERNATURAL.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("SUPERNATURAL ".trim());
			}else if (TRAGEDY.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("TRAGEDY \t ".trim());
			}else if (MANHWA.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("MANHWA \t\t ".trim());
			}else if (YAOI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("YAOI \t\t ".trim());
			}else if (YURI.equals(((LinearLayout)v.getParent()).getChildAt(0))){
				filtros.add("YURI \t\t ".trim());
			}	

			ArrayList<String> noFiltros=new ArrayList<String>();
			// If the chosen genre is ADULT, ECCHI, YAOI or YURI and that button is in state 1,
			// iuMenuActuFull opens instead of a search.
			if ((filtros.contains("ADULT") && ADULT.getState()==1) 
					|| (filtros.contains("ECCHI") && ECCHI.getState()==1) 
					|| (filtros.contains("YAOI") && YAOI.getState()==1) 
					|| (filtros.contains("YURI") && YURI.getState()==1)){
				startActivity(new Intent(getActivity(),iuMenuActuFull.class));
			}else{
				// The raw spinner position is passed on, and the private buscar subtracts 1 for
				// the prompt entry. Any exception, for example when the selected source is not a
				// CoreSources, is logged.
				buscar(titulo,cbIdioma.getSelectedItemPosition(),txtAutor.getText().toString(),filtros,noFiltros,((CoreSources)cbFuentes.getSelectedItem()).ID);
			}		
		}catch (Exception e) {
			Sistema.c_ControlErrores.addToLog(e.toString());
		}
	}

	/**
	 * -1 means no scroll position is waiting to be restored.
	 */
	int lastGridPosition=-1;
	/**
	 * Builds the include list from every genre button in state 0 and the exclude list from every
	 * button in state 1. A button in any other state goes into neither list. For example, ACTION
	 * at 0 and ADULT at 1 give filtros ["ACTION"] and noFiltros ["ADULT"].
	 */
	void buscar(String titulo){
		loading.show("Loading ");
		
		try{			
			ArrayList<String> filtros=new ArrayList<String>();
			if (ACTION.getState()==0){
				filtros.add("ACTION \t\t ".trim());
			}	
			if (ADULT.getState()==0){
				filtros.add("ADULT \t\t ".trim());
			}	
			if (ADVENTURE.getState()==0){
				filtros.add("ADVENTURE \t ".trim());
			}	
			if (COMEDY.getState()==0){
				filtros.add("COMEDY \t\t ".trim());
			}	
			if (DOUJINSHI.getState()==0){
				filtros.add("DOUJINSHI \t ".trim());
			}	
			if (DRAMA.getState()==0){
				filtros.add("DRAMA \t\t ".trim());
			}	
			if (ECCHI.getState()==0){
				filtros.add("ECCHI \t\t ".trim());
			}	
			if (FANTASY.getState()==0){
				filtros.add("FANTASY \t ".trim());
			}	
			if (GENDER_BENDER.getState()==0){
				filtros.add("GENDER_BENDER".trim());
			}	
			if (HAREM.getState()==0){
				filtros.add("HAREM \t\t ".trim());
			}	
			if (HISTORICAL.getState()==0){
				filtros.add("HISTORICAL \t ".trim());
			}	
			if (HORROR.getState()==0){
				filtros.add("HORROR \t\t ".trim());
			}	
			if (JOSEI.getState()==0){
				filtros.add("JOSEI \t\t ".trim());
			}	
			if (MARTIAL_ARTS.getState()==0){
				filtros.add("MARTIAL_ARTS ".trim());
			}	
			if (MATURE.getState()==0){
				filtros.add("MATURE \t\t ".trim());
			}	
			if (MECHA.getState()==0){
				filtros.add("MECHA \t\t ".trim());
			}	
			if (MYSTERY.getState()==0){
				filtros.add("MYSTERY \t ".trim());
			}	
			if (ONE_SHOT.getState()==0){
				filtros.add("ONE_SHOT \t ".trim());
			}	
			if (PSYCHOLOGICAL.getState()==0){
				filtros.add("PSYCHOLOGICAL".trim());
			}	
			if (ROMANCE.getState()==0){
				filtros.add("ROMANCE \t ".trim());
			}	
			if (SCHOOL_LIFE.getState()==0){
				filtros.add("SCHOOL_LIFE  ".trim());
			}	
			if (SCI_FI.getState()==0){
				filtros.add("SCI_FI \t\t ".trim());
			}	
			if (SEINEN.getState()==0){
				filtros.add("SEINEN \t\t ".trim());
			}	
			if (SHOUJO.getState()==0){
				filtros.add("SHOUJO \t\t ".trim());
			}	
			if (SHOUJO_AI.getState()==0){
				filtros.add("SHOUJO_AI \t ".trim());
			}	
			if (SHOUNEN.getState()==0){
				filtros.add("SHOUNEN \t ".trim());
			}	
			if (SHOUNEN_AI.getState()==0){
				filtros.add("SHOUNEN_AI \t ".trim());
			}	
			if (SLICE_OF_LIFE.getState()==0){
				filtros.add("SLICE_OF_LIFE".trim());
			}	
			if (SMUT.getState()==0){
				filtros.add("SMUT \t\t ".trim());
			}	
			if (SPORTS.getState()==0){
				filtros.add("SPORTS \t\t ".trim());
			}	
			if (SUPERNATURAL.getState()==0){
				filtros.add("SUPERNATURAL ".trim());
			}	
			if (TRAGEDY.getState()==0){
				filtros.add("TRAGEDY \t ".trim());
			}	
			if (MANHWA.getState()==0){
				filtros.add("MANHWA \t\t ".trim());
			}	
			if (YAOI.getState()==0){
				filtros.add("YAOI \t\t ".trim());
			}	
			if (YURI.getState()==0){
				filtros.add("YURI \t\t ".trim());
			}	
			
			// The exclude list uses the same labels and order as the include list above it, but
			// for state 1.
			ArrayList<String> noFiltros=new ArrayList<String>();
			if (ACTION.getState()==1){
				noFiltros.add("ACTION \t\t ".trim());
			}	
			if (ADULT.getState()==1){
				noFiltros.add("ADULT \t\t ".trim());
			}	
			if (ADVENTURE.getState()==1){
				noFiltros.add("ADVENTURE \t ".trim());
			}	
			if (COMEDY.getState()==1){
				noFiltros.add("COMEDY \t\t ".trim());
			}	
			if (DOUJINSHI.getState()==1){
				noFiltros.add("DOUJINSHI \t ".trim());
			}	
			if (DRAMA.getState()==1){
				noFiltros.add("DRAMA \t\t ".trim());
			}	
			if (ECCHI.getState()==1){
				noFiltros.add("ECCHI \t\t ".trim());
			}	
			if (FANTASY.getState()==1){
				noFiltros.add("FANTASY \t ".trim());
			}	
			if (GENDER_BENDER.getState()==1){
				noFiltros.add("GENDER_BENDER".trim());
			}	
			if (HAREM.getState()==1){
				noFiltros.add("HAREM \t\t ".trim());
			}	
			if (HISTORICAL.getState()==1){
				noFiltros.add("HISTORICAL \t ".trim());
			}	
			if (HORROR.getState()==1){
				noFiltros.add("HORROR \t\t ".trim());
			}	
			if (JOSEI.getState()==1){
				noFiltros.add("JOSEI \t\t ".trim());
			}	
			if (MARTIAL_ARTS.getState()==1){
				noFiltros.add("MARTIAL_ARTS ".trim());
			}	
			if (MATURE.getState()==1){
				noFiltros.add("MATURE \t\t ".trim());
			}	
			if (MECHA.getState()==1){
				noFiltros.add("MECHA \t\t ".trim());
			}	
			if (MYSTERY.getState()==1){
				noFiltros.add("MYSTERY \t ".trim());
			}	
			if (ONE_SHOT.getState()==1){
				noFiltros.add("ONE_SHOT \t ".trim());
			}	
			if (PSYCHOLOGICAL.getState()==1){
				noFiltros.add("PSYCHOLOGICAL".trim());
			}	
			if (ROMANCE.getState()==1){
				noFiltros.add("ROMANCE \t ".trim());
			}	
			if (SCHOOL_LIFE.getState()==1){
				noFiltros.add("SCHOOL_LIFE  ".trim());
			}	
			if (SCI_FI.getState()==1){
				noFiltros.add("SCI_FI \t\t ".trim());
			}	
			if (SEINEN.getState()==1){
				noFiltros.add("SEINEN \t\t ".trim());
			}	
			if (SHOUJO.getState()==1){
				noFiltros.add("SHOUJO \t\t ".trim());
			}	
			if (SHOUJO_AI.getState()==1){
				noFiltros.add("SHOUJO_AI \t ".trim());
			}	
			if (SHOUNEN.getState()==1){
				noFiltros.add("SHOUNEN \t ".trim());
			}	
			if (SHOUNEN_AI.getState()==1){
				noFiltros.add("SHOUNEN_AI \t ".trim());
			}	
			if (SLICE_OF_LIFE.getState()==1){
				noFiltros.add("SLICE_OF_LIFE".trim());
			}	
			if (SMUT.getState()==1){
				noFiltros.add("SMUT \t\t ".trim());
			}	
			if (SPORTS.getState()==1){
				noFiltros.add("SPORTS \t\t ".trim());
			}	
			if (SUPERNATURAL.getState()==1){
				noFiltros.add("SUPERNATURAL ".trim());
			}	
			if (TRAGEDY.getState()==1){
				noFiltros.add("TRAGEDY \t ".trim());
			}	
			if (MANHWA.getState()==1){
				noFiltros.add("MANHWA \t\t ".trim());
			}	
			if (YAOI.getState()==1){
				noFiltros.add("YAOI \t\t ".trim());
			}	
			if (YURI.getState()==1){
				noFiltros.add("YURI \t\t ".trim());
			}
			// The author text and the source ID are read from the widgets at the time of the
			// search, and the spinner position is left for the private overload to adjust.
			buscar(titulo,cbIdioma.getSelectedItemPosition(),txtAutor.getText().toString(),filtros,noFiltros,((CoreSources)cbFuentes.getSelectedItem()).ID);
		}catch (Exception e) {
			Sistema.c_ControlErrores.addToLog(e.toString());
		}
	}

	/**
	 * Synchronized on the fragment instance, so two searches never swap the bound list at the same
	 * time. The bound key is set again before the new search object is stored.
	 */
	private synchronized void buscar(String titulo,Integer idioma,String autor,ArrayList<String> tipos,ArrayList<String> noTipos,int fuente){		
		loading.show("Loading ");
		// Removes the prompt offset: spinner position 0, the prompt, becomes -1, and position 3
		// becomes language 2.
		idioma--;
		try{
			switch (tipo) {
			case REMOTO:
				gridMangas.setBindingContext("BUSQUEDA_REMOTA", null);
				((MActivity)getActivity()).getDefaultDataContext().set("BUSQUEDA_REMOTA",new CoreManga.BuscarOnline(titulo, idioma, autor, tipos, noTipos,fuente));
				break;
			case FAVORITO:
				gridMangas.setBindingContext("BUSQUEDA_FAVORITA", null);
				((MActivity)getActivity()).getDefaultDataContext().set("BUSQUEDA_FAVORITA",new CoreManga.BuscarFavoritos(titulo, idioma, autor, tipos, noTipos));
				break;
			case LOCAL:
				gridMangas.setBindingContext("BUSQUEDA_LOCAL", null);
				// Local items are loaded synchronously with LoadItems, so the loading panel is
				// hidden here directly. Before that, each manga gets the delete handler.
				gridMangas.setIncrementalLoadingTrigger(-1);
				CoreManga.BuscarLocal local=new CoreManga.BuscarLocal(titulo, idioma, autor, tipos, noTipos).LoadItems();
				for (CoreManga manga:local) {
					manga.onBorrarClick=BorrarMangaLocal;
				}
				((MActivity)getActivity()).getDefaultDataContext().set("BUSQUEDA_LOCAL",local);
				loading.hide();
				break;
			default:
				break;
			}
			// Refreshes the grid for every mode. An exception at any step is logged and the
			// remaining steps are skipped.
			gridMangas.getAdapter().notifyDataSetChanged();
		}catch (Exception ex) {
			Sistema.c_ControlErrores.addToLog(ex.toString());
		}
	}	

	/**
	 * Applies the stored row style. For LOCAL and FAVORITO it fakes a search tap to load the first
	 * list. After a 350 ms delay it closes the navigation drawer if there is one and restores the
	 * saved scroll position once.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRowStyle(Sistema.lastRowDisplaySelected);
		if (tipo==Tipo.LOCAL || tipo==Tipo.FAVORITO){
			btnBuscar.performClick();
		}
		gridMangas.postDelayed(new Runnable() {

			@Override
			public void run() {
				try{
					DrawerLayout drawer=(DrawerLayout)((MActivity)getActivity()).findViewById(R.id.drawer_layout);
					if (drawer!=null){
						drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
					}
					if (lastGridPosition>-1){
						gridMangas.setSelection(lastGridPosition);
						// Reset to -1 so that later delayed runs do not jump back to the old
						// position.
						lastGridPosition=-1;
					}
				}catch (Exception e) {}
			}
		}, 350);

	}

	/**
	 * Stores the first visible position and the mode ordinal, which onCreateView reads back after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("posicionGiro",gridMangas.getFirstVisiblePosition());
		outState.putInt("tipo", tipo.ordinal());
	}	

	/**
	 * Both animations are fields that setRowStyleAnimated reuses each time it runs, setting them
	 * up again on each call.
	 */
	Animation fadeIn=new AlphaAnimation(0, 1);
	Animation fadeOut=new AlphaAnimation(1, 0);

	/**
	 * Fades the grid out over 300 ms and keeps it faded with fillAfter. At the end it switches the
	 * row style, waits 500 ms and fades back in over 300 ms, about 1.1 s in total. Nothing happens
	 * before the grid exists.
	 */
	public void setRowStyleAnimated(final int row_style) {
		if (gridMangas!=null){
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(300);
			fadeOut.setFillEnabled(true);
			fadeOut.setFillAfter(true);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {   
				public void onAnimationEnd(Animation animation) {
					setRowStyle(row_style);  
					gridMangas.postDelayed(new Runnable() {
						@Override
						public void run() {
							fadeIn.setInterpolator(new DecelerateInterpolator());
							fadeIn.setDuration(300);
							gridMangas.startAnimation(fadeIn);
						}
					}, 500);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
			});
			gridMangas.startAnimation(fadeOut);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The four adult-content buttons get the parental listener on each resume. ADULT is set to
		// state 1 in both branches, and ECCHI, YAOI and YURI only when parental control is on.
		ADULT.setOnClickListener(OnClickPaterno);
		ECCHI.setOnClickListener(OnClickPaterno);
		YAOI.setOnClickListener(OnClickPaterno);
		YURI.setOnClickListener(OnClickPaterno);
		if (Sistema.parentalControl){
			ADULT.setSate(1);
			ADULT.setSate(1);
			ECCHI.setSate(1);
			YAOI.setSate(1);
			YURI.setSate(1);
		}else{
			ADULT.setSate(1);
		}
	}

	/**
	 * With parental control on, a tap on any of the four buttons puts all four back to state 1 and
	 * opens iuMenuActuFull. With it off, this listener does nothing.
	 */
	View.OnClickListener OnClickPaterno = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Sistema.parentalControl){
				ADULT.setSate(1);
				ECCHI.setSate(1);
				YAOI.setSate(1);
				YURI.setSate(1);
				startActivity(new Intent(getActivity(),iuMenuActuFull.class));
			}
		}
	};

	/**
	 * Each style sets a column count and a row layout, then saves the choice to
	 * Sistema.lastRowDisplaySelected and to the preferences. An unknown style value changes
	 * nothing, and any exception is ignored.
	 */
	private void setRowStyle(final int row_style){
		switch (row_style) {
		case Application.ROW_SINGLE://List
			try{
				gridMangas.setNumColumns(1);
				gridMangas.setItemView(R.layout.row_manga_list);
				Sistema.lastRowDisplaySelected=Application.ROW_SINGLE;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
			}catch (Exception e){}

			break;
		case Application.ROW_DETAIL://text detail
			try{
				// The column count is the grid width divided by the minimum column width in dp. At
				// 1080 px and density 3, 370 dp is 1110 px, so the result is 0 columns. The 150 dp
				// style gives 1080 / 450 = 2.
				gridMangas.setNumColumns(getNumColumns(370));
				gridMangas.setItemView(R.layout.row_manga_detail);
				Sistema.lastRowDisplaySelected=Application.ROW_DETAIL;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
			}catch (Exception e){}
			break;
		case Application.ROW_STYLED://small img
			try{
				gridMangas.setNumColumns(getNumColumns(150));
				gridMangas.setItemView(R.layout.row_manga_fashion);
				Sistema.lastRowDisplaySelected=Application.ROW_STYLED;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
			}catch (Exception e){}
			break;
		case Application.ROW_STYLED2://medium img
			try{
				gridMangas.setNumColumns(getNumColumns(300));
				gridMangas.setItemView(R.layout.row_manga_fashion2);
				Sistema.lastRowDisplaySelected=Application.ROW_STYLED2;
				frgConfiguracion.getPreferences().edit().putInt("lastRowDisplaySelected", Sistema.lastRowDisplaySelected).commit();
			}catch (Exception e){}
			break;
		}	
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	

		// Waits for the next layout pass so that the grid's width reflects the new configuration
		// before the columns are recalculated.
		ViewTreeObserver observer = getView().getViewTreeObserver();
		observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				setRowStyle(Sistema.lastRowDisplaySelected);

				ViewTreeObserver obs = getView().getViewTreeObserver();
				try {
					// The listener removes itself after one run. removeOnGlobalLayoutListener
					// exists only from API 16, so older platforms fall back to the older
					// removeGlobalOnLayoutListener.
					obs.removeOnGlobalLayoutListener( this );
				} catch ( NoSuchMethodError e ) {
					getView().getViewTreeObserver().removeGlobalOnLayoutListener( this );
				}
			} 
		}); 
	}

	private int getNumColumns(int anchoColumna){
		// Falls back to the screen width while the grid has not been measured yet. Integer
		// division truncates, so a width narrower than one column gives 0.
		int width=gridMangas.getMeasuredWidth()==0 ? Sistema.getScreenSize().x : gridMangas.getMeasuredWidth();
		return width / (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, anchoColumna, getResources().getDisplayMetrics());		
	}

	@Override
	public void onAttach(Activity activity) {
		// Registers for the activity's Back handling. onDetach unregisters before calling super,
		// while getActivity is still non-null.
		super.onAttach(activity);
		((MActivity)activity).addOnMBackPressed(this);
	}

	@Override
	public void onDetach() {
		((MActivity)getActivity()).removeOnMBackPressed(this);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Clears the adapter and takes the grid out of its parent. Because root is kept and
		// reused, this detaches the grid from that retained view.
		gridMangas.setAdapter(null);
		((ViewGroup)gridMangas.getParent()).removeView(gridMangas);
		super.onDestroy();
	}

}
