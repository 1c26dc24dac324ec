package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.coreusuarios;
import com.dalmevan.mangav3_lite.masters.iuDialogAlert;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the account, comment, rating and error-report tests (J14 to J17, J30). */
final class Steps {

    /** The visible texts of a view and its children, in order, each followed by a space. */
    static String texts(View v) {
        if (v instanceof TextView)
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Registers a new account on the server as the login wizard does, which makes it the current user; its nick. */
    static String signIn() throws Exception {
        String nick = "u" + Long.toString(System.nanoTime(), 36);
        coreusuarios.registrar(nick, nick + "@mail.example", null, "secreto1", "2000-01-01", 0, null);
        TestApp.until(() -> Application.getInstance().getCurrentUser() != null && nick.equals(Application.getInstance().getCurrentUser().nick));
        return nick;
    }

    /** The manga page as a list row opens it: the server's manga made current, then iuMenuManga. */
    static iuMenuManga mangaPage(int id) {
        return mangaPageController(id).get();
    }

    /** The same, with the controller that drives its life cycle. */
    static ActivityController<iuMenuManga> mangaPageController(int id) {
        Application.getInstance().setMangaActual(CoreManga.getMangaOnline(id, null));
        Intent i = new Intent(Application.getContext(), iuMenuManga.class).putExtra("idioma", -1);
        ActivityController<iuMenuManga> page = Robolectric.buildActivity(iuMenuManga.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** J30: waits for the next message dialog started from the application context; its "title: text" as shown. */
    static String shownMessage() throws Exception {
        Intent[] found = new Intent[1];
        TestApp.until(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (iuDialogAlert.class.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        assertTrue((found[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        iuDialogAlert dialog = Robolectric.buildActivity(iuDialogAlert.class, found[0]).setup().get();
        return ((TextView) dialog.findViewById(R.id.txt_DialogAlerta_titulo)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.txt_DialogAlerta_texto)).getText();
    }
}
