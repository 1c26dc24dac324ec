/*
 * Shows the queue of queued, running and failed chapter downloads and lets the user cancel them.
 * onAttach calls cargarDownloadsList, which reloads the shared descargas list from the DOWNLOADS
 * table. It then publishes that list under "descargas" in the host MActivity's default data
 * context. onCreateView links the list's checkbox mode to an animated options bar. It also wires
 * buttons that clear the whole queue, select or unselect all rows, leave selection mode, and stop
 * the checked downloads. Both the host activity and the list must be of the library's MActivity
 * and MListView types, since the code casts to them.
 */
package com.dalmevan.mangav3_lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.jalnenor.MActivity;
import com.jalnenor.MListView;
import com.core.database.c_Cursor;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadObject;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;

import java.util.ArrayList;
import java.util.Collections;

public class frgDownloads extends Fragment {


    /**
     * This one instance is cleared, refilled and republished, and it is never replaced. Anything
     * holding it through the data context therefore sees the current contents.
     */
    final ArrayList<DownloadService.CapitulosDescargados> descargas = new ArrayList<>();
    MListView listDescargas;
    LinearLayout ly_frg_download_opcionesSeleccion;

    static frgDownloads newInstance() {
        return new frgDownloads();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_downloads, container, false);
        listDescargas = (MListView) v.findViewById(R.id.list_queue_download);
        ly_frg_download_opcionesSeleccion = (LinearLayout) v.findViewById(R.id.ly_frg_download_opcionesSeleccion);

        listDescargas.setOnCheckedVisibilityChangeListener(new MListView.OnCheckedVisibilityChangeListener() {
            // Records whether the bar is already shown. Repeated VISIBLE or GONE notifications
            // then do not replay the slide animations.
            private boolean Showing = false;

            @Override
            public void OnCheckedVisibilityChange(int visibility) {
                // MListView reports VISIBLE when its row checkboxes appear, which means selection
                // mode has started.
                if (visibility == View.VISIBLE) {
                    if (!Showing) {
                        Showing = true;
                        {
                            Animation animation = AnimationUtils.loadAnimation(
                                    getActivity(), R.anim.slide_down);
                            animation.setDuration(200);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The bar is made visible when the slide-down starts, so the
                                    // animation is actually drawn.
                                    ly_frg_download_opcionesSeleccion.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            ly_frg_download_opcionesSeleccion.startAnimation(animation);
                        }
                    }
                } else {
                    // The bar is set GONE at once in every case. The slide-up only runs if the bar
                    // was marked as showing, and it hides the bar again when it ends.
                    ly_frg_download_opcionesSeleccion.setVisibility(View.GONE);
                    if (Showing) {
                        Showing = false;

                        Animation animation = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.slide_up);
                        animation.setDuration(200);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ly_frg_download_opcionesSeleccion.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        ly_frg_download_opcionesSeleccion.startAnimation(animation);
                    }
                }
            }
        });

        v.findViewById(R.id.frg_download_borrar_todo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service receives INICIAR=false before the table is wiped. The in-memory list
                // is then emptied and republished, so the view shows no rows.
                Intent i = new Intent(Application.getContext(), DownloadService.class);
                i.putExtra(DownloadService.INICIAR, false);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startService(i);

                c_ConexionesBD.getInstance().ExecuteNonQuery("delete from DOWNLOADS");
                descargas.clear();
                ((MActivity) getActivity()).getDefaultDataContext().set("descargas", descargas);
            }
        });
        v.findViewById(R.id.frg_download_multiple_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles selection. For example, with 1 of 5 rows checked, a tap clears them all;
                // with none checked, all 5 are checked.
                if (listDescargas.getCheckedRows().size() > 0) {
                    listDescargas.unselectAll();
                } else
                    listDescargas.selectAll();
            }
        });
        v.findViewById(R.id.frg_download_multiple_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listDescargas.clearCheckedList();
            }
        });
        v.findViewById(R.id.frg_downloads_multiple_borrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is read back from the data context. When this fragment published it, it
                // is the same object as the descargas field.
                ArrayList<DownloadService.CapitulosDescargados> descargas = (ArrayList<DownloadService.CapitulosDescargados>) ((MActivity) getActivity()).getDefaultDataContext().get("descargas");
                ArrayList<Integer> indices = listDescargas.getCheckedRows();
                // The checked indices are sorted descending, so the highest position is handled
                // first. For example, checked [3, 0, 2] are processed as 3, 2, 0.
                Collections.sort(indices);
                Collections.reverse(indices);
                for (Integer indice : indices) {
                    descargas.get(indice).createChapter().StopDownload();
                }
                listDescargas.clearCheckedList();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes the navigation drawer 350 ms after creation, if this layout has one and the
        // fragment is still attached to its activity.
        listDescargas.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                DrawerLayout drawer = (DrawerLayout) ((MActivity) getActivity()).findViewById(R.id.drawer_layout);
                if (drawer != null) drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
            }
        }, 350);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The queue is loaded as soon as the fragment attaches, before onCreateView. getActivity()
        // is usable here because super.onAttach has run.
        cargarDownloadsList();
    }

    public void cargarDownloadsList() {

        descargas.clear();

        // Only rows in the COLA, DESCARGANDO or ERROR states are selected, ordered by orden
        // ascending. Columns are then read by their position in this select list.
        com.core.database.c_Cursor cursor = c_ConexionesBD.getInstance().ExecuteCursor("select title, chapter,sourceid, state, mangaid, strftime('%d', t) as dia, strftime('%m', t) as mes, strftime('%Y', t) as y, _ID, image, chapterid, orden, sourcename from downloads" +
                " where state == " + DownloadObject.STATE.COLA.getValue() + " or state == " + DownloadObject.STATE.DESCARGANDO.getValue() + " or state == " + DownloadObject.STATE.ERROR.getValue() + " order by orden asc");
        // If the query returns no rows, the list stays empty but is still published below.
        if (com.core.database.c_Cursor.moveToFirst(cursor)) {
            do {
                DownloadService.CapitulosDescargados decarga = new DownloadService.CapitulosDescargados();
                decarga.titulo = cursor.getString(0);
                decarga.capitulo = cursor.getFloat(1);
                decarga.source = cursor.getInt(2);
                decarga.state = cursor.getShort(3);
                decarga.mangaid = cursor.getInt(4);
                // Columns are read by position: 10 is chapterid, 12 is sourcename, 9 is image, 8
                // is _ID and 11 is orden.
                decarga.chapterid = cursor.getInt(10);
                decarga.sourceText = cursor.getString(12);
                decarga.imagen = cursor.getString(9);
                decarga._ID = cursor.getInt(8);
                decarga.orden = cursor.getInt(11);

                descargas.add(decarga);
            } while (cursor.moveToNext());
            cursor.close();
        }
        ((MActivity) getActivity()).getDefaultDataContext().set("descargas", descargas);
    }

    public void setCapituloDescargado(DownloadService.CapitulosDescargados capitulo) {

    }

    public void setCapituloActualizado(DownloadService.CapitulosDescargados capitulo) {

    }

    public void setCapituloErrado(DownloadService.CapitulosDescargados capitulo) {

    }
}
