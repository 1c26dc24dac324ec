/*
 * Robolectric tests drive the settings page opened from the main screen and check where each
 * choice lands: shared preferences, the static fields of Sistema, the started and stopped
 * services, and the screens started from it. A restart is simulated by calling
 * Application.onCreate again, after which the values read back are compared with those chosen.
 * Every test reaches the page through ajustes, and the waits rely on TestApp.until, which advances
 * the main looper.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmevan.mangav3_lite.folder.SampleFolderActivity;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;
import com.squareup.picasso.PicassoTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** J20: the settings screen, its values kept across a restart; parental control stays on (J23). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the settings entry of a fresh main screen and waits until the max-download spinner
     * exists, which marks the settings views as inflated. The activity is returned because every
     * settings widget is looked up through it.
     */
    private static iuMenuPrincipal ajustes() throws Exception {
        final iuMenuPrincipal main = TestApp.mainScreen();
        main.findViewById(R.id.lyConfiguracion).performClick();
        TestApp.until(() -> main.findViewById(R.id.spinner_frg_configuracion_maxDownload) != null);
        return main;
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        iuMenuPrincipal main = ajustes();
        ((Spinner) main.findViewById(R.id.spinner_frg_configuracion_formato_descarga)).setSelection(3);
        ((Spinner) main.findViewById(R.id.spinner_frg_configuracion_pagina_inicio)).setSelection(4);
        // Auto-download: ticked and confirmed, unticked, then ticked and confirmed again.
        CheckBox auto = (CheckBox) main.findViewById(R.id.chk_frg_configuracion_autodescarga);
        // The first tick does not change the setting directly; it opens a confirmation question,
        // and Yes accepts it.
        auto.performClick();
        AlertDialog pregunta = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posted to the main looper before the box is clicked
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        auto.performClick();
        // Unticking asks nothing and writes false at once; the default of true makes the check
        // fail if the key was never written.
        assertFalse(frgConfiguracion.getPreferences().getBoolean("auto_descarga_favorito", true));
        auto.performClick();
        // Ticking again builds a new question rather than reusing the first dialog.
        assertNotEquals(pregunta, ShadowAlertDialog.getLatestAlertDialog());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // One download at a time: the service is stopped and started again with that pool.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        ((Spinner) main.findViewById(R.id.spinner_frg_configuracion_maxDownload)).setSelection(0);
        // The started-service queue was drained just before, so the next entries are the ones this
        // change causes. Spinner position 0 gives a pool of 1.
        TestApp.until(() -> DownloadService.poolSize == 1);
        // The service is stopped before it is started again; its new start carries INICIAR set to
        // true.
        assertEquals(DownloadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("INICIAR", false));

        // The download folder is picked in the folder browser.
        File carpeta = new File(Environment.getExternalStorageDirectory(), "Mangas");
        // The folder must exist so that the browser lists it.
        carpeta.mkdirs();
        main.findViewById(R.id.btn_frg_configuracion_ruta).performClick();
        // The same request intent builds the picker and later carries its result back, so both
        // sides see one request.
        Intent pedida = shadowOf(main).getNextStartedActivityForResult().intent;
        SampleFolderActivity picker = Robolectric.buildActivity(SampleFolderActivity.class, pedida).setup().get();
        // The folder list is the second child of the localfolders container.
        ListView lista = (ListView) ((ViewGroup) picker.findViewById(R.id.localfolders)).getChildAt(1);
        // Entries are folder names with a trailing slash, so "Mangas/" is matched and clicked.
        for (int i = 0; i < lista.getCount(); i++)
            if ("Mangas/".equals(lista.getItemAtPosition(i)))
                lista.performItemClick(null, i, i);
        picker.findViewById(R.id.btn_folder_aceptar).performClick();
        // Delivers the picker's result to the main screen as the answer to the request it made.
        shadowOf(main).receiveResult(pedida, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The button shows the chosen path, ending in a slash.
        assertEquals(carpeta.getAbsolutePath() + "/", ((Button) main.findViewById(R.id.btn_frg_configuracion_ruta)).getText().toString());

        // After a restart: the values read back, and the main screen opens at the chosen start page.
        Application.getInstance().onCreate();
        // Format position 3 reads back as "CBZ".
        assertEquals("CBZ", Sistema.zipDescarga);
        assertTrue(Sistema.auto_descarga_favorito);
        assertEquals(carpeta.getAbsolutePath() + "/", Sistema.rutaMangas);
        // A new settings page must show the stored selections, not the widgets' defaults.
        iuMenuPrincipal again = ajustes();
        assertEquals(0, ((Spinner) again.findViewById(R.id.spinner_frg_configuracion_maxDownload)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) again.findViewById(R.id.spinner_frg_configuracion_pagina_inicio)).getSelectedItemPosition());
        // Start page position 4 opens the downloads fragment when a new main screen starts.
        final iuMenuPrincipal inicio = TestApp.mainScreen();
        TestApp.until(() -> inicio.currentSelectedOption != null);
        assertSame(frgDownloads.class, inicio.currentSelectedOption.fragment.getClass());
    }

    @Test
    public void parentalControlCannotBeSwitchedOff() throws Exception {
        iuMenuPrincipal main = ajustes();
        CheckBox paterno = (CheckBox) main.findViewById(R.id.chk_frg_configuracion_controlpaterno);
        // Parental control starts ticked.
        assertTrue(paterno.isChecked());
        // Two clicks in a row each leave the box ticked and start iuMenuActuFull, so the refusal
        // is repeated rather than happening once.
        for (int vez = 0; vez < 2; vez++) {
            paterno.performClick();
            assertTrue(paterno.isChecked());
            assertEquals(iuMenuActuFull.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        Application.getInstance().onCreate();
        // After the restart the flag is still on, and no chkParentalControl key was ever written.
        assertTrue(Sistema.parentalControl);
        assertFalse(frgConfiguracion.getPreferences().contains("chkParentalControl"));
    }

    @Test
    public void freeSpaceEmptiesTheImageCache() throws Exception {
        // A cover loaded by the app's Picasso lands in its cache.
        Thread carga = new Thread(() -> {
            try {
                PicassoTools.getPicasso(RuntimeEnvironment.getApplication()).load(Sistema.web + "/img/cover1.png").get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        carga.start();
        carga.join();
        String titulo = RuntimeEnvironment.getApplication().getString(R.string.free_space);
        iuMenuPrincipal main = ajustes();
        Button liberar = (Button) main.findViewById(R.id.btn_frg_configuracion_freespace);
        // The label is the free_space string followed by the cache size in parentheses; with a
        // cover cached it is not "(0 B)".
        assertNotEquals(titulo + " (0 B)", liberar.getText().toString());
        liberar.performClick();
        // One click empties the cache and the label drops to "(0 B)".
        assertEquals(titulo + " (0 B)", liberar.getText().toString());
    }

    @Test
    public void autoDownloadQuestionDismissedLeavesItOffAndAsksAgain() throws Exception {
        iuMenuPrincipal main = ajustes();
        CheckBox auto = (CheckBox) main.findViewById(R.id.chk_frg_configuracion_autodescarga);
        auto.performClick();
        // Back, or a tap outside the question.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Runs the cancel handling posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the question counts as No: the box is unticked and Sistema holds false.
        assertFalse(auto.isChecked());
        assertFalse(Sistema.auto_descarga_favorito);
        auto.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of false makes only a written true pass.
        assertTrue(frgConfiguracion.getPreferences().getBoolean("auto_descarga_favorito", false));
    }
}
