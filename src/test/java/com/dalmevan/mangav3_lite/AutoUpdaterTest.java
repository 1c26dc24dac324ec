package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.iuDialogAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

/** J28: the catalogue updater, from the drawer's menu, walks the catalogue from the offset typed in the action bar. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

    /** The options menu as the framework makes it. */
    static RoboMenu menu(iuMenuPrincipal main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** The updater, from the drawer's menu item, with the offset 0 typed in the action bar. */
    static AutoActualizador open(iuMenuPrincipal main) throws Exception {
        // Its item is offered only while the drawer is open.
        assertNull(menu(main).findItem(R.id.action_auto_actualizador));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(R.id.action_auto_actualizador));
        TestApp.until(() -> main.currentSelectedOption.fragment instanceof AutoActualizador
                && main.currentSelectedOption.fragment.getView() != null);
        main.getCustomActionBar().txtTitulo.setText("0");
        return (AutoActualizador) main.currentSelectedOption.fragment;
    }

    /** Taps a letter of the action bar. */
    static void tap(iuMenuPrincipal main, String letter) {
        ViewGroup letters = (ViewGroup) main.getCustomActionBar().findViewById(R.id.ly_botones_letras);
        for (int i = 0; i < letters.getChildCount(); i++)
            if (letters.getChildAt(i) instanceof Button && letter.equals(((Button) letters.getChildAt(i)).getText().toString()))
                letters.getChildAt(i).performClick();
    }

    /** The "Fin" messages shown since the last call, each as "title text;". */
    static String ends() {
        StringBuilder ends = new StringBuilder();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (iuDialogAlert.class.getName().equals(i.getComponent().getClassName()))
                ends.append(i.getCharSequenceExtra(iuDialogAlert.TITULO)).append(' ').append(i.getCharSequenceExtra(iuDialogAlert.MENSAJE)).append(';');
        return ends.toString();
    }

    @Test
    public void updaterWalksFromTheOffsetToTheEnd() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        AutoActualizador updater = open(main);

        // Titles under B from offset 0: Blue Harbor, then the next page (offset 1) is empty and ends the walk.
        tap(main, "B");
        TestApp.until(() -> "Completo".equals(updater.lblChecking.getText().toString()));
        StringBuilder walked = new StringBuilder();
        for (CoreManga m : updater.mangasRepetidos)
            walked.append(m.titulo).append(';');
        assertEquals("Blue Harbor;", walked.toString());
        assertEquals("Fin B;", ends());
    }

    @Test
    public void aLetterTappedDuringAWalkEndsThatWalk() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        AutoActualizador updater = open(main);
        tap(main, "B");
        // B's first page is walked; its next page waits in the main queue when C is tapped.
        updater.thObtener.join();
        tap(main, "C");
        updater.thObtener.join();
        TestApp.until(() -> "Completo".equals(updater.lblChecking.getText().toString()) && !updater.thObtener.isAlive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fin C;", ends());
    }
}
