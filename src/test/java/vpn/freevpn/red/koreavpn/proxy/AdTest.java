/*
 * Robolectric tests of the welfare screen's daily sign-in and of spending points to unlock VIP
 * line groups, from the line screen and from Main's connect button. Each test starts at Main
 * through Host, drives the UI and waits on the main looper for text, colours or toasts, steering
 * the server through its failing list and garbleUnlock flag; the point values checked come from
 * the seed described above.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.ui.LineActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.WelfareActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.fragment.Line1Fragment;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;

// Seed (stubs/server/data/settings.json): 100 start points, sign points 10,10,20,20,30,30,50 (Mon..Sun),
// VIP groups "USA VIP" (10 points) and "Singapore VIP" (500 points)
@RunWith(RobolectricTestRunner.class)
public class AdTest extends Host {

    // job 10: no ad fills, so the sign button signs in straight away, once a day
    @Test
    public void dailySignInAddsTheDaysPointsOnce() {
        Host.startMain();
        WelfareActivity w = Robolectric.buildActivity(WelfareActivity.class).setup().get();
        TextView points = w.findViewById(R.id.tv_integral);
        // The seed's starting balance, before any sign-in.
        Host.waitFor(() -> points.getText().toString().equals("100"));
        assertEquals("20", text(w.getWindow().getDecorView(), R.id.tv_dayjifen3));
        // ISO day of week, 1 for Monday to 7 for Sunday; it picks both the tv_dayN view and the
        // reward index below.
        int today = LocalDate.now().getDayOfWeek().getValue();
        TextView day = w.findViewById(w.getResources().getIdentifier("tv_day" + today, "id", w.getPackageName()));
        // Today's label starts in the sign4 colour and must turn sign3 once signed.
        assertEquals(ContextCompat.getColor(w, R.color.sign4), day.getCurrentTextColor());

        w.findViewById(R.id.tv_sign).performClick();
        // Expected balance, e.g. on a Wednesday today is 3, index 2 holds 20, so 120.
        String signed = String.valueOf(100 + new int[]{10, 10, 20, 20, 30, 30, 50}[today - 1]);
        Host.waitFor(() -> points.getText().toString().equals(signed));
        assertEquals(ContextCompat.getColor(w, R.color.sign3), day.getCurrentTextColor());

        // A second tap on the same day must only toast and leave the balance as it is.
        w.findViewById(R.id.tv_sign).performClick();
        Host.waitFor(() -> "already signed in today".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(signed, points.getText().toString());
    }

    // job 10: a failed sign-in list or sign-in is said
    @Test
    public void failedSignInStepsAreSaid() {
        Host.startMain();
        // A name in failing makes that call fail, which the app is expected to show as a toast
        // starting HTTP 503.
        Host.server.failing.add("signlist.php");
        WelfareActivity w = Robolectric.buildActivity(WelfareActivity.class).setup().get();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("HTTP 503"));
        // Cleared so the next wait cannot be met by the first failure's toast.
        ShadowToast.reset();
        Host.server.failing.add("sign.php");
        w.findViewById(R.id.tv_sign).performClick();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("HTTP 503"));
    }

    /**
     * Returns the shown row for name only once its ping time is displayed, otherwise null; rows
     * that aren't attached as child views are not searched.
     */
    private static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (text(rv.getChildAt(i), R.id.tv1).equals(name) && text(rv.getChildAt(i), R.id.tv2).endsWith(" ms")) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    // taps the pinged VIP group and confirms spending the points
    private static void unlock(RecyclerView vip, String name) {
        // Waits for the ping so the tap lands on a ready row; the latest dialog is taken to be the
        // prompt that tap opened.
        Host.waitFor(() -> row(vip, name) != null);
        row(vip, name).findViewById(R.id.fl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    // job 6: from LineActivity's VIP tab, too few points are refused, enough unlock and select the group
    @Test
    public void vipGroupUnlocksOnlyWithEnoughPoints() {
        Host.startMain();
        LineActivity line = Robolectric.buildActivity(LineActivity.class).setup().get();
        ((ViewPager) line.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The VIP tab's list, found through its Line1Fragment; it stays null if that fragment
        // isn't attached.
        RecyclerView vip = null;
        for (Fragment f : line.getSupportFragmentManager().getFragments()) {
            if (f instanceof Line1Fragment) {
                vip = f.getView().findViewById(R.id.lineRecycler);
            }
        }

        // 500 points needed against 100 held, so the a31 toast appears and the screen stays open.
        unlock(vip, "Singapore VIP");
        Host.waitFor(() -> LanguageUtil.getString("a31").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(line.isFinishing());

        // an answer that is not JSON is a failure too
        ShadowToast.reset();
        Host.server.garbleUnlock = true;
        unlock(vip, "USA VIP");
        Host.waitFor(() -> LanguageUtil.getString("a31").equals(ShadowToast.getTextOfLatestToast()));
        // Reset straight away so the next unlock of the same group gets a normal answer.
        Host.server.garbleUnlock = false;

        // 10 points fit in 100: the screen closes, the group becomes the selection and its id 201
        // is saved.
        unlock(vip, "USA VIP");
        Host.waitFor(line::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unlocked until"));
        assertEquals("USA VIP", Constant.selectLine.getArrName());
        assertEquals("201", SPUtil.getString("key.line_group_id"));
    }

    // job 6 from Main: connecting with a locked group asks to spend points; an answer that is not JSON is said
    @Test
    public void lockedGroupOnMainAsksToUnlockAndABadAnswerIsSaid() {
        // Saved before Main starts so the VIP group 201 is restored as the selection.
        SPUtil.putString("key.line_group_id", "201");
        MainActivity m = Host.startMain();
        Host.main.pause().resume();
        // Waits for the group's first line to report unlock state 2, the state this test treats as
        // locked.
        Host.waitFor(() -> Constant.selectLine != null && Constant.selectLine.getLineArr().get(0).getUnlock() == 2);
        Host.server.garbleUnlock = true;
        m.findViewById(R.id.rl_conn).performClick();
        Host.waitFor(() -> LanguageUtil.getString("a33").equals(ShadowToast.getTextOfLatestToast()));
        // Accepting the prompt sends the unlock request, whose garbled answer must give the a31
        // toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Host.waitFor(() -> LanguageUtil.getString("a31").equals(ShadowToast.getTextOfLatestToast()));
    }
}
