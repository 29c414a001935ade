package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/** Starts a fresh stand-in server for each test, points the app at it, and waits for the app. */
public abstract class ServerTestBase {
    protected StandInServer server;

    public interface Check {
        boolean ok();
    }

    @Before
    public void startServer() {
        server = StandInServer.start(0);
        server.pointAppAtMe();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the check passes, for work that other threads post to it. */
    public static void waitFor(Check check) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (check.ok()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
