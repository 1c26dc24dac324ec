/*
 * Builds a custom top bar from the action_bar_tops layout: a title, an editable text field, filter
 * and search icons, an alphabet strip of '#' and A to Z buttons, and a drop-down options list
 * opened by a toggle button. Letter taps, the slider icon and option rows are forwarded to single
 * listeners set by the host, and each setter replaces the previous listener. Show and Hide slide
 * the whole bar in and out, with the Showing flag keeping repeated calls from replaying the
 * animation. While attached to an MActivity the bar registers for back presses and uses them to
 * close the options list when it is open.
 */
package com.dalmevan.mangav3_lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MEditText;
import com.jalnenor.MImageView;
import com.jalnenor.MTextView;

import java.util.ArrayList;

public class CustomActionBar extends FrameLayout implements MActivity.BackPressedListener {

    /**
     * Base row of the inflated layout; together with lyaux it takes the color given to
     * setCustomBackGroundColor.
     */
    private View lyBase;

    /**
     * Reads the Options field on every call, so a list replaced by setOpciones shows up after
     * notifyDataSetChanged. A null list shows no rows.
     */
    public class OptionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return Options == null ? 0 : Options.size();
        }

        @Override
        public Object getItem(int position) {
            return Options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder = null;

            if (v != null)
                holder = (ViewHolder) v.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                v = inflate(getContext(), R.layout.row_option, null);
                holder.icon = (MImageView) v.findViewById(R.id.img_row_option_icon);
                holder.text = (MTextView) v.findViewById(R.id.lbl_row_option_text);
            }

            // Positions come from getCount, so they stay within the current Options list; the icon
            // resource and text are applied to the row.
            holder.icon.setImageResource(Options.get(position).ImageResource);
            holder.text.setText(Options.get(position).Text);

            return v;
        }

        class ViewHolder {
            public MImageView icon;
            public MTextView text;
        }
    }

    /**
     * Extra area of the bar; its visibility, set through showExtras, decides which height resource
     * getHeigt returns.
     */
    private View lyaux;
    private TextView lblTitulo;
    private ImageButton btnOptions;
    public MImageView btnFiltro;
    public ImageButton btnSlide;
    public MImageView btnBuscar;
    public MButton btnPeticion;
    private ListView listOpciones;

    /**
     * True from construction, so a first Show() without force does nothing; Hide sets it false
     * before sliding up.
     */
    private boolean Showing = true;

    /**
     * Final and reading Options on each call, so setOpciones only needs to notify it.
     */
    private final OptionAdapter adapter = new OptionAdapter();

    private ArrayList<Options> Options = new ArrayList<>();

    /**
     * A null list empties the drop-down but leaves btnOptions as it was; an empty list hides the
     * button and any other shows it. Whether listOpciones is open is not changed here.
     */
    public void setOpciones(ArrayList<Options> opciones) {
        Options = opciones;
        adapter.notifyDataSetChanged();

        if (Options != null) {
            if (Options.size() == 0)
                btnOptions.setVisibility(INVISIBLE);
            else
                btnOptions.setVisibility(VISIBLE);
        }
    }

    /**
     * id is what the option listener receives when the row is tapped; ImageResource goes to
     * setImageResource unchanged.
     */
    public static class Options {
        public int ImageResource = -1;
        public String Text = "";
        public int id = -1;

        public Options(String Text, int ImageResource, int id) {
            this.Text = Text;
            this.ImageResource = ImageResource;
            this.id = id;
        }
    }

    /**
     * Every constructor ends with Init, which inflates the layout and adds it as this frame's
     * child.
     */
    public CustomActionBar(Context context, AttributeSet att) {
        super(context, att);
        Init(att);
    }

    public CustomActionBar(Context context) {
        super(context);
        Init(null);
    }

    /**
     * This four-argument super constructor exists only from API 21, hence the NewApi suppression;
     * it cannot be used on older devices.
     */
    @SuppressLint("NewApi")
    public CustomActionBar(Context context, AttributeSet att, int defStyleAttr, int defStyleRes) {
        super(context, att, defStyleAttr, defStyleRes);
        Init(att);
    }

    public CustomActionBar(Context context, AttributeSet att, int defStyleAttr) {
        super(context, att, defStyleAttr);
        Init(att);
    }

    /**
     * Returns a dimension resource id, not pixels: the expanded one while lyaux is VISIBLE,
     * otherwise the collapsed one; callers resolve it through the resources.
     */
    public int getHeigt (){
        return lyaux != null && lyaux.getVisibility() == VISIBLE
                ? R.dimen.custom_actionbar_height_expanded : R.dimen.custom_actionbar_height_collapsed;
    }

    /**
     * Stays true during the 200 ms close animation, because the list becomes INVISIBLE only when
     * that animation ends.
     */
    public boolean isShowingOptions() {
        return listOpciones.getVisibility() == VISIBLE;
    }

    /**
     * Goes through the toggle button so the close animation runs; does nothing when the list is
     * already hidden.
     */
    public void hideOptions() {
        if (isShowingOptions())
            btnOptions.performClick();
    }

    /**
     * Milliseconds used by both the Show and Hide slides.
     */
    final int duracionAnimacion = 500;

    /**
     * Public so host screens read and write the field directly.
     */
    public MEditText txtTitulo;

    /**
     * By the time a constructor calls this, field initializers such as Options, adapter and
     * onClickLetras have run, so the letter buttons get a non-null listener and Options is empty.
     */
    public void Init(AttributeSet att) {
        View v = inflate(getContext(), R.layout.action_bar_tops, null);

        lyaux = v.findViewById(R.id.lyaux);
        lyBase = v.findViewById(R.id.lybase);
        lblTitulo = (TextView) v.findViewById(R.id.lblTitulo);
        btnOptions = (ImageButton) v.findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening makes the list VISIBLE first, then grows it from zero to full size with
                // the pivot at its right edge and top; closing shrinks it the same way and hides
                // it only in onAnimationEnd so it stays drawn while shrinking.
                if (listOpciones.getVisibility() == INVISIBLE) {
                    listOpciones.setVisibility(VISIBLE);
                    ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    animation.setDuration(200);
                    listOpciones.startAnimation(animation);
                } else {
                    ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    animation.setDuration(200);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            listOpciones.setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    listOpciones.startAnimation(animation);
                }

            }
        });

        btnSlide = (ImageButton) v.findViewById(R.id.btnSlider);
        btnSlide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the slider icon are ignored.
                if (_OnIconClickedListener != null)
                    _OnIconClickedListener.onClick();
            }
        });

        listOpciones = (ListView) v.findViewById(R.id.listOpciones);
        listOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The option's id, not its row position, is passed on; the list then fades out
                // over 100 ms and becomes INVISIBLE at the end.
                if (_OnOptionClickedListener != null) {
                    _OnOptionClickedListener.onClick(Options.get(position).id);
                }
                AlphaAnimation fade = new AlphaAnimation(1, 0);
                fade.setDuration(100);
                fade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listOpciones.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                listOpciones.startAnimation(fade);
            }
        });
        listOpciones.setAdapter(adapter);

        // When Init runs from a constructor, Options is still the empty list from its initializer,
        // so both list and button start hidden.
        if (Options.size() == 0) {
            listOpciones.setVisibility(INVISIBLE);
            btnOptions.setVisibility(INVISIBLE);
        } else {
            listOpciones.setVisibility(VISIBLE);
            btnOptions.setVisibility(VISIBLE);
        }

        txtTitulo = (MEditText) v.findViewById(R.id.txtTitulo);

        btnFiltro = (MImageView) v.findViewById(R.id.btnFiltro);
        btnBuscar = (MImageView) v.findViewById(R.id.btnBuscar);

        LinearLayout abcdario = (LinearLayout) v.findViewById(R.id.ly_botones_letras);
        // Character code of 'A'; adding i from 0 to 25 gives 'A' through 'Z'.
        final int letraA = 65;

        // A '#' button leads the strip, followed by one separator, before the letters.
        MButton btn = (MButton) inflate(getContext(), R.layout.btn_base, null);
        btn.setText("#");
        btn.setOnClickListener(onClickLetras);
        // 32 sp is converted to pixels with the display's scaled density, so at a density of 2.0
        // the minimum width is 64 px.
        btn.setMinWidth((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 32,
                getResources().getDisplayMetrics()));
        btn.setMinWidth((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 32,
                getResources().getDisplayMetrics()));


        TableRow.LayoutParams blp = new TableRow.LayoutParams();
        blp.width = TableRow.LayoutParams.WRAP_CONTENT;
        blp.height = TableRow.LayoutParams.WRAP_CONTENT;
        // This margin is in raw pixels, not converted like the width.
        blp.leftMargin = 2;
        btn.setPadding(0, 0, 0, 0);

        btn.setLayoutParams(blp);
        abcdario.addView(btn);
        ImageView separador = new ImageView(getContext());
        separador.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        separador.setImageResource(R.drawable.separador);
        abcdario.addView(separador);

        // 26 letter buttons; a separator follows each one except Z, when i is 25, so separators
        // sit only between buttons.
        for (int i = 0; i < 26; i++) {
            btn = (MButton) inflate(getContext(), R.layout.btn_base, null);
            btn.setText(String.valueOf((char) (letraA + i)));
            btn.setOnClickListener(onClickLetras);
            btn.setMinWidth((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 32,
                    getResources().getDisplayMetrics()));
            btn.setMinWidth((int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 32,
                    getResources().getDisplayMetrics()));


            blp = new TableRow.LayoutParams();
            blp.width = TableRow.LayoutParams.WRAP_CONTENT;
            blp.height = TableRow.LayoutParams.WRAP_CONTENT;
            blp.leftMargin = 2;
            btn.setPadding(0, 0, 0, 0);

            btn.setLayoutParams(blp);
            abcdario.addView(btn);

            if (i < 25) {
                separador = new ImageView(getContext());
                separador.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                separador.setImageResource(R.drawable.separador);
                abcdario.addView(separador);
            }
        }

        // The layout was inflated with a null root, so it is attached here as this frame's child.
        addView(v);
    }

    /**
     * Does nothing when already hidden. fillAfter keeps the bar at the slide_up end position, and
     * the listener makes it INVISIBLE when the slide ends; attaching it after startAnimation still
     * works because the animation begins on a later frame.
     */
    public void Hide() {
        if (Showing) {
            Showing = false;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            animation.setDuration(duracionAnimacion);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            animation.setInterpolator(new DecelerateInterpolator());
            startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * While the bar is not VISIBLE every touch is intercepted, so none reaches its buttons; during
     * the hide slide it is still VISIBLE.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getVisibility() != VISIBLE)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * force replays slide_down even when already showing. No fill is set, so the bar ends at its
     * layout position; returns this for chaining.
     */
    public CustomActionBar Show(boolean force) {
        if (!Showing || force) {
            setVisibility(VISIBLE);
            Showing = true;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
            animation.setDuration(duracionAnimacion);

            animation.setInterpolator(new DecelerateInterpolator());
            startAnimation(animation);
        }

        return this;
    }

    public void Show() {
        Show(false);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE, which also changes what getHeigt
     * returns.
     */
    public void showExtras(int Visibility) {
        lyaux.setVisibility(Visibility);
    }

    public void setTitle(String Title) {
        lblTitulo.setText(Title);
    }

    public void setTitleColor(int Color) {
        lblTitulo.setTextColor(Color);
    }

    /**
     * The same ColorDrawable is set on both views; setBackground exists from API 16, and older
     * versions use setBackgroundDrawable.
     */
    public void setCustomBackGroundColor(int Color) {
        ColorDrawable c = new ColorDrawable(Color);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            lyaux.setBackground(c);
        } else {
            lyaux.setBackgroundDrawable(c);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            lyBase.setBackground(c);
        } else {
            lyBase.setBackgroundDrawable(c);
        }
    }

    /**
     * Listeners pubicos
     */

    private OnClickLetrasListener _OnClickLetrasListener;

    /**
     * The cast to MButton holds for every button Init wires to this listener.
     */
    View.OnClickListener onClickLetras = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_OnClickLetrasListener != null) {
                _OnClickLetrasListener.OnClick((MButton) v);
            }
        }
    };

    public void setOnClickLetrasListener(OnClickLetrasListener listener) {
        _OnClickLetrasListener = listener;
    }

    public interface OnClickLetrasListener {
        void OnClick(MButton button);
    }

    private OnIconClickedListener _OnIconClickedListener;

    /**
     * Returns true to consume the back press while options are open, closing them with the
     * animation; false leaves it to the activity.
     */
    @Override
    public boolean onMBackPressed() {
        if (isShowingOptions()){
            btnOptions.performClick();
            return true;
        }
        return false;
    }

    public void setOnIconClickedListener(OnIconClickedListener listener) {
        _OnIconClickedListener = listener;
    }

    public interface OnIconClickedListener {
        void onClick();
    }

    private OnOptionClickedListener _OnOptionClickedListener;

    public void setOnOptionClickedListener(OnOptionClickedListener listener) {
        _OnOptionClickedListener = listener;
    }

    public interface OnOptionClickedListener {
        void onClick(int ID);
    }

    /**
     * Registers only when the context is an MActivity; any exception, such as a failed cast, is
     * swallowed and the bar then takes no part in back handling.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try{
            ((MActivity) getContext()).addOnMBackPressed(this);
        }
        catch (Exception ex) {

        }
    }

    /**
     * Mirrors the registration, with failures swallowed the same way.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            ((MActivity) getContext()).removeOnMBackPressed(this);
        }
        catch (Exception ex){

        }
    }
}
