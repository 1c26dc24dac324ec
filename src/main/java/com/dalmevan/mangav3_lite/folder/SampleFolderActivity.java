/*
 * Lets the user browse the filesystem and returns a chosen path to the calling activity. The
 * FolderLayout is set up from the intent's SOLOSQLITE flag and reports back through this activity
 * as its listener. It starts at the path stored under "last" in the "sqliteQA_find" preferences,
 * or at the external storage root if none is stored. Both the accept button and a file click
 * return a path under FOLDER_RESULT with RESULT_OK.
 */
package com.dalmevan.mangav3_lite.folder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalmevan.mangav3_lite.R;

import java.io.File;

public class SampleFolderActivity extends Activity implements IFolderItemListener {
    FolderLayout localFolders;
    /**
     * Extra key under which the selected path is returned to the caller.
     */
    public static final String FOLDER_RESULT = "FOLDER_RESULT";
    public static final String SOLOSQLITE = "SOLOSQLITE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folders);
        localFolders = findViewById(R.id.localfolders);
        // If the intent lacks the extra, soloSQLITE is left untouched.
        if (getIntent() != null)
            if (getIntent().hasExtra(SOLOSQLITE))
                localFolders.soloSQLITE = getIntent().getBooleanExtra(SOLOSQLITE, false); //elegimos que solo muestre los ficheros sqlite

        localFolders.setIFolderItemListener(this);

        SharedPreferences settings = getSharedPreferences("sqliteQA_find", Activity.MODE_PRIVATE);
        String origen = settings.getString("last",
                Environment.getExternalStorageDirectory().getAbsolutePath());
        localFolders.setDir(origen);


        Button btnSeleccionar = findViewById(R.id.btn_folder_aceptar);
        btnSeleccionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Returns the directory currently shown, not a file.
                i.putExtra(FOLDER_RESULT, localFolders.currentPath);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });

        Button btnCancelar = findViewById(R.id.btn_folder_cancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        });

    }

    @Override
    public void OnCannotFileRead(File file) {
        // The OK button does nothing extra; pressing it just dismisses the dialog.
        new AlertDialog.Builder(SampleFolderActivity.this)
                .setIcon(R.mipmap.mangaworld)
                .setTitle("[" + file.getName() + "] folder can't be read!")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    @Override
    public void OnFileClicked(File file) {
        Intent i = new Intent();
        // A clicked file ends the screen at once with its absolute path.
        i.putExtra(FOLDER_RESULT, file.getAbsoluteFile().toString());
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; other keys go to the default handling.
        boolean ret = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (localFolders.currentPath.equals("/"))
                finish();
            else {
                // Drops the last path segment, e.g. "/sdcard/Manga" becomes "/sdcard"; a top-level
                // "/sdcard" yields "", which is mapped back to "/".
                String dir = localFolders.currentPath.substring(0,localFolders.currentPath.lastIndexOf("/"));
                if (dir.equals(""))
                    dir = "/";
                localFolders.setDir(dir);
            }
        }
        else
            ret = super.onKeyDown(keyCode,event);
        return ret;
    }


}
