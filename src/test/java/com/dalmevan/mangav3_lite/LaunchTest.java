/*
 * Covers app start. Application.onCreate's effects are checked first, then throughSplash starts
 * SplashScreen and polls until it starts the main screen, whose intent builds iuMenuPrincipal.
 * Other tests point Sistema.web and Sistema.source at port 1 of localhost, or route all traffic
 * through a local proxy that never answers. They check that the app falls back to
 * Sistema.stupidVariable being true, with one source and the Local entry hidden. Further tests
 * check that a failed Post request returns no earlier answer and that a Chinese default locale
 * selects CoreIdiomas.CHINO.
 */
package com.dalmevan.mangav3_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalmevan.mangav3_lite.masters.CoreIdiomas;
import com.dalmevan.mangav3_lite.masters.Post;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.database.c_ConexionesBD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J01: the launcher's way in, Application.onCreate then the splash, up to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Polls up to 300 times, 50 ms apart (about 15 s), idling the main looper each time so the
     * splash's posted work runs, until the splash has started another activity.
     */
    private static iuMenuPrincipal throughSplash() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // A splash that never moves on leaves next null and fails here.
        assertNotNull(next);
        iuMenuPrincipal main = Robolectric.buildActivity(iuMenuPrincipal.class, next).setup().get();
        // Runs work the main screen posted during setup before the caller reads
        // currentSelectedOption.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void splashOpensTheMainScreen() throws Exception {
        // Application.onCreate has read the server's switch and built the schema of BD.XML.
        assertFalse(Sistema.stupidVariable);
        assertEquals("0", c_ConexionesBD.getInstance().ExecuteEscalar("select count(*) from downloads"));

        iuMenuPrincipal main = throughSplash();
        // sources.txt of the server was added to the source filter.
        assertEquals(4, Application.getInstance().SOURCES.size());
        System.out.println("Main screen: " + main.currentSelectedOption.Text
                + " (" + main.currentSelectedOption.fragment.getClass().getSimpleName() + ")");
        // The screen opened by default is a frgListados page.
        assertEquals(frgListados.class, main.currentSelectedOption.fragment.getClass());
    }

    @Test
    public void withTheServerDownTheSplashStillOpensTheMainScreenInStoreReviewMode() throws Exception {
        // Nothing listens on port 1 of this machine: every request of the splash fails.
        Sistema.web = "http://localhost:1";
        // The splash builds its requests from Sistema.source, so both fields are pointed at the
        // closed port.
        Sistema.source = Sistema.web + "/datasource/";
        iuMenuPrincipal main = throughSplash();
        assertTrue(Sistema.stupidVariable);
        // With no server sources, SOURCES holds a single entry and the Local entry is hidden.
        assertEquals(1, Application.getInstance().SOURCES.size());
        assertEquals(View.GONE, main.findViewById(R.id.lblLocal).getVisibility());
    }

    @Test
    public void aRequestThatFailsIsAFailureOnAPostUsedBefore() throws Exception {
        Post post = new Post();
        // Two successful requests first, so this Post already holds an earlier stream and answer.
        assertFalse(post.getServerString(new ArrayList<>(), Sistema.source + "app_userCountry.php").trim().isEmpty());
        assertNotNull(post.getServerData(new ArrayList<>(), Sistema.source + "app_noticias.php"));
        // Nothing listens on port 1: neither the last stream nor the last answer stands in for the failed request.
        assertNull(post.getServerData(new ArrayList<>(), "http://localhost:1/datasource/app_noticias.php"));
        // errorConectando records the failure of the last request.
        assertTrue(post.errorConectando);
        assertEquals("", post.getServerString(new ArrayList<>(), "http://localhost:1/datasource/app_userCountry.php"));
    }

    @Test
    public void aChineseDeviceGetsChinese() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            Application.getInstance().onCreate();
            // Both sides are cast to int so the comparison is numeric, whatever boxed types they
            // come as.
            assertEquals((int) CoreIdiomas.CHINO, (int) Sistema.idioma);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aNetworkThatNeverAnswersHoldsTheStartOnlyAFewSecondsInStoreReviewMode() throws Exception {
        // Every request goes through a proxy of this machine that takes the connection and never answers.
        ProxySelector before = ProxySelector.getDefault();
        // Port 0 picks a free port on loopback. Connections are queued by the operating system but
        // never accepted, read or answered, so each request can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Every URI is sent to the HTTP proxy at the silent socket's address, and
            // connectFailed ignores failures.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return List.of(new Proxy(Proxy.Type.HTTP, silent.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            long start = System.currentTimeMillis();
            Application.getInstance().onCreate();
            // onCreate has to return in under 10 s, which bounds how long unanswered requests can
            // hold the start.
            assertTrue(System.currentTimeMillis() - start < 10000);
            assertTrue(Sistema.stupidVariable);
        } finally {
            // The default selector is restored for later tests; try-with-resources closes the
            // socket.
            ProxySelector.setDefault(before);
        }
    }
}
