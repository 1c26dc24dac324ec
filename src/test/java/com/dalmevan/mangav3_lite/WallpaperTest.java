/*
 * Tests that tapping the manga page's header asks before changing the wallpaper: No leaves the
 * wallpaper untouched, and Yes sets the header's own bitmap and shows a toast. RecordedWallpaper
 * is registered as the shadow of WallpaperManager through the Config annotation, so the bitmap the
 * app sets can be read back.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J19: the manga's header set as wallpaper after a confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp", shadows = WallpaperTest.RecordedWallpaper.class)
public class WallpaperTest {

    /**
     * Stands in for Robolectric's own shadow of WallpaperManager, which cannot load on SDK 35 (it names
     * android.app.wallpaper.WallpaperDescription, a later SDK's class): keeps the bitmap the app sets.
     */
    @Implements(WallpaperManager.class)
    public static class RecordedWallpaper {
        /**
         * Static because getInstance builds a new manager on every call; the test resets it before
         * use.
         */
        static Bitmap bitmap;

        @Implementation
        protected static WallpaperManager getInstance(Context context) {
            // Builds the manager through reflection, without the system service behind it.
            return ReflectionHelpers.callConstructor(WallpaperManager.class);
        }

        @Implementation
        protected void setBitmap(Bitmap set) {
            bitmap = set;
        }
    }

    @Test
    public void headerBecomesTheWallpaperOnlyAfterYes() throws Exception {
        iuMenuManga page = MangaTest.open("harbor", 0);
        ImageView header = (ImageView) page.findViewById(R.id.iv_zoom);
        // Waits for Picasso's drawable, so the header holds the loaded image and not a
        // placeholder.
        TestApp.until(() -> header.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // Clears any bitmap left from earlier so that the null check below tests only this run.
        RecordedWallpaper.bitmap = null;

        header.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set this image as wallpaper?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.until(() -> !ask.isShowing());
        assertNull(RecordedWallpaper.bitmap);

        header.performClick();
        AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.until(() -> !yes.isShowing());
        // assertSame requires the exact bitmap object the header shows, not a copy.
        assertSame(((BitmapDrawable) header.getDrawable()).getBitmap(), RecordedWallpaper.bitmap);
        assertEquals("Wallpaper updated ;)", ShadowToast.getTextOfLatestToast());
    }
}
