/*
 * Shows a modal alert as its own Activity, with title and message taken from Intent extras that
 * may be HTML strings or Spanned values. The optional confirm button calls a listener held in a
 * static field. setOnClickListener must be called before the Activity starts, because onCreate
 * hides the button when no listener is set. The listener is cleared only when the Activity
 * finishes for good.
 */
package com.dalmevan.mangav3_lite.masters;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jalnenor.MTextView;
import com.dalmevan.mangav3_lite.R;

public class iuDialogAlert extends Activity implements android.view.View.OnClickListener {

    /**
     * Intent extra keys that callers use when starting this Activity.
     */
    public static final String TXT_BOTON = "TXT_BOTON";
    public static final String ICO_BOTON = "ICO_BOTON";
    public static final String ICO_CABECERA = "ICO_CABECERA";
    public static final String TITULO = "TITULO";
    public static final String MENSAJE = "MENSAJE";

    MTextView txtError;
    MTextView txtTitulo;
    Button btnAceptar;

    /**
     * -1 means no icon was supplied.
     */
    int iconoCabecera = -1;
    int iconoBoton = -1;
    String txtBoton = "";

    public interface OnClickListener{
        public abstract void onClick();
    }

    /**
     * Static, so one listener is shared by every instance and outlives a recreated Activity.
     */
    private static OnClickListener clickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The entry animation is set before super.onCreate, and requestWindowFeature must come
        // before setContentView.
        overridePendingTransition(R.anim.modal_in, R.anim.modal_in);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.iudialogalerta);

        Spanned traza = null;
        Spanned titulo = null;

         if (getIntent()!=null){

                 // If the extra cannot be read and parsed as an HTML string, it is taken as a
                 // Spanned object, and failing that as empty text.
                 try {
                     traza = Html.fromHtml(getIntent().getStringExtra(MENSAJE));
                 } catch (Exception e) {
                     try {
                         traza =  (Spanned)getIntent().getExtras().get(MENSAJE);
                     } catch (Exception e1) {
                         traza = Html.fromHtml("");
                     }
                 }
                 try {
                     titulo =  Html.fromHtml(getIntent().getStringExtra(TITULO));
                 } catch (Exception e) {
                     try {
                         titulo = (Spanned) getIntent().getExtras().get(TITULO);
                     } catch (Exception e1) {
                         titulo = Html.fromHtml("");
                     }
                }

                iconoCabecera = getIntent().getIntExtra(ICO_CABECERA,-1);
                iconoBoton = getIntent().getIntExtra(ICO_BOTON, -1);
                txtBoton = getIntent().getStringExtra(TXT_BOTON);
                if (txtBoton==null){
                    txtBoton = "";
                }
        }

        btnAceptar = (Button)findViewById(R.id.btn_DialogAlerta_Aceptar);
        btnAceptar.setOnClickListener(this);
        if (clickListener == null) {
            btnAceptar.setVisibility(View.GONE);
        }
        else
        {
            btnAceptar.setText(txtBoton);
            // The icon is placed in the right-hand drawable position of the button.
            if (iconoBoton !=-1) {
                btnAceptar.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconoBoton, 0);
            }
        }
        txtError = (MTextView)findViewById(R.id.txt_DialogAlerta_texto);
        txtTitulo = (MTextView)findViewById(R.id.txt_DialogAlerta_titulo);
        txtError.setText(traza);
        txtTitulo.setText(titulo);

        // A title or message that is empty or only whitespace is hidden, so that it leaves no gap
        // in the layout.
        if (txtError.getText().toString().trim().equals("")){
                txtError.setVisibility(View.GONE);
            }
        if (txtTitulo.getText().toString().trim().equals("")){
                txtTitulo.setVisibility(View.GONE);
            }
    }


    @Override
    public void onClick(View v) {
        // The listener runs before finish; if it throws, the error is printed, finish is skipped
        // and the dialog stays open.
        if (v==btnAceptar) {
            try {
                if (clickListener!=null)
                    clickListener.onClick();
                finish();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
     }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept when the dialog is only recreated, e.g. on rotation.
        if (isFinishing())
            clickListener = null;
    }

    public static void setOnClickListener(OnClickListener Listener) {
        clickListener = Listener;
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the closing animation replaces the default one.
        overridePendingTransition(R.anim.modal_out, R.anim.modal_out);
    }
}
