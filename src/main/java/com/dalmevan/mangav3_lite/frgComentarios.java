/*
 * A dialog that shows comments on the current manga and lets a signed-in user post one. When its
 * view is created it registers a comments loader under the "comentarios" key of the activity's
 * data context, loads the user's avatar and sets up a text box with a live length counter. The
 * first press of the new-comment button grows the entry box with BigAnimation. A second press
 * checks the text, posts it on a worker thread through postData, reloads the loader if the reply
 * is "CORRECTO" and shrinks the box again. onDestroy removes the loader key.
 */
package com.dalmevan.mangav3_lite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MTextView;
import com.jalnenor.rounded.RoundedImageView;
import com.nineoldandroids.view.ViewHelper;
import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class frgComentarios extends BaseDialogFragment {

    Button btnCloseComment;

    LinearLayout lyAddComent;

    /**
     * Faded together with the close button while the box animates, and enabled or disabled with it
     * by BigAnimation's listener.
     */
    View lyAddComentContainer;

    Button btnOpenComment;

    /**
     * Maximum comment length, used by both the input filter and the "n/250" counter label.
     */
    private final int comentarioSize = 250;

    RoundedImageView imgUser;

    public EditText txtComentario;

    public MTextView lblComentarioSize;

    private boolean zero=true;

    private final MButton.OnClickListener upVote = new MButton.OnClickListener() {

        @Override
        public void onClick(View view, int posicion, String context, String data) {

        }

    };

    private final MButton.OnClickListener downVote = new MButton.OnClickListener() {

        @Override
        public void onClick(View view, int posicion, String context, String data) {

        }


    };

    public static frgComentarios newInstance() {

        return new frgComentarios();

    }

    /**
     * Any fragment already found under the same tag is removed before showing, so only one copy is
     * in the transaction. addToBackStack lets Back pop it.
     */
    void showDialog(FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        show(ft, "");
    }

    private void tryGetComentariosAsynk() {
        // A dialog closed while its comment was sent has no list left to reload.
        if (Application.getInstance().getMangaActual() != null && getActivity() != null) {

            ((MActivity) this.getActivity()).getDefaultDataContext().remove("comentarios");
            // The key is removed first, then set to a loader built from the current manga's ID.
            // This runs when the view is created and again after a post the server accepts, so the
            // list is rebuilt each time.
            this.getMActivity().getDefaultDataContext().set("comentarios", new CoreManga.ComentariosLoader(Application.getInstance().getMangaActual().ID.toString()));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {

        this.tryGetComentariosAsynk();

        View root = inflater.inflate(R.layout.iumenucomentarios, container /*ViewGroup*/, false /*attachToRoot*/);

        this.imgUser = (RoundedImageView)root.findViewById(R.id.img_iumenucomentario_user);

        // Any exception is swallowed and the avatar just stays empty; with no current user,
        // reading imagen throws and lands here.
        try {

            Picasso
                    .with(getActivity())
                    .load(Application.getInstance().getCurrentUser().imagen)
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .into(this.imgUser);
        }catch (Exception ex){
        }

        this.lblComentarioSize = (MTextView)root.findViewById(R.id.lbl_frg_comentarios_size);

        this.lblComentarioSize.setText("0/" + comentarioSize);

        this.txtComentario = (EditText)root.findViewById(R.id.txt_frg_comentarios_comentario);

        this.txtComentario.setText("");

        // LengthFilter caps input at comentarioSize (250).
        this.txtComentario.setFilters(new InputFilter[] {new InputFilter.LengthFilter(comentarioSize)});

        this.txtComentario.addTextChangedListener(
                new TextWatcher() {

                    int curSize= 0;
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        curSize = txtComentario.getText().length();

                        lblComentarioSize.setText(curSize+"/"+comentarioSize);

                        // The counter turns red above 220 characters, the last 30 before the
                        // limit. For example, 221 characters shows "221/250" in red, while 220
                        // stays black.
                        lblComentarioSize.setTextColor(curSize>220?getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {


                    }

                });

        this.txtComentario.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {



            }
        });

        this.btnCloseComment = (Button)root.findViewById(R.id.btn_iumenucomentarios_closeComment);

        this.btnCloseComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Shrinks from 222dp (52dp start plus 170dp) back to 52dp and fades the box
                // contents and the close button to alpha 0.
                frgComentarios.BigAnimation anim = new frgComentarios.BigAnimation(lyAddComent,Sistema.FromDP2PX(170),Sistema.FromDP2PX(52),false);

                btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));

                anim.setDuration(500);

                lyAddComent.startAnimation(anim);

            }
        });

        // The close button starts hidden and disabled. Its alpha doubles as the open/closed flag
        // that BigAnimation's listener reads.
        ViewHelper.setAlpha(this.btnCloseComment, 0);

        this.btnCloseComment.setEnabled(false);

        this.lyAddComentContainer = root.findViewById(R.id.lyAddComentContainer);


        this.lyAddComent = (LinearLayout)root.findViewById(R.id.lyAddComent);

        // Nobody signed in means the whole entry box is hidden.
        this.lyAddComent.setVisibility(Application.getInstance().getCurrentUser() == null? View.GONE:View.VISIBLE);

        this.btnOpenComment = (Button)root.findViewById(R.id.btn_iumenucomentarios_new);

        this.btnOpenComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                frgComentarios.BigAnimation anim;

                // The collapsed box is 52dp tall and the open one 222dp, so 60dp or less counts as
                // collapsed and this press opens it. Any taller height means the press sends.
                if (lyAddComent.getMeasuredHeight() <= Sistema.FromDP2PX(60)) {

                    anim= new frgComentarios.BigAnimation(lyAddComent,Sistema.FromDP2PX(170),Sistema.FromDP2PX(52),true);

                    btnOpenComment.setText(Html.fromHtml(getString(R.string.enviar)));
                }
                else {

                    if (Application.getInstance().getCurrentUser() == null) {
                        Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                        return;
                    }

                    // Together with the 250-character filter, a comment must have 10 to 250
                    // characters to be sent.
                    if(txtComentario.getText().toString().length() < 10){
                        Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.comment_too_short)));
                        return;
                    }

                    // Stays disabled until the worker thread's posted runnable enables it again,
                    // which blocks a second send while the request is running.
                    btnOpenComment.setEnabled(false);

                    // postData runs a blocking OkHttp call, so the request runs on its own thread
                    // and not on the UI thread.
                    Thread SendIt = new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            // The user is checked again on the worker thread before the parameters
                            // are read from it.
                            if (Application.getInstance().getCurrentUser() != null) {

                                ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();

                                parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                                parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser().eMail));
                                parametros.add(new BasicNameValuePair("mangaid", Application.getInstance().getMangaActual().ID.toString()));
                                parametros.add(new BasicNameValuePair("comentario", txtComentario.getText().toString()));

                                // An empty result, from a failed HTTP status or an exception,
                                // matches neither reply below and ends in the generic error
                                // message.
                                String result = postData(Sistema.source + "app_comment.php", parametros);

                                if ("REPETIDO".equals(result)) {
                                    Sistema.showMessage(Html.fromHtml("Repetido"), Html.fromHtml(Application.getContext().getString(R.string.already_comented)));
                                } else if ("CORRECTO".equals(result)) {

                                    tryGetComentariosAsynk();

                                } else {
                                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));
                                }

                                // View changes must run on the UI thread. Clicking close collapses
                                // the box after every outcome; a closed dialog's view never runs it.
                                btnOpenComment.post(new Runnable() {
                                    public void run() {
                                        btnOpenComment.setEnabled(true);
                                        btnCloseComment.performClick();
                                    }
                                });

                            }

                        }
                    };


                    SendIt.start();

                    // The box starts to collapse right after the thread starts, without waiting
                    // for the server's reply.
                    anim= new frgComentarios.BigAnimation(lyAddComent,Sistema.FromDP2PX(170),Sistema.FromDP2PX(52),false);

                    btnOpenComment.setText(Html.fromHtml(getString(R.string._new)));
                }

            // Both branches leave anim set, so one 500 ms animation runs either way.
            anim.setDuration(500);

            lyAddComent.startAnimation(anim);

            }
        });


        return root;
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }

    /**
     * Adds each pair as a form field in list order and returns the same builder, so the call can
     * be chained.
     */
    public static FormEncodingBuilder fill(FormEncodingBuilder builder, ArrayList<BasicNameValuePair> parametros) {

        for (BasicNameValuePair valor : parametros) {
            builder.add(valor.key, valor.value);
        }

        return builder;
    }

    /**
     * Sends a form-encoded POST and waits for the reply. It returns the body text for a successful
     * (2xx) response. It returns "" for any other status or any thrown exception, so callers only
     * ever see a string.
     */
    public static String postData(String url, ArrayList<BasicNameValuePair> parametros) {
        String resultado = "";

        try {

            OkHttpClient client = new OkHttpClient();

            FormEncodingBuilder encoded = new FormEncodingBuilder();

            fill(encoded, parametros);

            RequestBody formBody = encoded.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            com.squareup.okhttp.Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {

                resultado = "";

            } else {

                resultado = response.body().string();

            }


        } catch (Exception e) {

        }

        return resultado;
    }

    @Override
    public void onStart() {

        super.onStart();

        if (getDialog() != null) {

            int width   = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The dialog is 90% of the screen height, for example 1728 px on a 1920 px screen. The
            // width fits the content.
            int height  = (int) (Sistema.getScreenSize().y * 0.9);

            getDialog().getWindow().setLayout(width, height);

        }
    }

    @Override
    public void onDestroy() {

        ((MActivity) this.getActivity()).getDefaultDataContext().remove("comentarios");

        super.onDestroy();
    }

    /**
     * Sets the view's height from 0 up to finalHeight, or from finalHeight down to 0.
     */
    public class DropDownAnim extends Animation {

        private final int finalHeight;

        private final View view;

        private final boolean down;

        public DropDownAnim(View view, int finalHeight, boolean down) {
            this.view       = view;
            this.finalHeight= finalHeight;
            this.down       = down;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // With finalHeight 200 and interpolatedTime 0.25, the height is 50 going down and 150
            // going up.
            final int newHeight = this.down? (int) (this.finalHeight * interpolatedTime):((int) (this.finalHeight * (1 - interpolatedTime)));
            this.view.getLayoutParams().height =  newHeight;
            this.view.requestLayout();

        }

        /**
         * Returning true tells the animation framework that the animation changes the view's
         * layout bounds, not just how it is drawn.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    // Grows or shrinks the comment box while fading its contents and the close button.
    public class BigAnimation extends Animation {

        private final int finalHeight;

        private final int startHeight;

        private final View view;

        private final boolean down;

        /**
         * finalHeight is the amount added on top of startHeight, not the total height. Opening
         * from 52dp with 170dp therefore ends at 222dp.
         */
        public BigAnimation(View view, int finalHeight, int startHeight, boolean down) {
            this.view       = view;
            this.finalHeight= finalHeight;
            this.startHeight= startHeight;
            this.down       = down;


            this.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // At the start, alpha 0 means the box is closed and about to open, so the
                    // controls are enabled at once. Otherwise they are disabled while the box
                    // closes.
                    if(ViewHelper.getAlpha(btnCloseComment) == 0){

                        btnCloseComment.setEnabled(true);

                        lyAddComentContainer.setEnabled(true);

                        txtComentario.setEnabled(true);

                    }else{

                        btnCloseComment.setEnabled(false);

                        lyAddComentContainer.setEnabled(false);

                        txtComentario.setEnabled(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // At the end, alpha 0 means the box has just closed, so its controls are
                    // disabled. Alpha 1 after an opening leaves them enabled.
                    if(ViewHelper.getAlpha(btnCloseComment) == 0){

                        btnCloseComment.setEnabled(false);

                        lyAddComentContainer.setEnabled(false);

                        txtComentario.setEnabled(false);

                    }else{

                        btnCloseComment.setEnabled(true);

                        lyAddComentContainer.setEnabled(true);

                        txtComentario.setEnabled(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

            });
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            float alpha=ViewHelper.getAlpha(lyAddComentContainer);

            // Going down at t = 0.5 with 52dp and 170dp gives 52 + 85 = 137dp. Going up gives the
            // same value, mirrored in time.
            final int newHeight = this.down
                    ?this.startHeight   + (int) (this.finalHeight * interpolatedTime)
                    :this.startHeight   + (int) (this.finalHeight * (1 - interpolatedTime));

            // The alpha follows the same progress as the height: 0 to 1 when opening, 1 to 0 when
            // closing. The end value is what the listener reads as open or closed.
            alpha = this.down? interpolatedTime:(1 - interpolatedTime);
                
            ViewHelper.setAlpha(lyAddComentContainer, alpha);

            ViewHelper.setAlpha(btnCloseComment, alpha);

            this.view.getLayoutParams().height =  newHeight;

            // Changing the layout params alone does nothing until the view is laid out again, so
            // requestLayout runs on every frame.
            this.view.requestLayout();

        }

        @Override
        public boolean willChangeBounds() {

            return true;

        }
    }
}
