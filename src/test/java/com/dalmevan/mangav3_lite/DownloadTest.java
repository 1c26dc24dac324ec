/*
 * Exercises chapter downloads end to end under Robolectric. Chapters are queued from the details
 * screen or through CoreCapitulo.StartDownload, which writes a downloads row and records a start
 * intent for DownloadService. Robolectric only records such intents, so entregar delivers them to
 * one ServiceController kept in servicio. The tests then wait for notifications, read each row's
 * state through estado, and reopen the result as a local manga or in the reader.
 * Sistema.zipDescarga and DownloadService.poolSize are static settings changed inside tests;
 * poolSize is put back to 3 in a finally block.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadObject;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;
import com.jalnenor.MListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** J10: chapters queued on the details screen download into Sistema.rutaMangas; the Downloads screen; issue 6 rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Created from the first DownloadService intent that entregar sees and reused for later ones
     * in the same test, so every startCommand reaches the same service instance. It is null until
     * then.
     */
    private ServiceController<DownloadService> servicio;

    /** The details screen of a mangadata (SHORTCUT) with its chapters listed. */
    static iuMenuManga detalles(int mangadata) throws Exception {
        // The SHORTCUT extra carries the mangadata id. The wait holds until the data context has a
        // source and the chapter list has drawn at least one row, because callers then read rows
        // by position.
        Intent i = new Intent(Application.getContext(), iuMenuManga.class).putExtra("SHORTCUT", mangadata);
        final iuMenuManga m = Robolectric.buildActivity(iuMenuManga.class, i).setup().get();
        TestApp.until(() -> m.getDefaultDataContext().get("source") != null
                && ((MListView) m.findViewById(R.id.listCapitulos)).getChildCount() > 0);
        return m;
    }

    /** Hands the DownloadService intents the app started to the service, as the system does. */
    private DownloadService entregar() {
        Intent i;
        // Drains every start-service intent Robolectric recorded. Intents for other services are
        // skipped and dropped, not delivered.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(DownloadService.class.getName()))
                continue;
            if (servicio == null)
                servicio = Robolectric.buildService(DownloadService.class, i).create();
            // Intents reach the service in the order they were recorded. If no DownloadService
            // intent has ever been delivered in this test, servicio is still null and the return
            // line throws.
            servicio.withIntent(i).startCommand(0, 0);
        }
        return servicio.get();
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits for the n-th notification with this title and returns it. */
    private static Notification notificacion(final String titulo, final int n) throws Exception {
        // Cleared on every poll so earlier checks leave no stale matches. Notifications are
        // matched by their EXTRA_TITLE text, and n counts from 1, so n = 2 returns the second
        // match in the order getAllNotifications lists them.
        final ArrayList<Notification> vistas = new ArrayList<>();
        TestApp.until(() -> {
            vistas.clear();
            for (Notification x : shadowOf(nm()).getAllNotifications())
                if (titulo.equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TITLE))))
                    vistas.add(x);
            return vistas.size() >= n;
        });
        return vistas.get(n - 1);
    }

    /** The list of the drawer's Downloads screen. */
    private static MListView descargas() throws Exception {
        final iuMenuPrincipal main = TestApp.mainScreen();
        main.findViewById(R.id.lblDownloads).performClick();
        // The Downloads list view only exists once the fragment opened by the drawer click has
        // been laid out, so its lookup waits for it.
        TestApp.until(() -> main.findViewById(R.id.list_queue_download) != null);
        return (MListView) main.findViewById(R.id.list_queue_download);
    }

    private static String estado(int capituloId) {
        // Returns null once the row is gone; the tests read that as a download finished or
        // cancelled. The chapter id is concatenated into the SQL.
        return c_ConexionesBD.getInstance().ExecuteEscalar("select state from downloads where chapterid=" + capituloId);
    }

    @Test
    public void chapterChosenOnTheDetailsScreenDownloadsAndOpensInTheReader() throws Exception {
        // Blue Harbor on EnglishScans lists chapters 3, 2, 1; chapter 3 has 4 pages.
        iuMenuManga m = detalles(101);
        MListView list = (MListView) m.findViewById(R.id.listCapitulos);
        // Row 0 is chapter 3 (id 1003). btnShowChecks switches the list into checkbox mode so the
        // row can be ticked, and the multiple-download button then queues the ticked chapters.
        list.getChildAt(0).findViewById(R.id.btnShowChecks).performClick();
        ((CheckBox) list.getChildAt(0).findViewById(R.id.chk_row_checked_list)).performClick();
        m.findViewById(R.id.ly_capitulos_descargarMultiple).performClick();
        // Before any service runs, the queued row already exists with the COLA state value.
        assertEquals(String.valueOf(DownloadObject.STATE.COLA.getValue()), estado(1003));

        entregar();
        // DownloadService.ID names the ongoing notification. It is read right after delivery,
        // while its title counts one manga.
        Notification enCurso = shadowOf(nm()).getNotification(DownloadService.ID);
        assertEquals("Downloading 1 mangas", enCurso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification hecha = notificacion("Download Complete", 1);
        // The chapter's row is removed once the chapter completes.
        assertNull(estado(1003));
        // The chapter's row showed how much of it had come.
        TextView progreso = (TextView) list.getChildAt(0).findViewById(R.id.lbl_row_capitulo_porcentual);
        // The progress label starts at "0.0", so any other text shows that the row was updated
        // while pages arrived.
        TestApp.until(() -> !"0.0".equals(progreso.getText().toString()));

        // The ongoing notification opens the Downloads screen.
        final iuMenuPrincipal main = Robolectric.buildActivity(iuMenuPrincipal.class,
                shadowOf(enCurso.contentIntent).getSavedIntent()).setup().get();
        // The activity built from the notification's saved intent must end up with frgDownloads as
        // its selected page.
        TestApp.until(() -> main.currentSelectedOption != null && main.currentSelectedOption.fragment instanceof frgDownloads);

        // The finished one opens the reader on the local copy, with its 4 pages.
        Intent leer = shadowOf(hecha.contentIntent).getSavedIntent();
        // The CHAPTER extra is the chapter number as float text, so 3 becomes "3.0".
        assertEquals("3.0", leer.getStringExtra("CHAPTER"));
        ActivityController<iuMenuVisor> lector = Robolectric.buildActivity(iuMenuVisor.class, leer).setup();
        TestApp.until(() -> Application.getInstance().getCapituloActual().imagenes.size() == 4);
        // Pages are stored under the title with spaces as underscores, then the chapter number
        // plus "_temp", with two-digit file names; index 3 is page "04.jpg". The "file:" prefix is
        // cut off before comparing paths.
        assertEquals(new File(Sistema.rutaMangas, "Blue_Harbor/3.0_temp/04.jpg").getAbsolutePath(),
                Application.getInstance().getCapituloActual().imagenes.get(3).url.substring("file:".length()));
        lector.pause().stop().destroy();
    }

    @Test
    public void downloadsScreenListsCancelsAndClearsTheQueue() throws Exception {
        // Each row's download button queues its chapter (3, 2 and 1); the service is not run.
        iuMenuManga m = detalles(101);
        MListView capitulos = (MListView) m.findViewById(R.id.listCapitulos);
        assertEquals(View.VISIBLE, capitulos.getChildAt(0).findViewById(R.id.btn_row_capitulo_descargar).getVisibility());
        // Row i's own button queues chapters 3, 2 and 1 (ids 1003, 1002, 1001) in that order.
        for (int i = 0; i < 3; i++)
            capitulos.getChildAt(i).findViewById(R.id.btn_row_capitulo_descargar).performClick();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;

        MListView cola = descargas();
        iuMenuPrincipal main = (iuMenuPrincipal) cola.getContext();
        assertEquals(3, cola.getAdapter().getCount());
        assertEquals(3.0f, ((DownloadService.CapitulosDescargados) cola.getAdapter().getItem(0)).capitulo, 0);
        assertEquals("Blue Harbor", ((DownloadService.CapitulosDescargados) cola.getAdapter().getItem(1)).titulo);

        // Deleting the selected row cancels its download; so does a row's stop button.
        cola.getChildAt(0).findViewById(R.id.btnShowChecks).performClick();
        ((CheckBox) cola.getChildAt(0).findViewById(R.id.chk_row_checked_list)).performClick();
        // entregar then delivers whatever start intent the deletion recorded, before the 1003 row
        // is checked.
        main.findViewById(R.id.frg_downloads_multiple_borrar).performClick();
        entregar();
        assertNull(estado(1003));
        // As the assertions show, stopping row 1 removes chapter 2's row while chapter 1 stays
        // queued.
        cola.getChildAt(1).findViewById(R.id.btn_row_descarga_stop).performClick();
        entregar();
        assertNull(estado(1002));
        assertEquals(String.valueOf(DownloadObject.STATE.COLA.getValue()), estado(1001));

        // "Delete all" stops the service and empties the queue.
        main.findViewById(R.id.frg_download_borrar_todo).performClick();
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));
        assertEquals(0, cola.getAdapter().getCount());
        // The last recorded start intent must carry INICIAR=false. The default of true makes the
        // assertion fail when the extra is absent, and a missing intent fails with a null
        // dereference.
        assertEquals(false, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("INICIAR", true));
    }

    /** A chapter of the server as the details screen gets it. */
    private static CoreCapitulo capitulo(int manga, int mangadata, float numero) throws Exception {
        // Loads the manga from the server, runs its sources task synchronously with call(), and
        // loads the chapters of the source whose MangaID equals mangadata. Chapter numbers are
        // compared as exact floats, which holds for values such as 3 or 0.5.
        CoreManga m = CoreManga.getMangaOnline(manga, null);
        for (CoreSources s : m.getSourcesTask.call())
            if (s.MangaID == mangadata) {
                m.getCapitulos(s, false);
                for (CoreCapitulo c : s.capitulos)
                    if (c.capitulo == numero)
                        return c;
            }
        throw new AssertionError("no chapter " + numero + " in " + mangadata);
    }

    @Test
    public void mainScreenLeftRightAfterOpeningDownloads() throws Exception {
        ActivityController<iuMenuPrincipal> controller = Robolectric.buildActivity(iuMenuPrincipal.class).setup();
        iuMenuPrincipal main = controller.get();
        main.findViewById(R.id.lblDownloads).performClick();
        TestApp.until(() -> main.findViewById(R.id.list_queue_download) != null);
        // Left before the screen closes the drawer, 350 ms after it opens.
        controller.pause().stop().destroy();
        // Runs the main looper a full second past the destroy so delayed tasks fire against the
        // destroyed activity. The test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aStoppedServiceStartsNoOtherDownload() throws Exception {
        // One slot: chapter 3 runs and chapter 2 waits when the service is stopped.
        DownloadService.poolSize = 1;
        try {
            capitulo(1, 101, 3).StartDownload();
            capitulo(1, 101, 2).StartDownload();
            entregar();
            // Destroys the service while chapter 3 runs. Every live DownloadThread is then joined,
            // for up to 30 s each, so whatever they do after the destroy ends before the state is
            // read.
            servicio.destroy();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof DownloadService.DownloadThread)
                    t.join(30000);
            // Drains main-looper work those threads posted before finishing.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            DownloadService.poolSize = 3;
        }
        // Chapter 2 still being in COLA shows that nothing picked it up after the stop.
        assertEquals(String.valueOf(DownloadObject.STATE.COLA.getValue()), estado(1002));
    }

    @Test
    public void queueOrderAndStatesReadBackFromTheTable() throws Exception {
        // No row yet (no answer) queues the chapter; max(orden) of an empty table (an empty answer) gives order 1.
        CoreCapitulo tres = capitulo(1, 101, 3), dos = capitulo(1, 101, 2);
        tres.StartDownload();
        dos.StartDownload();
        assertEquals("1", c_ConexionesBD.getInstance().ExecuteEscalar("select orden from downloads where chapterid=1003"));
        assertEquals("2", c_ConexionesBD.getInstance().ExecuteEscalar("select orden from downloads where chapterid=1002"));
        // A queued chapter, or one whose state reads as garbage (taken as 0, queued), is not queued again.
        c_ConexionesBD.getInstance().ExecuteNonQuery("update downloads set state='x' where chapterid=1002");
        tres.StartDownload();
        dos.StartDownload();
        // Still two rows: neither the queued chapter nor the one with a garbage state got a second
        // row.
        assertEquals("2", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));
    }

    @Test
    public void eachFormatReadsBackWithItsPagesInOrder() throws Exception {
        // Each pass sets the static Sistema.zipDescarga before downloading its chapter. paginas
        // holds each chapter's expected page count in the same order.
        String[] formatos = {"NONE", "ZIP", "CBR", "CBZ"};
        CoreCapitulo[] caps = {capitulo(1, 101, 1), capitulo(1, 101, 2), capitulo(1, 101, 3), capitulo(2, 201, 1)};
        int[] paginas = {5, 5, 4, 5};
        for (int f = 0; f < formatos.length; f++) {
            Sistema.zipDescarga = formatos[f];
            caps[f].StartDownload();
            entregar();
            // The notifications of earlier passes remain, so pass f waits for the (f + 1)-th
            // "Download Complete".
            notificacion("Download Complete", f + 1);

            // Expected local name: the chapter number alone for NONE, otherwise the number, a dot
            // and the format, for example 2.0 with ZIP gives "2.0.ZIP".
            String nombre = caps[f].capitulo + (f == 0 ? "" : "." + formatos[f]);
            // The manga is reopened from its local path, and its first source's chapters are
            // searched by file name.
            CoreManga local = CoreManga.getMangaLocal(caps[f].source.mangaPadre.getLocalPath());
            CoreSources fuente = local.getSources(null).get(0);
            local.getCapitulos(fuente, false);
            CoreCapitulo leido = null;
            for (CoreCapitulo c : fuente.capitulos)
                if (new File(c.RutaLocal).getName().equals(nombre))
                    leido = c;
            // If no chapter file matched, leido is still null and the test fails here.
            leido.getImages(false);
            assertEquals(nombre, paginas[f], leido.imagenes.size());
            // Page n of the server is a plain grey of 255 - 30 n.
            for (int p = 0; p < paginas[f]; p++) {
                String ruta = leido.imagenes.get(p).url.substring("file:".length());
                // The red channel at pixel (30, 45) is compared within 4. Page p + 1 is a grey of
                // 255 - 30(p + 1) = 225 - 30p, so page 1 reads 225 and page 4 reads 135.
                assertEquals(nombre + " page " + (p + 1), 225 - 30 * p, Color.red(BitmapFactory.decodeFile(ruta).getPixel(30, 45)), 4);
            }
        }
    }

    @Test
    public void aPageTheServerDoesNotHaveFailsTheDownload() throws Exception {
        // Chapter 0.5 of Night Ledger on ScanFR lists 6 pages; the server has no page 6.
        CoreCapitulo c = capitulo(3, 302, 0.5f);
        c.StartDownload();
        entregar();
        notificacion("Download with some error. See if it's completed", 1);
        // The failed page leaves the row in place with the ERROR state instead of removing it.
        assertEquals(String.valueOf(DownloadObject.STATE.ERROR.getValue()), estado(3012));
        // The Downloads screen lists it as failed.
        DownloadService.CapitulosDescargados fila = (DownloadService.CapitulosDescargados) descargas().getAdapter().getItem(0);
        // The failed chapter is the first item of the Downloads list, and its state field holds
        // the ERROR value.
        assertEquals(DownloadObject.STATE.ERROR.getValue(), (int) fila.state);
    }
}
