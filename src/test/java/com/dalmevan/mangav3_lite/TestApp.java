package com.dalmevan.mangav3_lite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the job tests: the app's screens started as the app starts them, and waiting for its threads. */
final class TestApp {

    /** Runs the main looper (its clock moving on) until done answers true; fails after 30 s. */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call())
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The main screen as the splash opens it, with its start page shown. */
    static iuMenuPrincipal mainScreen() {
        iuMenuPrincipal main = Robolectric.buildActivity(iuMenuPrincipal.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
