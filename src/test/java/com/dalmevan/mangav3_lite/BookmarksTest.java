package com.dalmevan.mangav3_lite;

import static com.dalmevan.mangav3_lite.ReaderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J08: the page reached is kept and shown again; chapters show read, reading or unread; "forget last read". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {

    /**
     * Back from the reader to the manga page, which gets the reader's result. Back ends in finish(), called
     * here: under Robolectric (SDK 35) onBackPressed does not reach the reader's own finish().
     */
    private static void back(iuMenuManga page, iuMenuVisor reader) {
        reader.finish();
        shadowOf(page).receiveResult(new Intent(page, iuMenuVisor.class), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawable shown at the start of the chapter's row. */
    private static int icon(iuMenuManga page, float chapter) {
        ListView list = (ListView) page.findViewById(R.id.listCapitulos);
        int row = ((CoreSources) page.getDefaultDataContext().get("source")).capitulos.indexOf(chapter(page, chapter));
        ViewGroup content = (ViewGroup) list.getChildAt(row).findViewById(R.id.content_row_checked_list);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String lastRead(iuMenuManga page) {
        return ((TextView) page.findViewById(R.id.lblUltimoLeido)).getText().toString();
    }

    /** Page (zero-based) and index of the last page kept for the chapter of manga 1. */
    private static String bookmark(String chapter) {
        return c_ConexionesBD.getInstance().ExecuteEscalar("select page || '/' || pages from marc where mangaid = 1 and chapter = " + chapter);
    }

    @Test
    public void pageReachedIsKeptAndShownAgain() throws Exception {
        iuMenuManga page = mangaPage(1);
        assertEquals(R.drawable.read, icon(page, 1));
        iuMenuVisor reader = tapChapter(page, 1).get();
        swipe(reader, -200, 0);
        swipe(reader, -200, 0);
        assertEquals(3, shown(reader));
        assertEquals("2/4", bookmark("1"));
        back(page, reader);
        assertEquals(R.drawable.read_pause, icon(page, 1));
        assertEquals(R.drawable.read, icon(page, 2));
        assertEquals("1.0", lastRead(page));

        // Reopened, the chapter shows the page reached; closed on its last page, it is read.
        reader = tapChapter(page, 1).get();
        assertEquals(3, shown(reader));
        pager(reader).setCurrentItem(4, false);
        assertEquals(5, shown(reader));
        back(page, reader);
        assertEquals("4/4", bookmark("1"));
        assertEquals(R.drawable.read_end, icon(page, 1));

        reader = tapChapter(page, 2).get();
        swipe(reader, -200, 0);
        back(page, reader);
        assertEquals(R.drawable.read_pause, icon(page, 2));
        assertEquals("2.0", lastRead(page));

        // Forgetting the last read removes the bookmark of the highest chapter only.
        page.findViewById(R.id.lbl_iumenumanga_olvidarUltimoLeido).performClick();
        assertEquals("1.0", lastRead(page));
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from marc where mangaid = 1 and chapter = 2"));
        assertEquals("4/4", bookmark("1"));
        assertEquals(1, shown(tapChapter(page, 2).get()));
    }
}
