package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.fakes.RoboMenu;

/** J28: the catalogue updater, from the drawer's menu, walks the catalogue from the offset typed in the action bar. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

    /** The options menu as the framework makes it. */
    static RoboMenu menu(iuMenuPrincipal main) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    @Test
    public void updaterWalksFromTheOffsetToTheEnd() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        // Its item is offered only while the drawer is open.
        assertNull(menu(main).findItem(R.id.action_auto_actualizador));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(main).findItem(R.id.action_auto_actualizador));
        TestApp.until(() -> main.currentSelectedOption.fragment instanceof AutoActualizador
                && main.currentSelectedOption.fragment.getView() != null);
        AutoActualizador updater = (AutoActualizador) main.currentSelectedOption.fragment;

        // Titles under B from offset 0: Blue Harbor, then the next page (offset 1) is empty and ends the walk.
        main.getCustomActionBar().txtTitulo.setText("0");
        ViewGroup letters = (ViewGroup) main.getCustomActionBar().findViewById(R.id.ly_botones_letras);
        for (int i = 0; i < letters.getChildCount(); i++)
            if (letters.getChildAt(i) instanceof Button && "B".equals(((Button) letters.getChildAt(i)).getText().toString()))
                letters.getChildAt(i).performClick();
        TestApp.until(() -> "Completo".equals(updater.lblChecking.getText().toString()));
        StringBuilder walked = new StringBuilder();
        for (CoreManga m : updater.mangasRepetidos)
            walked.append(m.titulo).append(';');
        assertEquals("Blue Harbor;", walked.toString());
        Intent fin = shadowOf(main).getNextStartedActivity();
        assertEquals("Fin B", fin.getCharSequenceExtra(iuDialogAlert.TITULO) + " " + fin.getCharSequenceExtra(iuDialogAlert.MENSAJE));
    }
}
