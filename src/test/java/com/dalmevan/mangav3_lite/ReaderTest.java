package com.dalmevan.mangav3_lite;

import static com.dalmevan.mangav3_lite.ReaderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.DirectionalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.zip.ZipFile;

/** J07: reading a chapter, opened from the manga page or from a finished download's notification. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    private static String title(iuMenuVisor reader) {
        return ((TextView) reader.findViewById(R.id.lbl_iumenuvisor_Capitulo)).getText().toString();
    }

    @Test
    public void readsAChapterOpenedFromTheMangaPage() throws Exception {
        iuMenuManga page = mangaPage(1);
        iuMenuVisor reader = tapChapter(page, 1).get();
        assertEquals("[1.0] The Harbor", title(reader));
        assertEquals(1, shown(reader));
        // Left to right: a finger moving to the left turns to the next page.
        swipe(reader, -200, 0);
        assertEquals(2, shown(reader));
        swipe(reader, 200, 0);
        assertEquals(1, shown(reader));
        assertNull(chapterButton(reader));

        // A tap on the page shows the thumbnails; a tap on the last one jumps to that page.
        currentPage(reader).performClick();
        settle(reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lyInferior).getVisibility());
        RecyclerView thumbs = (RecyclerView) reader.findViewById(R.id.list_images);
        View last = thumbs.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("5", ((TextView) last.findViewById(R.id.lbl_row_pagina_pagina)).getText().toString());
        last.findViewById(R.id.img_row_pagina_img).performClick();
        settle(reader);
        assertEquals(5, shown(reader));

        // The last page offers the next chapter, whose first page offers the previous one.
        chapterButton(reader).performClick();
        iuMenuVisor next = open(shadowOf(reader).getNextStartedActivity()).get();
        assertEquals("[2.0] Chapter 2.0", title(next));
        assertEquals(1, shown(next));
        assertEquals(next.getString(R.string.capitulo) + "\n1.0", chapterButton(next).getText().toString());
    }

    /** Position i of the pager shows page i+1 left to right, and the i-th page from the end right to left. */
    private static void assertPageOrder(iuMenuVisor reader, boolean rightToLeft) throws Exception {
        int n = pager(reader).getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            pager(reader).setCurrentItem(i, false);
            assertEquals(rightToLeft ? n - i : i + 1, shown(reader));
        }
    }

    private static void turnDirection(iuMenuVisor reader, boolean rightToLeft) {
        reader.findViewById(R.id.btn_iumenuvisor_invertir_lectura).performClick();
        settle(reader);
        TextView button = (TextView) reader.findViewById(R.id.btn_iumenuvisor_invertir_lectura);
        assertEquals(reader.getString(rightToLeft ? R.string.rl : R.string.lr), button.getText().toString());
        assertEquals(rightToLeft, reader.getSharedPreferences("Manga World", Context.MODE_PRIVATE).getBoolean("InvertirLectura", !rightToLeft));
    }

    /**
     * Turns the device to landscape while the reader is open (it handles the change itself). The new
     * configuration is the reader's own turned: Robolectric's application one also differs in locale.
     */
    private static void rotate(ActivityController<iuMenuVisor> reader) {
        Configuration config = new Configuration(reader.get().getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        config.orientation = land.orientation;
        config.screenWidthDp = land.screenWidthDp;
        config.screenHeightDp = land.screenHeightDp;
        reader.configurationChange(config);
        settle(reader.get());
    }

    @Test
    public void pagesThatComeAfterTheReaderClosedAreNotHandedToIt() throws Exception {
        ActivityController<iuMenuVisor> reader = tapChapter(mangaPage(1), 1);
        // The answer to a reload is handed over on the main thread, after the reader has closed:
        // running the hand-over must not fail.
        Application.getInstance().getCapituloActual().getImages(false, true);
        reader.get().finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageOrderInEachDirectionAndOrientation() throws Exception {
        iuMenuManga page = mangaPage(1);
        ActivityController<iuMenuVisor> controller = tapChapter(page, 1);
        iuMenuVisor reader = controller.get();
        assertEquals(DirectionalViewPager.HORIZONTAL, pager(reader).getOrientation());
        assertPageOrder(reader, false);
        turnDirection(reader, true);
        assertPageOrder(reader, true);

        rotate(controller);
        assertEquals(DirectionalViewPager.VERTICAL, pager(reader).getOrientation());
        assertPageOrder(reader, true);
        turnDirection(reader, false);
        assertPageOrder(reader, false);

        // The direction is remembered, and the reader reopens on the page it was closed at.
        turnDirection(reader, true);
        pager(reader).setCurrentItem(3, false);
        assertEquals(2, shown(reader));
        reader.finish();
        reader = tapChapter(page, 1).get();
        assertEquals(reader.getString(R.string.rl), ((TextView) reader.findViewById(R.id.btn_iumenuvisor_invertir_lectura)).getText().toString());
        assertEquals(2, shown(reader));
        assertEquals(3, pager(reader).getCurrentItem());
    }

    @Test
    public void readsADownloadedChapterFromItsNotification() throws Exception {
        iuMenuManga page = mangaPage(1);
        download(chapter(page, 1));
        Notification done = download(chapter(page, 2));
        iuMenuVisor reader = open(shadowOf(done.contentIntent).getSavedIntent()).get();

        // The pages are the files of the chapter's archive, unpacked beside it.
        File manga = new File(Sistema.rutaMangas, "Blue_Harbor");
        try (ZipFile zip = new ZipFile(new File(manga, "2.0.ZIP"))) {
            assertEquals(zip.size(), pager(reader).getAdapter().getCount());
        }
        assertEquals("file:" + manga + "/2.0_temp/01.jpg", Application.getInstance().getCapituloActual().imagenes.get(0).url);
        assertEquals(1, shown(reader));

        // The previous chapter, downloaded too, opens offline from the first page.
        chapterButton(reader).performClick();
        ActivityController<iuMenuVisor> previous = open(shadowOf(reader).getNextStartedActivity());
        assertEquals("[1.0] 1.0.ZIP", title(previous.get()));
        assertEquals(1, shown(previous.get()));

        // Closing the reader removes the unpacked pages, not the archive.
        previous.get().finish();
        previous.pause().stop().destroy();
        assertFalse(new File(manga, "1.0_temp").exists());
        assertTrue(new File(manga, "1.0.ZIP").exists());
    }

    @Test
    public void signalIconFollowsTheNetwork() throws Exception {
        ActivityController<iuMenuVisor> reader = tapChapter(mangaPage(1), 1);
        android.widget.ImageView signal = (android.widget.ImageView) reader.get().findViewById(R.id.btn_iumenuvisor_signal);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, R.drawable.ic_network_wifi_black},
                {ConnectivityManager.TYPE_MOBILE, R.drawable.ic_network_cell_black}, {-1, R.drawable.ic_info_outline_black}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    c[0], 0, true, NetworkInfo.State.CONNECTED));
            reader.pause().resume();
            assertEquals(c[1], shadowOf(signal.getDrawable()).getCreatedFromResId());
        }
        reader.pause().stop().destroy();
    }
}
