/*
 * Robolectric tests of the app's network jobs: free login and a refused device, the line zip with
 * its md5 reuse and group restore, the update check, and the RxHttp parsers and unlock decryption.
 * UI tests start Main through Host, then build fresh MainActivity instances so each reruns its
 * startup requests against a server steered through failing and its version fields; the parser
 * tests call RxHttp directly with the API paths. dialogOf picks the SystemDialog of one activity,
 * since earlier activities' dialogs stay listed.
 */
package vpn.freevpn.red.koreavpn.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLogin;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXUserLine;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.widgets.SystemDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Host {

    // job 3
    @Test
    public void freeLoginKeepsTheDeviceUserAndARefusedDeviceClosesMain() {
        Host.startMain();
        RXLogin.UserInfo first = Constant.login.user_info;
        // Clearing the login makes the new Main log in again; the same user id and uuid show the
        // device keeps its user.
        Constant.login = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> Constant.login != null);
        assertEquals(first.userId, Constant.login.user_info.userId);
        assertEquals(first.uuid, Constant.login.user_info.uuid);

        // A uuid the server refuses; the app then shows a SystemDialog with the server's message,
        // and confirm finishes Main.
        SPUtil.putString("key.uuid", "refused-device");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemDialog dialog = dialogOf(main);
        assertEquals("This device is not allowed to log in", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(main.isFinishing());
    }

    // job 4
    @Test
    public void lineZipIsUnpackedReusedWhileItsMd5HoldsAndTheSavedGroupIsSelected() throws Exception {
        MainActivity main = Host.mainWithLine();
        assertEquals("Korea", Constant.selectLine.getArrName());
        // Korea, group 101, has two lines.
        assertEquals(2, Constant.selectLine.getLineArr().size());
        File txt = new File(main.getFilesDir(), "line/us/line.txt");
        // The unpacked text must equal the data file served inside the zip.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/line.txt")), StandardCharsets.UTF_8),
                Tools.getLineFromFile());
        assertFalse(Host.holdsOpen(new File(main.getFilesDir(), "line/line.zip")));

        // same md5: the unpacked file is used as it is, not downloaded again
        Files.write(txt.toPath(), Tools.getLineFromFile().replace("\"Korea\"", "\"Korea cached\"").getBytes(StandardCharsets.UTF_8));
        // Cleared so the wait sees the fresh Main's own selection.
        Constant.selectLine = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> Constant.selectLine != null);
        assertEquals("Korea cached", Constant.selectLine.getArrName());

        // a failed line request is said
        Host.server.failing.add("line.php");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("HTTP 503"));
    }

    // job 11
    @Test
    public void newerVersionOpensTheUpdateDialogAndAForcedOneHasNoClose() {
        Host.startMain();
        // A newer current version shows the update dialog with its close button.
        Host.server.currentVersion = 2;
        SystemDialog dialog = dialogOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_close).getVisibility());

        // Raising the minimum as well makes the update forced: close is GONE and confirm opens the
        // store page for this package.
        Host.server.minimumVersion = 2;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = dialogOf(main);
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_close).getVisibility());
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), Host.nextStarted().getDataString());
    }

    @Test
    public void parsersTurnTheEnvelopeIntoTheModelOrAParseExceptionWithItsCode() {
        // asResponse unwraps the envelope into RXLogin, or ends in a ParseException when the
        // answer carries an error code.
        RXLogin login = RxHttp.postBody("https://api-host.example/api/free_login.php")
                .setBody("{\"free_id\":\"device-1\"}", Tools.JSON_TYPE).asResponse(RXLogin.class).blockingFirst();
        // 36 characters, the length of a UUID string in 8-4-4-4-12 form.
        assertEquals(36, login.user_info.uuid.length());
        assertCode("403", RxHttp.postBody("https://api-host.example/api/free_login.php")
                .setBody("{\"free_id\":\"refused-device\"}", Tools.JSON_TYPE).asResponse(RXLogin.class));

        List<RXUserLine> lines = userLines("{\"user_id\":\"" + login.user_info.userId + "\"}").blockingFirst();
        // The first user line is group 2011, with a score of 10.
        assertEquals("2011", lines.get(0).line_group_id);
        assertEquals("10", lines.get(0).line_group_score);
        // An unknown user id gives code 401.
        assertCode("401", userLines("{\"user_id\":\"nobody\"}"));
    }

    @Test
    public void decryptParamsOpensTheUnlockAnswerOnlyWithItsHostsKey() throws Exception {
        RXLogin login = RxHttp.postBody("https://api-host.example/api/free_login.php")
                .setBody("{\"free_id\":\"device-1\"}", Tools.JSON_TYPE).asResponse(RXLogin.class).blockingFirst();
        // The unlock answer is read as a raw string, since it arrives sealed and has to be opened
        // with decryptParams.
        String sealed = RxHttp.postBody("https://lineapi.example/api/unlock.php")
                .setBody("{\"user_id\":\"" + login.user_info.userId + "\",\"line_group_id\":\"2011\"}", Tools.JSON_TYPE)
                .asString().blockingFirst();
        // Opened with the right key, it is JSON whose code is 200.
        assertEquals("200", new JSONObject(Tools.decryptParams(sealed, "DECRYPT_KEY_PLACEHOLDER")).getString("code"));
        // The other key fails with a GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> Tools.decryptParams(sealed, "API_KEY_PLACEHOLDER"));
    }

    private static Observable<List<RXUserLine>> userLines(String body) {
        // ADResponseConverter and asADResponseList unwrap the getuserline envelope into a list of
        // RXUserLine.
        return RxHttp.postBody("https://lineapi.example/api/getuserline.php")
                .setConverter(new ADResponseConverter()).setBody(body, Tools.JSON_TYPE).asADResponseList(RXUserLine.class);
    }

    private static void assertCode(String code, Observable<?> call) {
        // Waits up to ten seconds, then requires the call to have ended in a ParseException
        // carrying exactly this code.
        call.test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(e -> e instanceof ParseException && code.equals(((ParseException) e).getErrorCode()));
    }

    // the SystemDialog the activity shows, waited for
    private static SystemDialog dialogOf(Activity activity) {
        SystemDialog[] found = new SystemDialog[1];
        Host.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Matches only showing SystemDialogs whose base context is this activity; if
                // several match, the last one listed wins.
                if (d instanceof SystemDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == activity) {
                    found[0] = (SystemDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
