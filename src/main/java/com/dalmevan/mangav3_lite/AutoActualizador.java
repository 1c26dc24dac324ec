/*
 * Walks the online catalogue for the letter tapped on the shared action bar, one page of up to ten
 * results at a time, starting at the offset typed in the bar's text field. A background thread
 * fetches each page and downloads chapter lists from every source of each manga whose
 * ultimoCapitulo is not above zero. It then appends those mangas to the grid on the UI thread,
 * while a status label reports progress. After a page, the offset grows by the page's size and the
 * next page is posted to the UI thread; an empty page ends the walk with a message. Only the
 * thread held in thObtener may go on to another page.
 */
package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnenor.MButton;
import com.jalnenor.MCircleImageView;
import com.jalnenor.MEditText;
import com.jalnenor.MGridView;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.MFragment;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class AutoActualizador extends MFragment {

    /**
     * Left empty: the grid is filled only by the walk's worker thread.
     */
    @Override
    public void UpdateList() {

    }

    MGridView grid;
    MangaAdapter adapter;
    /**
     * Every manga met on any page is added here once, as judged by contains and so by CoreManga's
     * equals; nothing in this fragment clears it.
     */
    ArrayList<CoreManga> mangasRepetidos = new ArrayList<> ();
    TextView lblChecking;

    static AutoActualizador newInstance() {
        return new AutoActualizador();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.auto_actualizador, container, false);

        ((iuMenuPrincipal)getActivity()).getCustomActionBar().setOnClickLetrasListener(new CustomActionBar.OnClickLetrasListener() {
            @Override
            public void OnClick(MButton button) {
                onClickLetras.onClick(button);
            }
        });
        ((iuMenuPrincipal)getActivity()).getCustomActionBar().Show();

        // The bar's text field is read only as the starting offset of the next walk.
        txtTitulo = ((iuMenuPrincipal)getActivity()).getCustomActionBar().txtTitulo;

        lblChecking = Tools.OS.find(v, R.id.lblChecking);
        grid = Tools.OS.find(v, R.id.grid_listado);
        adapter = new MangaAdapter (getActivity());
        // Starts empty; rows are added only by the worker through grid.post.
        adapter.setItemsList(new ArrayList<CoreManga>());
        grid.setAdapter(adapter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The walk stops when the screen is left; a letter tapped on a new view starts another.
        if (thObtener != null)
            thObtener.interrupt();
        thObtener = null;
    }

    View.OnClickListener onClickLetras = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The worker checks its interrupt flag only once, before fetching, so a page whose
            // loop has already started runs to the end; no next page follows it, as it is no
            // longer thObtener.
            if (thObtener != null)
                thObtener.interrupt();

            buscar(((MButton) v).getText().toString());
        }
    };
    /**
     * Offset of the next page, reset from the text field on each tap and raised by each page's
     * size: if the field reads 20 and a full page of 10 comes back, the next request starts at 30.
     */
    int desde = 0;
    private MEditText txtTitulo;
    void buscar(String titulo) {
        desde = Sistema.parseInt(txtTitulo.getText());
        try {
            ArrayList<String> filtros = new ArrayList<String>();
            ArrayList<String> nofiltros = new ArrayList<String>();
            // The tapped letter becomes the title; idioma -1, an empty author and empty type lists
            // are passed unchanged to buscarOnline.
            buscar(titulo, -1, "", filtros, nofiltros);
        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
        }
    }

    /**
     * Posts to the label's UI thread, so the worker can report progress without touching the view
     * itself.
     */
    void checking (final String title) {
        lblChecking.post(new Runnable() {
            @Override
            public void run() {
                lblChecking.setText(title);
            }
        });
    }

    Thread thObtener;
    /**
     * Each call starts a fresh thread and overwrites thObtener; that field is how an older walk
     * learns it has been replaced.
     */
    private synchronized void buscar(final String titulo, final Integer idioma, final String autor, final ArrayList<String> tipos, final ArrayList<String> noTipos) {

        thObtener = new Thread() {
            @Override
            public void run() {
                // Any exception below ends this walk quietly: no next page is posted and the label
                // keeps its last text.
                try {

                    if (!this.isInterrupted()) {
                        ArrayList<CoreManga> mangas;
                        Sistema.c_ControlErrores.addToLog("Voy por el : " + desde);
                        checking("Oteniendo mas");
                        // Asks for at most 10 results starting at desde.
                        mangas = CoreManga.buscarOnline(titulo, idioma, autor, tipos, noTipos, desde, 10, -1);
                        int i = 1;
                        checking("Comprobando...");

                        boolean parar = mangas == null || mangas.size() == 0;
                        if (!parar) {
                            final int hasta = mangas.size();

                            for (final CoreManga manga : mangas) {

                                checking("[" + i + "-" + hasta + "] " + manga.titulo);
                                i++;

                                if (!mangasRepetidos.contains(manga)) {
                                    mangasRepetidos.add(manga);
                                }

                                // Mangas that already have a last chapter above zero are recorded
                                // but neither refreshed nor shown in the grid.
                                if (manga.ultimoCapitulo > 0){
                                    continue;
                                }
                                ArrayList<CoreSources> fuentes = manga.getSources(this);

                                // bajamos los capitulos de todas las fuentes
                                for (CoreSources fuente : fuentes) {
                                    // A failing source is skipped so the remaining sources still
                                    // load.
                                    try {
                                        manga.getCapitulos(fuente, false);
                                    } catch (Exception bs) {
                                    }
                                }

                                // Sources are read again after the downloads; an empty result is
                                // only logged, and the manga is still added to the grid.
                                ArrayList<CoreSources> fuentes2 = manga.getSources(this);
                                if (fuentes2 == null || fuentes2.size() == 0) {
                                    Sistema.c_ControlErrores.addToLog("Sin capitulos manga:" + manga.ID);
                                }

                                // The adapter list is changed on the UI thread, where the grid
                                // reads it.
                                grid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.getItemsList().add(manga);
                                        adapter.notifyDataSetChanged();
                                    }
                                });


                            }

                            checking("Correcto, buscando mas.");
                            // A walk replaced by another letter or left with its screen stops here.
                            if (thObtener != this)
                                return;
                            // Adds the number of results received, so desde 30 with 10 results
                            // becomes 40.
                            desde += hasta;
                            // The next page is started from the UI thread after this page's loop
                            // ends, so pages are fetched one after another, never at the same
                            // time, and only while this walk is still thObtener.
                            final Thread hilo = this;
                            grid.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (thObtener == hilo)
                                        buscar(titulo, idioma, autor, tipos, noTipos);
                                }
                            });
                        }
                        else {
                            // A null or empty page ends the walk: the label says so and a message
                            // titled with the letter is shown.
                            checking("Completo");
                            Sistema.showMessage(Html.fromHtml("Fin"), Html.fromHtml(titulo));

                        }
                    }
                }
                catch (Exception ex){

                }
            }
        };

        thObtener.start();
    }

    /**
     * Grid rows show a manga's title and a cover loaded with Picasso.
     */
    class MangaAdapter extends Tools.OS.ItemsAdapter<CoreManga> {
        public MangaAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createView(CoreManga item, int pos, ViewGroup parent, LayoutInflater inflater) {
            View v = inflater.inflate(R.layout.row_manga_list, null);
            ViewHolder holder = new ViewHolder();
            holder.image = Tools.OS.find(v, R.id.imgCover);
            holder.txTitulo = Tools.OS.find(v, R.id.textView1);

            v.setTag(holder);
            return v;
        }

        @Override
        protected void bindView(CoreManga item, final int pos, View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            try {
                holder.txTitulo.setText(item.titulo);
                // Errors while binding are swallowed, so a row keeps its title even when the cover
                // load throws.
                Picasso.with(AutoActualizador.this.getActivity())
                        .load(item.imagen).into((Target) holder.image);
            } catch (Exception ex) {

            }
        }

        class ViewHolder {
            MCircleImageView image;
            MTextView txTitulo;
        }
    }
}
