/*
 * Robolectric tests that drive the main screen's drawer and custom action bar. They check which
 * fragment fills the content frame, what the notification banner and the list extras show, how
 * search rows are marked, and that a row style picked from the options list survives a rerun of
 * Application.onCreate. The helper open clicks a drawer item, waits until the frame holds the
 * fragment the screen records as current, then idles the main looper so delayed work runs. shown
 * and marks build on open to turn the frame into a compact string for assertEquals. Login, search
 * and database set-up come from TestApp, FavouritesTest and SearchTest.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.jalnenor.MGridView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J02 and J03: the drawer's items open their screens; the chosen row style stays after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The wait compares instances, not classes, so a fragment of the same type still attached from
     * an earlier visit does not end it; the class is returned only after the new instance is in
     * the frame.
     */
    private static Class<?> open(iuMenuPrincipal main, int item) throws Exception {
        main.findViewById(item).performClick();
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == main.currentSelectedOption.fragment);
        // A screen closes the drawer 350 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.currentSelectedOption.fragment.getClass();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        // Each call waits for its own fragment, so this sequence also checks switching from each
        // screen straight to the next.
        assertSame(FragmentTops.class, open(main, R.id.lblTopVotados));
        assertSame(frgNoticias.class, open(main, R.id.lblNoticias));
        assertSame(frgDownloads.class, open(main, R.id.lblDownloads));
        assertSame(frgConfiguracion.class, open(main, R.id.lyConfiguracion));
        // Favourites uses frgListados, the same class as the search screen.
        assertSame(frgListados.class, open(main, R.id.lblFavorito));
        // A screen shown before shows again.
        assertSame(FragmentTops.class, open(main, R.id.lblTopVotados));
    }

    /** Opens a drawer item: the screen in the content frame, the banner's and the list extras' visibility, the titles it lists. */
    private static String shown(iuMenuPrincipal main, int item) throws Exception {
        String screen = open(main, item).getSimpleName();
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.content_frame);
        // The current screen's view must be the frame's last child, the one drawn on top; a screen
        // left behind underneath would fail this.
        assertSame(main.currentSelectedOption.fragment.getView(), frame.getChildAt(frame.getChildCount() - 1));
        MGridView grid = (MGridView) frame.findViewById(R.id.grid_listado);

        // Only list screens have grid_listado; for the others the string ends in a bare space, as
        // in "frgConfiguracion 8 8 ".
        if (grid != null)
            TestApp.until(() -> grid.getChildCount() > 0);
        // Example: "frgListados 8 0 Blue Harbor;" is the screen name, banner visibility 8, lyaux
        // visibility 0, then the titles from FavouritesTest.titles.
        return screen + " " + main.findViewById(R.id.notification).getVisibility() + " " + main.findViewById(R.id.lyaux).getVisibility()
                + " " + (grid == null ? "" : FavouritesTest.titles(grid));
    }

    @Test
    public void screensShownAgainShowWhatTheyHoldWithTheirOwnExtras() throws Exception {
        // The email is kept so the finally block can log out even when an assertion fails, and
        // later tests start logged out.
        String email = FavouritesTest.login();
        try {
            iuMenuPrincipal main = TestApp.mainScreen();
            FavouritesTest.addBlueHarbor(main);
            // 0 = VISIBLE, 8 = GONE.
            assertEquals("frgConfiguracion 8 8 ", shown(main, R.id.lyConfiguracion));
            // Configuracion opens first with both extras GONE; search and then favourites must
            // each bring lyaux back and list the one favourite.
            assertEquals("frgListados 8 0 Blue Harbor;", shown(main, R.id.lblBuscar));
            assertEquals("frgListados 8 0 Blue Harbor;", shown(main, R.id.lblFavorito));
        } finally {
            FavouritesTest.logout(email);
        }
    }

    /** The row marks of the drawn titles: N for the new-chapter label, F for the star. */
    private static String marks(iuMenuPrincipal main) {
        MGridView grid = (MGridView) main.currentSelectedOption.fragment.getView().findViewById(R.id.grid_listado);
        StringBuilder marks = new StringBuilder();
        // Only rows the grid has laid out are children, so the string covers the drawn rows alone;
        // the test below therefore uses startsWith.
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.view.View row = grid.getChildAt(i);
            marks.append(((android.widget.TextView) row.findViewById(R.id.textView1)).getText())
                    .append(row.findViewById(R.id.lbl_manga_nuevocap).getVisibility() == 0 ? " N" : "")
                    .append(row.findViewById(R.id.row_manga_fav).getVisibility() == 0 ? " F" : "").append(";");
        }
        return marks.toString();
    }

    @Test
    public void searchShownAgainMarksOnlyTheRowsThatHaveTheirMarks() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        // A new-chapter alert for Blue Harbor, as NotifyService stores it.
        c_ConexionesBD.getInstance().ExecuteNonQuery("insert into notificacion (mangaid) values(1)");
        open(main, R.id.lyConfiguracion);
        open(main, R.id.lblBuscar);
        // An empty query lists every title, so neighbouring rows without an alert are drawn too.
        SearchTest.search(main, "");
        String marks = marks(main);
        assertTrue(marks, marks.startsWith("07 Ghost Street;Blue Harbor N;Clockwork Garden;"));
    }

    @Test
    public void chosenRowStyleIsKeptAcrossARestart() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        ListView options = (ListView) main.getCustomActionBar().findViewById(R.id.listOpciones);
        // The fourth option, the big styled rows.
        options.performItemClick(null, 3, 3);
        // Waiting for the saved preference makes sure the restart below reads the stored value.
        TestApp.until(() -> frgConfiguracion.getPreferences().getInt("lastRowDisplaySelected", -1) == Application.ROW_STYLED2);

        // Rerunning onCreate stands in for a restart: it must load the saved style into Sistema,
        // and a new main screen's grid must then inflate row_manga_fashion2.
        Application.getInstance().onCreate();
        assertEquals(Application.ROW_STYLED2, com.dalmevan.mangav3_lite.masters.Sistema.lastRowDisplaySelected);
        iuMenuPrincipal again = TestApp.mainScreen();
        MGridView grid = (MGridView) again.currentSelectedOption.fragment.getView().findViewById(R.id.grid_listado);
        assertEquals(R.layout.row_manga_fashion2, grid.getItemView());
    }

    @Test
    public void actionBarOptionsSetToNoListLeaveItsButtonAsItWas() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        View button = main.getCustomActionBar().findViewById(R.id.btnOptions);
        // The visibility is recorded first, so the test holds whether the button started shown or
        // hidden.
        int shown = button.getVisibility();
        main.getCustomActionBar().setOpciones(null);
        // Idling runs any work setOpciones posted, so a deferred change to the button would show
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, button.getVisibility());
    }
}
