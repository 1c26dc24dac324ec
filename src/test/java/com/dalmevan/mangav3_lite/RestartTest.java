/*
 * Clears Application's user, manga and chapter fields by reflection, much as a new process starts,
 * then checks what the app brings back. The test logs in, adds a favourite and opens the reader
 * from the news so that a chapter is current. After one clear it checks the restored manga,
 * chapter and user, the source's alarm callback and the favourites. After a second clear it opens
 * the manga page with no manga set and checks its sources and chapters.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** J26: the current manga, chapter and user come back from BD_PATH once the process has lost them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RestartTest {

    /** What a new process has: Application's fields empty (BD_PATH's files kept). */
    static void restart() throws Exception {
        // Fields are looked up by name, so renaming one makes getDeclaredField throw and fails the
        // test; setAccessible lets the write pass whatever the field's access.
        for (String name : new String[]{"user", "MangaActual", "capituloActual"}) {
            Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(Application.getInstance(), null);
        }
    }

    @Test
    public void currentMangaChapterAndUserSurviveARestart() throws Exception {
        // The returned email is kept for the user check and for the logout at the end.
        String email = FavouritesTest.login();
        try {
            iuMenuPrincipal main = TestApp.mainScreen();
            FavouritesTest.addBlueHarbor(main);
            // The reader, opened from the news, makes chapter 2 of 07 Ghost Street the current one.
            NewsTest.row(NewsTest.news(main), "07 Ghost Street").findViewById(R.id.lbl_row_noticias_noticia_leer).performClick();
            // The news row's button starts the reader later, so the test waits until an intent is
            // queued before taking it.
            TestApp.until(() -> shadowOf(main).peekNextStartedActivity() != null);
            // The reader is taken through pause, stop and destroy, so it has closed before the
            // fields are cleared.
            Robolectric.buildActivity(iuMenuVisor.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();

            restart();
            assertEquals("07 Ghost Street", Application.getInstance().getMangaActual().titulo);
            // The manga is back at once, but the chapter only after a wait.
            TestApp.until(() -> Application.getInstance().getCapituloActual() != null);
            CoreCapitulo c = Application.getInstance().getCapituloActual();
            // Id, number and source name are joined into one string, so a single assertion checks
            // all three.
            assertEquals("5002 2.0 LectorES", c.ID + " " + c.capitulo + " " + c.source.Name);
            assertEquals(email, Application.getInstance().getCurrentUser().eMail);
            // The restored chapter's source still turns its new-chapter alarm.
            CoreSources[] turned = new CoreSources[1];
            c.source.AddSourceNotification(s -> turned[0] = s);
            // This passes only when the callback gets the restored chapter's own source object,
            // not an equal copy.
            TestApp.until(() -> turned[0] == c.source);
            // The restored user's favourites are known again.
            TestApp.until(() -> Application.getInstance().getCurrentUser().favoritos != null && Application.getInstance().getCurrentUser().favoritos.size() == 1);
            iuMenuManga linked = Robolectric.buildActivity(iuMenuManga.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Sistema.source + "app_link_manga.php?manga=1"))).setup().get();
            TestApp.until(() -> linked.findViewById(R.id.lbl_iumenumanga_add_favorito) != null);
            assertEquals("Remove from favourites", ((TextView) linked.findViewById(R.id.lbl_iumenumanga_add_favorito)).getText().toString());

            // Android restarts the app on the manga page: it lists the restored manga's sources and chapters.
            restart();
            // No manga is set and idioma is -1, so the page must rely on the restored manga alone.
            iuMenuManga page = Robolectric.buildActivity(iuMenuManga.class,
                    new Intent(Application.getContext(), iuMenuManga.class).putExtra("idioma", -1)).setup().get();
            MListView chapters = (MListView) page.findViewById(R.id.listCapitulos);
            TestApp.until(() -> chapters.getChildCount() > 0);
            assertEquals("EnglishScans", ((CoreSources) page.getDefaultDataContext().get("source")).Name);
            assertEquals("3.0 Storm Warning 0.0 Download Select 2.0 Chapter 2.0 0.0 Download Select 1.0 The Harbor 0.0 Download Select",
                    Steps.texts(chapters).trim());
        } finally {
            // In finally, so the account is logged out even when an assertion fails.
            FavouritesTest.logout(email);
        }
    }
}
