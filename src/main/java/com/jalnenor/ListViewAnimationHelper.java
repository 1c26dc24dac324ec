package com.jalnenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Borrado animado de una fila de un ListView: la fila sale deslizándose hacia la derecha mientras
 * se desvanece, se quita su elemento de los datos y las filas que quedan se deslizan hasta su nuevo
 * sitio.
 */
public class ListViewAnimationHelper {

    private static final long DURACION_SALIDA = 250;
    private static final long DURACION_HUECO = 200;

    private final BaseAdapter adapter;
    private final ArrayList<Object> datos;

    public ListViewAnimationHelper(BaseAdapter adapter, ListView listView, ArrayList<Object> datos) {
        this.adapter = adapter;
        this.datos = datos;
    }

    /**
     * rowView must be a row currently shown by list; a null or foreign view removes nothing. The
     * item is looked up again when the row has gone, so another removal meanwhile does not shift it.
     */
    public void animateRemoval(final ListView list, final View rowView) {
        if (rowView == null) {
            return;
        }
        final int posicion = list.getPositionForView(rowView) - list.getHeaderViewsCount();
        if (posicion < 0 || posicion >= datos.size()) {
            return;
        }
        final Object item = datos.get(posicion);
        rowView.animate()
                .alpha(0)
                .translationX(rowView.getWidth())
                .setDuration(DURACION_SALIDA)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rowView.animate().setListener(null);
                        // The row view will be recycled for another item, so it is put back as it was.
                        rowView.setAlpha(1);
                        rowView.setTranslationX(0);
                        quitarYRecolocar(list, item);
                    }
                });
    }

    /**
     * Remembers where each remaining row was, removes the item, and once the list has laid out the
     * new rows, slides each row from its old place (or from below, if it was not on screen) to the
     * new one.
     */
    private void quitarYRecolocar(final ListView list, Object item) {
        int posicion = -1;
        for (int i = 0; i < datos.size(); i++) {
            if (datos.get(i) == item) {
                posicion = i;
                break;
            }
        }
        if (posicion < 0) {
            return;
        }
        final IdentityHashMap<Object, Integer> arribaAntes = new IdentityHashMap<Object, Integer>();
        int primera = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        for (int i = 0; i < list.getChildCount(); i++) {
            int indice = primera + i;
            if (indice >= 0 && indice < datos.size() && indice != posicion) {
                arribaAntes.put(datos.get(indice), list.getChildAt(i).getTop());
            }
        }

        datos.remove(posicion);
        adapter.notifyDataSetChanged();

        final ViewTreeObserver observer = list.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                } else {
                    list.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                int primera = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
                for (int i = 0; i < list.getChildCount(); i++) {
                    View hijo = list.getChildAt(i);
                    int indice = primera + i;
                    if (indice < 0 || indice >= datos.size()) {
                        continue;
                    }
                    Integer antes = arribaAntes.get(datos.get(indice));
                    int desde = antes != null ? antes - hijo.getTop() : hijo.getHeight() + list.getDividerHeight();
                    if (desde == 0) {
                        continue;
                    }
                    hijo.setTranslationY(desde);
                    hijo.animate().setListener(null).translationY(0).setDuration(DURACION_HUECO);
                }
                return true;
            }
        });
    }
}
