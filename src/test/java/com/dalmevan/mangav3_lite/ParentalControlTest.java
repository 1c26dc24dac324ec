package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.dalmevan.mangav3_lite.masters.Sistema;
import com.jalnenor.MGridView;
import com.jalnenor.ThreeStateButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: with parental control on (always, in Lite) adult content stays locked behind the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {

    static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adultFiltersSnapBackAndOpenTheUpgradePrompt() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        assertTrue(Sistema.parentalControl);
        assertEquals(View.GONE, main.findViewById(R.id.lblTopAdulto).getVisibility());

        // On the search's filter layer, asking for ECCHI snaps it back to "exclude" and opens the prompt.
        main.getCustomActionBar().btnFiltro.performClick();
        ThreeStateButton ecchi = (ThreeStateButton) main.findViewById(R.id.chkECCHI);
        assertEquals(ThreeStateButton.FALSE, ecchi.getState());
        tap(ecchi);
        assertEquals(ThreeStateButton.FALSE, ecchi.getState());
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(iuMenuActuFull.class.getName(), prompt.getComponent().getClassName());

        // The prompt only offers the full version's page; control stays on.
        iuMenuActuFull full = Robolectric.buildActivity(iuMenuActuFull.class, prompt).setup().get();
        full.findViewById(R.id.btn_iu_menu_actu_full_version).performClick();
        assertEquals(main.getString(R.string.web_version), shadowOf(full).getNextStartedActivity().getDataString());
        assertTrue(Sistema.parentalControl);

        // "gh" finds 07 Ghost Street and Night Ledger, not Velvet Nights (ECCHI, MATURE).
        main.getCustomActionBar().txtTitulo.setText("gh");
        main.getCustomActionBar().btnBuscar.performClick();
        MGridView grid = ((frgListados) main.currentSelectedOption.fragment).gridMangas;
        TestApp.until(() -> grid.getChildCount() >= 2);
        assertEquals("07 Ghost Street;Night Ledger;", FavouritesTest.titles(grid));
    }
}
