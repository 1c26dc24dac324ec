/*
 * Tests of the two Top lists shown in the main screen's content frame. The view-count list is
 * checked for order, for paging from 50 rows to 61 when the last row is selected, and for a row
 * click starting iuMenuManga with that manga made current. A five-star vote is posted to the
 * server before the rating list is opened, and the list is checked for descending score with that
 * manga at 5.0.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J05: the Top-100 lists by views and by rating; a row opens the manga. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class TopsTest {

    /**
     * Clicks the list entry, waits until the content frame holds the fragment the main screen
     * marks as current, lets a second of looper time pass, then waits for the grid to lay out
     * rows.
     */
    private static MGridView open(iuMenuPrincipal main, int item) throws Exception {
        main.findViewById(item).performClick();
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == main.currentSelectedOption.fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MGridView grid = ((FragmentTops) main.currentSelectedOption.fragment).grid;
        TestApp.until(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Reads the titles of the first rows from the grid's child views, so only rows already laid
     * out can be read.
     */
    private static List<String> titles(MGridView grid, int rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows; i++)
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        return titles;
    }

    @Test
    public void mostViewedPagesInAndARowOpensItsManga() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        MGridView grid = open(main, R.id.lblTopVistos);
        // The rows come most read first (other tests' reads move titles up).
        for (int i = 1; i < 5; i++)
            assertTrue(((CoreManga) grid.getAdapter().getItem(i - 1)).lecturas >= ((CoreManga) grid.getAdapter().getItem(i)).lecturas);
        // The first page has 50 rows; selecting the last one loads more, up to 61.
        assertEquals(50, grid.getCount());
        grid.setSelection(49);
        TestApp.until(() -> grid.getCount() == 61);

        // Scrolling back to the top makes child 2 the third item, so the click and the title refer
        // to the same row.
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        String third = titles(grid, 3).get(2);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(iuMenuManga.class.getName(), page.getComponent().getClassName());
        assertEquals(third, Application.getInstance().getMangaActual().titulo);
    }

    @Test
    public void bestRatedComesInScoreOrder() throws Exception {
        // A reader gives Paper Lanterns five stars.
        ArrayList<BasicNameValuePair> voto = new ArrayList<>(Arrays.asList(new BasicNameValuePair("usuario", "tops" + System.nanoTime() + "@test.example"),
                new BasicNameValuePair("mangaid", "6"), new BasicNameValuePair("puntos", "5.0")));
        // The vote goes straight to app_vote.php with a user made unique by nanoTime, so each run
        // counts as a new voter.
        new Post().getServerString(voto, Sistema.source + "app_vote.php");

        iuMenuPrincipal main = TestApp.mainScreen();
        MGridView grid = open(main, R.id.lblTopVotados);
        grid.setSelection(49);
        TestApp.until(() -> grid.getCount() == 61);
        List<String> rated = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            CoreManga manga = (CoreManga) grid.getAdapter().getItem(i);
            rated.add(manga.titulo);
            if (i > 0)
                assertTrue(manga.titulo, score((CoreManga) grid.getAdapter().getItem(i - 1)) >= score(manga));
        }
        // The tolerance is zero: the score must be exactly 5.0.
        assertEquals(5.0, score((CoreManga) grid.getAdapter().getItem(rated.indexOf("Paper Lanterns"))), 0);
    }

    /**
     * The score is text that may use a decimal comma, as in "4,5", which becomes 4.5 before
     * parsing.
     */
    private static double score(CoreManga manga) {
        return Double.parseDouble(manga.puntuacion.replace(',', '.'));
    }
}
