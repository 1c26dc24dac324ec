/*
 * Robolectric tests of the drawer's Collection, which lists mangas read from their download
 * folders. The first test downloads chapters in three storage formats, opens Collection, and
 * checks the letter filter, the text search, offline reading from a manga page and deletion by
 * long press. The second test builds a local manga straight from its folder and checks the number
 * order of chapters and pages. The helpers read the grid of the fragment the main screen records
 * as selected, so openDrawerItem must run before grid, titles, row or tapManga.
 */
package com.dalmevan.mangav3_lite;

import static com.dalmevan.mangav3_lite.ReaderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J11: the drawer's Collection lists the downloaded mangas from their folders, filters, reads and deletes them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest {

    private static void openDrawerItem(iuMenuPrincipal main, int item) throws Exception {
        main.findViewById(item).performClick();
        // Waits until the content frame holds the fragment the main screen records as selected,
        // then runs a second of main-looper time so that fragment's views and loads settle.
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == main.currentSelectedOption.fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Settings, download format: 0 none (a folder per chapter), 1 ZIP, 2 CBR, 3 CBZ. */
    private static void downloadFormat(iuMenuPrincipal main, int format) throws Exception {
        // Settings is opened first so its format spinner exists in the view tree before a value is
        // selected.
        openDrawerItem(main, R.id.lyConfiguracion);
        ((Spinner) main.findViewById(R.id.spinner_frg_configuracion_formato_descarga)).setSelection(format);
        // Idling lets the spinner's selection listener run, so the new format is in effect for the
        // next download.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MGridView grid(iuMenuPrincipal main) {
        // Valid only while Collection is the selected fragment; it then names the grid of that
        // fragment.
        return (MGridView) main.currentSelectedOption.fragment.getView().findViewById(R.id.grid_listado);
    }

    private static List<String> titles(iuMenuPrincipal main) {
        // Runs pending adapter updates from a filter or search before the visible rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(main).getChildCount(); i++)
            titles.add(((TextView) grid(main).getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        // Sorting makes the result independent of the grid's row order, so the tests can compare
        // against fixed sorted lists.
        titles.sort(null);
        return titles;
    }

    private static View row(iuMenuPrincipal main, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid(main).getChildCount(); i++)
            if (((TextView) grid(main).getChildAt(i).findViewById(R.id.textView1)).getText().toString().equals(title))
                return grid(main).getChildAt(i);
        // A missing title fails the test at once instead of returning null to the caller.
        throw new AssertionError("no row " + title);
    }

    /** Taps the manga's row and opens the manga page it starts, with its chapters shown. */
    private static iuMenuManga tapManga(iuMenuPrincipal main, String title) throws Exception {
        int position = grid(main).indexOfChild(row(main, title));
        // The row's position is passed as both position and id.
        grid(main).performItemClick(row(main, title), position, position);
        // The manga page is built from the intent the grid click started on the main screen.
        iuMenuManga page = Robolectric.buildActivity(iuMenuManga.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The page is ready once its data context holds the chosen source, which chapters() reads.
        TestApp.until(() -> page.getDefaultDataContext().get("source") != null);
        return page;
    }

    private static List<String> chapters(iuMenuManga page) {
        List<String> chapters = new ArrayList<>();
        for (CoreCapitulo c : ((CoreSources) page.getDefaultDataContext().get("source")).capitulos)
            chapters.add(c.capitulo + " " + c.titulo);
        return chapters;
    }

    @Test
    public void downloadedMangasAreListedFilteredReadAndDeleted() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        iuMenuManga harbor = mangaPage(1);
        download(chapter(harbor, 1));
        // Format 3 is CBZ, so chapter 2 is stored as an archive while chapter 1 keeps the format
        // in effect before it.
        downloadFormat(main, 3);
        download(chapter(harbor, 2));
        // Format 0 stores Clockwork Garden's chapter as a plain folder.
        downloadFormat(main, 0);
        download(chapter(mangaPage(2), 1));

        openDrawerItem(main, R.id.lblLocal);
        assertEquals(List.of("Blue Harbor", "Clockwork Garden"), titles(main));
        ViewGroup letters = (ViewGroup) main.getCustomActionBar().findViewById(R.id.ly_botones_letras);
        for (int i = 0; i < letters.getChildCount(); i++)
            if (letters.getChildAt(i) instanceof TextView && ((TextView) letters.getChildAt(i)).getText().toString().equals("C"))
                letters.getChildAt(i).performClick();
        assertEquals(List.of("Clockwork Garden"), titles(main));
        // The lower-case "harb" finds "Blue Harbor", and the earlier letter C no longer limits the
        // list.
        main.getCustomActionBar().txtTitulo.setText("harb");
        main.getCustomActionBar().findViewById(R.id.btnBuscar).performClick();
        assertEquals(List.of("Blue Harbor"), titles(main));

        // One source, the collection, whose chapters are the chapter files, read offline.
        iuMenuManga page = tapManga(main, "Blue Harbor");
        assertTrue(((TextView) page.findViewById(R.id.btn_mostrarfuentes)).getText().toString().contains(page.getString(R.string.collection)));
        assertEquals(List.of("1.0 1.0.ZIP", "2.0 2.0.CBZ"), chapters(page));
        iuMenuVisor reader = tapChapter(page, 2).get();
        // A "file:" URL shows the pages come from local storage rather than the network.
        assertTrue(Application.getInstance().getCapituloActual().imagenes.get(0).url.startsWith("file:"));
        assertEquals(1, shown(reader));
        reader.finish();
        page.finish();

        // A chapter kept as a folder is read from it.
        main.getCustomActionBar().txtTitulo.setText("");
        main.getCustomActionBar().findViewById(R.id.btnBuscar).performClick();
        page = tapManga(main, "Clockwork Garden");
        assertEquals(List.of("1.0 1.0"), chapters(page));
        reader = tapChapter(page, 1).get();
        File garden = new File(Sistema.rutaMangas, "Clockwork_Garden");
        assertEquals("file:" + garden + "/1.0/01.jpg", Application.getInstance().getCapituloActual().imagenes.get(0).url);
        assertEquals(1, shown(reader));
        reader.finish();
        page.finish();

        // A long press asks, and accepting deletes the manga's folder.
        grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), row(main, "Blue Harbor"), grid(main).indexOfChild(row(main, "Blue Harbor")), 0);
        // Idling shows the confirmation, whose accept button is then tapped.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_notification_message_accept).performClick();
        assertFalse(new File(Sistema.rutaMangas, "Blue_Harbor").exists());
        // Only the chosen manga's folder is deleted.
        assertTrue(garden.exists());
        assertEquals(List.of("Clockwork Garden"), titles(main));
    }

    @Test
    public void chaptersAndPagesKeptAsFilesComeInNumberOrder() throws Exception {
        // Sets folder storage directly, without opening Settings.
        Sistema.zipDescarga = "NONE";
        download(chapter(mangaPage(2), 1));
        // Chapters 9 and 10 put beside it by hand, chapter 10 with pages named 1, 2 and 10.
        File garden = new File(Sistema.rutaMangas, "Clockwork_Garden");
        // Each pair is a chapter folder and a page name, and every page is a copy of the
        // downloaded first page.
        String[][] copies = {{"9.0", "01.jpg"}, {"10.0", "1.jpg"}, {"10.0", "2.jpg"}, {"10.0", "10.jpg"}};
        for (String[] c : copies) {
            new File(garden, c[0]).mkdirs();
            java.nio.file.Files.copy(new File(garden, "1.0/01.jpg").toPath(), new File(garden, c[0] + "/" + c[1]).toPath());
        }
        // And chapter 11 as an archive named in lower case.
        new File(garden, "11.cbz").createNewFile();
        // The folder path is passed with a trailing slash.
        CoreManga local = CoreManga.getMangaLocal(garden.getAbsolutePath() + "/");
        CoreSources source = local.getSources(null).get(0);
        local.getCapitulos(source, false);
        List<String> chapters = new ArrayList<>();
        for (CoreCapitulo c : source.capitulos)
            chapters.add(c.capitulo + " " + c.titulo);
        // Number order puts 9.0 before 10.0 and 11.0, which text order would not.
        assertEquals(List.of("1.0 1.0", "9.0 9.0", "10.0 10.0", "11.0 11.cbz"), chapters);
        // By the asserted order, index 2 is chapter 10.0.
        CoreCapitulo ten = source.capitulos.get(2);
        ten.getImages(false);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < ten.imagenes.size(); i++)
            pages.add(new File(ten.imagenes.get(i).url).getName());
        // In text order "10.jpg" would come before "2.jpg".
        assertEquals(List.of("1.jpg", "2.jpg", "10.jpg"), pages);

        // A chapter whose folder has gone tells its listener that no pages come.
        CoreCapitulo nine = source.capitulos.get(1);
        // The folder is deleted after listing, so chapter 9.0 is still known but has no pages on
        // disk.
        Sistema.deleteDirectory(new File(garden, "9.0"));
        // A one-element array gives the anonymous listener a flag it can set.
        boolean[] cancelled = new boolean[1];
        nine.addImagenesNotification(new CoreCapitulo.ImagenesNotification() {
            public void onImagenesRecived(CoreCapitulo c) { }
            public void onImagenesStarted(CoreCapitulo c) { }
            public void onImagenesCancelled(CoreCapitulo c) { cancelled[0] = true; }
        });
        nine.getImages(false);
        // Runs any callbacks posted to the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }
}
