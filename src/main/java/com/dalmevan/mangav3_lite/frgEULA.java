/*
 * Dialog fragment that shows the frg_eula layout under the fixed title "Readme - EULA". In onStart
 * it stretches the dialog to fill the window only when the screen is taller than it is wide.
 */
package com.dalmevan.mangav3_lite;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevan.mangav3_lite.masters.Sistema;

public class frgEULA extends DialogFragment {
    public static frgEULA newInstance() {
        return new frgEULA();
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;
        int dialogWidth = ViewGroup.LayoutParams.FILL_PARENT;
        int dialogHeight = ViewGroup.LayoutParams.FILL_PARENT;

        Point screenSize = Sistema.getScreenSize();
        // Applies only when y exceeds x, for example x 720 and y 1280. Otherwise the dialog keeps
        // its default size.
        if (screenSize.y > screenSize.x)
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle("Readme - EULA");


        return inflater.inflate(R.layout.frg_eula, container, false);
    }
}
