/*
 * Robolectric tests of the start flow, run against the backend server reached through Host. Each
 * test sets up a SplashActivity and hands Host.launchNext the activity class the step is expected
 * to open, then checks what the splash left behind: API urls, the ad list, unpacked language files
 * and the accepted flag. A backend step is made to fail by adding its last path segment to
 * Host.server.failing, so a test can check which failures stop the splash and which it passes
 * over. The agreement's links are checked by clicking each ClickableSpan and reading the URL of
 * the activity it starts.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.ui.AgreeActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.SplashActivity;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void firstRunShowsAgreementThenAcceptOpensMain() {
        // On a first run no acceptance has been stored yet, so the splash must lead to
        // AgreeActivity rather than MainActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        AgreeActivity agree = Host.launchNext(AgreeActivity.class);
        // The splash has loaded the API urls, the ad list and the language pack before the
        // agreement appears.
        assertNotNull(AppLoader.api.free_login.url);
        assertNotNull(Constant.adList);
        assertTrue(new File(agree.getFilesDir(), "lang/config").exists());
        // The downloaded archive must not stay open once its entries are unpacked into the lang
        // folder.
        assertFalse(Host.holdsOpen(new File(agree.getFilesDir(), "lang/lang.zip")));

        agree.findViewById(R.id.btn_accept).performClick();
        // Accepting stores 1 under key.has_accept_continue, and that stored value is what lets the
        // second splash below skip the agreement.
        assertEquals(1, SPUtil.getInt("key.has_accept_continue"));
        Host.launchNext(MainActivity.class);

        // 已同意后再次启动直接进入主界面
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.launchNext(MainActivity.class);
    }

    // without the API set the splash says why; without the language pack it goes on
    @Test
    public void failedStartStepIsShownOrPassed() {
        // With the first request failing, no later step can run, so the splash must report the
        // error itself.
        Host.server.failing.add("api_url_.php");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The request runs off the main thread, so the test waits for a toast instead of checking
        // it at once.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The message starts with the HTTP status, here 503 from the failing path.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 503"));

        for (String step : new String[]{"lang_package.php", "lang.zip"}) {
            // Clearing first drops the earlier failure, so in each round only the one named step
            // fails.
            Host.server.failing.clear();
            Host.server.failing.add(step);
            Robolectric.buildActivity(SplashActivity.class).setup();
            // Acceptance was never given in this test, so going on means reaching the agreement,
            // not the main screen.
            Host.launchNext(AgreeActivity.class);
        }
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        TextView tv = agree.findViewById(R.id.tv_privacy);
        // All clickable spans in the privacy text are collected; each is expected to start an
        // activity carrying a page URL.
        ClickableSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class);
        String[] pages = new String[spans.length];
        for (int i = 0; i < spans.length; i++) {
            spans[i].onClick(tv);
            pages[i] = Host.nextStarted().getDataString();
        }
        // Sorting makes the check independent of span order: privacy.html sorts before terms.html
        // because p comes before t.
        Arrays.sort(pages);
        assertEquals("https://app-site.example/koreavpn/privacy.html", pages[0]);
        assertEquals("https://app-site.example/koreavpn/terms.html", pages[1]);
    }
}
