/*
 * Shared fixture for the Robolectric tests: each test gets a fresh backend server on a free port,
 * cleared app statics, VPN consent already given and a bindService answer that hands back the
 * JPService binder. Tests move the app forward only through waitFor, which runs the main looper
 * while real time passes so background work can finish; startMain, launchNext and nextStarted
 * build on it to play the system's part in starting activities.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import server.BackendServer;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.service.JPService;
import vpn.freevpn.red.koreavpn.proxy.ui.AgreeActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.SplashActivity;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;

/** The host's part under Robolectric: backend stand-in, VPN consent, the service binding, starting activities. */
public class Host {
    /**
     * Statics so that tests and helpers reach the current server, service and Main controller;
     * setUp replaces the server and service for each test.
     */
    public static BackendServer server;
    public static JPService service;
    public static ActivityController<MainActivity> main;

    @Before
    public void startHost() throws Exception {
        setUp();
    }

    @After
    public void stopHost() throws Exception {
        tearDown();
    }

    public static void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, read back through getPort.
        server = new BackendServer(0);
        server.start();
        System.setProperty("koreavpn.backend", "http://127.0.0.1:" + server.getPort());
        // The app's statics outlive a test in the same JVM, so they are cleared to keep earlier
        // logins, lines and ads out.
        Constant.login = null;
        Constant.selectLine = null;
        Constant.adList = null;
        AppLoader.api = null;
        // A null prepare result makes consent count as already granted, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(JPService.class);
        // Binding to the SERVICE action in this package connects straight to the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("vpn.freevpn.red.koreavpn.proxy.SERVICE").setPackage(app.getPackageName()),
                new ComponentName(app, JPService.class), (IBinder) service.binder);
    }

    public static void tearDown() throws Exception {
        service.binder.stop();
        server.stop();
    }

    /** Runs the main looper until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper's clock by 50 ms lets delayed posts run; the real 20 ms sleep
            // gives background threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle once the condition holds, running whatever it posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, waited for. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the next activity the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStarted();
        // Fails with the intent's text when the app started some other activity.
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Whether this process still holds the file open (Linux lists its open files in /proc/self/fd). */
    public static boolean holdsOpen(File file) {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath())) {
                    return true;
                }
            } catch (IOException ignored) {
                // closed while listed
            }
        }
        return false;
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Splash -> Agreement (accepted) -> Main, logged in with its lines loaded. */
    public static MainActivity startMain() {
        // Splash leads to the agreement screen; the accept tap makes the app start Main, which is
        // built from that intent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AgreeActivity agree = launchNext(AgreeActivity.class);
        agree.findViewById(R.id.btn_accept).performClick();
        main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        // Ready once a login exists and the line file has non-empty text.
        waitFor(() -> Constant.login != null && !Tools.getLineFromFile().isEmpty());
        return main.get();
    }

    /** Main with the saved free group Korea (101) selected. */
    public static MainActivity mainWithLine() {
        // Saved before startMain so Main restores group 101.
        SPUtil.putString("key.line_group_id", "101");
        MainActivity main = startMain();
        waitFor(() -> Constant.selectLine != null);
        return main;
    }
}
