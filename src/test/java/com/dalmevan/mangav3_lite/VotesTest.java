/*
 * Tests of rating a manga from its page while signed in. Each test reads the server's row for
 * manga 1 before and after rating, through a direct request to app_getManga.php. The stars are set
 * in the frgVotos dialog and sent with its button; the dialog leaving the page marks the vote as
 * done. A second vote must be refused with a message and leave the row unchanged, and a vote sent
 * from a dialog rebuilt after recreation must still count.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** J16: a signed-in user rates a manga from its page, once. */
@RunWith(RobolectricTestRunner.class)
public class VotesTest {

    /** The server's manga row: VOTOS is the count of ratings, PUNTUACION their sum. */
    private static JsonObject manga(int id) {
        // Posts the id and takes the first element of the returned array as the manga's row.
        ArrayList<BasicNameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("id", String.valueOf(id)));
        return new Post().getServerData(p, Sistema.source + "app_getManga.php").get(0).getAsJsonObject();
    }

    /** "Rate", the stars, then the vote button; the dialog. */
    private static frgVotos rate(iuMenuManga page, float stars) {
        // Idling the looper lets the dialog fragment be added; it is then found by its empty tag.
        page.findViewById(R.id.btn_iumenumanga_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frgVotos dialog = (frgVotos) page.getSupportFragmentManager().findFragmentByTag("");
        ((RatingBar) dialog.getView().findViewById(R.id.rate_frg_vostos_votar)).setRating(stars);
        dialog.getView().findViewById(R.id.btn_frg_vostos_votar).performClick();
        return dialog;
    }

    @Test
    public void ratingChangesScoreAndCountOnce() throws Exception {
        Steps.signIn();
        JsonObject before = manga(1);
        iuMenuManga page = Steps.mangaPage(1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_iumenumanga_rate).getVisibility());

        frgVotos dialog = rate(page, 4);
        // The dialog removes itself once the vote is sent.
        TestApp.until(() -> !dialog.isAdded());
        JsonObject after = manga(1);
        // For example, 10 votes totalling 35 must become 11 votes totalling 39 after four stars.
        assertEquals(before.get("VOTOS").getAsInt() + 1, after.get("VOTOS").getAsInt());
        assertEquals(before.get("PUNTUACION").getAsDouble() + 4, after.get("PUNTUACION").getAsDouble(), 0.001);

        // A second rating is refused; the answer comes on the sending thread (J30 from a background thread).
        rate(page, 1);
        // The refusal arrives as a message dialog started from the application context.
        assertEquals("Repetido: You already did it", Steps.shownMessage());
        // The whole row is compared, so neither the count nor the sum may change.
        assertEquals(after.toString(), manga(1).toString());
    }

    @Test
    public void ratingDialogTurnedWithTheDeviceStillRates() throws Exception {
        Steps.signIn();
        JsonObject before = manga(1);
        // The controller is kept so the page can be recreated.
        ActivityController<iuMenuManga> page = Steps.mangaPageController(1);
        page.get().findViewById(R.id.btn_iumenumanga_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The system builds the page and its open dialog again.
        page.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation builds a new dialog instance, so it is looked up again instead of reusing the
        // old reference.
        frgVotos dialog = (frgVotos) page.get().getSupportFragmentManager().findFragmentByTag("");
        // The rebuilt dialog's text is rate_text filled with the manga's title, showing that it
        // still knows which manga it rates.
        assertEquals(String.format(page.get().getString(R.string.rate_text), "Blue Harbor"),
                ((TextView) dialog.getView().findViewById(R.id.lbl_frg_votos_texto)).getText().toString());
        ((RatingBar) dialog.getView().findViewById(R.id.rate_frg_vostos_votar)).setRating(3);
        dialog.getView().findViewById(R.id.btn_frg_vostos_votar).performClick();
        TestApp.until(() -> !dialog.isAdded());
        assertEquals(before.get("VOTOS").getAsInt() + 1, manga(1).get("VOTOS").getAsInt());
    }
}
