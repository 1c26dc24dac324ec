package com.jalnenor;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView que admite cabeceras a todo lo ancho por encima de las celdas (addHeaderView).
 *
 * Con cabeceras, el adaptador se envuelve: cada cabecera ocupa una fila entera (su celda más
 * celdas vacías hasta completar las columnas). Aun así getAdapter() devuelve el adaptador original y
 * el OnItemClickListener recibe la posición dentro de él, así que las cabeceras no desplazan el
 * elemento que abre un toque.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final ArrayList<View> cabeceras = new ArrayList<View>();
    private ListAdapter adaptadorOriginal;
    private AdaptadorCabeceras adaptadorCabeceras;
    private int columnasMedidas = -1;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a full-width row above the cells. It can be called before or after setAdapter.
     */
    public void addHeaderView(View v) {
        FilaCabecera fila = new FilaCabecera(getContext());
        if (v.getLayoutParams() == null) {
            fila.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            fila.addView(v);
        }
        cabeceras.add(fila);
        if (adaptadorOriginal != null) {
            aplicarAdaptador(adaptadorOriginal);
        }
    }

    public int getHeaderViewCount() {
        return cabeceras.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        aplicarAdaptador(adapter);
    }

    /**
     * Not the overridable setAdapter, so re-wrapping from addHeaderView does not pass through a
     * subclass's setAdapter.
     */
    private void aplicarAdaptador(ListAdapter adapter) {
        adaptadorOriginal = adapter;
        if (adapter != null && cabeceras.size() > 0) {
            adaptadorCabeceras = new AdaptadorCabeceras(adapter);
            super.setAdapter(adaptadorCabeceras);
        } else {
            adaptadorCabeceras = null;
            super.setAdapter(adapter);
        }
    }

    /**
     * The adapter given to setAdapter, never the wrapper.
     */
    @Override
    public ListAdapter getAdapter() {
        return adaptadorOriginal;
    }

    /**
     * The listener gets positions (and ids) of the original adapter; taps on header rows are not
     * reported.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int posicion = position - celdasDeCabecera();
                if (posicion >= 0) {
                    listener.onItemClick(parent, view, posicion, id);
                }
            }
        });
    }

    private int columnas() {
        return Math.max(1, getNumColumns());
    }

    private int celdasDeCabecera() {
        return adaptadorCabeceras == null ? 0 : cabeceras.size() * columnas();
    }

    /**
     * The column count is known only after measuring; when it changes, the header rows change
     * length, so the grid is told its data changed and measured again to take the new count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int actuales = columnas();
        if (adaptadorCabeceras != null && actuales != columnasMedidas) {
            columnasMedidas = actuales;
            adaptadorCabeceras.notifyDataSetChanged();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            columnasMedidas = actuales;
        }
    }

    /**
     * Holds a header: as wide as the grid's content even though the grid lays it out in the
     * first column.
     */
    private class FilaCabecera extends FrameLayout {

        FilaCabecera(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
            int ancho = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (ancho > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Starts at the grid's left padding even if the column is offset by spacing or gravity.
            setTranslationX(GridViewWithHeaderAndFooter.this.getPaddingLeft() - left);
        }
    }

    /**
     * Fills the rest of a header row, with the header's height so the row keeps it.
     */
    private static class CeldaVacia extends View {
        private final View cabecera;

        CeldaVacia(Context context, View cabecera) {
            super(context);
            this.cabecera = cabecera;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), cabecera.getMeasuredHeight());
        }
    }

    /**
     * Header cells first, then the original adapter's items. Header cells have view type
     * IGNORE, so they are never recycled into item rows, and are disabled.
     */
    private class AdaptadorCabeceras implements WrapperListAdapter {

        private final ListAdapter adapter;
        private final DataSetObservable observable = new DataSetObservable();
        private int observadores = 0;
        private final DataSetObserver reenvio = new DataSetObserver() {
            @Override
            public void onChanged() {
                observable.notifyChanged();
            }

            @Override
            public void onInvalidated() {
                observable.notifyInvalidated();
            }
        };

        AdaptadorCabeceras(ListAdapter adapter) {
            this.adapter = adapter;
        }

        void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
            // The original adapter is observed only while the grid observes this one.
            if (++observadores == 1) {
                adapter.registerDataSetObserver(reenvio);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            if (--observadores == 0) {
                adapter.unregisterDataSetObserver(reenvio);
            }
        }

        @Override
        public int getCount() {
            return celdasDeCabecera() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int posicion = position - celdasDeCabecera();
            return posicion >= 0 ? adapter.getItem(posicion) : null;
        }

        @Override
        public long getItemId(int position) {
            int posicion = position - celdasDeCabecera();
            return posicion >= 0 ? adapter.getItemId(posicion) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int posicion = position - celdasDeCabecera();
            if (posicion >= 0) {
                return adapter.getView(posicion, convertView, parent);
            }
            View cabecera = cabeceras.get(position / columnas());
            if (position % columnas() == 0) {
                return cabecera;
            }
            return new CeldaVacia(getContext(), cabecera);
        }

        @Override
        public int getItemViewType(int position) {
            int posicion = position - celdasDeCabecera();
            return posicion >= 0 ? adapter.getItemViewType(posicion) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int posicion = position - celdasDeCabecera();
            return posicion >= 0 && adapter.isEnabled(posicion);
        }
    }
}
