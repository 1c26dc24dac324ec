package com.dalmevan.mangav3_lite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreManga;

public class iuLicencia extends DialogFragment {

    public static iuLicencia newInstance() {
        iuLicencia f = new iuLicencia();

        return f;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.iu_licencia, container, false);

        // getDialog is null when the fragment is not shown as a dialog. The title feature must be
        // requested before the window gets its content.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        String licencia = Application.getInstance().getMangaActual().titulo + " is licensed in your country";
        // Calling equals on "" means a null LICENCIADOR does not throw here; only an empty string
        // skips the " by" part.
        if (!"".equals(Application.getInstance().getMangaActual().LICENCIADOR)) {
            licencia += " by " + Application.getInstance().getMangaActual().LICENCIADOR;
        }
        ((TextView) v.findViewById(R.id.lbl_iu_licencia)).setText(licencia);

        final View btnVerWeb = v.findViewById(R.id.btn_iu_licencia);
        btnVerWeb.findViewById(R.id.btn_iu_licencia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoreManga.openLicenciaWeb();
            }
        });
        // Any of the three checks hides the web button, whose click listener was already set
        // above.
        if (Application.getInstance().getMangaActual().WEBLICENCIADOR == null || Application.getInstance().getMangaActual().WEBLICENCIADOR.equals("") || Application.getInstance().getMangaActual().WEBLICENCIADOR.equals("www.google.com")) {
            btnVerWeb.setVisibility(View.GONE);
        }

        final TextView btnFull = (TextView) v.findViewById(R.id.btn_iu_version);
        btnFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = Application.getContext().getString(R.string.web_version);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The browser is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    Application.getContext().startActivity(i);
                } catch (Exception ignored) {
                }
            }
        });
        // The label is try_full_version directly followed by the web_version string.
        btnFull.setText(getString(R.string.try_full_version) + getString(R.string.web_version));

        return v;
    }
}
