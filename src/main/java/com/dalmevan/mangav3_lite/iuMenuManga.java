/*
 * Shows the detail screen for the manga held as Application's current manga: its synopsis, header
 * image, sources, the chapter list of the chosen source and similar mangas, plus actions such as
 * favourites, rating, sharing, pinning and wallpaper. onCreate picks the manga from one of three
 * places: a "SHORTCUT" extra, a VIEW link carrying "manga=", or the manga already set. inicializar
 * then binds the layout and starts background MThreads that fill in data and publish it through
 * DefaultDataContext under the keys "manga" and "source". Choosing a source starts a chapter load
 * that reports back through the CapitulosNotification callbacks, while local broadcasts report
 * download progress and completion. The thread handles are static and shared by every instance;
 * finish interrupts them, empties the manga's sources and unregisters the receivers.
 */
package com.dalmevan.mangav3_lite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MCircleButton;
import com.jalnenor.MCircularImageView;
import com.jalnenor.MImageButton;
import com.jalnenor.MImageView;
import com.jalnenor.MImageView.OnImageLoadedListener;
import com.jalnenor.MLinearLayout;
import com.jalnenor.MListView;
import com.jalnenor.MListView.OnCheckedVisibilityChangeListener;
import com.jalnenor.MLoadingPanel;
import com.jalnenor.MTextView;
import com.jalnenor.PullToZoomScrollView;
import com.jalnenor.Tools;
import com.dalmevan.mangav3_lite.CustomActionBar.OnOptionClickedListener;
import com.dalmevan.mangav3_lite.NotificationMessage.Builder;
import com.dalmevan.mangav3_lite.NotificationMessage.OnButonClickListener.Button;
import com.dalmevan.mangav3_lite.NotificationMessage.Status;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreManga.CapitulosNotification;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.CoreSources.SourceNotificationListener;
import com.dalmevan.mangav3_lite.masters.CustomPicasso;
import com.dalmevan.mangav3_lite.masters.MThread;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreFavoritos;
import com.dalmevan.mangav3_lite.masters.coreFavoritos.FavoritoListener;
import com.dalmevan.mangav3_lite.masters.coreMarcador;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService.CapitulosDescargados;
import com.dalmevan.mangav3_lite.tests.RevealLayout;
import com.dalmevan.mangav3_lite.tests.frgError;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * The activity is its own CapitulosNotification listener, registered in inicializar, so
 * onCapitulosStarted and onCapitulosRecived drive the loading panel and the "source" entry. The
 * OnOptionClickedListener callback onClick(int) does nothing.
 */
public class iuMenuManga extends MActivity implements OnOptionClickedListener,
		CapitulosNotification {

	/**
	 * Loaded once in inicializar and reused by the sources-panel toggle, which resets their
	 * duration, interpolator and listener before every start.
	 */
	Animation animationSlideUp, animationSlideDown;
	String mTitle = "Manga World";
	MTextView lblUltimoOnline, lblUltimoLeido;
	MListView listCapitulos;
	RecyclerView listSimilares;
	RevealLayout ly_capitulos_test;
	MLoadingPanel loading, loadingManga;
	NotificationMessage notificator;
	ListView listSources;
	/**
	 * Stays null until inicializar has bound the layout; onBackPressed uses that to fall straight
	 * back to the default behaviour while the manga is still loading.
	 */
	private MLinearLayout ly_capitulos_opcionMultiple;

	/**
	 * rootCapitulos wraps the chapter area and is hidden for licensed mangas; ylFuentes is the
	 * sliding panel that holds listSources.
	 */
	View rootCapitulos,ylFuentes;
	MButton btnMostrarFuentes;
	MCircleButton btnRevealCapitulos;
	/**
	 * Handle of the chapter load returned by CoreManga.getCapitulos for the selected source. Being
	 * static, it is shared by all instances; it is interrupted before a new source is loaded and
	 * again in finish.
	 */
	private static Thread thrCapitulos;
	MImageView background_tablet;

	/**
	 * Background loaders for the header, synopsis, source list and similar mangas. Because they
	 * are static, finish on any instance interrupts and clears whichever ones the latest
	 * inicializar call started.
	 */
	private static MThread threadFondo, threadSinopsis, threadFuentes,
			threadSimilares;

	/**
	 * Registered for "MANGAON_REFRESH_DATA_INTENT" in inicializar and unregistered in finish. Each
	 * broadcast carries a CapitulosDescargados under "capitulo"; a new thread copies its progress
	 * into the matching chapter of the current "source" and asks DefaultDataContext to refresh
	 * that entry's "capitulos" property.
	 */
	private BroadcastReceiver mDownloadRefreshBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final CapitulosDescargados descargado = (CapitulosDescargados) intent
					.getSerializableExtra("capitulo");
			new Thread() {

				CapitulosDescargados descarga = descargado;

				@Override
				public void run() {
					super.run();
					try {
						// "source" is null between onCapitulosStarted and onCapitulosRecived. The
						// exception that follows, like a chapter that is not found (indexOf giving
						// -1), ends in the empty catch and the broadcast is dropped.
						CoreSources source = (CoreSources) getDefaultDataContext()
								.get("source");
						ArrayList<CoreCapitulo> capitulos = source.capitulos;

						// The chapter is looked up by indexOf with the download object, so the
						// lookup depends on CapitulosDescargados equality matching a CoreCapitulo
						// element.
						CoreCapitulo capitulo = capitulos.get(capitulos
								.indexOf(descarga));
						capitulo.progress = descarga.progreso;
						capitulo.total = descarga.total;
						// Percentage from progress and total: 3 of 8 gives 300 / 8, which is 37
						// when both fields are integers.
						capitulo.porcentual = (descarga.progreso * 100)
								/ descarga.total;

						iuMenuManga.this.getDefaultDataContext().update(
								"source", "capitulos");
					} catch (Exception e) {
					}
				};
			}.start();
		}
	};
	
	/**
	 * Registered for "DOWNLOAD_ENDED". Only for a local manga does it reload the chapters of the
	 * first source, which makes a finished download appear in the list; for online mangas the
	 * broadcast has no effect.
	 */
	private BroadcastReceiver mDownloadEndedBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final CapitulosDescargados descargado = (CapitulosDescargados) intent
					.getSerializableExtra("capitulo");
			new Thread() {

				CapitulosDescargados descarga = descargado;

				@Override
				public void run() {
					super.run();
					try {
						if(Application
						.getInstance().getMangaActual().local){
							Application
							.getInstance().getMangaActual().getCapitulos(Application
							.getInstance().getMangaActual().getFuentes().get(0), true);
						}	
					} catch (Exception e) {
					}
				};
			}.start();
		}
	};

	/**
	 * Language used for the synopsis request. inicializar replaces it with the "idioma" extra when
	 * present, and -1 there means fall back to Sistema.idioma.
	 */
	int idioma = Sistema.idioma;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// The result defaults to cancelled. Toggling the favourite label switches it to
			// RESULT_OK, so the caller can tell whether favourites may have changed.
			setResult(RESULT_CANCELED);
		}catch(Exception ex){}
		getDefaultDataContext().set("user",
				Application.getInstance().getCurrentUser());

		// Launch from a pinned shortcut: the extra holds the manga ID written by the pin handler.
		// The manga is fetched off the UI thread, then set as current and bound with setContent
		// true; a null result finishes the activity. An ID of -1 starts no load.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("SHORTCUT")) {
			
			final int codigoManga = getIntent().getExtras().getInt("SHORTCUT");
			if(codigoManga!=-1){
				new Thread(){
					public void run(){						
						final CoreManga manga = CoreManga.getMangaOnlineFromMangadata(codigoManga,this);
						iuMenuManga.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try{
									if(manga!=null){
										Application.getInstance().setMangaActual(manga);
										inicializar(Application.getInstance().getMangaActual(), true);
									}else{
										iuMenuManga.this.finish();
									}
								}catch(Exception ex){}								
							}
						});
					}
				}.start();				
			}		
			
		} else if (getIntent() != null
				&& Intent.ACTION_VIEW
						.equalsIgnoreCase(getIntent().getAction())) {
			try{
				String url = getIntent().getData().toString();
				// index points just past "manga=". For "x?manga=42", indexOf returns 2, index is 8
				// and the substring is "42". Without "manga=", indexOf is -1, index is 5 and the
				// test fails; "manga=" at position 0 gives 6, which also fails.
				int index = getIntent().getData().toString().indexOf("manga=")+ ("manga=").length();
				if(index>("manga=").length()){
					final int codigoManga = Sistema.parseInt(url.substring(index));
					if(codigoManga!=-1){
						new Thread(){
							public void run(){
								
								final CoreManga manga = CoreManga.getMangaOnlineFromMangadata(codigoManga,this);
								iuMenuManga.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try{
											if(manga!=null){
												Application.getInstance().setMangaActual(manga);
												inicializar(Application.getInstance().getMangaActual(), true);
											}else{
												iuMenuManga.this.finish();											
											}
										}catch(Exception ex){}	
									}
								});
							}
						}.start();				
					}
				}
			}catch(Exception ex){}
		} else {
			// Ordinary launch, where the caller has already set the current manga. inicializar
			// finishes on its own when that manga is null, and this finish covers any other false
			// result.
			if (!inicializar(Application.getInstance().getMangaActual(), true))
				finish();
		}
	}

	/**
	 * Binds the whole screen to Application's current manga. It finishes and returns false when
	 * there is no manga or when starting the loaders throws. The loaders start first and touch
	 * views only through runOnUiThread, so they may begin before setContentView. setContent is
	 * false when onNewIntent reuses the layout, and the manga argument is read only by the share
	 * handler.
	 */
	private boolean inicializar(final CoreManga manga, boolean setContent) {
		if (Application.getInstance().getMangaActual() == null) {
			finish();
			return false;
		}

		if (getIntent() != null && getIntent().hasExtra("idioma")) {
			idioma = getIntent().getIntExtra("idioma", Sistema.idioma);
			if (idioma == -1)
				idioma = Sistema.idioma;
		}

		// Publishes the manga under "manga"; later update calls name a property of this entry,
		// such as "Sinopsis", "cabecera1" or "fuentes".
		DefaultDataContext.set("manga",
				Application.getInstance().getMangaActual());

		if (Sistema.isDebug)
			Log.e("DEBUG", "Directorio :"
					+ Application.getInstance().getMangaActual()
							.getMangaDirectorio());
		
		try {			
			// The synopsis is requested only while it is null or empty, and the "Sinopsis"
			// property is refreshed once it arrives.
			if (Application.getInstance().getMangaActual().Sinopsis == null
					|| Application.getInstance().getMangaActual().Sinopsis.length() <= 0) {
				threadSinopsis = new MThread() {
					@Override
					public void run() {
						super.run();
						try {
							Application.getInstance().getMangaActual().getSinopsis(idioma, this);
							if (!this.isInterrupted()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Inside the posted Runnable, isInterrupted refers to
											// the enclosing MThread, so an interrupt from finish
											// that lands after posting still suppresses the
											// update.
											if (!isInterrupted()) {											
												DefaultDataContext.update(
														"manga", "Sinopsis");
											}
										} catch (Exception ex) {
										}
									}
								});
							}
						} catch (Exception e) {
							
						}
					}
				};
				threadSinopsis.start();
			}

			// When Sistema.stupidVariable is set, the header field is cleared and no header lookup
			// runs; otherwise a lookup runs only while cabecera1 is null or empty.
			if (Sistema.stupidVariable) {
				Application.getInstance().getMangaActual().cabecera1 = null;
				
			} else if (Application.getInstance().getMangaActual().cabecera1 == null
					|| Application
							.getInstance().getMangaActual().cabecera1.length() <= 0) {
				threadFondo = new MThread() {
					@Override
					public void run() {
						super.run();
						try {
							// Fills cabecera1 from Sistema's header lookup, then refreshes the
							// "cabecera1" property on the UI thread unless the loader was
							// interrupted.
							Application
									.getInstance().getMangaActual().cabecera1 = Sistema
									.cargaDeGoogle(Application
											.getInstance().getMangaActual());

							// Alternating key and value entries: "id" and the manga ID, "web" and
							// the header, "cover" and the cover image.
							ArrayList<String> parametros = new ArrayList<String>();
							parametros
									.add("id");
							parametros
									.add(Application
											.getInstance().getMangaActual().ID
											.toString());
							parametros.add("web");
							parametros
									.add(Application
											.getInstance().getMangaActual().cabecera1);
							parametros.add("cover");
							parametros
									.add(Application
											.getInstance().getMangaActual().imagen);
							MThread t = new MThread(parametros) {

								@Override
								public void run() {
									@SuppressWarnings("unused")
									Post m = new Post();
									@SuppressWarnings("unused")
									String url = Sistema.source
											+ "app_insertaImagenCabecera.php";
								}
							};
							t.start();
							if (!this.isInterrupted()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (!isInterrupted()) {
												DefaultDataContext.update(
														"manga", "cabecera1");
											}
										} catch (Exception ex) {
										}
									}
								});
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
					}
				};
				threadFondo.start();
			}

			// First installs a single placeholder source named "Loading" so the sources view has
			// content. It then blocks on getSourcesTask.call() and replaces the placeholder with
			// the real list. The UI step sets the adapter and clicks a source, which fires the
			// listSources handler and so starts the chapter load.
			threadFuentes = new MThread() {
				@Override
				public void run() {
					super.run();
					ArrayList<CoreSources> provisionales = new ArrayList<CoreSources>();
					final CoreSources source = new CoreSources();
					source.Name = "Loading";
					provisionales.add(source);
					
					Application.getInstance().getMangaActual().setFuentes(provisionales);
					DefaultDataContext.update("manga", "fuentes");					
					
					try {
						final ArrayList<CoreSources> fuentes = Application
								.getInstance().getMangaActual().getSourcesTask.call();
						Application.getInstance().getMangaActual()
								.setFuentes(fuentes);
						final SourcesAdapter adapter = new SourcesAdapter(iuMenuManga.this);
						adapter.setItemsList(fuentes);
						if (!isInterrupted()) {
							DefaultDataContext.update("manga", "fuentes");
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!isInterrupted()) {
											listSources.setAdapter(adapter);											
											// Element 1 of the last-read record is compared with
											// the source IDs. With IDs 3 and 7 and a value of "7",
											// position 1 is clicked; with no match, position 0 is
											// clicked.
											String[] ultimo = Application.getInstance().getMangaActual().getUltimoCapituloLeido();
											String fuenteID = ultimo[1];
											
											boolean unaAnterior = false;
											ArrayList<CoreSources> sources = Application.getInstance().getMangaActual().getFuentes();
											for(int i = 0;i<sources.size();i++){												
												if(sources.get(i).ID == Sistema.parseInt(fuenteID)){
													unaAnterior = true;													
													listSources.performItemClick(listSources, i, listSources.getId());
													break;
												}
											}
											
											if(!unaAnterior){
												listSources.performItemClick(listSources, 0, listSources.getId());
											}
										}
									} catch (Exception ex) {
									}
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			threadFuentes.start();
		} catch (Exception e) {
			// Only failures while starting the loaders reach this catch; exceptions inside each
			// run are caught there.
			Sistema.c_ControlErrores.addToLog(e.toString());
			finish();
			return false;
		}

		if (setContent) {
			setContentView(R.layout.iumenumanga2);
		}

		listSimilares = (RecyclerView) findViewById(R.id.listSimilares);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false);
		listSimilares.setLayoutManager(layoutManager);

		listSources = (ListView) findViewById(R.id.listSources);

		loadingManga = (MLoadingPanel) findViewById(R.id.loading_panel_manga);

		// Covers the screen while views are bound and is hidden again at the end of inicializar;
		// onNewIntent hides it before rebinding.
		loadingManga.setVisibility(View.VISIBLE);

		background_tablet = (MImageView) findViewById(R.id.background_tablet);
		rootCapitulos = findViewById(R.id.rootCapitulos);
		lblUltimoOnline = (MTextView) findViewById(R.id.lblUltimoOnline);
		lblUltimoLeido = (MTextView) findViewById(R.id.lblUltimoLeido);
		try {
			float leido = Application
					.getInstance().getMangaActual().ultimoCapituloLeido;
			float online = Application
					.getInstance().getMangaActual().ultimoCapitulo;

			// Colours the last-read label black when it equals the newest online chapter and red
			// otherwise; for example, 12 read with 15 online shows red. Both labels are bold
			// either way. The same block runs after forgetting the last read and after returning
			// from the viewer.
			if (leido == online) {
				lblUltimoLeido.setTypeface(null, Typeface.BOLD);
				lblUltimoOnline.setTypeface(null, Typeface.BOLD);
				lblUltimoLeido.setTextColor(Color.BLACK);
			} else {
				lblUltimoLeido.setTypeface(null, Typeface.BOLD);
				lblUltimoOnline.setTypeface(null, Typeface.BOLD);
				lblUltimoLeido.setTextColor(Color.RED);
			}			
		} catch (Exception ex) {
		}
		
		try{
			// Deletes the stored notification rows for this manga's ID once its screen is opened.
			c_ConexionesBD.getInstance().ExecuteNonQuery("delete from notificacion where mangaid=" + Application.getInstance().getMangaActual().ID);
		}catch(Exception ex){}
		
		// Present only in layouts that include it, hence the null check. Setting the wallpaper
		// needs background_tablet to hold a BitmapDrawable; any failure is swallowed and the
		// dialog still closes.
		View btnSetWallpaper = findViewById(R.id.btnSetWallpaper);
		if(btnSetWallpaper!=null){
			btnSetWallpaper.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Set
					AlertDialog.Builder alerta = new AlertDialog.Builder(iuMenuManga.this);

					alerta.setMessage(Html.fromHtml(getString(R.string.ask_set_background)));
					alerta.setCancelable(true);

					alerta.setPositiveButton(
							Html.fromHtml(getString(R.string.yes)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										WallpaperManager myWallpaperManager = WallpaperManager
												.getInstance(getApplicationContext());

										
										Bitmap bitmap = ((BitmapDrawable)background_tablet.getDrawable()).getBitmap();
										
										myWallpaperManager.setBitmap(bitmap);
										Toast.makeText(
												iuMenuManga.this,
												"Wallpaper updated ;)",
												Toast.LENGTH_SHORT).show();
									} catch (Exception ex) {
									}
									dialog.dismiss();
								}
							});

					alerta.setNegativeButton(
							Html.fromHtml(getString(R.string.no)),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					AlertDialog alert = alerta.create();
					alert.show();
					
				}
			});
		}
		
		MTextView txtDebug = (MTextView) findViewById(R.id.mangaid);
		if(!Sistema.isDebug)
			txtDebug.setVisibility(View.GONE);
		
		// Fetches similar mangas in the manga's own language, passing 0 and 10. The adapter is set
		// only for a non-empty result, so an empty or failed fetch leaves the strip without an
		// adapter.
		threadSimilares = new MThread() {
			@Override
			public void run() {
				super.run();
				try {
					PullToZoomScrollView scroll = (PullToZoomScrollView) iuMenuManga.this
							.findViewById(R.id.scroll_view);
					scroll.getScrollY();
					final ArrayList<CoreManga> mangas = CoreManga.similares(
							Application.getInstance().getMangaActual(),
							Application.getInstance().getMangaActual().idioma,
							0, 10);
					if (mangas != null && mangas.size() != 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									listSimilares
											.setAdapter(new SimilarAdapter(
													mangas, iuMenuManga.this));
								} catch (Exception ex) {
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
			}
		};
		threadSimilares.start();
		loading = (MLoadingPanel) findViewById(R.id.loading_panel);
		notificator = (NotificationMessage) findViewById(R.id.notification);
		animationSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
		animationSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		ylFuentes = findViewById(R.id.ly_capitulos_fuentes);
		btnMostrarFuentes = (MButton) findViewById(R.id.btn_mostrarfuentes);
		// Toggles the sources panel. Showing tracks this listener's state, so a second tap during
		// a slide-in does not restart it. The panel becomes visible at animation start so it is
		// seen while sliding down, and it is made invisible at once when hiding.
		btnMostrarFuentes.setOnClickListener(new OnClickListener() {
			boolean Showing = false;
			@Override
			public void onClick(View v) {
				if (ylFuentes.getVisibility() != View.VISIBLE) {
					// Its invisible
					if (!Showing) {
						Showing = true;
						Animation animation = animationSlideDown;
						animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								ylFuentes.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
						ylFuentes.startAnimation(animation);
					}
				} else {
					ylFuentes.setVisibility(View.INVISIBLE);
					if (Showing) {
						Showing = false;
						Animation animation = animationSlideUp;
						animation.setDuration(200);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								ylFuentes.setVisibility(View.INVISIBLE);
							}
						});
						ylFuentes.startAnimation(animation);
					}
				}
			}
		});

		listSources
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					// The source clicked last. A second click on the same source returns early, so
					// its chapters are not reloaded.
					public CoreSources lastSource;

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							if (position < 0)
								return;
							if (Application.getInstance().getMangaActual()
									.getFuentes().get(position) == lastSource)
								return;
							lastSource = Application.getInstance()
									.getMangaActual().getFuentes()
									.get(position);
						} catch (Exception ex) {
						}

						// Signals the earlier chapter load to stop before a new one starts.
						// Entries with ID -1 start no load, even though lastSource has already
						// been set to them.
						if (thrCapitulos != null)
							thrCapitulos.interrupt();
						if (Application.getInstance().getMangaActual()
								.getFuentes() != null
								&& Application.getInstance().getMangaActual()
										.getFuentes().size() > 0) {
							if (Application.getInstance().getMangaActual()
									.getFuentes().get(position).ID == -1)
								return;
							thrCapitulos = Application
									.getInstance()
									.getMangaActual()
									.getCapitulos(
											Application.getInstance().getMangaActual()
													.getFuentes().get(position),
											true);
						}

						// The panel is closed through performClick so that the toggle's Showing
						// flag stays in step with it.
						if (ylFuentes.getVisibility() == View.VISIBLE) {
							btnMostrarFuentes.performClick();
						}
						btnMostrarFuentes.setText(Application
								.getInstance().getMangaActual().getFuentes()
								.get(position).toString());
					}
				});

		// From here on, the manga reports chapter loads to onCapitulosStarted and
		// onCapitulosRecived.
		Application.getInstance().getMangaActual().addCapitulosNotification(this);

		// Local mangas show only their own chapters, so the source chooser is disabled.
		if (Application.getInstance().getMangaActual().local) {
			btnMostrarFuentes.setEnabled(false);
		}

		btnMostrarFuentes.setVisibility(View.VISIBLE);
		findViewById(R.id.btnInvertirCapitulos).setVisibility(View.VISIBLE);
		
		ly_capitulos_test = (RevealLayout) findViewById(R.id.ly_capitulos_test);

		ly_capitulos_test.setRevealAnimationTime(1000);
		this.mTitle = Application.getInstance().getMangaActual().titulo;
		setTitle(mTitle);

		listCapitulos = (MListView) findViewById(R.id.listCapitulos);

		listCapitulos
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {

						if (Sistema.stupidVariable)
							return;

						// The row position indexes source.capitulos directly. This holds because
						// the reverse button reorders that same list in place. The chapter's
						// images are requested before the viewer starts.
						CoreSources source = (CoreSources) DefaultDataContext
								.get("source");
						Application.getInstance().setCapituloActual(
								source.capitulos.get(position));
						// obtenemos sus imagenes
						Application.getInstance().getCapituloActual()
								.getImages(true);

						Intent intent = new Intent(iuMenuManga.this,
								iuMenuVisor.class);
						// This request code is what onActivityResult uses to refresh the list and the
						// last-read colour.
						startActivityForResult(intent, iuMenuVisor.IUMENUVISOR);
						overridePendingTransition(R.anim.slide_up_back,
								R.anim.slide_down_back);
					}
				});

		listCapitulos
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> adapterView,
							View view, int position, long id) {

						// Only downloaded chapters, those with a non-empty RutaLocal, offer
						// deletion. The long press is consumed either way; only an exception
						// reports it as unhandled.
						try {
							CoreSources source = (CoreSources) DefaultDataContext
									.get("source");
							final CoreCapitulo capitulo = source.capitulos
									.get(position);
							
							if(capitulo.RutaLocal == null || capitulo.RutaLocal.equals("")){
								return true;
							}

							Builder builder = new NotificationMessage.Builder()
									.Icon(R.drawable.ic_delete_black)
									.ButtonsText(getString(R.string.accept),
											getString(R.string.cancel))
									.Title(String
											.format(getString(R.string.ask_delete_chapter),
													capitulo.capitulo))
									.OnButonClickListener(
											new NotificationMessage.OnButonClickListener() {
												@Override
												public void onClick(Button buton) {
													// Only the accept button deletes. The chapter leaves
													// the list only if its folder was removed, and
													// "[ALL]" refreshes every property of "source".
													if (buton == NotificationMessage.OnButonClickListener.Button.ACEPT) {
														// Borramos el fichero
														if (Sistema.deleteDirectory(new File(
																capitulo.RutaLocal))) {
															CoreSources fuente = (CoreSources) getDefaultDataContext()
																	.get("source");
															fuente.capitulos
																	.remove(capitulo);
															getDefaultDataContext()
																	.update("source",
																			"[ALL]");
														}
													}
												}
											});

							notificate(builder);
						} catch (Exception ex) {
							return false;
						}
						return true;
					}
				});

		// Shows the multi-select bar when the list's checkboxes appear and hides it when they go.
		// Unlike the sources panel, this handler loads fresh animations each time.
		listCapitulos
				.setOnCheckedVisibilityChangeListener(new OnCheckedVisibilityChangeListener() {
					boolean Showing = false;
					@Override
					public void OnCheckedVisibilityChange(int visivilidad) {
						if (visivilidad == View.VISIBLE) {
							// Its invisible
							if (!Showing) {
								Showing = true;
								Animation animation = AnimationUtils.loadAnimation(
										iuMenuManga.this, R.anim.slide_down);
								animation.setDuration(200);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new AnimationListener() {
	
									@Override
									public void onAnimationStart(Animation animation) {
										ly_capitulos_opcionMultiple.setVisibility(View.VISIBLE);
									}
	
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
	
									@Override
									public void onAnimationEnd(Animation animation) {										
									}
								});
								ly_capitulos_opcionMultiple.startAnimation(animation);
							}
						} else {
							ly_capitulos_opcionMultiple.setVisibility(View.GONE);
							if (Showing) {
								Showing = false;
								Animation animation = AnimationUtils.loadAnimation(
										iuMenuManga.this, R.anim.slide_up);
								animation.setDuration(200);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new AnimationListener() {
	
									@Override
									public void onAnimationStart(Animation animation) {
									}
	
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
	
									@Override
									public void onAnimationEnd(Animation animation) {
										ly_capitulos_opcionMultiple
												.setVisibility(View.GONE);
									}
								});
								ly_capitulos_opcionMultiple.startAnimation(animation);
							}
						}					
					}
				});

		findViewById(R.id.btnInvertirCapitulos).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							CoreSources source = (CoreSources) DefaultDataContext
									.get("source");
							// Reverses the list in place, so every handler that indexes
							// source.capitulos by row position follows the new order.
							Collections.reverse(source.capitulos);
							DefaultDataContext.update("source",
									"capitulos");
						} catch (Exception ex) {
						}

					}
				});

		ly_capitulos_opcionMultiple = (MLinearLayout) findViewById(R.id.ly_capitulos_opcionMultiple);

		// Local mangas get delete, cancel and select-all actions; online mangas get download,
		// cancel and select-all.
		if (Application.getInstance().getMangaActual().local) {
			ly_capitulos_opcionMultiple.addView(getLayoutInflater().inflate(
					R.layout.ly_opciones_capitulos_local, null));
			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_multiple_borrar)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							try {
								final Builder builder = new NotificationMessage.Builder()
										.Icon(R.drawable.ic_delete_black)
										.ButtonsText(
												getString(R.string.accept),
												getString(R.string.cancel))
										.Title(getString(R.string.ask_delete_selected_mangas))
										.OnButonClickListener(
												new NotificationMessage.OnButonClickListener() {
													@Override
													public void onClick(
															Button buton) {

														if (buton == NotificationMessage.OnButonClickListener.Button.ACEPT) {
															// Borramos el fichero
															CoreSources source = (CoreSources) getDefaultDataContext()
																	.get("source");
															ArrayList<Integer> capitulos = listCapitulos
																	.getCheckedRows();
															// De mayor a menor para que los borrados no desplacen los indices pendientes
															Collections.sort(capitulos);
															// With rows 1 and 4 checked, the loop visits 4 and
															// then 1. In ascending order, removing row 1 first
															// would shift the chapter at 4 down to 3. A chapter
															// whose folder fails to delete stays in the list.
															Collections.reverse(capitulos);
															for (Integer indice : capitulos) {
																CoreCapitulo capitulo = source.capitulos
																		.get(indice);
																if (Sistema
																		.deleteDirectory(new File(
																				capitulo.RutaLocal)))
																	source.capitulos
																			.remove(capitulo);															
															}
															getDefaultDataContext()
																	.update("source",
																			"[ALL]");
															listCapitulos.clearCheckedList();
														}
													}
												});

								notificate(builder);
							} catch (Exception ex) {
							}
						}
					});

			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_multiple_cancelar)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listCapitulos.clearCheckedList();
						}
					});
			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_multiple_all)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Works as a toggle: if any row is checked, even just one, it clears
							// all checks; only when none is checked does it select all.
							if (listCapitulos.getCheckedRows().size() > 0) {
								listCapitulos.unselectAll();
							} else
								listCapitulos.selectAll();
						}
					});
		} else {
			ly_capitulos_opcionMultiple.addView(getLayoutInflater().inflate(
					R.layout.ly_opciones_capitulos_remoto, null));

			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_descargarMultiple)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								CoreSources source = (CoreSources) DefaultDataContext
										.get("source");
								ArrayList<CoreCapitulo> capitulos = source.capitulos;
								ArrayList<Integer> rows = listCapitulos
										.getCheckedRows();

								// Each checked row starts its own download, looked up by position
								// in the current chapter list, and the checks are cleared
								// afterwards.
								for (Integer index : rows) {
									CoreCapitulo capitulo = capitulos.get(index);
									capitulo.StartDownload();
								}
								listCapitulos.clearCheckedList();
							} catch (Exception ex) {
							}

						}
					});

			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_multiple_cancelar)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listCapitulos.clearCheckedList();						
						}
					});
			ly_capitulos_opcionMultiple
					.findViewById(R.id.ly_capitulos_multiple_all)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listCapitulos.getCheckedRows().size() > 0) {
								listCapitulos.unselectAll();
							} else
								listCapitulos.selectAll();
						}
					});
		}

		//FAVORITOS
		View btnRate = findViewById(R.id.btn_iumenumanga_rate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frgVotos.newInstance().showDialog(iuMenuManga.this,
						Application.getInstance().getMangaActual());
			}
		});
		// Rating is offered only when a user is signed in.
		btnRate.setVisibility(Application
				.getInstance().getCurrentUser() == null ? View.GONE
				: View.VISIBLE);
		
		final MTextView lblFavorito = (MTextView) findViewById(R.id.lbl_iumenumanga_add_favorito);
		findViewById(R.id.lbl_iumenumanga_add_favorito).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label stays disabled until a listener callback re-enables it, so a
						// second tap cannot start another request in the meantime. After a delete,
						// success shows the add state and failure keeps the remove state; after an
						// add, the reverse holds.
						lblFavorito.setEnabled(false);
						if (Application
								.getInstance().getMangaActual().isFavorito()) {
							coreFavoritos.deleteFavorito(Application
									.getInstance().getMangaActual(),
									new FavoritoListener() {
										@Override
										public void onFavoritoAgregado(
												boolean success) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(R.string.removefavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.ic_del_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}

										@Override
										public void onFavoritoBorrado(
												boolean success) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(success ? R.string.addfavorite : R.string.removefavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															success ? R.drawable.ic_add_favourite : R.drawable.ic_del_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}

										@Override
										public void isFavorito(
												boolean isFavorito) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(R.string.removefavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.ic_del_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}
									});
						} else {
							coreFavoritos.addFavorito(Application
									.getInstance().getMangaActual(),
									new FavoritoListener() {
										@Override
										public void onFavoritoAgregado(
												boolean success) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(success ? R.string.removefavorite : R.string.addfavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															success ? R.drawable.ic_del_favourite : R.drawable.ic_add_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}

										@Override
										public void onFavoritoBorrado(
												boolean success) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(R.string.addfavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.ic_add_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}

										@Override
										public void isFavorito(
												boolean isFavorito) {
											lblFavorito
													.setText(Html
															.fromHtml(getString(R.string.removefavorite)));
											lblFavorito
													.setCompoundDrawablesWithIntrinsicBounds(
															R.drawable.ic_del_favourite,
															0, 0, 0);
											lblFavorito.setEnabled(true);
										}
									});
						}
						
						try{
							// Set after any toggle, whatever the outcome of the request.
							setResult(RESULT_OK);
						}catch(Exception ex){}
						
					}
				});

		if (Application.getInstance().getMangaActual().isFavorito()) {
			lblFavorito.setText(Html.fromHtml(getString(R.string.removefavorite)));
			lblFavorito.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_del_favourite, 0, 0, 0);
		} else {
			lblFavorito.setText(Html.fromHtml(getString(R.string.addfavorite)));
			lblFavorito.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_add_favourite, 0, 0, 0);
		}

		// COMENTARIOS
		findViewById(R.id.lbl_iumenumanga_comentarios).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						frgComentarios.newInstance().showDialog(
								iuMenuManga.this);
					}
				});

		findViewById(R.id.lbl_iumenumanga_error).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						frgError.newInstance().showDialog(iuMenuManga.this);
					}
				});
		
		// Pins a home-screen shortcut. The cover is copied into the circular image and the
		// ly_manga_shortcut view is rendered through its drawing cache to make the icon. An
		// INSTALL_SHORTCUT broadcast then carries an intent that reopens this activity with the
		// "SHORTCUT" extra, which onCreate and onNewIntent read. "(+17)" is removed from the
		// shortcut name, and the home screen is shown afterwards.
		findViewById(R.id.lbl_iumenumanga_pin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					ImageView image = (ImageView) findViewById(R.id.imgCover_menumanga);
					MCircularImageView imgDestino = (MCircularImageView) findViewById(R.id.img_manga_circular);
					Bitmap bitmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
					imgDestino.setImageBitmap(bitmap);

					View root = findViewById(R.id.ly_manga_shortcut);
					root.setDrawingCacheEnabled(true);
			        root.buildDrawingCache();
			        bitmap = root.getDrawingCache();
			        
					Intent shortcutIntent = new Intent(getApplicationContext(),
							iuMenuManga.class);
					shortcutIntent.setAction(Intent.ACTION_MAIN);
					shortcutIntent.putExtra("SHORTCUT", (Application.getInstance().getMangaActual().ID));

					Intent addIntent = new Intent();
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Application
							.getInstance().getMangaActual().titulo.replace("(+17)", ""));
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
					addIntent.putExtra("SHORTCUT", Application
							.getInstance().getMangaActual().ID);
					addIntent.putExtra("duplicate", false);
					
					addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					getApplicationContext().sendBroadcast(addIntent);
					
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				    homeIntent.addCategory(Intent.CATEGORY_HOME);
				    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    startActivity(homeIntent);
				}catch(Exception ex){}
			}
		});

		// SHARE
		findViewById(R.id.lbl_iumenumanga_share).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {						
						try {
							// The shared text is a link ending in "manga=" plus the manga ID, the
							// form that onCreate and onNewIntent parse from VIEW intents.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									"http://linkhost.example/datasource/app_link_manga.php?manga="	+ manga.ID.toString());
							intent.putExtra(
									Intent.EXTRA_SUBJECT,
									"Download MangaWorld!");
							startActivity(Intent.createChooser(intent, "Share"));
						} catch (Exception ex) {
						}
					}
				});
		
		// OLVIDAR LEIDO
		View OlvidarUltimo = findViewById(R.id.lbl_iumenumanga_olvidarUltimoLeido);
		OlvidarUltimo.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// The label and its colour are refreshed only when the forget call reports
				// success.
				if(coreMarcador.olvidarUltimoCapituloLeido(Application.getInstance().getMangaActual())){
					lblUltimoLeido.setText(Application.getInstance().getMangaActual().ultimoCapituloLeido.toString());
					try {
						float leido = Application
								.getInstance().getMangaActual().ultimoCapituloLeido;
						float online = Application
								.getInstance().getMangaActual().ultimoCapitulo;
					
						if (leido == online) {
							lblUltimoLeido.setTypeface(null, Typeface.BOLD);
							lblUltimoOnline.setTypeface(null, Typeface.BOLD);
							lblUltimoLeido.setTextColor(Color.BLACK);
						} else {
							lblUltimoLeido.setTypeface(null, Typeface.BOLD);
							lblUltimoOnline.setTypeface(null, Typeface.BOLD);
							lblUltimoLeido.setTextColor(Color.RED);
						}			
					} catch (Exception ex) {
					}
				}
			}
		});

		btnRevealCapitulos = (MCircleButton) findViewById(R.id.btn_iumenumanga_capitulos);
		if (btnRevealCapitulos != null){
			btnRevealCapitulos.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(final View view) {
					// Runs after the short animation time. For a licensed manga it shows the
					// iuLicencia dialog under the tag "licencia", removing any earlier one first,
					// and reveals the chapters only when Sistema.stupidVariable is set. For other
					// mangas it toggles the chapter layer from the tapped button.
					btnRevealCapitulos.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try{
								if(Application.getInstance().getMangaActual().isLicenciado()){							
									FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
											Fragment prev = getSupportFragmentManager().findFragmentByTag("licencia");
											if (prev != null) {
												ft.remove(prev);
											}
											ft.addToBackStack(null);
		
											// Create and show the dialog.
											iuLicencia.newInstance().show(ft, "licencia");
											if (Sistema.stupidVariable)
												ly_capitulos_test.invert(view);
		
								}else{
									ly_capitulos_test.invert(view);
								}
								}catch(Exception ex){}
							
						}
					}, getResources().getInteger(android.R.integer.config_shortAnimTime));
					
					
					
				}
			});	
		}

		// Licensed mangas get the locked icon and the chapter area is hidden, unless
		// Sistema.stupidVariable is set.
		if (Application.getInstance().getMangaActual().isLicenciado()) {
			if (!Sistema.stupidVariable) {
				// Si el manga esta licenciado, cambiamos el svg del botón de
				// capitulos
				btnRevealCapitulos.setImageDrawable(getResources().getDrawable(
						R.drawable.bloqueo_white));
				rootCapitulos.setVisibility(View.GONE);
			}
		} else {
			rootCapitulos.setVisibility(View.VISIBLE);
		}
		// When the layout has background_tablet, the button gets the camera icon, overriding the
		// locked one, and its listener is replaced by a plain reveal toggle. A licensed manga then
		// gets iuLicencia embedded in the ly_capitulo_licencia row, whose ID is replaced before
		// the row serves as the container.
		if (background_tablet != null) {
			btnRevealCapitulos.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_camera_alt));
			btnRevealCapitulos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ly_capitulos_test.invert(view);
				}
			});

			if (Application.getInstance().getMangaActual().isLicenciado()) {
				View rowLayout = findViewById(R.id.ly_capitulo_licencia);
				FragmentTransaction fragTransaction = getSupportFragmentManager()
						.beginTransaction();
				rowLayout.setId(0x6F);
				Fragment myFrag = iuLicencia.newInstance();
				fragTransaction.add(rowLayout.getId(), myFrag, "licencia");
				fragTransaction.commit();
			}
		}

		if (Sistema.stupidVariable) {
			btnRevealCapitulos.setVisibility(View.GONE);
			rootCapitulos.setVisibility(View.GONE);
		}


		final MImageView imgZoom = (MImageView) findViewById(R.id.iv_zoom);
		if(!Sistema.stupidVariable){
		// Once the zoom image has loaded, the reveal starts 600 ms later from the centre of the
		// reveal view, e.g. (540, 300) for a 1080 by 600 view.
		imgZoom.setmOnImageLoadedListener(new OnImageLoadedListener() {
			@Override
			public void onImageLoaded() {

					imgZoom.postDelayed(new Runnable() {
						@Override
						public void run() {
							try{
								RevealLayout reveal = (RevealLayout) iuMenuManga.this
										.findViewById(R.id.manga_zoom_view_reveal);
								int x = reveal.getMeasuredWidth();
								int y = reveal.getMeasuredHeight();
								reveal.reveal(x/2, y/2);
								reveal.setRevealAnimationTime(2000);								
							}catch(Exception ex){}
						}
					}, 600);
			}
		});
		
		// The same wallpaper dialog as btnSetWallpaper, but it takes the bitmap from the zoom
		// image.
		imgZoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set
				AlertDialog.Builder alerta = new AlertDialog.Builder(iuMenuManga.this);

				alerta.setMessage(Html.fromHtml(getString(R.string.ask_set_background)));
				alerta.setCancelable(true);

				alerta.setPositiveButton(
						Html.fromHtml(getString(R.string.yes)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								try {
									WallpaperManager myWallpaperManager = WallpaperManager
											.getInstance(getApplicationContext());

									
									Bitmap bitmap = ((BitmapDrawable)imgZoom.getDrawable()).getBitmap();
									
									myWallpaperManager.setBitmap(bitmap);
									Toast.makeText(
											iuMenuManga.this,
											"Wallpaper updated ;)",
											Toast.LENGTH_SHORT).show();
								} catch (Exception ex) {
								}
								dialog.dismiss();
							}
						});

				alerta.setNegativeButton(
						Html.fromHtml(getString(R.string.no)),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

				AlertDialog alert = alerta.create();
				alert.show();
			}
		});
		
		}else{
		// With Sistema.stupidVariable set, the reveal does not wait for the image and starts after
		// 2000 ms.
		imgZoom.postDelayed(new Runnable() {
		@Override
		public void run() {
			RevealLayout reveal = (RevealLayout) iuMenuManga.this
					.findViewById(R.id.manga_zoom_view_reveal);
			int x = reveal.getMeasuredWidth();
			int y = reveal.getMeasuredHeight();
			reveal.reveal(x/2, y/2);
			reveal.setRevealAnimationTime(2000);								
		}
	}, 2000);}
		
		// Both receivers stay registered until finish unregisters them.
		LocalBroadcastManager.getInstance(iuMenuManga.this)
				.registerReceiver(mDownloadRefreshBroadcast,
						new IntentFilter("MANGAON_REFRESH_DATA_INTENT"));
		
		LocalBroadcastManager.getInstance(iuMenuManga.this)
		.registerReceiver(mDownloadEndedBroadcast,
				new IntentFilter("DOWNLOAD_ENDED"));
		
		System.gc();
		try{
			PullToZoomScrollView scroll = (PullToZoomScrollView) iuMenuManga.this
					.findViewById(R.id.scroll_view);
			// Returns the scroll view to the top, which also applies when onNewIntent rebinds a
			// different manga into the same layout.
			scroll.smoothScrollTo(0, 0);
		}catch(Exception ex){}	
		
		
		//Retoques Stupids
		if(Sistema.stupidVariable){
			try{
				findViewById(R.id.view).setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.lyContainerData)).getLayoutParams();
				lp.setMargins(0, 0, 0, 0);				
			}catch(Exception ex){}	
			OlvidarUltimo.setVisibility(View.GONE);
		}
				
		loadingManga.setVisibility(View.GONE);
				
		return true;
	}
	
	/**
	 * Hides a message that is already on screen before showing the new one, so only the latest
	 * builder is displayed.
	 */
	public void notificate(Builder builder){
		if(this.notificator.status == Status.SHOW){
			this.notificator.Hide();
		}
		
		this.notificator.Show(builder);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == iuMenuVisor.IUMENUVISOR) {
			// codigo para refrescar los capitulos/animes que podemos ver
			getDefaultDataContext().update("source",
					"capitulos");
			try {
				lblUltimoLeido.setText(Application.getInstance().getMangaActual().ultimoCapituloLeido.toString());
				float leido = Application
						.getInstance().getMangaActual().ultimoCapituloLeido;
				float online = Application
						.getInstance().getMangaActual().ultimoCapitulo;

				if (leido == online) {
					lblUltimoLeido.setTypeface(null, Typeface.BOLD);
					lblUltimoOnline.setTypeface(null, Typeface.BOLD);
					lblUltimoLeido.setTextColor(Color.BLACK);
				} else {
					lblUltimoLeido.setTypeface(null, Typeface.BOLD);
					lblUltimoOnline.setTypeface(null, Typeface.BOLD);
					lblUltimoLeido.setTextColor(Color.RED);
				}
				
			} catch (Exception ex) {
			}	

		} else if (requestCode == 4563) {
			// Request code 4563 shows ads; any other code apart from the viewer's goes to the
			// default handling.
			Publicidad.getInstance().showAds(true, iuMenuManga.this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Tears the screen down before the platform finish. It interrupts the static loaders,
	 * including those started by another instance, empties every source's chapter list and the
	 * manga's source list, and unregisters both receivers. The manga itself stays set in
	 * Application.
	 */
	@Override
	public void finish() {
		getDefaultDataContext().remove("similares");

		if (threadFondo != null)
			threadFondo.interrupt();
		if (threadSinopsis != null)
			threadSinopsis.interrupt();
		if (threadFuentes != null)
			threadFuentes.interrupt();
		if (thrCapitulos != null)
			thrCapitulos.interrupt();
		if (threadSimilares != null)
			threadSimilares.interrupt();

		threadFondo = null;
		threadSinopsis = null;
		threadFuentes = null;
		thrCapitulos = null;
		threadSimilares = null;
		
		// Acts on whichever manga is current when finish runs, which is not necessarily the one
		// this screen was bound to.
		if (Application.getInstance().getMangaActual() != null
				&& Application.getInstance().getMangaActual().getFuentes() != null) {
			for (CoreSources fuente : Application.getInstance()
					.getMangaActual().getFuentes()) {
				fuente.capitulos.clear();
				fuente.capitulos = new ArrayList<CoreCapitulo>();
			}
			Application.getInstance().getMangaActual().getFuentes().clear();
			Application.getInstance().getMangaActual().setFuentes(null);
		}

		LocalBroadcastManager.getInstance(iuMenuManga.this)
				.unregisterReceiver(mDownloadRefreshBroadcast);
		LocalBroadcastManager.getInstance(iuMenuManga.this)
				.unregisterReceiver(mDownloadEndedBroadcast);
		
		super.finish();

		overridePendingTransition(R.anim.slide_up_front, R.anim.slide_down_front);
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost open layer first, in this order: sources panel, multi-select
		// bar, checked rows, message, revealed chapter layer. Only after that does the activity
		// close. Before inicializar has bound the layout, back behaves as usual.
		if (ly_capitulos_opcionMultiple == null) {
			super.onBackPressed();
			return;
		}
		if (ylFuentes.getVisibility() == View.VISIBLE) {
			btnMostrarFuentes.performClick();
		} else if (ly_capitulos_opcionMultiple.getVisibility() == View.VISIBLE) {
			listCapitulos.tryHideChecks();
		} else if (listCapitulos.getCheckedRows().size() > 0) {
			listCapitulos.clearCheckedList();
		} else if(this.notificator.status == Status.SHOW){
			this.notificator.Hide();
		} 	
		else if (ly_capitulos_test != null
				&& ly_capitulos_test.getStatus()!=RevealLayout.Status.HIDE 
				&& ly_capitulos_test.getStatus()!=RevealLayout.Status.HIDING) {
			ly_capitulos_test.invert(btnRevealCapitulos);
		} else
			super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// -1 means there is no manga to load. The link is parsed as in onCreate, and a shortcut
		// extra counts only while a manga is already current.
		int codigoManga = -1;
		
		if (intent != null
				&& Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
			try{
				String url = intent.getData().toString();
				int index = intent.getData().toString().indexOf("manga=")+ ("manga=").length();
				if(index>("manga=").length()){
					codigoManga = Sistema.parseInt(url.substring(index));
				}
			}catch(Exception ex){}
		} else if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("SHORTCUT") && Application.getInstance().getMangaActual()!=null) {	
			
			codigoManga = intent.getExtras().getInt("SHORTCUT");
			
		}
		
		// A reload happens only for a valid ID different from the manga shown, and none while the
		// first manga is still loading. inicializar then reuses the current layout.
		if(codigoManga!=-1 && Application.getInstance().getMangaActual()!=null && codigoManga!=Application.getInstance().getMangaActual().ID){
			final int codigo = codigoManga;

			new Thread(){
				public void run(){
					
					// Loads the new manga off the UI thread. On success it becomes current and is
					// bound again with setContent false; a null result finishes the screen.
					final CoreManga manga = CoreManga.getMangaOnlineFromMangadata(codigo,this);
					iuMenuManga.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try{
								if(manga!=null){
									Application.getInstance().setMangaActual(manga);
									loadingManga.setVisibility(View.GONE);
									inicializar(Application.getInstance().getMangaActual(), false);
								}else{
									iuMenuManga.this.finish();											
								}
							}catch(Exception ex){}	
						}
					});
				}
			}.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Orientation is left free while the screen is in front.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, orientation is fixed to the current screen shape: landscape when width
		// exceeds height, as with 1920 by 1080, and portrait otherwise.
		Point p = Sistema.getScreenSize();

		if (p.x > p.y)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void setTitle(CharSequence title) {		
		super.setTitle(title);

	}

	@Override
	public void onClick(int id) {
	}
	
	@Override
	protected void onDestroy() {
		try{
			if(listSimilares!=null){
				// Detaches the similar-mangas adapter and removes the list from its parent before
				// destruction.
				listSimilares.setAdapter(null);
				((ViewGroup)listSimilares.getParent()).removeView(listSimilares);
			}
		}catch(Exception ex){}
		super.onDestroy();
	}	
	
	/**
	 * Shows a finished chapter load. It ignores a source equal to the one already shown, corrects
	 * the newest-chapter label, schedules selection of the next unread row and publishes the
	 * source as "source".
	 */
	@Override
	public void onCapitulosRecived(final CoreSources source) {
		try{
			CoreSources sourceAnterior = (CoreSources) iuMenuManga.this.getDefaultDataContext().get("source");
			if(sourceAnterior!=null && sourceAnterior.equals(source))
				return;		
		
			// Keeps the source label at the highest chapter, taking element 0 as the newest: with
			// UltimoCapitulo "20" and a first chapter of 21, it becomes "21". An empty list throws
			// here, but the source is still set and loading is still hidden below.
			if(Sistema.parseDouble(source.UltimoCapitulo) < source.capitulos.get(0).capitulo){
				source.UltimoCapitulo = source.capitulos.get(0).capitulo.toString();
				this.btnMostrarFuentes.setText(source.toString());
			}			
			listCapitulos.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Selects the chapter after the last-read one, whichever way the list is
						// ordered. Ascending [1, 2, 3] with 2 read: the next entry is 3, so row 2
						// is selected. Descending [3, 2, 1] with 2 read: the next entry is 1, so
						// row i - 1, which is 0, is selected. When the read chapter is the last
						// row, get(i + 1) throws and row i - 1 is chosen. A non-integer value such
						// as "12.5" makes parseInt throw, and nothing is selected.
						int capitulo = Integer.parseInt(Application.getInstance().getMangaActual().getUltimoCapituloLeido()[0]);
						
						int i;
						for(i=0;i<source.capitulos.size();i++){
							if(source.capitulos.get(i).capitulo == capitulo){
								try{
									if(source.capitulos.get((i+1)).capitulo > capitulo){
										//El siguiente tiene un capitulo mas, no es el ultimo, lo seleccionamos
										listCapitulos.setSelection(i+1);																
									}else{
										//No hay mas capitulos por lo tanto marcaremos el ultimo
										if(i==0){
											listCapitulos.setSelection(i);
										}else{
											listCapitulos.setSelection(i-1);
										}								
									}
								}catch(Exception ex){
									try{
										listCapitulos.setSelection(i-1);
									}catch(Exception ex2){}
									return;
								}
								return;														
							}
						}
					} catch (Exception e) {}
				}				
			});			
		}catch(Exception ex){}				
		
		// Set outside the try, so the list and the loading panel update even when the steps above
		// fail.
		DefaultDataContext.set("source", source);
		loading.hide();
	}

	@Override
	public void onCapitulosCancelled(CoreSources Source) {
	}

	@Override
	public void onCapitulosStarted(CoreSources Source) {		
		// Clears "source" and shows the loading panel while a chapter load runs; any handler that
		// reads "source" in the meantime gets null.
		DefaultDataContext.set("source", null);
		loading.show("Loading ");		
	}
	
	/**
	 * Row adapter for the sources list: createView inflates row_sources, and bindView fills in the
	 * name, the browser button and the alert button.
	 */
	public static class SourcesAdapter extends
	Tools.OS.ItemsAdapter<CoreSources> {

	public SourcesAdapter(Context context) {
		super(context);
	}

	@Override
	protected View createView(final CoreSources item, final int pos,
			ViewGroup parent, LayoutInflater inflater) {
		return inflater.inflate(R.layout.row_sources, null);
	}

	@Override
	protected void bindView(final CoreSources item, int pos,
			View convertView) {

		MTextView lbl = (MTextView) Tools.ViewHolder.get(convertView,
				R.id.lbl_row_sources_source);
		lbl.setText(item.toString());
		Tools.ViewHolder
				.get(convertView, R.id.btn_row_sources_verWeb)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						item.OpenInBrowser();
					}
				});

		MImageButton btnNotificacion = (MImageButton) Tools.ViewHolder.get(convertView, R.id.btn_row_sources_alerta);
		// The row's source is stored as the tag. Because rows are reused for other items, the
		// callback checks that the button still shows that source before changing its icon.
		btnNotificacion.setTag(item);
		btnNotificacion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// The icon change is posted to the view so that it runs on the UI thread.
					item.AddSourceNotification(new SourceNotificationListener() {
						
						CoreSources s = (CoreSources) v.getTag();
						
						@Override
						public void onNotificationAdded(final CoreSources source) {
							try{
								v.post(new Runnable() {
									@Override
									public void run() {
										try{
											if(source == s){
												((MImageButton) v).setImageResource(source.drawableAdded);
												v.invalidate();
											}
										
										}catch(Exception ex2){}						
									}
								});
							}catch(Exception ex){}						
						}
					});	
				} catch (Exception ex) {
				}
			}
		});
		btnNotificacion.setImageResource(item.drawableAdded);
	}
}	
	
	/**
	 * Horizontal strip of similar mangas that holds the activity only through a WeakReference. A
	 * tap makes the tapped manga current, opens a new instance of this screen and finishes the
	 * present one.
	 */
	public static class SimilarAdapter extends
	RecyclerView.Adapter<SimilarAdapter.ViewHolder> {

	/**
	 * Caches the cover, title, author and badge views of one row_manga_similar item.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ImageView imgcover;
		public MTextView lblTitulo;
		public MTextView lblAutor;
		public View favorito;
		public View licenciado;

		public ViewHolder(ViewGroup v) {
			super(v);
			imgcover = (ImageView) v.findViewById(R.id.imgCover);
			lblTitulo = (MTextView) v.findViewById(R.id.mTextView01);
			lblAutor = (MTextView) v.findViewById(R.id.mTextView02);
			favorito = v.findViewById(R.id.row_manga_fav);
			licenciado = v.findViewById(R.id.img_manga_licenciado);
		}
	}

	ArrayList<CoreManga> similares;
	/**
	 * Once the activity has been collected, get returns null and taps do nothing.
	 */
	WeakReference<iuMenuManga> parent;

	public SimilarAdapter(ArrayList<CoreManga> similares, iuMenuManga menu) {
		this.similares = similares;
		this.parent = new WeakReference<iuMenuManga>(menu);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {		
		// create a new view
		ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_manga_similar, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		try {
			final CoreManga item = similares.get(position);
	
			try {
				// Loads the cover at low priority, using the same mipmap as placeholder and error
				// image; a failure to start the request is ignored.
				CustomPicasso.getImageLoader(holder.imgcover.getContext())
						.load(item.imagen)
						.fit()
						.centerCrop()
						.error(R.mipmap.mangaworld)
						.placeholder(R.mipmap.mangaworld)
						.priority(Picasso.Priority.LOW)
						.into(holder.imgcover);
			} catch (Exception ex) {}
			
			holder.lblTitulo.setText(item.titulo);
			holder.lblAutor.setText(item.autor);
			// The favourite badge is always hidden here. The licensed badge follows isLicenciado,
			// except when Sistema.stupidVariable is set.
			holder.favorito.setVisibility(View.GONE);
			holder.licenciado.setVisibility(item.isLicenciado() ? View.VISIBLE
					: View.GONE);	
			
			if (Sistema.stupidVariable) {
				holder.licenciado.setVisibility(View.GONE);
			}
			
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {				
					if(parent!=null && parent.get()!=null){
						final iuMenuManga menu = parent.get();
						// Picks the manga using the position captured at bind time.
						Application.getInstance().setMangaActual(similares.get(position));
						
						Intent intent = new Intent(menu, iuMenuManga.class);
						menu.startActivityForResult(intent, 0x22B);
						menu.overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);	
						// The new screen is opened before this one finishes; finish then empties
						// the sources of whichever manga is current at that moment.
						menu.finish();
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	@Override
	public int getItemCount() {
		return similares.size();
	}

}

}
