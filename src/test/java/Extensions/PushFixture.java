/*
 * Gives each push test a fresh activity, the extension bound to a CExtension, and an SDK already
 * registered with the stub server, because setUp waits for a device record with an id. The helpers
 * move the main looper's clock and real time forward together, because the SDK works partly on the
 * looper and partly on threads of its own.
 */
package Extensions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import RunLoop.CExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;
import Stubs.BuiltApp;
import Stubs.OneSignalServer;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The push extension created and started as the runtime does (app id, then init), on the OneSignal
 * SDK with the stand-ins for its server and for the phone. The SDK keeps its state in statics and
 * follows the first Application's activities only, so a test that sends the app to the background
 * runs in a class, and so a JVM, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushFixture {
    static final String APP_ID = "0f4e6b1a-8a2d-4c8e-9b7a-2d5c3e1f6a90";
    OneSignalServer server;
    ActivityController<MMFRuntime> controller;
    CRunPushOneSignal push;
    CExtension ho;

    /** Lets the main looper run 100 ms on Robolectric's clock, and the SDK's threads a moment. */
    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Moving the looper's clock does not run the SDK's threads; they need real time.
        Thread.sleep(50);
    }

    /** Runs until the check holds, for a minute of wall time at most. */
    static void await(BooleanSupplier check) throws InterruptedException {
        // Each step idles 100 ms and sleeps 50 ms, so a minute of wall time allows about 1200
        // steps.
        long end = System.nanoTime() + Duration.ofMinutes(1).toNanos();
        while (!check.getAsBoolean() && System.nanoTime() < end) {
            step();
        }
        assertTrue(check.getAsBoolean());
    }

    /** Runs for this long on Robolectric's clock. */
    static void runFor(long ms) throws InterruptedException {
        // Rounds up to whole steps: 4000 ms is 40 steps, and 150 ms would be 2.
        for (long t = 0; t < ms; t += 100) {
            step();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Installed before anything makes a call, so the SDK's https calls reach the stub.
        server = OneSignalServer.install();
        controller = Robolectric.buildActivity(MMFRuntime.class).setup();
        // Needs the application that setup created, and must run before the init action starts the
        // SDK.
        BuiltApp.install(controller.get().getApplication());
        push = new CRunPushOneSignal();
        ho = new CExtension(push, new CBinaryFile(new byte[0]));
        push.action(9, new CActExtension(APP_ID));
        push.action(8, new CActExtension());
        await(() -> device().has("id"));
    }

    /** The device record that the SDK registered in this test. */
    JSONObject device() {
        // answer() is synchronized on the server too, so the SDK's threads cannot change players
        // while this loop reads it.
        synchronized (server) {
            JSONObject last = null;
            for (JSONObject player : server.players.values()) {
                // The server lives as long as the JVM and keeps records from earlier tests, so the
                // last match in insertion order is this test's.
                last = APP_ID.equals(player.optString("app_id")) ? player : last;
            }
            return last == null ? new JSONObject() : last;
        }
    }

    String exp(int num) {
        return push.expression(num).getString();
    }

    NotificationManager notifications() {
        return (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
