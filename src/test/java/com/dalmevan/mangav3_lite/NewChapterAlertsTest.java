/*
 * Tests of new-chapter alerts. The alarm button on a source row subscribes: logged out, the
 * subscription goes in the local notif_capitulos table; logged in, the server's subscriptions are
 * used. NotifyService, started by the main screen, is run from that intent and must post
 * notifications, add notificacion rows and, on Wi-Fi with automatic favourite downloads, queue the
 * new chapter. notifyService, notifications, texts, alarm and scalar are shared helpers and are
 * also used from NewVersionTest. The static Sistema.auto_descarga_favorito flag is reset in a
 * finally block.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.CoreCapitulo;
import com.dalmevan.mangav3_lite.masters.NotifyService;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;
import com.jalnenor.MGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J12: the alarm on a source row subscribes; NotifyService (started by the main screen) reports new chapters. */
@RunWith(RobolectricTestRunner.class)
public class NewChapterAlertsTest {

    /** NotifyService run from the intent the main screen started it with. */
    static ServiceController<NotifyService> notifyService(iuMenuPrincipal main) {
        Intent i;
        // Other services the screen started are skipped; if no NotifyService was started, the
        // queue yields a null intent and the test fails there.
        do i = shadowOf(main).getNextStartedService();
        while (!i.getComponent().getClassName().equals(NotifyService.class.getName()));
        // Creates the service, then delivers its start command with flags 0 and start id 1.
        return Robolectric.buildService(NotifyService.class, i).create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The texts of the notifications shown, sorted. */
    static String texts() {
        List<String> l = new ArrayList<>();
        for (Notification n : notifications())
            l.add(text(n));
        // Sorting makes the string independent of the order in which the service posts
        // notifications.
        Collections.sort(l);
        return l.toString();
    }

    /** The alarm button of the source row named source, in the details' sources panel. */
    static View alarm(iuMenuManga details, String source) throws Exception {
        ListView sources = (ListView) details.findViewById(R.id.listSources);
        details.findViewById(R.id.btn_mostrarfuentes).performClick();
        // Opening the panel fills the list asynchronously; rows are matched with contains, so
        // "EnglishScans" matches a label such as "[EN] EnglishScans".
        TestApp.until(() -> sources.getChildCount() > 0);
        for (int i = 0; i < sources.getChildCount(); i++)
            if (((TextView) sources.getChildAt(i).findViewById(R.id.lbl_row_sources_source)).getText().toString().contains(source))
                return sources.getChildAt(i).findViewById(R.id.btn_row_sources_alerta);
        // Naming the source in the error shows which row was missing.
        throw new AssertionError(source);
    }

    static int icon(View alarm) {
        return shadowOf(((android.widget.ImageButton) alarm).getDrawable()).getCreatedFromResId();
    }

    static String scalar(String sql) {
        return c_ConexionesBD.getInstance().ExecuteEscalar(sql);
    }

    @Test
    public void loggedOutAlarmBringsTheNewChapterAndQueuesItOnWifi() throws Exception {
        iuMenuPrincipal main = TestApp.mainScreen();
        iuMenuManga details = FavouritesTest.details(main, "harbor");
        View alarm = alarm(details, "EnglishScans");
        // alarm means not subscribed and no_alarm means subscribed, as the icon switch after the
        // tap shows.
        assertEquals(R.drawable.alarm, icon(alarm));
        alarm.performClick();
        TestApp.until(() -> icon(alarm) == R.drawable.no_alarm);
        // Subscribed knowing no chapter (-1): the server's newest, 3, is new.
        assertEquals(-1, Double.parseDouble(scalar("select last_chapter from notif_capitulos where mangadataid = 101")), 0);

        // Both the flag and a connected Wi-Fi network are set up so the service can queue the
        // download of chapter 1003.
        Sistema.auto_descarga_favorito = true;
        shadowOf((ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServiceController<NotifyService> service = notifyService(main);
        try {
            // The download row is the last of the service's effects awaited; the notifications are
            // checked after it.
            TestApp.until(() -> "1".equals(scalar("select count(*) from downloads where chapterid = 1003")));
            // The timer's run also posts the server's notice, which opens its link.
            assertEquals("[Blue Harbor: Chapter 3.0 available., Welcome to the test server: New chapters every week]", texts());
            // The server notice is fetched by the id it is posted under, and its content intent
            // must open the manga link.
            Notification notice = shadowOf((NotificationManager) Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000001);
            assertEquals(Sistema.source + "app_link_manga.php?manga=2", shadowOf(notice.contentIntent).getSavedIntent().getDataString());
            // After the run the stored last chapter has moved from -1 to the server's newest, 3.
            assertEquals(3, Double.parseDouble(scalar("select last_chapter from notif_capitulos where mangadataid = 101")), 0);
        } finally {
            // The service is destroyed and the static flag cleared even on failure, so later tests
            // do not inherit them.
            service.destroy();
            Sistema.auto_descarga_favorito = false;
        }
        // The search list marks the manga "new" until it is opened.
        main.getCustomActionBar().btnBuscar.performClick();
        MGridView grid = ((frgListados) main.currentSelectedOption.fragment).gridMangas;
        TestApp.until(() -> grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.lbl_manga_nuevocap).getVisibility() == View.VISIBLE);
        // The first 12 characters are exactly "Blue Harbor;", so Blue Harbor must be the first
        // row.
        assertEquals("Blue Harbor;", FavouritesTest.titles(grid).substring(0, 12));
        FavouritesTest.details(main, "harbor");
        // Opening the manga's details must clear its notificacion row.
        assertEquals("0", scalar("select count(*) from notificacion"));
    }

    @Test
    public void loggedInSubscriptionsAreTheServers() throws Exception {
        String email = FavouritesTest.login();
        try {
            // A subscription made when chapter 1 was the newest of Clockwork Garden (LectorES).
            ArrayList<BasicNameValuePair> p = new ArrayList<>();
            p.add(new BasicNameValuePair("mangadataid", "201"));
            p.add(new BasicNameValuePair("last_chapter", "1"));
            // The server answers "1" when it accepts the subscription; trim drops surrounding
            // whitespace.
            assertEquals("1", new Post().getServerString(p, Sistema.source + "app_addMangaNotificacion.php").trim());

            iuMenuPrincipal main = TestApp.mainScreen();
            ServiceController<NotifyService> service = notifyService(main);
            // The service must find 2.5 on LectorES newer than the subscribed chapter 1.
            TestApp.until(() -> texts().contains("Clockwork Garden: (LectorES)Chapter 2.5 available."));
            service.destroy();
            // The notice opens the chapter on its source, LectorES (source 2).
            for (Notification n : notifications())
                if (text(n).startsWith("Clockwork Garden"))
                    assertEquals(2, (int) ((CoreCapitulo) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("CHAPTER_OBJECT")).source.ID);
            // Reporting the chapter also stores one notificacion row for Clockwork Garden, manga
            // 2.
            assertEquals("1", scalar("select count(*) from notificacion where mangaid = 2"));

            // The alarm shows the server's subscription; a tap ends it.
            View alarm = alarm(FavouritesTest.details(main, "clockwork"), "LectorES");
            // Logged in, the icon reflects the server's subscription, though none was made on this
            // device.
            assertEquals(R.drawable.no_alarm, icon(alarm));
            alarm.performClick();
            TestApp.until(() -> icon(alarm) == R.drawable.alarm);
        } finally {
            FavouritesTest.logout(email);
        }
    }
}
