package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.CoreManga;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreFavoritos;
import com.dalmevan.mangav3_lite.masters.coreusuarios;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J09: favourites added and removed on the details screen and listed in the drawer's Favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private static final String ADD = "Add to favourites", REMOVE = "Remove from favourites";

    /** The details of the first result of a title search on the Search page. */
    static iuMenuManga details(iuMenuPrincipal main, String title) throws Exception {
        if (!main.getString(R.string.search).equals(main.currentSelectedOption.Text))
            open(main, R.id.lblBuscar);
        main.getCustomActionBar().txtTitulo.setText(title);
        main.getCustomActionBar().btnBuscar.performClick();
        MGridView grid = ((frgListados) main.currentSelectedOption.fragment).gridMangas;
        TestApp.until(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(iuMenuManga.class, i).setup().get();
    }

    /** Blue Harbor, found by a search on the main screen, made a favourite of the logged-in user on its page. */
    static void addBlueHarbor(iuMenuPrincipal main) throws Exception {
        TextView fav = (TextView) details(main, "harbor").findViewById(R.id.lbl_iumenumanga_add_favorito);
        fav.performClick();
        TestApp.until(fav::isEnabled);
    }

    static MGridView open(iuMenuPrincipal main, int item) throws Exception {
        main.findViewById(item).performClick();
        TestApp.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) == main.currentSelectedOption.fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((frgListados) main.currentSelectedOption.fragment).gridMangas;
    }

    static String titles(MGridView grid) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++)
            b.append(((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText()).append(';');
        return b.toString();
    }

    /** The Favourites page, its search (run on open) done. */
    static MGridView favourites(iuMenuPrincipal main, int expected) throws Exception {
        MGridView grid = open(main, R.id.lblFavorito);
        TestApp.until(() -> grid.getChildCount() == expected);
        return grid;
    }

    /** Long-press on the first favourite, then accept the question. */
    static void removeFirst(iuMenuPrincipal main, MGridView grid) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_notification_message_accept).performClick();
    }

    /** A new account registered on the server and logged in through coreusuarios; returns its e-mail. */
    static String login() throws Exception {
        String nick = "u" + Long.toString(System.nanoTime(), 36);
        boolean[] done = new boolean[2];
        coreusuarios.registrar(nick, nick + "@mail.example", null, "secreto1", "", 0, (ok, e) -> done[0] = ok);
        TestApp.until(() -> done[0]);
        coreusuarios.login(nick + "@mail.example", "secreto1", (ok, e) -> done[1] = ok);
        TestApp.until(() -> done[1]);
        return nick + "@mail.example";
    }

    static void logout(String email) {
        coreusuarios.borrarUsuario(email);
        Application.getInstance().setUser(null);
    }

    static String count(String sql) {
        return c_ConexionesBD.getInstance().ExecuteEscalar(sql);
    }

    @Test
    public void loggedOutFavouritesLiveInTheLocalTable() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        TextView label = (TextView) details(main, "harbor").findViewById(R.id.lbl_iumenumanga_add_favorito);
        assertEquals(ADD, label.getText().toString());
        // Add, remove and add again: each tap turns the state the label shows.
        label.performClick();
        assertEquals(REMOVE, label.getText().toString());
        label.performClick();
        assertEquals(ADD, label.getText().toString());
        assertEquals("0", count("select count(*) from fav"));
        label.performClick();
        assertEquals(REMOVE, label.getText().toString());
        assertEquals("1", count("select count(*) from fav where mangaid = 1 and titulo = 'Blue Harbor'"));

        MGridView grid = favourites(main, 1);
        assertEquals("Blue Harbor;", titles(grid));
        removeFirst(main, grid);
        TestApp.until(() -> grid.getCount() == 0);
        assertEquals("0", count("select count(*) from fav"));
    }

    @Test
    public void loggedInFavouritesLiveOnTheServer() throws Exception {
        String email = login();
        try {
            iuMenuPrincipal main = TestApp.mainScreen();
            TextView label = (TextView) details(main, "harbor").findViewById(R.id.lbl_iumenumanga_add_favorito);
            assertEquals(ADD, label.getText().toString());
            label.performClick();
            // No second toggle while the server answers.
            assertFalse(label.isEnabled());
            TestApp.until(label::isEnabled);
            assertEquals(REMOVE, label.getText().toString());
            // Added twice (as another screen could): harmless, the server keeps it once and one removal ends it.
            boolean[] again = new boolean[1];
            coreFavoritos.addFavorito(Application.getInstance().getMangaActual(), new coreFavoritos.FavoritoListener() {
                public void onFavoritoAgregado(boolean agregado) { again[0] = agregado; }
                public void onFavoritoBorrado(boolean borrado) { }
                public void isFavorito(boolean favorito) { }
            });
            TestApp.until(() -> again[0]);

            MGridView grid = favourites(main, 1);
            assertEquals("Blue Harbor;", titles(grid));
            removeFirst(main, grid);
            TestApp.until(() -> grid.getCount() == 0);
            // Gone for good: the manga's link opens its details as not a favourite.
            iuMenuManga linked = Robolectric.buildActivity(iuMenuManga.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Sistema.source + "app_link_manga.php?manga=1"))).setup().get();
            TestApp.until(() -> linked.findViewById(R.id.lbl_iumenumanga_add_favorito) != null);
            assertEquals(ADD, ((TextView) linked.findViewById(R.id.lbl_iumenumanga_add_favorito)).getText().toString());

            // A removal the server takes reports success.
            CoreManga manga = Application.getInstance().getMangaActual();
            assertEquals(true, removed(manga));
            // With the server out of reach, a tap to add leaves the label offering to add, and a removal reports failure.
            String source = Sistema.source;
            Sistema.source = "http://localhost:1/datasource/";
            try {
                TextView offline = (TextView) linked.findViewById(R.id.lbl_iumenumanga_add_favorito);
                offline.performClick();
                TestApp.until(offline::isEnabled);
                assertEquals(ADD, offline.getText().toString());
                assertEquals(false, removed(manga));
            } finally {
                Sistema.source = source;
            }
        } finally {
            logout(email);
        }
    }

    /** Removes the favourite; what the listener is told. */
    private static Boolean removed(CoreManga manga) throws Exception {
        Boolean[] r = new Boolean[1];
        coreFavoritos.deleteFavorito(manga, new coreFavoritos.FavoritoListener() {
            public void onFavoritoAgregado(boolean agregado) { }
            public void onFavoritoBorrado(boolean borrado) { r[0] = borrado; }
            public void isFavorito(boolean favorito) { }
        });
        TestApp.until(() -> r[0] != null);
        return r[0];
    }
}
