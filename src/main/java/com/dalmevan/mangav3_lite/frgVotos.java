package com.dalmevan.mangav3_lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import com.elvatec.AndroidLayout;
import com.elvatec.AndroidView;
import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MTextView;
import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.Sistema;

import java.util.ArrayList;

/**
 * Dialog for rating the current manga and sending the score to the server.
 */
@AndroidLayout(R.layout.frg_votos)
public class frgVotos extends BaseDialogFragment {
    @AndroidView(R.id.rate_frg_vostos_votar)
    RatingBar rate;
    @AndroidView(R.id.btn_frg_vostos_votar)
    Button btnAceptar;
    @AndroidView(R.id.lbl_frg_votos_texto)
    MTextView lblTexto;
    /**
     * The manga whose title postCreate shows. A dialog the system recreates, e.g. after a rotation,
     * is built without showDialog and shows the current manga, the one showDialog's caller passes.
     */
    CoreManga manga = Application.getInstance().getMangaActual();

    public static frgVotos newInstance() {
        return new frgVotos();
    }

    /**
     * Any fragment tagged "" is removed before showing under the same tag, so only one such dialog
     * stays in the manager. postCreate shows the titulo of the manga passed here.
     */
    void showDialog(FragmentActivity c, CoreManga manga) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        this.manga = manga;
        show(ft, "");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sized to wrap content both ways. Skipped when there is no dialog.
        if (getDialog() != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {
        this.lblTexto.setText(String.format(getString(R.string.rate_text), manga.titulo));

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no user is logged in, a message is shown and the method returns before the
                // button is disabled.
                if (Application.getInstance().getCurrentUser() == null) {
                    Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml(getString(R.string.register_first)));
                    return;
                }
                btnAceptar.setEnabled(false);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        // Checked again on the worker thread. If the user is gone by then, nothing
                        // is sent and the button stays disabled.
                        if (Application.getInstance().getCurrentUser() != null) {
                            ArrayList<BasicNameValuePair> parametros = new ArrayList<BasicNameValuePair>();
                            parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));
                            parametros.add(new BasicNameValuePair("usuario", Application.getInstance().getCurrentUser().eMail));
                            // The vote goes to getMangaActual, while the title shown comes from
                            // the manga passed to showDialog.
                            parametros.add(new BasicNameValuePair("mangaid", Application.getInstance().getMangaActual().ID.toString()));
                            parametros.add(new BasicNameValuePair("puntos", String.valueOf(rate.getRating())));

                            String result = frgComentarios.postData(Sistema.source + "app_vote.php", parametros);
                            // A dialog closed, or left by its activity, while the vote was sent
                            // has no text to read nor dismiss to run.
                            if (!isAdded())
                                return;
                            // "REPETIDO" means a repeat vote and "CORRECTO" means success. Any
                            // other reply, including null, shows a generic error.
                            if ("REPETIDO".equals(result)) {
                                Sistema.showMessage(Html.fromHtml("Repetido"), Html.fromHtml(getString(R.string.already_comented)));
                                dismiss();
                            } else if ("CORRECTO".equals(result)) {
                                dismiss();
                            } else
                                Sistema.showMessage(Html.fromHtml("Error"), Html.fromHtml("Error"));
                            // The button is re-enabled in every outcome, even after dismiss, when
                            // the fragment may already be detached from its activity.
                            btnAceptar.post(new Runnable() {
                                @Override
                                public void run() {
                                    btnAceptar.setEnabled(true);
                                }
                            });
                        }
                    }
                }.start();
            }
        });
    }
}
