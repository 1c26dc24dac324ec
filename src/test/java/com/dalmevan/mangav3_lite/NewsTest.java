package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreNoticias;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: the drawer's News (a tall screen, to show a few news rows), with the header carousel, and a chapter's news opening its manga or the chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NewsTest {

    /** The news page as the drawer opens it, the news the splash fetched shown. */
    static MGridView news(iuMenuPrincipal main) throws Exception {
        CoreNoticias.getNoticiasAsync();
        main.findViewById(R.id.lblNoticias).performClick();
        TestApp.until(() -> main.currentSelectedOption.fragment instanceof frgNoticias
                && ((frgNoticias) main.currentSelectedOption.fragment).list != null
                && ((frgNoticias) main.currentSelectedOption.fragment).list.getHeaderViewCount() > 0);
        MGridView list = ((frgNoticias) main.currentSelectedOption.fragment).list;
        TestApp.until(() -> row(list, "07 Ghost Street") != null);
        return list;
    }

    /** The news row whose title is titulo. */
    static View row(ViewGroup list, String titulo) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.lbl_row_noticias_noticia_titulo);
            if (t != null && titulo.equals(t.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void headersAndChapterNewsOpenTheirMangaAndChapter() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        MGridView list = news(main);

        // Carousel: the two blocks of destacados.txt, one dot each; "read" opens the block's link.
        View header = list.findViewById(R.id.pager_cabecera_noticias);
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.pager_frg_visor_imagenes_indicador)).getChildCount());
        View page = ((ViewPager) header).getChildAt(0);
        assertEquals("Blue Harbor", ((TextView) page.findViewById(R.id.lbl_row_cabecera_noticia_titulo)).getText().toString());
        page.findViewById(R.id.btn_row_cabecera_leer).performClick();
        assertEquals(Sistema.source + "app_link_manga.php?manga=1",
                shadowOf(main).getNextStartedActivity().getData().toString());

        // Newest first: the plain news of 2024-03-20 (a link), then chapter 2 of 07 Ghost Street in LectorES.
        View plain = row(list, "Welcome to the test server");
        assertEquals(View.VISIBLE, plain.findViewById(R.id.btn_row_noticias_noticia_link).getVisibility());
        View chapter = row(list, "07 Ghost Street");
        assertEquals("New chapter 2 of LectorES", ((TextView) chapter.findViewById(R.id.lbl_row_noticias_noticia_subtitulo)).getText().toString());

        chapter.findViewById(R.id.lbl_row_noticias_noticia_ver).performClick();
        TestApp.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(iuMenuManga.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("07 Ghost Street", Application.getInstance().getMangaActual().titulo);

        chapter.findViewById(R.id.lbl_row_noticias_noticia_leer).performClick();
        TestApp.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent read = shadowOf(main).getNextStartedActivity();
        CoreCapitulo c = (CoreCapitulo) read.getSerializableExtra(iuMenuVisor.CHAPTER_OBJECT);
        assertEquals(iuMenuVisor.class.getName(), read.getComponent().getClassName());
        assertEquals("5002 2.0 LectorES 07 Ghost Street", c.ID + " " + c.capitulo + " " + c.source.Name + " " + c.source.mangaPadre.titulo);
    }

    @Test
    public void chapterNewsWhoseMangaCannotBeFetchedSaySoAndCanBeTappedAgain() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        View chapter = row(news(main), "07 Ghost Street");
        // The server goes away once the news are shown: nothing listens on port 1 of this machine.
        Sistema.source = "http://localhost:1/datasource/";
        for (int id : new int[]{R.id.lbl_row_noticias_noticia_ver, R.id.lbl_row_noticias_noticia_leer}) {
            View button = chapter.findViewById(id);
            button.performClick();
            assertEquals("Error: Error", Steps.shownMessage());
            TestApp.until(button::isEnabled);
        }
    }
}
