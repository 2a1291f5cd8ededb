/*
 * Robolectric tests of the line screen, language switching, the navigation drawer and two small
 * units. Line tests rewrite the unpacked line/us/line.txt or steer the server through failing and
 * seed, open LineActivity, and read the free (Line2Fragment) and VIP (Line1Fragment) lists,
 * waiting until rows show a ping time in tv2. The row helpers only look at rows attached as child
 * views of a RecyclerView.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.ui.LanguageActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.LineActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.WelfareActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.fragment.Line1Fragment;
import vpn.freevpn.red.koreavpn.proxy.ui.fragment.Line2Fragment;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.widgets.Loading;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends Host {

    /**
     * Finds the tab's fragment among those attached and returns its lineRecycler; if none matches,
     * the test fails naming the missing class.
     */
    private static RecyclerView lines(LineActivity a, Class<?> tab) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(R.id.lineRecycler);
            }
        }
        throw new AssertionError(tab.getName());
    }

    private static boolean pinged(RecyclerView rv) {
        // True once every shown row's tv2 ends with " ms", i.e. has a ping time.
        return rowsShow(rv, tv2 -> tv2.endsWith(" ms"));
    }

    // some rows are shown, and each one's tv2 text passes
    private static boolean rowsShow(RecyclerView rv, Predicate<String> tv2) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (!tv2.test(text(rv.getChildAt(i), R.id.tv2))) {
                return false;
            }
        }
        // Requiring at least one child keeps an empty list from passing vacuously.
        return rv.getChildCount() > 0;
    }

    @Test
    public void lineScreenPingsGroupsAndSelectsOne() {
        MainActivity m = Host.startMain();
        SPUtil.putString("key.us_line_md5", "");
        m.findViewById(R.id.rl_line).performClick();
        LineActivity line = Host.launchNext(LineActivity.class);
        // Main is paused while the line screen is in front and resumed after the pick, when its
        // tvSelect is expected to show the new name.
        main.pause();
        RecyclerView free = lines(line, Line2Fragment.class), vip = lines(line, Line1Fragment.class);
        Host.waitFor(() -> pinged(free) && pinged(vip));
        // the line zip, downloaded again since no md5 is saved, is unpacked and let go
        assertFalse(Host.holdsOpen(new File(line.getFilesDir(), "line/line.zip")));
        // VIP groups show their unlock status, free ones none
        assertEquals(View.VISIBLE, vip.getChildAt(0).findViewById(R.id.tv_line_status).getVisibility());
        assertEquals(View.INVISIBLE, free.getChildAt(0).findViewById(R.id.tv_line_status).getVisibility());

        View row = free.getChildAt(0);
        String name = text(row, R.id.tv1);
        // Tapping a pinged free row selects it: the screen finishes and the name is saved under
        // key.line_name.
        row.findViewById(R.id.fl).performClick();
        assertTrue(line.isFinishing());
        assertEquals(name, SPUtil.getString("key.line_name"));
        main.resume();
        assertEquals(name, text(m.getWindow().getDecorView(), R.id.tvSelect));
        assertEquals(name, Constant.selectLine.getArrName());
    }

    // an empty group is shown and pinged with the groups after it; a region with two VIP lines is listed once
    @Test
    public void lineScreenTakesAnEmptyGroupAndARegionWithTwoVipLines() throws Exception {
        MainActivity m = Host.mainWithLine();
        // One region with an empty group list, made the first array element by replaceFirst on the
        // first bracket.
        String empty = "{\"line_region_id\": \"100\", \"line_region_name\": \"Empty\", \"line_region_icon\": \"kr\", \"line_group_list\": []},";
        // The two replacements rename groups 1011 and 1012 to 2011 and 2021.
        String json = Tools.getLineFromFile().replaceFirst("\\[", "[" + empty)
                .replace("\"1011\"", "\"2011\"").replace("\"1012\"", "\"2021\"");
        // Overwrites the unpacked file whose text Tools.getLineFromFile returns.
        Files.write(new File(m.getFilesDir(), "line/us/line.txt").toPath(), json.getBytes(StandardCharsets.UTF_8));

        LineActivity line = Robolectric.buildActivity(LineActivity.class).setup().get();
        RecyclerView free = lines(line, Line2Fragment.class), vip = lines(line, Line1Fragment.class);
        // Two free rows, the empty region among them; pinging must still reach the rows after it.
        Host.waitFor(() -> free.getChildCount() == 2 && pinged(free) && pinged(vip));
        assertEquals("Empty", text(free.getChildAt(0), R.id.tv1));
        // Three VIP items, with the region holding two VIP lines counted once.
        assertEquals(3, vip.getAdapter().getItemCount());
    }

    // a group whose ping fails or whose host is unknown is shown unavailable, in both tabs, and a tap doesn't pick it
    @Test
    public void unreachableGroupsAreUnavailable() throws Exception {
        MainActivity m = Host.startMain();
        JSONArray regions = new JSONArray(Tools.getLineFromFile());
        for (int i = 0; i < regions.length(); i++) {
            JSONArray group = regions.getJSONObject(i).getJSONArray("line_group_list");
            for (int j = 0; j < group.length(); j++) {
                // Even-index regions get the broadcast address and odd ones a name under .invalid,
                // which never resolves, so both failing ping cases are covered.
                group.getJSONObject(j).put("line_group_ip", i % 2 == 0 ? "255.255.255.255" : "unresolvable.invalid");
            }
        }
        Files.write(new File(m.getFilesDir(), "line/us/line.txt").toPath(), regions.toString().getBytes(StandardCharsets.UTF_8));

        LineActivity line = Robolectric.buildActivity(LineActivity.class).setup().get();
        RecyclerView free = lines(line, Line2Fragment.class), vip = lines(line, Line1Fragment.class);
        // Each tab keeps two rows and every row's tv2 reads 线路组不可用 instead of a ping time.
        Host.waitFor(() -> free.getChildCount() == 2 && vip.getChildCount() == 2
                && rowsShow(free, "线路组不可用"::equals) && rowsShow(vip, "线路组不可用"::equals));
        free.getChildAt(0).findViewById(R.id.fl).performClick();
        // Tapping an unavailable free row only toasts a20 and leaves the screen open.
        Host.waitFor(() -> LanguageUtil.getString("a20").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(line.isFinishing());
    }

    // a failed line request closes the loading; a failed VIP request is said; no VIP lines leave every group free;
    // an unreadable line file is said
    @Test
    public void lineScreenOnFailedOrEmptyAnswers() throws Exception {
        Host.startMain();
        Host.server.failing.add("line.php");
        Robolectric.buildActivity(LineActivity.class).setup();
        // The latest dialog right after setup is the Loading spinner; the wait checks that the
        // failed line request hides it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Loading);
        Host.waitFor(() -> !loading.isShowing());

        Host.server.failing.clear();
        Host.server.failing.add("getuserline.php");
        Robolectric.buildActivity(LineActivity.class).setup();
        // Waits for any toast, then checks that it is the HTTP error text.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 503"));

        Host.server.failing.clear();
        // An empty vip_groups object in the seed makes no group VIP, so all four groups land in
        // the free tab.
        Host.server.seed.add("vip_groups", new JsonObject());
        RecyclerView free = lines(Robolectric.buildActivity(LineActivity.class).setup().get(), Line2Fragment.class);
        Host.waitFor(() -> free.getAdapter().getItemCount() == 4);

        // a line file that can't be read is said
        Files.write(new File(free.getContext().getFilesDir(), "line/us/line.txt").toPath(), "[{}]".getBytes(StandardCharsets.UTF_8));
        // "[{}]" parses but lacks the region fields, so the org.json message, which begins "No
        // value for", is expected as a toast.
        Robolectric.buildActivity(LineActivity.class).setup();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No value for"));
    }

    @Test
    public void languageSwitchRefreshesMain() {
        MainActivity m = Host.startMain();
        View mv = m.getWindow().getDecorView();
        String before = text(mv, R.id.tv_text1);
        // A saved line name that the switch must clear.
        SPUtil.putString("key.line_name", "saved line");
        m.findViewById(R.id.flSwitch).performClick();
        LanguageActivity lang = Host.launchNext(LanguageActivity.class);
        RecyclerView rv = lang.findViewById(R.id.rv_lang);
        Host.waitFor(() -> rv.getChildCount() > 1);
        // the current language (English, us) is the one marked
        assertTrue(marked(rv, "English"));
        // Picks the first row that isn't English, so the tap really changes language.
        View other = text(rv.getChildAt(0), R.id.tv1).equals("English") ? rv.getChildAt(1) : rv.getChildAt(0);
        String otherName = text(other, R.id.tv1);
        other.findViewById(R.id.fl).performClick();
        Host.waitFor(() -> marked(rv, otherName));

        // After the switch the test expects a different key.language, an emptied line name and
        // Main's tv_text1 redrawn from the new table.
        assertNotEquals("us", SPUtil.getString("key.language"));
        assertEquals("", SPUtil.getString("key.line_name"));
        assertEquals(LanguageUtil.getString("k205"), text(mv, R.id.tv_text1));
        assertNotEquals(before, text(mv, R.id.tv_text1));
    }

    // only the row named name shows the selected mark
    private static boolean marked(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Fails when the name matches but the mark is hidden, or when the mark shows on
            // another row.
            if (text(row, R.id.tv1).equals(name) != (row.findViewById(R.id.iv1).getVisibility() == View.VISIBLE)) {
                return false;
            }
        }
        return true;
    }

    // A drawer item starts its screen 100 ms after the tap
    private static Intent started(Activity a, int id) {
        a.findViewById(id).performClick();
        // Nothing is started yet at tap time, which checks the delay; nextStarted then waits it
        // out on the looper clock.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        return Host.nextStarted();
    }

    // Robolectric draws no frames: draw the window so the drawer's slide moves on
    private static boolean drawerOpen(Activity a, DrawerLayout drawer) {
        // The bitmap only gives the draw pass a target; the drawing itself is what moves the slide
        // on.
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    @Test
    public void drawerOpensItsScreens() {
        MainActivity m = Host.startMain();
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        // ll_back opens the drawer; each started call below taps an item and returns the intent it
        // started.
        m.findViewById(R.id.ll_back).performClick();
        Host.waitFor(() -> drawerOpen(m, drawer));

        Intent privacy = started(m, R.id.flPrivacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://policypage.example/privacy.html", privacy.getDataString());
        // Picking an item is expected to close the drawer again.
        Host.waitFor(() -> !drawerOpen(m, drawer));
        Intent share = started(m, R.id.flShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + m.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(LineActivity.class.getName(), started(m, R.id.flLine).getComponent().getClassName());
        assertEquals(LanguageActivity.class.getName(), started(m, R.id.flSwitch).getComponent().getClassName());
        assertEquals(WelfareActivity.class.getName(), started(m, R.id.flSign).getComponent().getClassName());

        // Back on Main is expected to start the home screen intent.
        m.onBackPressed();
        Intent home = Host.nextStarted();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void groupIsAvailableOnlyAfterASuccessfulPing() {
        // A group counts as available only with state 1 and a completed ping; state 2 makes it
        // unavailable even after completion.
        BeanParentLine group = new BeanParentLine();
        group.setState(1);
        assertFalse(group.isAvailable());
        group.setComplete(true);
        assertTrue(group.isAvailable());
        group.setState(2);
        assertFalse(group.isAvailable());
    }

    @Test
    public void languageTableAnswersAMissingKeyWithTheKey() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang");
        dir.mkdirs();
        // A table for language xx holding a single key, written into the lang folder of the app's
        // files.
        Files.write(new File(dir, "xx").toPath(), "{\"k205\":\"Pick\"}".getBytes(StandardCharsets.UTF_8));
        boolean[] rel = new boolean[1];
        // The flag passed to the callback reports whether the table was loaded; true here.
        LanguageUtil.getInstance().setLanguage("xx", r -> rel[0] = r);
        assertTrue(rel[0]);
        assertEquals("Pick", LanguageUtil.getString("k205"));
        assertEquals("k999", LanguageUtil.getString("k999"));
        // a language the pack lacks keeps the current table
        LanguageUtil.getInstance().setLanguage("zz", r -> rel[0] = r);
        assertFalse(rel[0]);
        assertEquals("Pick", LanguageUtil.getString("k205"));
    }
}
