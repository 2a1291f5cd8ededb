/*
 * Robolectric tests of connecting and disconnecting from MainActivity, of the VPN service's
 * binder, and of the V2ray config and traffic helpers. UI tests tap rl_conn and then wait on both
 * Host.service's state and the tv_state label. State 2 is what a connect waits for, and 4 is what
 * a stop or a connect that never started leaves. Consent is driven through
 * ShadowVpnService.setPrepareResult and activity results fed back to MainActivity, with the main
 * looper advanced in virtual time past the 8-second timeout. Tunnel tests read
 * ShadowVpnServiceBuilder.tunnel, the pipe end establish() last handed out, to see whether it was
 * closed again.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.bean.TrafficMonitor;
import vpn.freevpn.red.koreavpn.proxy.bean.V2rayConfig;
import vpn.freevpn.red.koreavpn.proxy.ui.LineActivity;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;

@RunWith(RobolectricTestRunner.class)
public class VpnTest extends Host {
    /**
     * The expected ip entry of a direct rule is this prefix plus a lowercase tag; for example, a
     * saved country KR gives GEOIP + "kr".
     */
    private static final String GEOIP = "ext:../../data/data/vpn.freevpn.red.koreavpn.proxy/files/geoip.dat:";

    // ... its connect button tapped until the service runs
    private MainActivity connect() {
        MainActivity main = Host.mainWithLine();
        main.findViewById(R.id.rl_conn).performClick();
        TextView state = main.findViewById(R.id.tv_state);
        // Both the service state and the label must have changed; checking only one could return
        // before the other has updated.
        Host.waitFor(() -> Host.service.getState() == 2 && state.getText().toString().equals(LanguageUtil.getString("k258")));
        // the ring's last step (at most 30 ms on) runs before the next tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return main;
    }

    /**
     * This gives the resource id the state image's background was created from, so tests can
     * compare it with R.mipmap icons.
     */
    private int stateIcon(MainActivity main) {
        return shadowOf(main.findViewById(R.id.ivState).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectShowsConnectedAndTraffic() {
        MainActivity main = connect();
        assertEquals(R.mipmap.conn_ico1, stateIcon(main));
        String zero = TrafficMonitor.formatTraffic(0);
        // All four placeholders are filled with the formatted zero, giving the text the
        // notification shows before any traffic has been counted.
        String summary = main.getString(R.string.stat_summary, zero, zero, zero, zero);
        Host.waitFor(() -> {
            Notification n = shadowOf(Host.service).getLastForegroundNotification();
            // String.valueOf turns a missing text into "null", which never matches, so the wait
            // keeps polling until the stats notification is posted.
            return n != null && summary.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }

    @Test
    public void tapWhileConnectedDisconnects() {
        MainActivity main = connect();
        View conn = main.findViewById(R.id.rl_conn);
        conn.performClick();
        TextView state = main.findViewById(R.id.tv_state);
        Host.waitFor(() -> Host.service.getState() == 4 && state.getText().toString().equals(LanguageUtil.getString("k259")));
        assertEquals(R.mipmap.conn_ico3, stateIcon(main));
        // After the stop the button is enabled again, so a later tap can connect.
        assertTrue(conn.isEnabled());
    }

    // consent never answered: after 8 s the message and a stop
    @Test
    public void noConnectionIn8SecondsStops() {
        MainActivity main = Host.mainWithLine();
        // A non-null prepare result means the app must ask for VPN consent first; nothing ever
        // answers it here.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        main.findViewById(R.id.rl_conn).performClick();
        // This advances virtual time by 8 s, letting the connect timeout fire without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(LanguageUtil.getString("k263"), ShadowToast.getTextOfLatestToast());
        assertEquals(LanguageUtil.getString("k259"), Host.text(main.getWindow().getDecorView(), R.id.tv_state));
        assertEquals(4, Host.service.getState());
    }

    // consent declined once, then given: the progress ring runs again
    @Test
    public void consentGivenAfterADeclineRunsTheRing() {
        MainActivity main = Host.mainWithLine();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        main.findViewById(R.id.rl_conn).performClick();
        // The consent intent the app started is answered with a decline.
        shadowOf(main).receiveResult(Host.nextStarted(), Activity.RESULT_CANCELED, null);
        // The first attempt's timeout is let run out before the second tap, so the two attempts do
        // not overlap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        main.findViewById(R.id.rl_conn).performClick();
        shadowOf(main).receiveResult(Host.nextStarted(), Activity.RESULT_OK, null);
        // the service itself still lacks consent, so no connection ends the run early
        View ring = main.findViewById(R.id.v_conn);
        Host.waitFor(() -> ring.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // progress is a private field of the ring view; a value above 0 after one virtual second
        // shows the animation advanced.
        assertTrue((int) ReflectionHelpers.getField(ring, "progress") > 0);
    }

    // a group with a free line and a locked VIP line connects when the free line is drawn
    @Test
    public void freeLineOfAGroupWithALockedOneConnects() {
        MainActivity main = Host.mainWithLine();
        Host.main.pause().resume();
        // line1Data is read by reflection and filled asynchronously, so the test waits until it
        // holds at least one VIP group.
        List<?> vip = (List<?>) ReflectionHelpers.getField(main, "line1Data");
        Host.waitFor(() -> !vip.isEmpty());
        // The first line of the first VIP group is appended to the selected group, which then
        // holds both its free line and a locked one.
        Constant.selectLine.getLineArr().add(((BeanParentLine) vip.get(0)).getLineArr().get(0));
        // Each tap draws a line; a locked draw ends with a toast and no connection, so the loop
        // taps again, up to 20 times, until state 2 is reached.
        for (int i = 0; i < 20 && Host.service.getState() != 2; i++) {
            // The toast is reset so that only a toast from this tap can end the wait below.
            ShadowToast.reset();
            main.findViewById(R.id.rl_conn).performClick();
            Host.waitFor(() -> Host.service.getState() == 2 || ShadowToast.getTextOfLatestToast() != null);
        }
        assertEquals(2, Host.service.getState());
    }

    // a config the core refuses: the tunnel is closed again at once
    @Test
    public void coreThatFailsToStartClosesTheTunnel() throws Exception {
        // The static is cleared so that a tunnel left by an earlier test is not mistaken for this
        // one's.
        ShadowVpnServiceBuilder.tunnel = null;
        AIDLProfile profile = new AIDLProfile();
        profile.setConfig("{}");
        Host.service.binder.start(profile);
        // The test passes only once a tunnel was handed out and its descriptor is invalid, meaning
        // it was closed after the core refused the config.
        Host.waitFor(() -> ShadowVpnServiceBuilder.tunnel != null && !ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
    }

    // a stop that comes before the service has set up: no tunnel is opened after it
    @Test
    public void stopRightAfterStartLeavesNoTunnel() throws Exception {
        ShadowVpnServiceBuilder.tunnel = null;
        AIDLProfile profile = new AIDLProfile();
        profile.setConfig(new V2rayConfig().create("127.0.0.1", 10086, "u-1", 0, 2));
        Host.service.binder.start(profile);
        Host.service.binder.stop();
        // This is a real-time sleep, so any setup still running after the stop gets time to open a
        // tunnel.
        Thread.sleep(500);
        // The test passes whether no tunnel was ever opened or the one opened was closed.
        assertTrue(ShadowVpnServiceBuilder.tunnel == null || !ShadowVpnServiceBuilder.tunnel.getFileDescriptor().valid());
    }

    @Test
    public void connectWithoutLineOpensLineScreen() {
        // No line is selected here, so a tap must open the line screen instead of connecting.
        MainActivity main = Host.startMain();
        main.findViewById(R.id.rl_conn).performClick();
        Intent next = Host.nextStarted();
        assertEquals(LineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LanguageUtil.getString("k205"), ShadowToast.getTextOfLatestToast());
        // The service never started, so it stays at state 4.
        assertEquals(4, Host.service.getState());
    }

    // smart: proxy first, then direct; the saved country's addresses go direct
    @Test
    public void smartModeRoutesCountryDirect() throws Exception {
        SPUtil.putString("key.country", "KR");
        JSONObject config = new JSONObject(new V2rayConfig().create("127.0.0.1", 10086, "u-1", 0, 2));
        assertOutbounds(config);
        assertRule(config, GEOIP + "kr");
    }

    // all: proxy first, then direct; only private addresses go direct
    @Test
    public void allModeRoutesPrivateDirect() throws Exception {
        JSONObject config = new JSONObject(new V2rayConfig().create("127.0.0.1", 10086, "u-1", 0, 3));
        assertOutbounds(config);
        assertRule(config, GEOIP + "private");
    }

    private void assertOutbounds(JSONObject config) throws Exception {
        JSONArray out = config.getJSONArray("outbounds");
        // Exactly two outbounds are expected: the proxy first, tagged redirect, then direct.
        assertEquals(2, out.length());
        assertEquals("redirect", out.getJSONObject(0).getString("tag"));
        JSONObject server = out.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // The port and user id must match the values passed to create: 10086 and u-1.
        assertEquals(10086, server.getInt("port"));
        assertEquals("u-1", server.getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("direct", out.getJSONObject(1).getString("tag"));
    }

    private void assertRule(JSONObject config, String ip) throws Exception {
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // Exactly one routing rule is expected, and it sends the given ip set to the direct
        // outbound.
        assertEquals(1, rules.length());
        assertEquals("direct", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals(ip, rules.getJSONObject(0).getJSONArray("ip").getString(0));
    }

    @Test
    public void formatTrafficUnits() {
        // 1023 is below 1024, so it stays in bytes with no decimals.
        assertEquals("1023 B", TrafficMonitor.formatTraffic(1023));
        // 1536 / 1024 = 1.5, shown with one decimal.
        assertEquals("1.5 KB", TrafficMonitor.formatTraffic(1536));
        // 2 * 1024 * 1024 = 2097152 bytes, which is exactly 2 MB and keeps its one decimal as 2.0.
        assertEquals("2.0 MB", TrafficMonitor.formatTraffic(2 * 1024 * 1024));
    }
}
