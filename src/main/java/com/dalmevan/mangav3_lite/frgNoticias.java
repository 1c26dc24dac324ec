/*
 * Shows news in a grid. CoreNoticias delivers header items and news items to noticiaListener,
 * which is registered in postCreate and removed in onDestroy. The header items become an
 * auto-scrolling pager with dot indicators, added as the grid's header view. The news items are
 * bound through NoticiasAdapter. Header pages and plain news rows open their link in a browser.
 * News rows that carry a chapter ID load the manga on a worker thread and then open either the
 * manga menu or the chapter viewer. onActivityCreated closes the navigation drawer when the
 * activity has one.
 */
package com.dalmevan.mangav3_lite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.AutoScrollViewPager.AutoScrollViewPager;
import com.AutoScrollViewPager.RecyclingPagerAdapter;
import com.elvatec.AndroidLayout;
import com.elvatec.AndroidView;
import com.jalnenor.MActivity;
import com.jalnenor.MGridView;
import com.jalnenor.MTextView;
import com.jalnenor.Tools;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreNoticias;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.MFragment;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@AndroidLayout(R.layout.frg_noticias)
public class frgNoticias extends MFragment {
    @AndroidView(R.id.list_datos_noticias)
    MGridView list;

    /**
     * Builds the fragment with no arguments; all setup comes from postCreate and the news
     * listener.
     */
    public static frgNoticias newInstance() {
        return new frgNoticias();
    }

    /**
     * Left empty: the grid is filled only when noticiaListener receives news.
     */
    @Override
    public void UpdateList() {

    }

    /**
     * Callback given to CoreNoticias. Its work is posted to list, so the view changes run on the
     * UI thread whatever thread delivers the news.
     */
    CoreNoticias.NoticiasListener noticiaListener = new CoreNoticias.NoticiasListener() {
        @Override
        public void onNoticiasArrived(final ArrayList<CoreNoticias.Cabecera> cabeceras, final ArrayList<CoreNoticias.Noticias> noticias) {
            list.post(new Runnable() {
                public void run() {
                    // With no headers, no header view is added. Otherwise a fresh pager layout is
                    // inflated for this delivery.
                    if (cabeceras.size() > 0) {
                        View v = getActivity().getLayoutInflater().inflate(R.layout.ly_cabecera_noticias, null);
                        AutoScrollViewPager cabecera = (AutoScrollViewPager) v.findViewById(R.id.pager_cabecera_noticias);
                        ImagePagerAdapter cabeceraAdapter = new ImagePagerAdapter(getActivity(), cabeceras);
                        cabecera.setAdapter(cabeceraAdapter);
                        // The pager moves to the next page every 5000 ms, and the factor 10 is
                        // passed on to its scroll animation.
                        cabecera.setInterval(5000);
                        cabecera.setAutoScrollDurationFactor(10);
                        // Auto scroll starts only with two or more headers, so a single header
                        // page stays still.
                        if (cabeceras.size() > 1) {
                            cabecera.startAutoScroll();
                        }
                        // Builds one 12 dp indicator image per header. The first is filled to
                        // match the pager's starting page and the others are outlined.
                        final LinearLayout ly_pager_imagenes_indicador = (LinearLayout) v.findViewById(R.id.pager_frg_visor_imagenes_indicador);
                        ly_pager_imagenes_indicador.removeAllViews();
                        for (int i = 0; i < cabeceras.size(); i++) {
                            ImageView ivCircle;
                            ivCircle = new ImageView(getActivity());
                            ivCircle.setLayoutParams(new LinearLayout.LayoutParams(Tools.OS.FromDP2PX(getActivity(), 12), Tools.OS.FromDP2PX(getActivity(), 12)));
                            ivCircle.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (i == 0) {
                                ivCircle.setImageResource(R.drawable.checkbox_blank_circle);
                            } else {
                                ivCircle.setImageResource(R.drawable.checkbox_blank_circle_outline);
                            }
                            ly_pager_imagenes_indicador.addView(ivCircle);
                        }
                        cabecera.setOnPageChangeListener(new MViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int index) {
                                // The adapter reports Integer.MAX_VALUE pages, so the page index
                                // is reduced modulo the header count. For example, with 3 headers
                                // page 7 gives 7 % 3 = 1, which fills indicator 1. Every other
                                // indicator is reset to outlined, so exactly one stays filled.
                                int ImageSize = cabeceras.size();
                                index = index % ImageSize;
                                for (int i = 0; i < ImageSize; i++) {
                                    if (index == i) {
                                        ((ImageView) ly_pager_imagenes_indicador.getChildAt(i)).setImageResource(R.drawable.checkbox_blank_circle);
                                    } else {
                                        ((ImageView) ly_pager_imagenes_indicador.getChildAt(i)).setImageResource(R.drawable.checkbox_blank_circle_outline);
                                    }
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                        list.addHeaderView(v);
                    }
                    // With no news items, setAdapter is not called and the grid keeps the adapter
                    // it already had.
                    if (noticias.size() > 0) {
                        NoticiasAdapter noticiasAdapter = new NoticiasAdapter(getActivity());
                        noticiasAdapter.setItemsList(noticias);
                        list.setAdapter(noticiasAdapter);
                    }
                }
            });
        }

        // Errors from CoreNoticias are ignored; the grid stays as it was.
        @Override
        public void onErrorReciving() {

        }
    };

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {
        // Pairs with removeListener in onDestroy, so the listener is registered with CoreNoticias
        // only between these two calls.
        CoreNoticias.addListener(noticiaListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreNoticias.removeListener(noticiaListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Cierra el drawer de navegación si existe
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Activities without drawer_layout return null here, and the close step is then
                // skipped.
                DrawerLayout drawer = (DrawerLayout) ((MActivity) getActivity()).findViewById(R.id.drawer_layout);
                if (drawer != null) {
                    drawer.closeDrawer(getActivity().findViewById(R.id.navigation_drawer));
                }
            }
        });
    }

    /**
     * Supplies the header pages. The constructor sets isInfiniteLoop, so getCount reports
     * Integer.MAX_VALUE and getPosition maps each page back into the list by taking it modulo
     * size, which lets the pager keep scrolling forward. size is read once at construction, so it
     * reflects the list as it was then.
     */
    public static class ImagePagerAdapter extends RecyclingPagerAdapter {
        private boolean isInfiniteLoop;
        private List<CoreNoticias.Cabecera> cabeceras;
        private Context context;
        private int size;
        /**
         * -1 means the superclass page width is used. setPageWidth replaces it with one width for
         * every page.
         */
        float mWidth = -1;

        public ImagePagerAdapter(Context context, List<CoreNoticias.Cabecera> imageIdList) {
            this.context = context;
            this.cabeceras = imageIdList;
            // getPosition divides by this size while the infinite loop is on, so the list must not
            // be empty. The fragment builds this adapter only when there is at least one header.
            this.size = cabeceras.size();
            isInfiniteLoop = true;

            li = LayoutInflater.from(context);
        }

        public ImagePagerAdapter setPageWidth(float mWidth) {
            this.mWidth = mWidth;
            return this;
        }

        @Override
        public int getCount() {
            // Infinite loop
            return isInfiniteLoop ? Integer.MAX_VALUE : cabeceras.size();
        }

        @Override
        public float getPageWidth(int position) {
            return mWidth != -1 ? mWidth : super.getPageWidth(position);
        }

        /**
         * get real position
         */
        private int getPosition(int position) {
            // For example, with size 3, page 4 maps to 4 % 3 = 1, the second header.
            return isInfiniteLoop ? position % size : position;
        }

        LayoutInflater li;

        @Override
        public View getView(int position, View view, ViewGroup container) {
            ViewHolder holder;
            // A recycled page keeps its ViewHolder in its tag, so the view lookups run only when a
            // page is first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = li.inflate(
                        R.layout.row_cabecera_noticia, null);
                holder.imageView = (ImageView) view
                        .findViewById(R.id.img_row_cabecera_noticia);
                holder.lblTitulo = (MTextView) view.findViewById(R.id.lbl_row_cabecera_noticia_titulo);
                holder.lblSubtitulo = (MTextView) view.findViewById(R.id.lbl_row_cabecera_noticia_subtitulo);
                holder.btnLeer = view.findViewById(R.id.btn_row_cabecera_leer);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final CoreNoticias.Cabecera cabecera = cabeceras.get(getPosition(position));

            // An exception thrown while starting the image load is swallowed; the title and
            // subtitle are still set.
            try {
                Picasso.with(context).load(cabecera.image).into(holder.imageView);
            } catch (Exception ignored) {

            }
            holder.lblTitulo.setText(cabecera.titulo);
            holder.lblSubtitulo.setText(cabecera.subtitulo);

            // A new listener is set on each bind, so a recycled page always opens the link of the
            // header it currently shows.
            holder.btnLeer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = cabecera.link;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The activity is started from the application context rather than an
                    // activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Application.getContext().startActivity(browserIntent);
                }
            });

            return view;
        }

        /**
         * Holds the views found once per inflated page, kept in that page's tag.
         */
        private static class ViewHolder {
            ImageView imageView;
            MTextView lblTitulo;
            MTextView lblSubtitulo;
            View btnLeer;
        }

        /**
         * @return the isInfiniteLoop
         */
        public boolean isInfiniteLoop() {
            return isInfiniteLoop;
        }

        /**
         * @param isInfiniteLoop the isInfiniteLoop to set
         */
        public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
            // With false, getCount returns the real list size and getPosition returns the page
            // unchanged. The adapter is returned for chaining.
            this.isInfiniteLoop = isInfiniteLoop;
            return this;
        }
    }

    /**
     * Binds news rows. createView inflates an empty row and bindView fills it on every bind. Rows
     * with a chapter ID get the chapter buttons; the others get a single link button.
     */
    public static class NoticiasAdapter extends Tools.OS.ItemsAdapter<CoreNoticias.Noticias> {
        public NoticiasAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createView(CoreNoticias.Noticias item, int pos, ViewGroup parent, LayoutInflater inflater) {
            return inflater.inflate(R.layout.row_noticia, null);
        }

        @Override
        protected void bindView(final CoreNoticias.Noticias item, int pos, View convertView) {
            MTextView lblFecha = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_fecha);
            lblFecha.setText(item.fecha);
            MTextView lblTitulo = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_titulo);
            lblTitulo.setText(item.titulo);

            MTextView lblSubtitulo = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_subtitulo);
            lblSubtitulo.setText(item.subtitulo);

            final ImageView imagen = Tools.ViewHolder.get(convertView, R.id.img_row_noticias_noticia);

            try {
                // A placeholder shows while the image loads and the same drawable shows on load
                // error. If starting the load throws, that drawable is set directly.
                Picasso.with(getContext()).load(item.image).placeholder(R.drawable.header_manga).error(R.drawable.header_manga).into(imagen);
            } catch (Exception ex) {
                imagen.setImageResource(R.drawable.header_manga);
            }
            final View btnLink = Tools.ViewHolder.get(convertView, R.id.btn_row_noticias_noticia_link);
            View lyCapitulo = Tools.ViewHolder.get(convertView, R.id.ly_row_noticias_capitulo);
            View btnVer = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_ver);
            View btnLeer = Tools.ViewHolder.get(convertView, R.id.lbl_row_noticias_noticia_leer);

            // A capituloID above -1 marks a chapter row. Both branches set the visibility of both
            // the link button and the chapter layout, so a row never keeps the other branch's
            // state.
            if ((item.capituloID > -1)) {
                btnLink.setVisibility(View.GONE);
                lyCapitulo.setVisibility(View.VISIBLE);
                btnVer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The button stays disabled while the manga is fetched on a new thread. It
                        // is enabled again on the UI thread whether or not a manga came back.
                        v.setEnabled(false);
                        new Thread() {
                            @Override
                            public void run() {
                                // A manga that cannot be fetched is said so, and the button is
                                // enabled again without opening anything.
                                final CoreManga manga = CoreManga.getMangaOnlineFromMangadata(item.mangaDataID, this);
                                // A fetched manga becomes the application's current manga before
                                // the menu activity is started on the UI thread.
                                if (manga != null)
                                    Application.getInstance().setMangaActual(manga);
                                else
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));

                                ((MActivity) getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            v.setEnabled(true);
                                            if (manga == null)
                                                return;
                                            Intent intent = new Intent(getContext(), iuMenuManga.class);
                                            ((MActivity) getContext()).startActivityForResult(intent, 555);
                                            ((MActivity) getContext()).overridePendingTransition(R.anim.slide_up_back, R.anim.slide_down_back);
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                            }
                        }.start();
                    }
                });
                // When Sistema.stupidVariable is true the read button is hidden, though its
                // listener is still set below.
                if (Sistema.stupidVariable)
                    btnLeer.setVisibility(View.GONE);
                btnLeer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setEnabled(false);
                        // Hides the link button for this row as soon as a read starts.
                        btnLink.setVisibility(View.GONE);
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Any failure while building the chapter is logged and shown,
                                    // and the button is enabled again.
                                    CoreManga manga = CoreManga.getMangaOnlineFromMangadata(item.mangaDataID, this);
                                    // If the fetch returns null, reading manga.web below throws
                                    // NullPointerException. The catch block then handles it like
                                    // any other failure.
                                    Application.getInstance().setMangaActual(manga);

                                    // The source and chapter are built only from the news item's
                                    // fields plus the fetched manga. The chapter is then passed to
                                    // iuMenuVisor as the CHAPTER_OBJECT extra.
                                    final CoreSources source = new CoreSources();
                                    source.ID = item.sourceID;
                                    source.Name = item.sourceName;
                                    source.UltimoCapitulo = item.capitulo;
                                    source.mangaPadre = manga;
                                    source.Web = manga.web;

                                    final CoreCapitulo capitulo = new CoreCapitulo();
                                    // The chapter number arrives as a string and is turned into a
                                    // float by Sistema.parseFloat.
                                    capitulo.capitulo = Sistema.parseFloat(item.capitulo);
                                    capitulo.source = source;
                                    capitulo.ID = item.capituloID;
                                    capitulo.IDManga = manga.ID;

                                    ((MActivity) getContext()).runOnUiThread(new Runnable() {
                                        public void run() {
                                            v.setEnabled(true);
                                            Intent i = new Intent(getContext(), iuMenuVisor.class);
                                            i.putExtra(iuMenuVisor.CHAPTER_OBJECT, capitulo);
                                            ((MActivity) getContext()).startActivity(i);
                                        }
                                    });
                                } catch (Exception e) {
                                    // The message is shown from the worker thread, and the button
                                    // is re-enabled on the UI thread.
                                    e.printStackTrace();
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));
                                    ((MActivity) getContext()).runOnUiThread(new Runnable() {
                                        public void run() {
                                            v.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                });
            } else {
                lyCapitulo.setVisibility(View.GONE);
                btnLink.setVisibility(View.VISIBLE);
                // Opens item.link in a browser from the application context. Any exception while
                // starting it, such as no app able to handle the link, is ignored.
                btnLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.parse(item.link));
                            Application.getContext().startActivity(i);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }
}
