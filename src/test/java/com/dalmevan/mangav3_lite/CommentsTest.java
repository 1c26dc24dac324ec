package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MActivity;
import com.jalnenor.MListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** J15: a signed-in user comments on a manga from its page; the comment list pages in 20 at a time. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    private frgComentarios dialog;
    private ListView list;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Stores a comment of the user on manga 2, as the app's Send does. */
    private static void store(String nick, String text) {
        ArrayList<BasicNameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("usuario", nick + "@mail.example"));
        p.add(new BasicNameValuePair("mangaid", "2"));
        p.add(new BasicNameValuePair("comentario", text));
        frgComentarios.postData(Sistema.source + "app_comment.php", p);
    }

    /** The list's latest page load. */
    private Thread pageLoad() throws Exception {
        Field f = MListView.class.getDeclaredField("incrementalThread");
        f.setAccessible(true);
        return (Thread) f.get(list);
    }

    /** Opens the comments of the manga page. */
    private void open(iuMenuManga page) {
        page.findViewById(R.id.lbl_iumenumanga_comentarios).performClick();
        idle();
        dialog = (frgComentarios) page.getSupportFragmentManager().findFragmentByTag("");
        list = (ListView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    /** "New" opens the box, the text is typed, and the same button, now "Send", sends it. */
    private void send(String text) {
        View button = dialog.getView().findViewById(R.id.btn_iumenucomentarios_new);
        button.performClick();
        idle();
        dialog.txtComentario.setText(text);
        assertEquals("Send", ((TextView) button).getText().toString());
        button.performClick();
    }

    /** The nick and text shown on a row of the list, scrolled into view. */
    private String row(int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return Steps.texts(list.getChildAt(position - list.getFirstVisiblePosition())).trim();
    }

    @Test
    public void sentCommentIsListedFirstAndTheListPagesIn() throws Exception {
        String nick = Steps.signIn();
        // Twenty earlier comments by the same user, so that with the new one the list is longer than a page.
        for (int i = 1; i <= 20; i++)
            store(nick, "Earlier comment " + i);
        open(Steps.mangaPage(2));
        String text = "The art of this chapter is lovely";
        send(text);
        assertEquals(text.length() + "/250", dialog.lblComentarioSize.getText().toString());
        TestApp.until(() -> list.getCount() > 0 && row(0).equals(nick + " " + text));
        // A page of 20 comments, the last one shown too, and the loading row after them.
        assertEquals(21, list.getCount());
        assertEquals(nick + " Earlier comment 2", row(19));

        TestApp.until(() -> list.getCount() > 21);
        assertEquals(nick + " Earlier comment 1", row(20));
    }

    @Test
    public void listReloadedAfterAPageLoadAtItsEndStartsFromTheNewComment() throws Exception {
        String nick = Steps.signIn();
        for (int i = 1; i <= 23; i++)
            store(nick, "Earlier comment " + i);
        open(Steps.mangaPage(2));
        int all = CoreManga.getComentarios("2", 0, 1000).size();
        // All loaded, the loading row is gone and the last row is a comment.
        TestApp.until(() -> !row(list.getCount() - 1).isEmpty() && list.getCount() == all);
        // At the top no page load starts; the last one ends and its page is applied.
        list.setSelection(0);
        TestApp.until(() -> !pageLoad().isAlive() && shadowOf(Looper.getMainLooper()).isIdle());
        Thread before = pageLoad();

        String text = "Sent while the list stood at its end";
        store(nick, text);
        // Laid out at its end, the list loads the page after its rows: the oldest comment, moved down by the new one.
        list.setSelection(all - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        Thread load = pageLoad();
        assertNotSame(before, load);
        load.join();
        // Its page waits in the main queue while the list is rebound as after CORRECTO.
        MActivity activity = (MActivity) dialog.getActivity();
        activity.getDefaultDataContext().remove("comentarios");
        activity.getDefaultDataContext().set("comentarios", new CoreManga.ComentariosLoader("2"));
        TestApp.until(() -> list.getCount() >= 20);
        assertEquals(nick + " " + text, row(0));
        assertEquals(21, list.getCount());
    }

    @Test
    public void repeatedAndShortCommentsAreRefused() throws Exception {
        String nick = Steps.signIn();
        open(Steps.mangaPage(2));
        String text = "Waiting for the next chapter";
        send(text);
        TestApp.until(() -> list.getCount() > 0 && row(0).equals(nick + " " + text));
        // The answer comes on the sending thread (J30 from a background thread).
        send(text);
        assertEquals("Repetido: You already did it", Steps.shownMessage());

        send("Too short");
        assertEquals("Error: The comment is too short (10 characters minimum)", Steps.shownMessage());
        assertEquals(text, CoreManga.getComentarios("2", 0, 1).get(0).comentario);
    }

    @Test
    public void closingTheDialogWhileACommentIsSentLeavesTheAppRunning() throws Exception {
        Steps.signIn();
        iuMenuManga page = Steps.mangaPage(2);
        open(page);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            String text = "Sent as the dialog was closed";
            // The sending thread waits for the application (its user) until the dialog is gone.
            synchronized (Application.getInstance()) {
                send(text);
                dialog.dismiss();
                page.getSupportFragmentManager().executePendingTransactions();
            }
            TestApp.until(() -> text.equals(CoreManga.getComentarios("2", 0, 1).get(0).comentario));
            Thread.sleep(1000);
            idle();
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
