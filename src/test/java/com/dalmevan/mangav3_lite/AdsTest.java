package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnenor.DirectionalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J24, J25: with the ad, crash-reporting and analytics stand-ins the reader opens with ads on and shows no ad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AdsTest {

    @Test
    public void readerOpensWithAdsOnAndNoAd() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        // The main screen set up the ads, on the preferred network.
        assertSame(main, Publicidad.getInstance().act);
        assertEquals(Publicidad.Network.REBMOV, Publicidad.getInstance().network);

        NewsTest.row(NewsTest.news(main), "07 Ghost Street").findViewById(R.id.lbl_row_noticias_noticia_leer).performClick();
        TestApp.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent read = shadowOf(main).getNextStartedActivity();
        ActivityController<iuMenuVisor> controller = Robolectric.buildActivity(iuMenuVisor.class, read).setup();
        iuMenuVisor reader = controller.get();
        DirectionalViewPager pages = (DirectionalViewPager) reader.findViewById(R.id.imagePager);
        // The chapter's 5 pages, and nothing started over the reader.
        TestApp.until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 5);
        assertNull(shadowOf(reader).getNextStartedActivity());
        controller.pause().stop().destroy();
    }
}
