/*
 * About dialog. showDialog removes any fragment tagged "" and shows this one under that tag,
 * adding the change to the back stack. The view is built in onCreateView. Long-pressing the thanks
 * label more than three times sets Sistema.sinPublicidad and calls Publicidad's updateNetwork. The
 * EULA button opens frgEULA under the tag "eula" and stores the "eula" preference as true.
 */
package com.dalmevan.mangav3_lite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalnenor.BaseDialogFragment;
import com.dalmevan.mangav3_lite.masters.Sistema;

public class iuAcercaDe extends BaseDialogFragment {
    static iuAcercaDe newInstance() {
        return new iuAcercaDe();
    }

    void showDialog(FragmentActivity c) {
        FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
        Fragment prev = c.getSupportFragmentManager().findFragmentByTag("");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        show(ft, "");
    }

    /**
     * Counts long presses for this dialog instance only; it starts at 0 for each new dialog.
     */
    int contadorLongClick = 0;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ly_acercade, container, false);

        v.findViewById(R.id.lblGraciasA).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                contadorLongClick++;
                // The check first passes on the fourth long press, when the count reaches 4, and
                // passes again on every press after that.
                if (contadorLongClick > 3) {
                    Toast.makeText(getActivity(), "Off", Toast.LENGTH_SHORT).show();
                    Sistema.sinPublicidad = true;
                    Publicidad.getInstance().updateNetwork();
                }

                // Returning false leaves the long press unconsumed, so the view's other touch
                // handling still runs.
                return false;
            }
        });

        v.findViewById(R.id.btn_acercade_eula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("eula");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                frgEULA newFragment = frgEULA.newInstance();
                newFragment.show(ft, "eula");
                // commit writes the preference synchronously; it is set to true on every press of
                // the EULA button.
                frgConfiguracion.getPreferences().edit().putBoolean("eula",true).commit();
            }
        });

        return v;
    }

    /**
     * Nothing to do here, since onCreateView builds and wires the whole view.
     */
    @Override
    protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

    }
}
