/*
 * Robolectric tests of the manga details activity, iuMenuManga, each reached as a user would reach
 * it: search from the main screen, tap the first row, then build the activity from the intent the
 * main screen started. open waits until the page's data context has a source and its loading panel
 * is gone. The tests then collect visible texts with texts, compare the score with the server's
 * votes through score, and read chapter icons through icon. They cover read state, the
 * similar-titles strip, a source without chapters and the licence block. The class runs on a 320
 * by 800 dp configuration.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.google.gson.JsonObject;
import com.jalnenor.MGridView;
import com.jalnenor.MListView;
import com.jalnenor.MSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J06 and J22: a manga's page, opened from a search row; the licensed block. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class MangaTest {

    /** The page of the first title the search finds, opened by tapping its row; language 0 is "any". */
    static iuMenuManga open(String title, int language) throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        ((MSpinner) main.currentSelectedOption.fragment.getView().findViewById(R.id.cbIdiomas)).setSelection(language);
        SearchTest.search(main, title);
        MGridView grid = ((frgListados) main.currentSelectedOption.fragment).gridMangas;
        // The tap makes the main screen start the details activity; that started intent is taken
        // and built with setup, which runs the page through create, start and resume.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        iuMenuManga page = Robolectric.buildActivity(iuMenuManga.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Both conditions are needed: the data context gets its source, and the loading panel
        // hides once loading ends.
        TestApp.until(() -> page.getDefaultDataContext().get("source") != null && page.findViewById(R.id.loading_panel).getVisibility() == View.GONE);
        return page;
    }

    /** The title the page shows. */
    static String title(iuMenuManga page) {
        // The title is found by position, in the first child of lyContainerData's second child, so
        // reordering that layout breaks this helper.
        return ((TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.lyContainerData)).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    /** The texts of the visible text views under v, in layout order. */
    private static List<String> texts(View v, List<String> into) {
        // Visibility is checked only on text views: a visible text view is a leaf and is not
        // walked into, while a layout is walked whatever its own visibility.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            into.add(((TextView) v).getText().toString());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    @Test
    public void detailsInTheChosenLanguageWithReadState() throws Exception {
        // Chapter 1 of the Spanish source read to its last page, chapter 2 up to page 2.
        c_ConexionesBD.getInstance().getDB().execSQL("insert into marc (mangaid, sourceid, chapter, page, pages) values (?, ?, ?, ?, ?)", new Object[]{1, 2, 1.0, 5, 5});
        c_ConexionesBD.getInstance().getDB().execSQL("insert into marc (mangaid, sourceid, chapter, page, pages) values (?, ?, ?, ?, ?)", new Object[]{1, 2, 2.0, 2, 5});
        // Spanish is the second language of the filter.
        iuMenuManga page = open("harbor", 2);
        TestApp.until(() -> texts(page.findViewById(R.id.scroll_view), new ArrayList<>()).contains("Un joven marinero parte de un tranquilo pueblo portuario en busca del barco que desaparecio con su padre."));
        List<String> shown = texts(page.findViewById(R.id.lyContainerData), new ArrayList<>());
        // The expected score is fetched live from the server, so the test follows whatever votes
        // the server holds; "Last read" is 2.0, the highest marked chapter.
        assertEquals(Arrays.asList("Blue Harbor", "Aiko Tanaka", "Action, Adventure, Comedy, Shounen", "Score: ", score(1), "Last chapter: ", "3.0", "Last read: ", "2.0"), shown);
        // Read behind the last chapter online: red.
        assertEquals(Color.RED, ((TextView) page.findViewById(R.id.lblUltimoLeido)).getCurrentTextColor());
        // Waits until Picasso has set the cover, shown by the drawable's class name.
        TestApp.until(() -> ((ImageView) page.findViewById(R.id.imgCover_menumanga)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // Only the Spanish source, with its chapters newest first: 2 being read, 1 read.
        assertEquals("[ES] LectorES (2)", ((TextView) page.findViewById(R.id.btn_mostrarfuentes)).getText().toString());
        page.findViewById(R.id.btn_iumenumanga_capitulos).performClick();
        MListView chapters = (MListView) page.findViewById(R.id.listCapitulos);
        // Only the Spanish source's two chapters are listed, newest first, so row 0 is 2.0.
        TestApp.until(() -> chapters.getChildCount() == 2);
        // Only the first two texts, number and title, are compared; later texts in the row are
        // ignored.
        assertEquals(Arrays.asList("2.0", "Chapter 2.0"), texts(chapters.getChildAt(0), new ArrayList<>()).subList(0, 2));
        assertEquals(R.drawable.read_pause, icon(chapters.getChildAt(0)));
        assertEquals(Arrays.asList("1.0", "El puerto"), texts(chapters.getChildAt(1), new ArrayList<>()).subList(0, 2));
        assertEquals(R.drawable.read_end, icon(chapters.getChildAt(1)));
    }

    /** The score the server's votes give the manga: points over votes, or 0 without votes. */
    private static String score(int id) {
        // Posts the id to app_getManga.php and takes the first element of the returned array.
        JsonObject manga = new Post().getServerData(new ArrayList<>(Arrays.asList(new BasicNameValuePair("id", String.valueOf(id)))),
                Sistema.source + "app_getManga.php").get(0).getAsJsonObject();
        int votes = manga.get("VOTOS").getAsInt();
        // Example: PUNTUACION 9 with VOTOS 2 gives 4.5, formatted "4.50" in the default locale;
        // zero votes returns "0" instead of dividing by zero.
        return votes == 0 ? "0" : String.format("%.2f", manga.get("PUNTUACION").getAsDouble() / votes);
    }

    private static int icon(View row) {
        // The state icon is the first child of the first child of content_row_checked_list.
        ViewGroup content = (ViewGroup) ((ViewGroup) row.findViewById(R.id.content_row_checked_list)).getChildAt(0);
        // getCreatedFromResId gives the resource the drawable was made from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) content.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void similarTitleOpensItsPageEvenWithoutChapters() throws Exception {
        // Clearing the log means the search at the end sees only this test's lines.
        ShadowLog.clear();
        iuMenuManga page = open("clockwork", 0);
        Similares similar = new Similares(page);
        TestApp.until(() -> similar.titles().equals(Arrays.asList("Paper Lanterns")));
        // Tapping a similar title finishes this page and starts another iuMenuManga, built below
        // from the started intent.
        similar.list.getChildAt(0).performClick();
        assertTrue(page.isFinishing());
        Intent next = shadowOf(page).getNextStartedActivity();
        iuMenuManga other = Robolectric.buildActivity(iuMenuManga.class, next).setup().get();
        TestApp.until(() -> other.getDefaultDataContext().get("source") != null && other.findViewById(R.id.loading_panel).getVisibility() == View.GONE);
        assertEquals("Paper Lanterns", title(other));
        // The source has no chapters: the list stays empty, after the code's retries, and the page is usable.
        assertEquals("[EN] EnglishScans", ((TextView) other.findViewById(R.id.btn_mostrarfuentes)).getText().toString());
        // getCount is the adapter's count, so it proves the list has no items, not just no
        // laid-out rows.
        assertEquals(0, ((MListView) other.findViewById(R.id.listCapitulos)).getCount());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MangaWorld"))
            logged |= item.msg.contains("numero maximo de capitulos");
        assertTrue(logged);
    }

    /** The horizontal list of similar titles. */
    private static class Similares {
        /**
         * titles reads only the laid-out children of this RecyclerView.
         */
        final android.support.v7.widget.RecyclerView list;

        Similares(iuMenuManga page) {
            list = (android.support.v7.widget.RecyclerView) page.findViewById(R.id.listSimilares);
        }

        List<String> titles() {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.mTextView01)).getText().toString());
            return titles;
        }
    }

    @Test
    public void licensedMangaShowsTheLicenceInsteadOfChapters() throws Exception {
        iuMenuManga page = open("ledger", 0);
        // A licensed manga hides the chapters block and shows bloqueo_white on the chapters
        // button, whose tap opens the "licencia" fragment.
        assertEquals(View.GONE, page.findViewById(R.id.rootCapitulos).getVisibility());
        assertEquals(R.drawable.bloqueo_white, shadowOf(((ImageView) page.findViewById(R.id.btn_iumenumanga_capitulos)).getDrawable()).getCreatedFromResId());
        page.findViewById(R.id.btn_iumenumanga_capitulos).performClick();
        TestApp.until(() -> page.getSupportFragmentManager().findFragmentByTag("licencia") != null);
        View licence = page.getSupportFragmentManager().findFragmentByTag("licencia").getView();
        assertEquals("Night Ledger is licensed in your country by North Press", ((TextView) licence.findViewById(R.id.lbl_iu_licencia)).getText().toString());
        licence.findViewById(R.id.btn_iu_licencia).performClick();
        // The link is started through the Application, not the page, so the started intent is read
        // from the application's shadow.
        Intent web = shadowOf(Application.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the end is compared because the host comes from Sistema.source.
        assertTrue(web.getDataString(), web.getDataString().endsWith("/datasource/app_link_manga.php?manga=3"));
    }
}
