package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import com.dalmevan.mangav3_lite.masters.AeSimpleSHA1;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;
import com.dalmevan.mangav3_lite.masters.iuDialogAlert;
import com.jalnenor.MHintTextView;
import com.login.iuMenuLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** J14: the drawer's login wizard registers and logs in accounts; the drawer's account list switches and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final String suffix = Long.toString(System.nanoTime(), 36);
    private ActivityController<iuMenuPrincipal> controller;
    private iuMenuPrincipal main;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the options dialog just opened. */
    private static void choose(int item) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    private static void type(iuMenuLogin login, int field, String text) {
        ((MHintTextView) login.findViewById(field)).getEditText().setText(text);
    }

    /** Fills the wizard's first slide (no e-mail: left as it is), goes to the last one and presses Done. */
    private static void send(iuMenuLogin login, String nick, String email, String pass) {
        if (nick != null)
            type(login, R.id.frg_nompas_nombre, nick);
        if (email != null) {
            type(login, R.id.frg_nompas_email, email);
            type(login, R.id.frg_nompas_pass1, pass);
            type(login, R.id.frg_nompas_pass2, pass);
        }
        while (login.findViewById(R.id.app_intro_done).getVisibility() != View.VISIBLE)
            login.findViewById(R.id.app_intro_next).performClick();
        idle();
        login.findViewById(R.id.app_intro_done).performClick();
    }

    /** The drawer's login button (root or account list) with option item: the wizard runs, then the main screen comes back. */
    private void wizard(View loginButton, int item, String nick, String email, String pass) throws Exception {
        loginButton.performClick();
        choose(item);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        controller.pause().stop();
        iuMenuLogin login = Robolectric.buildActivity(iuMenuLogin.class, started.intent).setup().get();
        idle();
        send(login, nick, email, pass);
        TestApp.until(login::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        controller.restart().resume();
        idle();
    }

    /** The drawer's header: the current user's nick and e-mail, or "" when the login button shows instead. */
    private String header() {
        View h = main.findViewById(R.id.lySelectUser);
        assertEquals(h.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE, main.findViewById(R.id.btn_loggin).getVisibility());
        return h.getVisibility() == View.VISIBLE ? Steps.texts(h).trim() : "";
    }

    /** Opens the account list from the header. */
    private ListView accounts() {
        main.findViewById(R.id.lySelectUser).performClick();
        idle();
        return (ListView) main.findViewById(R.id.listUsers);
    }

    /** The nick and e-mail of each row shown. */
    private static String rows(ListView list) {
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++)
            s += Steps.texts(list.getChildAt(i));
        return s.trim();
    }

    /** Long-press on a row, "Delete user", then accept the confirmation. */
    private void delete(ListView list, int row) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        choose(0);
        main.findViewById(R.id.btn_notification_message_accept).performClick();
        idle();
    }

    /** Long-press on a row, "Edit user", the birth date set on the wizard, then Done; the year the wizard started from. */
    private int edit(ListView list, int row, int year, int month, int day) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        choose(1);
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        iuMenuLogin login = Robolectric.buildActivity(iuMenuLogin.class, edit.intent).setup().get();
        idle();
        DatePicker fecha = (DatePicker) login.findViewById(R.id.frg_personal_fechaNacimiento);
        int desde = fecha.getYear();
        fecha.updateDate(year, month, day);
        send(login, null, null, null);
        TestApp.until(login::isFinishing);
        shadowOf(main).receiveResult(edit.intent, shadowOf(login).getResultCode(), null);
        return desde;
    }

    @Test
    public void registerLogInAddSwitchAndDelete() throws Exception {
        controller = Robolectric.buildActivity(iuMenuPrincipal.class).setup();
        main = controller.get();
        idle();
        String ana = "ana" + suffix, bea = "bea" + suffix;
        assertEquals("", header());

        // "Create new": registered on the server and saved here, with the birth date of the wizard's picker.
        wizard(main.findViewById(R.id.btn_loggin), 0, ana, ana + "@mail.example", "secreto1");
        assertEquals(ana + " " + ana + "@mail.example", header());
        assertEquals("2000-01-01", coreusuarios.getUser(ana + "@mail.example").fechaNacimiento);
        // Found by its nick too; the password is kept only in the form the server is sent (SHA-1), here and in the saved user.
        assertEquals(ana + "@mail.example", coreusuarios.getUser(ana).eMail);
        String clave = AeSimpleSHA1.SHA1("secreto1");
        assertEquals(clave + " " + clave, coreusuarios.getUser(ana).pass + " " + coreusuarios.deserializar().pass);

        // "Edit user" (long-press on the account) starts from its birth date; the new one is kept for it.
        ListView cuentas = accounts();
        assertEquals(2000, edit(cuentas, 0, 1990, 4, 17));
        assertEquals("1990-05-17", coreusuarios.getUser(ana + "@mail.example").fechaNacimiento);
        assertEquals("1990-05-17", Application.getInstance().getCurrentUser().fechaNacimiento);
        assertEquals("1990-05-17", coreusuarios.deserializar().fechaNacimiento);

        // Deleted here, then "Add existing" logs in with the server's account.
        delete(cuentas, 0);
        assertEquals("", header());
        assertEquals(0, coreusuarios.getUsers().size());
        wizard(main.findViewById(R.id.btn_loggin), 1, null, ana + "@mail.example", "secreto1");
        assertEquals(ana + " " + ana + "@mail.example", header());
        assertEquals(clave + " " + clave, coreusuarios.getUser(ana).pass + " " + coreusuarios.deserializar().pass);

        // A second account from the account list's own button becomes the current one.
        ListView list = accounts();
        wizard(((ViewGroup) list.getParent()).findViewById(R.id.btn_loggin), 0, bea, bea + "@mail.example", "secreto2");
        assertEquals(bea + " " + bea + "@mail.example", header());
        list = (ListView) main.findViewById(R.id.listUsers);
        assertEquals(ana + " " + ana + "@mail.example " + bea + " " + bea + "@mail.example", rows(list));

        // "Edit user" on the other account edits that one; the current one stays as it was.
        String beaNacida = coreusuarios.getUser(bea + "@mail.example").fechaNacimiento;
        edit(list, 0, 1985, 0, 2);
        assertEquals("1985-01-02", coreusuarios.getUser(ana + "@mail.example").fechaNacimiento);
        assertEquals(beaNacida, coreusuarios.getUser(bea + "@mail.example").fechaNacimiento);
        assertEquals(bea + " " + bea + "@mail.example", header());

        // A tap switches back; a search on the same screen still draws its row. Deleting the current account makes the remaining one current.
        assertEquals(Arrays.asList("Blue Harbor"), SearchTest.search(main, "Blue Harbor"));
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(ana + " " + ana + "@mail.example", header());
        assertEquals(Arrays.asList("Blue Harbor"), SearchTest.search(main, "Blue Harbor"));
        delete(accounts(), 0);
        assertEquals(bea + " " + bea + "@mail.example", header());
        assertEquals(bea, coreusuarios.getUsers().get(0).nick);
        assertEquals(1, coreusuarios.getUsers().size());
    }

    /** The wizard as the drawer starts it, with option NEW or ADD. */
    private static iuMenuLogin open(int option) {
        Intent i = new Intent(Application.getContext(), iuMenuLogin.class).putExtra(iuMenuLogin.OPTION, option);
        iuMenuLogin login = Robolectric.buildActivity(iuMenuLogin.class, i).setup().get();
        idle();
        return login;
    }

    /** Waits for the wizard to come back to its first slide with field marked; the mark. */
    private static String marked(iuMenuLogin login, int field) throws Exception {
        MHintTextView txt = (MHintTextView) login.findViewById(field);
        TestApp.until(() -> txt.getEditText().getError() != null);
        assertEquals(0, ((ViewPager) login.findViewById(R.id.app_intro_pager)).getCurrentItem());
        return txt.getEditText().getError().toString();
    }

    @Test
    public void refusalsAreMarkedOnTheFirstSlide() throws Exception {
        String ana = "ana" + suffix, mail = ana + "@mail.example";
        iuMenuLogin login = open(iuMenuLogin.NEW);
        send(login, ana, mail, "secreto1");
        TestApp.until(login::isFinishing);

        login = open(iuMenuLogin.NEW);
        send(login, "eva" + suffix, mail, "secreto1");
        assertEquals("The email is in use", marked(login, R.id.frg_nompas_email));
        login = open(iuMenuLogin.NEW);
        send(login, "eva", "eva" + mail, "secreto1");
        assertEquals("User must be between 4 and 20 characters", marked(login, R.id.frg_nompas_nombre));

        login = open(iuMenuLogin.ADD);
        send(login, null, mail, "secreto2");
        assertEquals("Incorrect pass", marked(login, R.id.frg_nompas_pass1));
        login = open(iuMenuLogin.ADD);
        send(login, null, "nadie" + mail, "secreto1");
        assertEquals("Email not registered", marked(login, R.id.frg_nompas_email));

        // Two different passwords leave none: nothing is sent and a message says so (J30).
        login = open(iuMenuLogin.ADD);
        type(login, R.id.frg_nompas_email, mail);
        type(login, R.id.frg_nompas_pass1, "secreto1");
        type(login, R.id.frg_nompas_pass2, "secreto2");
        login.findViewById(R.id.app_intro_next).performClick();
        login.findViewById(R.id.app_intro_done).performClick();
        assertEquals("Error: Not all data has been set", Steps.shownMessage());
        assertEquals(false, login.isFinishing());

        // A new account without nick is not sent either, and says so.
        login = open(iuMenuLogin.NEW);
        send(login, null, "eva" + mail, "secreto1");
        assertEquals("Error: Not all data has been set", Steps.shownMessage());
        assertEquals(false, login.isFinishing());

        // A registration the server answers with an HTTP error (a 404 here) is reported as failed.
        String source = Sistema.source;
        Sistema.source = Sistema.web + "/closed.txt?";
        Boolean[] registered = new Boolean[1];
        try {
            coreusuarios.registrar("eva" + suffix, "eva" + mail, null, "secreto1", "2000-01-01", 0, (ok, e) -> registered[0] = ok);
            TestApp.until(() -> registered[0] != null);
        } finally {
            Sistema.source = source;
        }
        assertEquals(false, registered[0]);
    }

    @Test
    public void aMessageKeepsItsButtonWhenTheDeviceTurns() throws Exception {
        boolean[] accepted = new boolean[1];
        iuDialogAlert.setOnClickListener(() -> accepted[0] = true);
        Intent i = new Intent(Application.getContext(), iuDialogAlert.class).putExtra(iuDialogAlert.TITULO, "Update").putExtra(iuDialogAlert.TXT_BOTON, "OK");
        ActivityController<iuDialogAlert> dialog = Robolectric.buildActivity(iuDialogAlert.class, i).setup();
        dialog.recreate();
        Button accept = (Button) dialog.get().findViewById(R.id.btn_DialogAlerta_Aceptar);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals(true, accepted[0]);
    }
}
