/*
 * Main screen that hosts the drawer's screens under the custom action bar and passes action-bar,
 * menu and layout clicks to whichever screen is current. postCreate wires the drawer and action
 * bar, sets up ads when no instance exists yet and starts NotifyService. On a fresh start it opens
 * the starting entry by clicking that entry's drawer label. onNavigationOptionItemSelected swaps
 * the shown fragment and records it in currentSelectedOption, which the row-style buttons, the
 * login refresh and the quick filters read. The ads instance is resumed and paused along with the
 * activity.
 */
package com.dalmevan.mangav3_lite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.elvatec.AndroidLayout;
import com.elvatec.AndroidView;
import com.jalnenor.MActivity;
import com.dalmevan.mangav3_lite.NotificationMessage.Builder;
import com.dalmevan.mangav3_lite.NotificationMessage.Status;
import com.dalmevan.mangav3_lite.masters.MFragment;
import com.dalmevan.mangav3_lite.masters.MenuOptionItem;
import com.dalmevan.mangav3_lite.masters.NotifyService;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;

/**
 * Main screen: the drawer's screens shown under the custom action bar.
 */
@AndroidLayout(R.layout.iu_menu_principal)
public class iuMenuPrincipal extends MActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /** Drawer entries in the order of R.array.starter_page. */
    private static final int[] START_PAGES = {R.id.lblBuscar, R.id.lblLocal, R.id.lblTopVistos, R.id.lblTopVotados,
            R.id.lblDownloads, R.id.lblFavorito, R.id.lblNoticias};
    /** Drawer entries in the order of R.array.starter_page_stupid. */
    private static final int[] START_PAGES_STUPID = {R.id.lblBuscar, R.id.lblTopVotados, R.id.lblFavorito, R.id.lblNoticias};

    @AndroidView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @AndroidView(R.id.custom_action_bar)
    CustomActionBar customActionBar;
    @AndroidView(R.id.notification)
    public NotificationMessage notificator;

    /**
     * The drawer entry now shown. It is null until the first selection, so every reader checks it
     * before use.
     */
    public MenuOptionItem currentSelectedOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The drawer lists the saved accounts as soon as the layout inflates it.
        Application.getInstance().users = coreusuarios.getUsers();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void postCreate(Bundle savedInstanceState) {
        ((NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer))
                .setUp(R.id.navigation_drawer, drawerLayout);

        customActionBar.setOnIconClickedListener(new CustomActionBar.OnIconClickedListener() {
            @Override
            public void onClick() {
                // The icon toggles the drawer: it closes it if it is open and opens it otherwise.
                if (drawerLayout.isDrawerOpen(GravityCompat.START))
                    drawerLayout.closeDrawer(GravityCompat.START);
                else
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        customActionBar.setOnOptionClickedListener(new CustomActionBar.OnOptionClickedListener() {
            @Override
            public void onClick(int ID) {
                // Any option other than the three view styles falls back to the single-line row
                // style.
                int style = Application.ROW_SINGLE;
                if (ID == R.id.action_view_detail)
                    style = Application.ROW_DETAIL;
                else if (ID == R.id.action_view_styled)
                    style = Application.ROW_STYLED;
                else if (ID == R.id.action_view_styled2)
                    style = Application.ROW_STYLED2;
                // Only the two list screens that support row styles receive the choice; other
                // screens ignore it.
                Fragment f = currentSelectedOption == null ? null : currentSelectedOption.fragment;
                if (f instanceof frgListados)
                    ((frgListados) f).setRowStyleAnimated(style);
                else if (f instanceof FragmentTops)
                    ((FragmentTops) f).setRowStyleAnimated(style);
            }
        });

        // Ads are created and preloaded only when no instance exists yet, so a recreated activity
        // keeps the existing one.
        if (Publicidad.getInstance() == null) {
            Publicidad.newInstance(this);
            Publicidad.getInstance().initAds();
            Publicidad.getInstance().preLoadAdd();
        }
        startService(new Intent(this, NotifyService.class));

        // A restored activity skips this step, so the start page is not opened again over the
        // restored state.
        if (savedInstanceState == null) {
            // The saved index is clamped to the last entry. With the four-entry list, a
            // pagina_inicio of 5 gives index 3, which is lblNoticias. A DESCARGAS extra overrides
            // the setting.
            int[] pages = Sistema.stupidVariable ? START_PAGES_STUPID : START_PAGES;
            openDrawerItem(getIntent().hasExtra("DESCARGAS") ? R.id.lblDownloads
                    : pages[Math.min(Sistema.pagina_inicio, pages.length - 1)]);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent calls see it rather than the launching
        // intent.
        setIntent(intent);
        if (intent.hasExtra("DESCARGAS"))
            openDrawerItem(R.id.lblDownloads);
    }

    private void openDrawerItem(int id) {
        // Clicks the drawer label through its own click handler, so opening a screen from code
        // takes the same path as a tap.
        findViewById(id).performClick();
    }

    public CustomActionBar getCustomActionBar() {
        return customActionBar;
    }

    /**
     * Any message already showing is hidden before the new one is shown.
     */
    public void notificate(Builder builder) {
        if (this.notificator.status == Status.SHOW) {
            this.notificator.Hide();
        }
        this.notificator.Show(builder);
    }

    @Override
    public void onNavigationOptionItemSelected(MenuOptionItem option) {
        Fragment previous = currentSelectedOption == null ? null : currentSelectedOption.fragment;
        currentSelectedOption = option;
        // Selecting the screen already shown skips the transaction, but the drawer is still closed
        // and the bar refreshed.
        if (previous != option.fragment) {
            // The drawer's screens are single instances, detached and attached again. Those that
            // keep their view take it back from the parent it had, which the view left keeps.
            View kept = previous == null ? null : previous.getView();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (previous != null)
                transaction.detach(previous);
            (option.fragment.isDetached() ? transaction.attach(option.fragment)
                    : transaction.add(R.id.content_frame, option.fragment)).commitNow();
            if (kept != null)
                new FrameLayout(this).addView(kept);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        customActionBar.Show();
        // The extra action-bar controls are shown only for the list screen and the updater.
        customActionBar.showExtras(option.fragment instanceof frgListados || option.fragment instanceof AutoActualizador
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUserLoged() {
        // Lets the current screen reload its list after a login. Screens that are not an MFragment
        // are left as they are.
        if (currentSelectedOption != null && currentSelectedOption.fragment instanceof MFragment)
            ((MFragment) currentSelectedOption.fragment).UpdateList();
    }

    /** The catalogue updater, an item of R.menu.global (offered while the drawer is open). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_auto_actualizador) {
            // A new updater and menu item are built on each tap, so the fragment always differs
            // from the current one and the screen is always swapped.
            onNavigationOptionItemSelected(new MenuOptionItem(item.getTitle().toString(), R.mipmap.mangaworld)
                    .setFragment(AutoActualizador.newInstance()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Target of the genre quick filters of the search screen (android:onClick in iumenulistado). */
    public void buscarFiltroRapido(View v) {
        // The quick-filter click only acts while the search list screen is shown.
        if (currentSelectedOption != null && currentSelectedOption.fragment instanceof frgListados)
            ((frgListados) currentSelectedOption.fragment).buscarFiltroRapido(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Publicidad.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // Ads are paused before the activity's own pause handling runs; onResume resumes them
        // after it.
        Publicidad.getInstance().onPause();
        super.onPause();
    }
}
