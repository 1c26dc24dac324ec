/*
 * Starts app-wide services, loads startup settings from the server and then opens the main menu.
 * postCreate records the start time, queues three server loaders through doOnBackground, starts
 * DownloadService and calls master_main. master_main's thread waits on
 * waitForAllBackgroundTaskEnd, fills short startups with three timed messages and launches
 * iuMenuPrincipal. The loaders write their results into shared state: Sistema.stupidVariable, the
 * "clearCache" preference and the application's SOURCES list. Label updates from background
 * threads go through lbl.post so they run on the UI thread.
 */
package com.dalmevan.mangav3_lite;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.elvatec.AndroidLayout;
import com.elvatec.AndroidView;
import com.jalnenor.MActivity;
import com.jalnenor.MTextView;
import com.dalmevan.mangav3_lite.masters.CoreNoticias;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@AndroidLayout(R.layout.splash_screen)
public class SplashScreen extends MActivity {

    @AndroidView(R.id.img_splash_screen)
    ImageView img;
	@AndroidView(R.id.img_splash_screen_lite)
	ImageView imgLite;

    @AndroidView(R.id.lbl_splas_screen)
    MTextView lbl;

    long start = 0;


    @Override
    public void postCreate(Bundle savedInstanceState) {
        // Whole seconds from a monotonic clock; master_main subtracts this value to get the
        // startup time.
        start = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
        lbl.setText("Starting MangaWorld");
        try {
            // Exceptions are swallowed so that a Picasso setup failure does not stop the splash.
            Picasso.setSingletonInstance(PicassoTools.getPicasso(this));
        } catch (Exception ex) {
        }
        try {
            CoreNoticias.getNoticiasAsync();
        } catch (Exception ex) {
        }

            doOnBackground(new Callable() {
                @Override
                public Object call() throws Exception {

                    try {
                        lbl.post(new Runnable() {
                            @Override
                            public void run() {
                                lbl.setText("Reciving data from server");
                            }
                        });

						String valor = Sistema.getWebString(Sistema.web + "/stupidVarible.txt");
						// The flag is true only when the server value parses to 0.
						Sistema.stupidVariable = Sistema.parseInt(valor) == 0;

                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }


                    return null;
                }
            });


            doOnBackground(new Callable() {
                @Override
                public Object call() throws Exception {

                    try {
                        lbl.post(new Runnable() {
                            @Override
                            public void run() {
                                lbl.setText("Removig cache data");
                            }
                        });

                        String valor = Sistema.getWebString(Sistema.web + "/clearAndroidCache.txt");
                        int cacheV = Sistema.parseInt(valor);

                        // The server publishes a cache version. When it is above the stored one,
                        // the image cache is cleared and the new version stored. Example: stored 3
                        // and server 4 clears the cache and stores 4, while a later 4 does
                        // nothing.
                        if (frgConfiguracion.getPreferences().getInt("clearCache", 0) < cacheV) {
                            PicassoTools.clearCache();
                            frgConfiguracion.getPreferences().edit().putInt("clearCache", cacheV).commit();
                        }

                        // A server value of -1 never clears the cache but resets the stored
                        // version to 0, so any later positive value clears it again.
                        if (cacheV == -1)
                            frgConfiguracion.getPreferences().edit().putInt("clearCache", 0).commit();

                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }

                    return null;
                }
            });

            doOnBackground(new Callable() {
                @Override
                public Object call() throws Exception {

                    try {
                        lbl.post(new Runnable() {
                            @Override
                            public void run() {
                                lbl.setText("Removig cache data");
                            }
                        });

                        // Each line is read as id@name@language. One try wraps the whole loop, so
                        // a malformed line stops parsing and the lines after it are not added.
                        String sources[] = Sistema.getWebString(Sistema.source + "/sources.txt").split("\n");

                        for (String sitio : sources) {
                            String datos[] = sitio.split("@");

                            CoreSources fuente = new CoreSources();

                            fuente.ID = Integer.parseInt(datos[0]);
                            fuente.Name = datos[1];
                            fuente.Idioma = Integer.parseInt(datos[2]);
                            // Appends to the shared list; nothing here clears it first.
                            Application.getInstance().SOURCES.add(fuente);

                        }

                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
                    return null;
                }
            });

            // Assigned before the service is started; 3 when the preference is unset.
            DownloadService.poolSize = frgConfiguracion.getPreferences().getInt("max_simultaneas", 3);

            Intent intent = new Intent(Application.getContext(), DownloadService.class);
            intent.putExtra(DownloadService.INICIAR, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.getContext().startService(intent);

            // master_main returns after starting its thread, so the animation below starts without
            // waiting for the loaders.
            master_main();
        Animation logoMoveAnimation = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.splash_animation);
        logoMoveAnimation.setInterpolator(new DecelerateInterpolator());
        img.startAnimation(logoMoveAnimation);
		logoMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The lite logo is revealed and animated only after the main logo animation
				// finishes.
				imgLite.setVisibility(View.VISIBLE);
				Animation logoLiteAnimation = AnimationUtils.loadAnimation(SplashScreen.this, R.anim.splash_lite);
				logoLiteAnimation.setInterpolator(new DecelerateInterpolator());
				imgLite.startAnimation(logoLiteAnimation);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

    }

	// Waits for the background loaders, shows the closing messages and opens the main menu
	private void master_main()
	{
		(new Thread(){
			@Override
			public void run() {
				super.run();

                try {
                    // Waits on the background tasks before the elapsed time is measured and the
                    // menu opens.
                    waitForAllBackgroundTaskEnd();
                    long end = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
                    long diff = end - start;
                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.werclose));
                        }
                    });
                    // Each pause is (5 - diff) / 3 whole seconds by integer division. diff 0 gives
                    // 1 s per message, 3 s in all; diff 3 or 4 gives 0 s; diff 5 or more skips the
                    // sleep.
                    if(diff < 5)
                    Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));

                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.sorry_ads));
                        }
                    });
                    if(diff < 5)
                    Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));

                    lbl.post(new Runnable() {
                        @Override
                        public void run() {
                            lbl.setText(getString(R.string.i_love_u));
                        }
                    });
                    if(diff < 5)
                    Thread.sleep(TimeUnit.SECONDS.toMillis((5 - diff) / 3));

                } catch (Exception ex) {
                }

                // Reached even if the wait or a sleep throws, because the catch above is empty.
                Intent i = new Intent(SplashScreen.this, iuMenuPrincipal.class);
				startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                // Finishing removes the splash from the back stack.
                finish();
			}
		}).start();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
