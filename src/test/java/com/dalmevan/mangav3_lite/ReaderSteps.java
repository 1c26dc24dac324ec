package com.dalmevan.mangav3_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.CoreSources;
import com.dalmevan.mangav3_lite.masters.corePagina;
import com.dalmevan.mangav3_lite.masters.downloads.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * Steps of the reading tests (J07, J08, J11): the manga page and the reader opened as the app opens
 * them, the page the reader shows, read from the drawn screen (the stand-in server's page n is a
 * flat grey, 0xE1 for page 1 and 30 darker for each next page), and swipes.
 * The classes using it run with native graphics, so that drawing the screen gives its real pixels.
 */
final class ReaderSteps {

    /** The manga page of the catalogue's manga id, as a list row opens it, with its chapters shown. */
    static iuMenuManga mangaPage(int id) throws Exception {
        Application.getInstance().setMangaActual(CoreManga.getMangaOnline(id, null));
        iuMenuManga page = Robolectric.buildActivity(iuMenuManga.class, new Intent().putExtra("idioma", -1)).setup().get();
        TestApp.until(() -> page.getDefaultDataContext().get("source") != null);
        return page;
    }

    static CoreCapitulo chapter(iuMenuManga page, float number) {
        for (CoreCapitulo c : ((CoreSources) page.getDefaultDataContext().get("source")).capitulos)
            if (c.capitulo == number)
                return c;
        throw new AssertionError("no chapter " + number);
    }

    /** Taps the chapter's row on the manga page and opens the reader it starts. */
    static ActivityController<iuMenuVisor> tapChapter(iuMenuManga page, float number) throws Exception {
        ListView list = (ListView) page.findViewById(R.id.listCapitulos);
        CoreCapitulo chapter = chapter(page, number);
        List<corePagina> before = chapter.imagenes;
        int row = ((CoreSources) page.getDefaultDataContext().get("source")).capitulos.indexOf(chapter);
        list.performItemClick(list.getChildAt(row), row, row);
        ActivityController<iuMenuVisor> reader = open(shadowOf(page).getNextStartedActivity());
        // A chapter read before shows its pages at once, then again when the server's list arrives.
        TestApp.until(() -> chapter.imagenes != before);
        shown(reader.get());
        return reader;
    }

    /** Starts the reader with this intent and waits until it shows a page. */
    static ActivityController<iuMenuVisor> open(Intent intent) throws Exception {
        ActivityController<iuMenuVisor> reader = Robolectric.buildActivity(iuMenuVisor.class, intent).setup();
        shown(reader.get());
        return reader;
    }

    /** Queues the chapter as its download button does and runs the download service until it is done. */
    static Notification download(CoreCapitulo chapter) throws Exception {
        chapter.StartDownload();
        Robolectric.buildService(DownloadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String text = chapter.source.mangaPadre.titulo + "  (" + chapter.capitulo + ")";
        Notification[] done = new Notification[1];
        TestApp.until(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (text.equals(String.valueOf(shadowOf(n).getContentText())))
                    done[0] = n;
            return done[0] != null;
        });
        return done[0];
    }

    static CustomViewPager pager(iuMenuVisor reader) {
        return (CustomViewPager) reader.findViewById(R.id.imagePager);
    }

    /** The view of the pager's current page (the one whose slot the pager is scrolled to). */
    static ViewGroup currentPage(iuMenuVisor reader) {
        CustomViewPager pager = pager(reader);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX() && pager.getChildAt(i).getWidth() > 0)
                return (ViewGroup) pager.getChildAt(i);
        return null;
    }

    /** The number of the page drawn in the middle of the screen, once its image has loaded. */
    static int shown(iuMenuVisor reader) throws Exception {
        TestApp.until(() -> {
            frame(reader);
            ViewGroup page = currentPage(reader);
            return page != null && ((MPhotoView) page.findViewById(R.id.visor)).getDrawable() != null;
        });
        // Picasso fades a page in from the network for 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bitmap screen = frame(reader);
        int grey = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) & 0xff;
        return Math.round((0xE1 - grey) / 30f) + 1;
    }

    /** The chapter button (previous or next) on the current page, or null. */
    static Button chapterButton(iuMenuVisor reader) {
        ViewGroup page = currentPage(reader);
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof Button && page.getChildAt(i).getId() == View.NO_ID)
                return (Button) page.getChildAt(i);
        return null;
    }

    /** Drags a finger across the middle of the screen by (dx, dy) and lets the pager settle. */
    static void swipe(iuMenuVisor reader, float dx, float dy) {
        View root = reader.getWindow().getDecorView();
        float x = root.getWidth() / 2f - dx / 2, y = root.getHeight() / 2f - dy / 2;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(reader);
    }

    /** Runs the main looper and draws frames for 2 s, so that scrolls and animations end. */
    static void settle(iuMenuVisor reader) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            frame(reader);
        }
    }

    /** Draws the reader's window, as a frame on the screen would. */
    private static Bitmap frame(iuMenuVisor reader) {
        View root = reader.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }
}
