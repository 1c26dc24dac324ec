package com.dalmevan.mangav3_lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalmevan.mangav3_lite.masters.Sistema;

/**
 * "Upgrade to full" screen, opened (without extras) where the Lite version locks adult content
 * and parental control. It only explains this and offers the full version's web page; it grants
 * nothing and changes no setting.
 */
public class iuMenuActuFull extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iu_menu_actu_full);
        setTitle(R.string.iu_menu_actu_full_titulo);

        findViewById(R.id.btn_iu_menu_actu_full_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.web_version)));
                    startActivity(i);
                } catch (Exception e) {
                    Sistema.c_ControlErrores.addToLog(e.toString());
                }
            }
        });

        findViewById(R.id.btn_iu_menu_actu_full_cerrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
