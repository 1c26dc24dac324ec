/*
 * When NotifyService finds a newer version in version.txt on the server, the main screen starts
 * frgNew. The test builds that activity and checks that its WebView gets the page after
 * version.txt's first line and that its text, when tapped, opens the web_version link. Calling
 * NotificacionNoticias.getVersion again then starts nothing.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.NotificacionNoticias;
import com.dalmevan.mangav3_lite.masters.NotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J31: a newer version on the server (version.txt) opens frgNew with its page, once. */
@RunWith(RobolectricTestRunner.class)
public class NewVersionTest {

    @Test
    public void newerVersionOpensItsPageOnce() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        ServiceController<NotifyService> service = NewChapterAlertsTest.notifyService(main);
        // Peeking leaves the intent queued; the service is destroyed before the intent is taken.
        TestApp.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        service.destroy();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(frgNew.class.getName(), i.getComponent().getClassName());

        // The page is version.txt after its first line (25, above this build's 24).
        String page = "<h2>MangaWorld 2016.03.01</h2><p>Faster search and a new reader.</p>";
        frgNew shown = Robolectric.buildActivity(frgNew.class, i).setup().get();
        // getLastLoadData gives the HTML passed to the WebView's loadData.
        assertEquals(page, shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadData().data);
        TextView text = (TextView) shown.findViewById(R.id.lbl_frg_new_text);
        // The same HTML is shown as plain text, headings and paragraphs separated by a blank line.
        assertEquals("MangaWorld 2016.03.01\n\nFaster search and a new reader.", text.getText().toString().trim());
        text.performClick();
        assertEquals(main.getString(R.string.web_version), shadowOf(shown).getNextStartedActivity().getDataString());

        // Announced once: the next check opens nothing.
        NotificacionNoticias.getVersion(Application.getContext());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
