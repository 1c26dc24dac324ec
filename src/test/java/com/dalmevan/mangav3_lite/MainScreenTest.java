package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.jalnenor.MGridView;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J02 and J03: the drawer's items open their screens; the chosen row style stays after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static Class<?> open(iuMenuPrincipal main, int item) throws Exception {
        main.findViewById(item).performClick();
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == main.currentSelectedOption.fragment);
        // A screen closes the drawer 350 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.currentSelectedOption.fragment.getClass();
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        assertSame(FragmentTops.class, open(main, R.id.lblTopVotados));
        assertSame(frgNoticias.class, open(main, R.id.lblNoticias));
        assertSame(frgDownloads.class, open(main, R.id.lblDownloads));
        assertSame(frgConfiguracion.class, open(main, R.id.lyConfiguracion));
        assertSame(frgListados.class, open(main, R.id.lblFavorito));
    }

    @Test
    public void chosenRowStyleIsKeptAcrossARestart() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        ListView options = (ListView) main.getCustomActionBar().findViewById(R.id.listOpciones);
        // The fourth option, the big styled rows.
        options.performItemClick(null, 3, 3);
        TestApp.until(() -> frgConfiguracion.getPreferences().getInt("lastRowDisplaySelected", -1) == Application.ROW_STYLED2);

        Application.getInstance().onCreate();
        assertEquals(Application.ROW_STYLED2, com.dalmevan.mangav3_lite.masters.Sistema.lastRowDisplaySelected);
        iuMenuPrincipal again = TestApp.mainScreen();
        MGridView grid = (MGridView) again.currentSelectedOption.fragment.getView().findViewById(R.id.grid_listado);
        assertEquals(R.layout.row_manga_fashion2, grid.getItemView());
    }
}
