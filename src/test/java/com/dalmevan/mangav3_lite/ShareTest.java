package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J18: a manga shared as a link, opened from that link and from a home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp")
public class ShareTest {

    /** Starts the page with the intent and waits until it shows a manga. */
    private static ActivityController<iuMenuManga> start(Intent intent) throws Exception {
        ActivityController<iuMenuManga> controller = Robolectric.buildActivity(iuMenuManga.class, intent).setup();
        TestApp.until(() -> controller.get().getDefaultDataContext().get("source") != null);
        return controller;
    }

    @Test
    public void sharedLinkAndShortcutOpenTheManga() throws Exception {
        iuMenuManga shared = MangaTest.open("clockwork", 0);
        shared.findViewById(R.id.lbl_iumenumanga_share).performClick();
        Intent chooser = shadowOf(shared).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Download MangaWorld!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("http://linkhost.example/datasource/app_link_manga.php?manga=2", link);

        // Pin: the launcher gets a shortcut named after the manga, and the app goes to the home screen.
        TestApp.until(() -> ((ImageView) shared.findViewById(R.id.imgCover_menumanga)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        shared.findViewById(R.id.lbl_iumenumanga_pin).performClick();
        Intent install = null;
        for (Intent i : shadowOf(Application.getInstance()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
                install = i;
        assertEquals("Clockwork Garden", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertTrue(shadowOf(shared).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // The app claims the link; another manga is chosen in the app, and the link still opens Clockwork Garden.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(iuMenuManga.class.getName(), Application.getInstance().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MangaTest.open("harbor", 0);
        ActivityController<iuMenuManga> fromLink = start(view);
        assertEquals("Clockwork Garden", MangaTest.title(fromLink.get()));

        // A link to another manga, opened while this page shows, replaces it.
        fromLink.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://linkhost.example/datasource/app_link_manga.php?manga=1")));
        TestApp.until(() -> MangaTest.title(fromLink.get()).equals("Blue Harbor"));
        // Its synopsis comes from the server after the page shows it, and then replaces the old one.
        TestApp.until(() -> Steps.texts(fromLink.get().findViewById(R.id.scroll_view)).contains("A young sailor sets out"));

        assertEquals("Clockwork Garden", MangaTest.title(start(shortcut).get()));
    }

    @Test
    public void shortcutTappedAgainWhileItsMangaLoadsOpensIt() throws Exception {
        // A new install: no manga has been current yet.
        assertNull(Application.getInstance().getMangaActual());
        Intent shortcut = new Intent(Application.getContext(), iuMenuManga.class).putExtra("SHORTCUT", 101);
        ActivityController<iuMenuManga> controller = Robolectric.buildActivity(iuMenuManga.class, shortcut).create();
        controller.newIntent(shortcut);
        controller.start().resume().visible();
        TestApp.until(() -> controller.get().getDefaultDataContext().get("source") != null);
        assertEquals("Blue Harbor", MangaTest.title(controller.get()));
    }
}
