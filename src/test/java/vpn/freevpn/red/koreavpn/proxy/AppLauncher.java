/*
 * Launch helper: sets up the Host by hand, starts SplashActivity, follows each activity the app
 * starts until none has appeared for three seconds, then prints the last screen's class name and
 * every visible non-empty text in its view tree.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpn.freevpn.red.koreavpn.proxy.ui.SplashActivity;

/** Starts the app on the Robolectric host (README: mvn -q test -Dtest=AppLauncher); not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Called directly because this class does not extend Host, so no @Before runs.
        Host.setUp();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 跟随应用启动的界面，直到不再有新界面
        long settled = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settled) {
            // The condition already holds, so this only runs the main looper's pending tasks.
            Host.waitFor(() -> true);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // Each new screen restarts the three-second quiet period.
                settled = System.currentTimeMillis() + 3000;
            }
            // A real-time pause so background threads can post results before the next check.
            Thread.sleep(50);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        Host.tearDown();
    }

    private static void print(View v) {
        // An invisible view hides its whole subtree, so its children are not printed either.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
