/*
 * Settings screen that binds each widget to a static field on Sistema and saves every change to
 * the private "MangaWorld" preferences from getPreferences. onCreateView inflates the layout and
 * seeds each control from the current Sistema value or stored preference. It then attaches
 * listeners that update the field and commit the preference. Changing the simultaneous-download
 * limit stops and restarts DownloadService with the new pool size. The download folder is chosen
 * in SampleFolderActivity and comes back through onActivityResult, which stores it and relabels
 * the folder button.
 */
package com.dalmevan.mangav3_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.jalnenor.MButton;
import com.jalnenor.MCheckView;
import com.dalmevan.mangav3_lite.folder.SampleFolderActivity;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class frgConfiguracion extends Fragment {
    private Thread thrCargaNoticias;

    public static frgConfiguracion newInstance() {
        return new frgConfiguracion();
    }

    /**
     * Every setting on this screen goes into this one file. It is opened through the application
     * context rather than getActivity(), so dialog and spinner callbacks can call it without
     * depending on the fragment being attached.
     */
    public static SharedPreferences getPreferences(){
        return Application.getContext().getSharedPreferences("MangaWorld", Activity.MODE_PRIVATE);
    }
    /**
     * A single-thread pool, so any tasks submitted to it run one at a time in submission order.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(1);


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frg_configuracion, container, false);
        final MCheckView chkParentalControl = (MCheckView) v.findViewById(R.id.chk_frg_configuracion_controlpaterno);
        chkParentalControl.setChecked(Sistema.parentalControl);
        chkParentalControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // The listener is detached around the forced setChecked(true) below. Without that,
                // the programmatic change would re-enter this method and start iuMenuActuFull a
                // second time.
                chkParentalControl.setOnCheckedChangeListener(null);
                Intent intent = new Intent(getActivity(), iuMenuActuFull.class);
                startActivity(intent);
                // Whichever way the user toggled, the box is shown ticked again.
                // Sistema.parentalControl is not written here; only the activity is opened.
                chkParentalControl.setChecked(true);
                chkParentalControl.setOnCheckedChangeListener(this);
            }
        });
        final CheckBox chkDescargaAtomatica = (CheckBox) v.findViewById(R.id.chk_frg_configuracion_autodescarga);
        chkDescargaAtomatica.setChecked(Sistema.auto_descarga_favorito);
        chkDescargaAtomatica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Detached while the confirmation dialog is open. Yes, No and dismissing the dialog
                // (which unticks the box and leaves the setting off) reattach it, so unticking the
                // box there does not start another dialog; unticking reattaches it at once.
                chkDescargaAtomatica.setOnCheckedChangeListener(null);
                // isChecked is the new state. Ticking asks for confirmation first, while unticking
                // turns the setting off at once.
                if (chkDescargaAtomatica.isChecked()) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setMessage(Html.fromHtml(getString(R.string.alert_autodownload_enabled)));
                    alerta.setCancelable(true);
                    // Kept so the dialog callbacks below can reattach this same listener instance
                    // once the dialog closes.
                    final CompoundButton.OnCheckedChangeListener listener = this;
                    alerta.setPositiveButton(Html.fromHtml(getString(R.string.yes)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Sistema.auto_descarga_favorito = true;
                            // Only Yes stores true, both in the static field and in the
                            // preference.
                            getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                            chkDescargaAtomatica.setOnCheckedChangeListener(listener);
                        }
                    });
                    // No leaves the same end state as unticking: the box is cleared and false is
                    // stored in both places.
                    alerta.setNegativeButton(Html.fromHtml(getString(R.string.no)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Sistema.auto_descarga_favorito = false;
                            chkDescargaAtomatica.setChecked(false);
                            getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                            chkDescargaAtomatica.setOnCheckedChangeListener(listener);

                        }
                    });
                    // setCancelable(true) lets back or an outside tap close the dialog. This path
                    // only unticks the box and writes neither the field nor the preference.
                    alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            chkDescargaAtomatica.setChecked(false);
                            chkDescargaAtomatica.setOnCheckedChangeListener(listener);
                        }
                    });
                    AlertDialog alert = alerta.create();
                    alert.show();
                } else {
                    Sistema.auto_descarga_favorito = false;
                    getPreferences().edit().putBoolean("auto_descarga_favorito", Sistema.auto_descarga_favorito).commit();
                    chkDescargaAtomatica.setOnCheckedChangeListener(this);
                }
            }
        });
        // When Sistema.stupidVariable is set, the auto-download box and the format spinner are
        // hidden, and the start-page spinner switches to another array.
        chkDescargaAtomatica.setVisibility(Sistema.stupidVariable? View.GONE: View.VISIBLE);

        final Spinner cbFormatoDescarga = (Spinner) v.findViewById(R.id.spinner_frg_configuracion_formato_descarga);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.download_format, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbFormatoDescarga.setAdapter(adapter);
        // The stored mode is used directly as the spinner position, so its value must line up with
        // the entry order of R.array.download_format.
        cbFormatoDescarga.setSelection(Sistema.modo_descarga);
        cbFormatoDescarga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved as the mode and mapped to a container name. For example,
                // position 2 gives "CBR", and any position above 3 falls back to "ZIP". Spinners
                // can also report the initial selection here, which only rewrites the same values.
                Sistema.modo_descarga = position;
                getPreferences().edit().putInt("modo_descarga", Sistema.modo_descarga).commit();
                switch (Sistema.modo_descarga) {
                    case 0:
                        Sistema.zipDescarga = "NONE";
                        break;
                    case 1:
                        Sistema.zipDescarga = "ZIP";
                        break;
                    case 2:
                        Sistema.zipDescarga = "CBR";
                        break;
                    case 3:
                        Sistema.zipDescarga = "CBZ";
                        break;
                    default:
                        Sistema.zipDescarga = "ZIP";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        cbFormatoDescarga.setVisibility(Sistema.stupidVariable? View.GONE: View.VISIBLE);

        final Spinner cbpaginaInicio = (Spinner) v.findViewById(R.id.spinner_frg_configuracion_pagina_inicio);
        // Both arrays are indexed by the same stored pagina_inicio, so their entries must
        // correspond position by position.
        int array = R.array.starter_page;
        if (Sistema.stupidVariable)
            array = R.array.starter_page_stupid;
        adapter = ArrayAdapter.createFromResource(getActivity(),
                array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbpaginaInicio.setAdapter(adapter);
        cbpaginaInicio.setSelection(Sistema.pagina_inicio);
        cbpaginaInicio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Sistema.pagina_inicio = position;
                // Saved under the key "pagina_inicioo". Code that reads this setting must use that
                // exact key.
                getPreferences().edit().putInt("pagina_inicioo", Sistema.pagina_inicio).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final String cacheTitulo = getString(R.string.free_space);
        final MButton btnClearCache = (MButton) v.findViewById(R.id.btn_frg_configuracion_freespace);
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the cache is cleared, the label is recomputed from the new cache size.
                // This uses the same format as the initial label set below.
                PicassoTools.clearCache();
                btnClearCache.setText(String.format(Locale.getDefault(), cacheTitulo + " (%s)", PicassoTools.getCacheSize()));
            }
        });
        // The initial label is the free_space string followed by the current cache size in
        // parentheses. It is computed once, when the view is created.
        btnClearCache.setText(String.format(Locale.getDefault(), cacheTitulo + " (%s)", PicassoTools.getCacheSize()));

        final Spinner cbMaxDownl = (Spinner) v.findViewById(R.id.spinner_frg_configuracion_maxDownload);
        // The choices are fixed at 1 to 3, and position p means p+1 simultaneous downloads.
        ArrayList<CharSequence> maximas = new ArrayList<>();
        maximas.add("1");
        maximas.add("2");
        maximas.add("3");
        adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, maximas);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cbMaxDownl.setAdapter(adapter);
        // The stored count becomes a zero-based position. The default of 3 gives position 2.
        int lastSeleccion = getPreferences().getInt("max_simultaneas", 3) - 1;
        cbMaxDownl.setSelection(lastSeleccion);
        cbMaxDownl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Skips the first callback, which the spinner delivers for the selection set just
            // above. Without it, merely opening the screen would restart the download service.
            boolean iniciando = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (iniciando)
                    iniciando = false;
                else {
                    // Example: picking position 0 stores 1 and sets poolSize to 1.
                    getPreferences().edit().putInt("max_simultaneas", position + 1).commit();

                    // The order is fixed: stop the service, update its static poolSize, then start
                    // it again with INICIAR set to true.
                    getActivity().stopService(new Intent(getActivity(), DownloadService.class));
                    DownloadService.poolSize = position + 1;
                    Intent i = new Intent(Application.getContext(), DownloadService.class);
                    i.putExtra(DownloadService.INICIAR, true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getContext().startService(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The download folder (pref "ruta", read by Application) is chosen with the folder picker.
        final Button btnRuta = (Button) v.findViewById(R.id.btn_frg_configuracion_ruta);
        btnRuta.setText(Sistema.rutaMangas);
        btnRuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1. onActivityResult accepts any OK result without checking this
                // code.
                startActivityForResult(new Intent(getActivity(), SampleFolderActivity.class), 1);
            }
        });

        return v;
    }

    /**
     * Called when the folder picker returns. getView() must still be non-null here to relabel the
     * button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The folder comes without the trailing "/" that the paths built on Sistema.rutaMangas expect.
        if (resultCode == Activity.RESULT_OK) {
            // Example: a result of "/storage/Mangas" is stored and shown as "/storage/Mangas/".
            Sistema.rutaMangas = data.getStringExtra(SampleFolderActivity.FOLDER_RESULT) + "/";
            getPreferences().edit().putString("ruta", Sistema.rutaMangas).commit();
            ((Button) getView().findViewById(R.id.btn_frg_configuracion_ruta)).setText(Sistema.rutaMangas);
        }
    }
}
