package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.jalnenor.MEditText;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J04: the online catalogue searched by title, letter, author, genres, language and source. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Waits for the search to finish and returns the titles of the rows on screen. */
    static List<String> shown(iuMenuPrincipal main) throws Exception {
        View root = main.currentSelectedOption.fragment.getView();
        View panel = root.findViewById(R.id.loading_panel);
        TestApp.until(() -> panel.getVisibility() == View.GONE);
        // A short page asks for the next one, which comes back empty: let that settle too.
        Thread.sleep(300);
        TestApp.until(() -> panel.getVisibility() == View.GONE);
        MGridView grid = (MGridView) root.findViewById(R.id.grid_listado);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        return titles;
    }

    static List<String> search(iuMenuPrincipal main, String title) throws Exception {
        main.getCustomActionBar().txtTitulo.setText(title);
        main.getCustomActionBar().btnBuscar.performClick();
        return shown(main);
    }

    private static List<String> letter(iuMenuPrincipal main, String letter) throws Exception {
        ViewGroup letters = (ViewGroup) main.findViewById(R.id.ly_botones_letras);
        for (int i = 0; i < letters.getChildCount(); i++)
            if (letters.getChildAt(i) instanceof TextView && letter.equals(((TextView) letters.getChildAt(i)).getText().toString()))
                letters.getChildAt(i).performClick();
        return shown(main);
    }

    /** The main screen opened by the splash, which adds the server's sources.txt to the source filter. */
    private static iuMenuPrincipal throughSplash() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent[] next = new Intent[1];
        TestApp.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        iuMenuPrincipal main = Robolectric.buildActivity(iuMenuPrincipal.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A finger down and up on the view, as a tap; the genre buttons change state on the touch. */
    private static void tap(View v, int times) {
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    @Test
    public void searchesByTitleLetterAndAuthor() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        frgListados search = (frgListados) main.currentSelectedOption.fragment;
        assertEquals(frgListados.Tipo.REMOTO, search.tipo);
        assertEquals(0, search.gridMangas.getCount());

        assertEquals(Arrays.asList("Blue Harbor"), search(main, "harbor"));
        // "#" lists the titles that do not start with a letter.
        assertEquals(Arrays.asList("07 Ghost Street"), letter(main, "#"));
        assertEquals(Arrays.asList("Clockwork Garden"), letter(main, "C"));
        assertEquals(Arrays.asList(), search(main, "no such title"));

        main.getCustomActionBar().btnFiltro.performClick();
        main.getCustomActionBar().txtTitulo.setText("");
        MEditText autor = (MEditText) search.getView().findViewById(R.id.txtAutor);
        // The title and author fields have no text in their layouts, and show the app's font like its other texts.
        for (TextView field : new TextView[]{main.getCustomActionBar().txtTitulo, autor})
            assertEquals("fonts/Roboto-Light.ttf", shadowOf(field.getTypeface()).getFontDescription().getFamilyName());
        autor.setText("tanaka");
        autor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Blue Harbor", "Night Ledger"), shown(main));

        // A row opens the manga's page.
        search.gridMangas.performItemClick(search.gridMangas.getChildAt(1), 1, 1);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(iuMenuManga.class.getName(), page.getComponent().getClassName());
        assertEquals("Night Ledger", Application.getInstance().getMangaActual().titulo);
    }

    @Test
    public void emptyTitlePagesInTheCatalogueWithoutTheExcludedGenres() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        MGridView grid = ((frgListados) main.currentSelectedOption.fragment).gridMangas;
        List<String> first = search(main, "");
        assertEquals("07 Ghost Street", first.get(0));
        assertEquals(50, grid.getCount());

        // Scrolling to the end asks for the next page: the 61 titles but Velvet Nights (ECCHI starts excluded).
        grid.setSelection(49);
        TestApp.until(() -> grid.getCount() == 60);
        grid.setSelection(59);
        List<String> last = shown(main);
        assertEquals("Yokai Tales 55", last.get(last.size() - 1));
        for (int i = 0; i < grid.getCount(); i++)
            assertFalse(((CoreManga) grid.getAdapter().getItem(i)).titulo.contains("Velvet Nights"));
    }

    @Test
    public void genreLanguageAndSourceFilters() throws Exception {
        iuMenuPrincipal main = throughSplash();
        View filters = main.currentSelectedOption.fragment.getView();
        main.getCustomActionBar().btnFiltro.performClick();
        // ACTION one tap: must have; SEINEN two taps: excluded.
        tap(filters.findViewById(R.id.chkACTION), 1);
        tap(filters.findViewById(R.id.chkSEINEN), 2);
        assertEquals(Arrays.asList("Blue Harbor"), search(main, ""));
        // Back to "ignore".
        tap(filters.findViewById(R.id.chkACTION), 2);
        tap(filters.findViewById(R.id.chkSEINEN), 1);

        // Languages follow a header row: EN ES PT FR...; only Night Ledger has a French source.
        ((com.jalnenor.MSpinner) filters.findViewById(R.id.cbIdiomas)).setSelection(4);
        assertEquals(Arrays.asList("Night Ledger"), search(main, ""));
        ((com.jalnenor.MSpinner) filters.findViewById(R.id.cbIdiomas)).setSelection(0);

        // Sources follow the "sources" row in the order of sources.txt: EnglishScans, LectorES, ScanFR.
        ((com.jalnenor.MSpinner) filters.findViewById(R.id.cbFuentes)).setSelection(2);
        assertEquals(Arrays.asList("07 Ghost Street", "Blue Harbor", "Clockwork Garden"), search(main, ""));
    }

    @Test
    public void quickFilterSearchesOneGenreAlone() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        View filters = main.currentSelectedOption.fragment.getView();
        main.getCustomActionBar().btnFiltro.performClick();
        tap(filters.findViewById(R.id.chkACTION), 1);
        // The label beside COMEDY: the other genre buttons are not applied.
        ((ViewGroup) filters.findViewById(R.id.chkCOMEDY).getParent()).getChildAt(1).performClick();
        assertEquals(Arrays.asList("07 Ghost Street", "Blue Harbor"), shown(main));

        // ECCHI is excluded: its label offers the full version instead of searching.
        ((ViewGroup) filters.findViewById(R.id.chkECCHI).getParent()).getChildAt(1).performClick();
        assertEquals(iuMenuActuFull.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("07 Ghost Street", "Blue Harbor"), shown(main));
    }
}
