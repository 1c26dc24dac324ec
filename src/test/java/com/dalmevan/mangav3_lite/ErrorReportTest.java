/*
 * Drives the manga error-report dialog, frgError. open clicks the page's error label and looks the
 * fragment up by its tag, fill sets type, comment and country and presses send, and logged reads
 * the server's errores.log for lines ending in that comment. One test checks that a signed-in
 * report is logged with its type, the user's e-mail, the manga id and the country. The other
 * checks that three incomplete forms each show a message, keep the dialog open and log nothing.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalmevan.mangav3_lite.tests.frgError;
import com.jalnenor.MHintSpinner;
import com.jalnenor.MHintTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** J17: a problem with a manga reported from its page reaches the server, which logs it in its state dir. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    /** The stand-in server's state dir: with-server.sh runs it with target/server-state; -Dserver.state names another. */
    private static final Path LOG = Paths.get(System.getProperty("server.state", "target/server-state"), "errores.log");

    /**
     * Set by open; fill reads its view, so open has to run first.
     */
    private frgError dialog;

    private void open(iuMenuManga page) {
        page.findViewById(R.id.lbl_iumenumanga_error).performClick();
        // Idling runs the pending fragment transaction, so findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (frgError) page.getSupportFragmentManager().findFragmentByTag("frgError");
    }

    private void fill(int type, String comment, String country) {
        View v = dialog.getView();
        ((MHintSpinner) v.findViewById(R.id.cb_iumenuerror_tipo)).setSelection(type);
        ((EditText) v.findViewById(R.id.txt_iumenuerror_mensaje)).setText(comment);
        ((MHintTextView) v.findViewById(R.id.txt_iumenuerror_county)).getEditText().setText(country);
        // Lets the selection and text changes settle on the main looper before send is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        v.findViewById(R.id.btn_iumenuerror_enviar).performClick();
    }

    /** The server's log lines (date, type, user, manga, country, comment) ending with this comment. */
    private static String logged(String comment) throws Exception {
        // Fails with a hint when the state directory is missing. A missing log file only means
        // nothing has been logged yet, which gives "".
        assertTrue("no server state at " + LOG.getParent() + " (set -Dserver.state)", Files.isDirectory(LOG.getParent()));
        if (!Files.exists(LOG))
            return "";
        String s = "";
        for (String line : Files.readAllLines(LOG, StandardCharsets.UTF_8))
            if (line.endsWith("\t" + comment))
                s += line.substring(line.indexOf('\t') + 1) + "\n";
        return s;
    }

    @Test
    public void reportReachesTheServer() throws Exception {
        String nick = Steps.signIn();
        open(Steps.mangaPage(4));
        // Appending the nick makes the comment unique to this run, so log lines from earlier runs
        // do not match.
        String comment = "Chapter 3 is missing from every source " + nick;
        fill(3, comment, "Spain");
        TestApp.until(() -> !dialog.isAdded());
        assertEquals("3\t" + nick + "@mail.example\t4\tSpain\t" + comment + "\n", logged(comment));
    }

    @Test
    public void incompleteReportsAreRefused() throws Exception {
        open(Steps.mangaPage(4));
        String comment = "This manga is licensed here by a publisher " + System.nanoTime();
        // Type 0 is refused as no type chosen. The next calls refuse type 2 with a short comment,
        // then type 1 with an empty country.
        fill(0, comment, "Spain");
        assertEquals("Imposible: You must to select an error type first.", Steps.shownMessage());
        fill(2, "Pages fail", "Spain");
        assertEquals("Need more info: Please, put on the comment box wich source/s give you the problem and all info that can you provide me to fix the problem.",
                Steps.shownMessage());
        fill(1, comment, "");
        assertTrue(Steps.shownMessage().startsWith("Need a country: If it's a legal problem"));
        assertTrue(dialog.isAdded());
        // None of the refused forms reached the server's log.
        assertEquals("", logged(comment));
    }
}
