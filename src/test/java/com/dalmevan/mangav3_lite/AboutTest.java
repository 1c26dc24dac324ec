/*
 * Robolectric test that drives the drawer of the main screen through About, the EULA, the ads-off
 * long-press, FAQ and Versions, checking each dialog, toast, preference or started intent. Dialog
 * lookups go through a helper that idles the main looper first, so posted fragment transactions
 * have been committed. Sistema.sinPublicidad is static, so it is reset in a finally block and
 * stays off for later tests even when an assertion fails.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.dalmevan.mangav3_lite.masters.Sistema;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J21: the drawer's About (with the EULA and the ads-off easter egg), FAQ and Versions. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Idling first commits the pending dialog show; About and FAQ are looked up under the tag "".
     */
    static DialogFragment dialog(iuMenuPrincipal main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void aboutEulaFaqAndVersions() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();

        main.findViewById(R.id.lyAcercaDe).performClick();
        DialogFragment about = dialog(main, "");
        assertTrue(about instanceof iuAcercaDe);
        about.getView().findViewById(R.id.btn_acercade_eula).performClick();
        DialogFragment eula = dialog(main, "eula");
        assertEquals("Readme - EULA", shadowOf(eula.getDialog()).getTitle().toString());
        assertTrue(frgConfiguracion.getPreferences().getBoolean("eula", false));
        eula.dismiss();

        // Ads go off on the 4th long-press of the thanks label, for this process only.
        try {
            for (int i = 1; i <= 4; i++) {
                // Checked before each press, so the flag is proven still off after the third
                // long-press.
                assertFalse(Sistema.sinPublicidad);
                about.getView().findViewById(R.id.lblGraciasA).performLongClick();
            }
            assertEquals("Off", ShadowToast.getTextOfLatestToast());
            assertTrue(Sistema.sinPublicidad);
            // The ad network changes later, so the test polls instead of asserting at once.
            TestApp.until(() -> Publicidad.getInstance().network == Publicidad.Network.NONE);
        } finally {
            Sistema.sinPublicidad = false;
        }
        about.dismiss();

        // FAQ: a dialog on the FAQ page (never loaded from outside here).
        main.findViewById(R.id.lyFaq).performClick();
        iuWebView faq = (iuWebView) dialog(main, "");
        assertEquals("http://docs-site.example/faq/", shadowOf((WebView) faq.getView().findViewById(R.id.iu_web_view_web)).getLastLoadedUrl());

        main.findViewById(R.id.lyVersion).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        // Action and data are joined so one failure message shows both.
        assertEquals(Intent.ACTION_VIEW + " " + main.getString(R.string.web_version), browser.getAction() + " " + browser.getDataString());
    }
}
