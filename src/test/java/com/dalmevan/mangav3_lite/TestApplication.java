package com.dalmevan.mangav3_lite;

import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

/**
 * The app's Application as Robolectric starts it for each test (it picks Test + the manifest's class). The
 * database connection is a process-wide singleton: the one of the previous test is closed first, so each test
 * starts on the database of its own files, as a new install does.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        if (!Sistema.BD_PATH.isEmpty())
            c_ConexionesBD.getInstance().getDB().close();
        super.onCreate();
    }
}
