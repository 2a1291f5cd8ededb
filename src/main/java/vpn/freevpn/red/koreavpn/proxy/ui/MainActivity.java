/*
 * Main screen of a VPN client. It logs in with a device id, downloads and caches the server list,
 * lets the user pick a region, and starts or stops the background service through the bound
 * bgService interface. On creation it wires the views, loads ads, checks for an update and logs
 * in. A successful login fetches the line list, which arrives as a zip unpacked to a file that
 * Tools reads back, and then the user's per-line unlock records. Tapping the connect area requests
 * VPN permission, picks a random server in the selected region, checks whether it is locked, and
 * passes a generated config to the service. A Handler-driven progress ring runs until isConnect
 * turns true, and an 8-second timer stops the attempt otherwise.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

import vpn.freevpn.red.koreavpn.proxy.AIDLProfile;
import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLine;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLogin;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXUpdate;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXUserLine;
import vpn.freevpn.red.koreavpn.proxy.ad.ADUtil;
import vpn.freevpn.red.koreavpn.proxy.ad.JPInterstitialAd;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.base.AbsConnection;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanChildLine;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.bean.V2rayConfig;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.widgets.Loading;
import vpn.freevpn.red.koreavpn.proxy.widgets.SystemDialog;
import vpn.freevpn.red.koreavpn.proxy.widgets.TasksCompletedView;

/**
 * Works with shared state in Constant (login, selectLine) and SPUtil preferences, and with
 * bgService and isConnect inherited from AbsConnection.
 */
public class MainActivity extends AbsConnection {

    private final String TAG = "MainActivity";
    private RelativeLayout rl_conn;
    private TextView tvSelect, tv_text1, tv_text2, tv_text3, tv_text4, tv_text5, tv_go_get, tv_state, tv_jifen;
    private ImageView ivGq, ivState;
    private JPInterstitialAd interstitialAd;
    private FrameLayout adContent;
    public FrameLayout huaweiContent;
    private TasksCompletedView v_conn;
    /**
     * Request code for the VpnService consent screen; onActivityResult matches on it.
     */
    public static final int REQUEST_CODE_VPN_PREPARE = 0;
    /**
     * Latest progress step posted by connectProgress; stopAnimation drops the reference.
     */
    public Runnable connectRunnable = null;
    /**
     * Set when the user refuses VPN consent; a pending progress step returns early while it is
     * set, and connectAnimation clears it.
     */
    protected boolean isCancelStart = false;
    /**
     * Created in findIds on the main thread, so progress steps run there and may touch views.
     */
    protected Handler progressHandler;
    /**
     * 当前百分比
     */
    protected float mConnectProgress = 0;
    private Loading mLoading;
    /**
     * Timeout handler and task created by onDisConnect; connected() and the locked-line path in
     * assignLine remove the task.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Regions holding at least one line named in the user-line response; checkLine searches only
     * these.
     */
    private final List<BeanParentLine> line1Data = new ArrayList<>();
    /**
     * Every region parsed from the line file; showLines appends to it and getVipLine updates its
     * child lines.
     */
    private final List<BeanParentLine> lineData = new ArrayList<>();

    private DrawerLayout drawerLayout;
    /**
     * Shared source for the random server choice and the random progress delay.
     */
    private Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // findIds must run first, because initAD uses adContent and findIds also starts the login.
        findIds();
        initAD();
        checkUpdate();
        // Registered here and unregistered in onDestroy, so the pairing follows the activity
        // lifetime.
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the saved choice on every resume, so a line picked in LineActivity shows on
        // return.
        setLine();
        // On the first resume login has not finished yet; autoLogin's success handler calls
        // getVipLine in that case.
        if (Constant.login != null) {
            getVipLine();
        }
    }

    @Override
    protected void onStart() {
        // Restores the connect button from the service state. With no bound service or state 4 it
        // shows the idle look. State 2 shows the same icon and text that connected() sets. Any
        // other state, or a RemoteException, leaves the views unchanged.
        try {
            if (bgService == null || bgService.getState() == 4) {
                ivState.setBackgroundResource(R.mipmap.conn_ico3);
                tv_state.setText(LanguageUtil.getString("k259"));
                rl_conn.setEnabled(true);
            } else if (bgService.getState() == 2) {
                ivState.setBackgroundResource(R.mipmap.conn_ico1);
                tv_state.setText(LanguageUtil.getString("k258"));
                rl_conn.setEnabled(true);
            }
        } catch (RemoteException e) {
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(homeKeyReceiver);
    }

    @Override
    protected void SwitchLang() {
        // Reapplies every localized label after a language change.
        setValues();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answer from the consent screen opened in doneAdComplete. Approval goes on to start the
        // connection; refusal only raises isCancelStart, which stops the progress ring at its next
        // step.
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            if (resultCode == RESULT_OK) {
                startV2Ray();
            }
            else {
                isCancelStart = true;
            }
        }
    }

    private void toConnect(BeanChildLine line) {
        // Builds the proxy config string from the chosen server's address and port and the
        // logged-in user's uuid. Constant.login must already be set.
        V2rayConfig config = new V2rayConfig();
        String mode = SPUtil.getString("key.mode", "smart");
        // The mode preference defaults to "smart". Only "all" yields 3; "smart" or any other
        // stored value yields 2.
        int mod = 2;
        if (mode.equals("all")) {
            mod = 3;
        }
        String result = config.create(line.getLineIp(), line.getLinePort(), Constant.login.user_info.uuid, 0, mod);

        // The profile carries the mode name, the saved target-app setting and the generated config
        // to the service.
        AIDLProfile profile = new AIDLProfile();
        profile.setModel(mode);
        profile.setTargetApp(SPUtil.getString("key.proxy", ""));
        profile.setConfig(result);
        try {
            // Runs on assignLine's worker thread. A failure here is only printed, so the timeout
            // from onDisConnect is what ends the attempt.
            bgService.start(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDisConnect() {
        // Each call replaces the previous handler and task references with new ones.
        handler = new Handler();
        // Fires 8000 ms after the tap. If isConnect is still false and a service is bound, it
        // shows a message, stops the service and resets the ring. If already connected it does
        // nothing.
        runnable = () -> {
            if (isConnect) {
                return;
            }
            if (bgService != null) {
                try {
                    Tools.showLong(LanguageUtil.getString("k263"));
                    bgService.stop();
                    stopAnimation();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 8000);
    }


    private void clickConnect(View v) {
        // Disabled at once so repeated taps cannot start two attempts. It is enabled again by
        // stopAnimation, connected(), the no-line branch or a RemoteException.
        v.setEnabled(false);
        try {
            //如果正在连接，点击就是关闭连接
            if (bgService != null && bgService.getState() == 2) {
                bgService.stop();
                ivState.setBackgroundResource(R.mipmap.conn_ico3);
            } else {
                //如果没有连接，点击就是开始连接
                if (Constant.selectLine == null) {
                    v.setEnabled(true);
                    runOnUiThread(() -> {
                        Tools.showShort(LanguageUtil.getString("k205"));
                        startActivity(new Intent(this, LineActivity.class));
                    });
                } else {
                    // Order matters. Consent is requested, and connecting may start at once if it
                    // is already granted. The timeout is armed next, and only then is the
                    // interstitial shown, so the ad does not hold back the connection.
                    tv_state.setText(LanguageUtil.getString("a15"));
                    doneAdComplete();
                    onDisConnect();
                    interstitialAd.show();
                }
            }

        } catch (RemoteException e) {
            v.setEnabled(true);
        }
    }

    private void doneAdComplete() {
        // prepare returns null when consent is already held, so connecting starts directly.
        // Otherwise the system screen opens and onActivityResult continues.
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            startV2Ray();
        } else {
            startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so the activity and its
        // connection state survive.
        Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(mHomeIntent);
    }

    private void startV2Ray() {
        tv_state.setText(LanguageUtil.getString("a15"));
        assignLine();
    }

    /**
     * 设置线路
     */
    public void setLine() {
        // An empty saved name means nothing was chosen yet, and the placeholder label is shown
        // instead.
        if (!SPUtil.getString("key.line_name", "").equals("")) {
            tvSelect.setText(SPUtil.getString("key.line_name"));
            String line_icon = SPUtil.getString("key.line_icon", "");
            // The flag image is loaded from the app assets by the saved icon name.
            Glide.with(this).load("file:///android_asset/guoqi/" + line_icon + ".png").into(ivGq);
            String groupId = SPUtil.getString("key.line_group_id");
            // Scans the cached line file for the region whose id equals the saved group id. The
            // first match becomes Constant.selectLine, as a new object separate from lineData.
            // With no match, selectLine keeps its old value.
            String json = Tools.getLineFromFile();
            try {
                JSONArray arr = new JSONArray(json);
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String myId = obj.getString("line_region_id");
                    if (myId.equals(groupId)) {
                        BeanParentLine parentLine = new BeanParentLine();
                        parentLine.setArrName(obj.getString("line_region_name"));
                        parentLine.setIcon(obj.getString("line_region_icon"));
                        parentLine.setMyId(obj.getString("line_region_id"));
                        JSONArray arr1 = obj.getJSONArray("line_group_list");
                        parentLine.setLineArr(getChildLines(arr1));
                        parentLine.setSelected(false);
                        Constant.selectLine = parentLine;
                        break;
                    }
                }
            } catch (JSONException e) {
                // A malformed file also dismisses the loading dialog, which may still be up from
                // login.
                mLoading.dismiss();
                e.printStackTrace();
            }
        } else {
            tvSelect.setText(LanguageUtil.getString("k205"));
        }
    }

    private void assignLine() {
        // Runs on a new thread; the animation helpers move their view work back to the UI thread.
        new Thread(() -> {
            connectAnimation();
            //随机分配线路
            int index = random.nextInt(Constant.selectLine.getLineArr().size());
            List<BeanChildLine> list = Constant.selectLine.getLineArr();
            BeanChildLine line = list.get(index);
            // A locked line stops the ring, cancels the timeout armed in clickConnect and shows a
            // message. The unlock dialog from checkLine can later call assignLine again, which
            // draws a fresh random index.
            if (!checkLine(line.getLineId())) {
                stopAnimation();
                handler.removeCallbacks(runnable);
                runOnUiThread(() -> Tools.showLong(LanguageUtil.getString("a33")));
                return;
            }
            // Only reached when checkLine allows the line.
            toConnect(line);
        }).start();
    }

    /**
     * 验证线路权限
     *
     * @param cid 验证权限的线路
     * @return true 能跳转，false 需要判断是否解锁
     */
    private boolean checkLine(String cid) {
        // A line can be refused only if its id appears in line1Data. Any id that is not found, or
        // an empty line1Data, returns true.
        if (line1Data.size() > 0) {
            for (BeanParentLine line1 : line1Data) {
                for (BeanChildLine line : line1.getLineArr()) {
                    if (line.getLineId().equals(cid)) {
                        // A line with group type 2 and unlock flag 2 is refused. The dialog text
                        // joins two localized parts around the line's score.
                        if (line.getLine_group_type() == 2 && line.getUnlock() == 2) {
                            runOnUiThread(() -> {
                                SystemDialog dialog = new SystemDialog(this);
                                dialog.setMessage(LanguageUtil.getString("a28") + line.getLine_group_score()
                                        + LanguageUtil.getString("a29"));
                                // Confirming sends an unlock request for this line id. The reply
                                // string is decrypted with Tools before it is parsed as JSON.
                                dialog.setClick(v -> {
                                    dialog.dismiss();
                                    String ad = Tools.buildAdParams(line.getLineId());
                                    RxHttp.postBody("https://lineapi.example/api/unlock.php")
                                            .setConverter(AppLoader.defaultConverter)
                                            .setBody(ad, Tools.JSON_TYPE)
                                            .asString()
                                            .to(RxLife.to(this))
                                            .subscribe(str -> {
                                                Log.e(TAG, "unlock success");
                                                String res = Tools.decryptParams(str, "DECRYPT_KEY_PLACEHOLDER");
                                                runOnUiThread(() -> {
                                                    try {
                                                        JSONObject obj = new JSONObject(res);
                                                        String code = obj.getString("code");
                                                        // Code "200" marks the same line object as type 1
                                                        // with unlock 1, so the next check passes, and then
                                                        // retries a connection. Any other code ends
                                                        // silently.
                                                        if (code.equals("200")) {
                                                            line.setUnlock(1);
                                                            line.setLine_group_type(1);
                                                            assignLine();
                                                        }
                                                    } catch (JSONException e) {
                                                        Tools.showLong(LanguageUtil.getString("a31"));
                                                    }
                                                });
                                            }, e -> runOnUiThread(() -> Tools.showLong(LanguageUtil.getString("a31"))));
                                });
                                dialog.show();
                            });
                            // Returns without waiting for the dialog, which runs on the UI thread
                            // on its own.
                            return false;
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        return true;
    }

    private void findIds() {
        // Created here on the main thread; connectProgress posts to it.
        progressHandler = new Handler();
        mLoading = new Loading(this);
        // Not cancelable, so it stays until the login, line-file or error paths dismiss it.
        mLoading.setCancelable(false);
        mLoading.setTitle("Loading");
        adContent = findViewById(R.id.ad_content);
        huaweiContent = findViewById(R.id.huawei_content);
        v_conn = findViewById(R.id.v_conn);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setFitsSystemWindows(true);
        drawerLayout.setClipToPadding(false);
        // A transparent scrim leaves the main screen undimmed while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        tvSelect = findViewById(R.id.tvSelect);
        tv_go_get = findViewById(R.id.tv_go_get);
        tv_text1 = findViewById(R.id.tv_text1);
        tv_text2 = findViewById(R.id.tv_text2);
        tv_text3 = findViewById(R.id.tv_text3);
        tv_text4 = findViewById(R.id.tv_text4);
        tv_text5 = findViewById(R.id.tv_text5);
        tv_state = findViewById(R.id.tv_state);
        tv_jifen = findViewById(R.id.tv_jifen);
        ivGq = findViewById(R.id.ivGq);
        ivState = findViewById(R.id.ivState);
        rl_conn = findViewById(R.id.rl_conn);
        // Labels and listeners are set before autoLogin shows the loading dialog and starts the
        // request.
        setValues();
        addEvents();
        autoLogin();
    }

    private void initAD() {
        ADUtil.showBannerAd(this, adContent);
        // The interstitial is built from the "load_interstitial" ad entry and shown later by
        // clickConnect.
        interstitialAd = new JPInterstitialAd(this, ADUtil.getAd("load_interstitial"));
        RXAdList.Item item = ADUtil.getAd("splash");
        // The splash entry goes to the app-open manager only when the ad list has one.
        if (item != null) {
            AppLoader.appOpenManager.setBean(item);
        }
    }

    private void setValues() {
        // Every label goes through LanguageUtil, so SwitchLang can refresh them all by calling
        // this again.
        tv_text1.setText(LanguageUtil.getString("k205"));
        tv_text2.setText(LanguageUtil.getString("a1"));
        tv_text3.setText(LanguageUtil.getString("k239"));
        tv_text4.setText(LanguageUtil.getString("a32"));
        tv_text5.setText(LanguageUtil.getString("k236"));
        tv_go_get.setText(LanguageUtil.getString("a22"));
        tv_jifen.setText(LanguageUtil.getString("a21"));
    }

    private void push2Intent(Intent intent) {
        // Closes the drawer first and posts the screen change 100 ms later, after the close has
        // been requested.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        Handler handler = new Handler();
        handler.postDelayed(() -> startActivity(intent), 100);
    }

    private void addEvents() {
        tv_go_get.setOnClickListener(v -> {
            push2Intent(new Intent(this, WelfareActivity.class));
        });
        findViewById(R.id.rl_jifen).setOnClickListener(v -> {
            push2Intent(new Intent(this, WelfareActivity.class));
        });
        // This control toggles the left drawer open or closed.
        findViewById(R.id.ll_back).setOnClickListener(v -> {
            try {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Opens the privacy page in whatever app handles the view action.
        findViewById(R.id.flPrivacy).setOnClickListener(v -> {
            Uri uri = Uri.parse("https://policypage.example/privacy.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            push2Intent(intent);
        });
        findViewById(R.id.flLine).setOnClickListener(v -> push2Intent(new Intent(this, LineActivity.class)));
        findViewById(R.id.rl_line).setOnClickListener(v -> push2Intent(new Intent(this, LineActivity.class)));
        findViewById(R.id.flShare).setOnClickListener(v -> {
            // Shares the store link built from this app's package name through a chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            push2Intent(Intent.createChooser(sendIntent, "Share files"));
        });
        findViewById(R.id.flSwitch).setOnClickListener(v -> push2Intent(new Intent(this, LanguageActivity.class)));
        findViewById(R.id.flSign).setOnClickListener(v -> push2Intent(new Intent(this, WelfareActivity.class)));
        // The connect area is the only trigger for clickConnect.
        rl_conn.setOnClickListener(this::clickConnect);
    }

    private void autoLogin() {
        mLoading.show();
        // The device id, with newlines removed, is sent as free_id.
        String uuid = Tools.getUUID(this).replace("\n", "");
        HashMap<String, String> map = new HashMap<>();
        map.put("free_id", uuid);
        String param = Tools.buildParams(map);
        RxHttp.postBody(AppLoader.api.free_login.url)
                .setBody(param, Tools.JSON_TYPE)
                .asResponse(RXLogin.class)
                .to(RxLife.to(this))
                .subscribe(res -> {
                    Constant.login = res;
                    Log.e(TAG, "userId:" + res.user_info.userId);
                    runOnUiThread(() -> mLoading.dismiss());
                    getLine();
                    getVipLine();
                }, e -> {
                    Log.e(TAG, "code:" + (e instanceof ParseException
                            ? ((ParseException) e).getErrorCode() : e.getMessage()));
                    runOnUiThread(() -> {
                        mLoading.dismiss();
                        SystemDialog dialog = new SystemDialog(this);
                        dialog.setCancelable(false);
                        dialog.setMessage(e.getMessage());
                        dialog.hideClose();
                        dialog.setTitle(LanguageUtil.getString("k228"));
                        dialog.setClick(v -> {
                            dialog.dismiss();
                            finish();
                        });
                        dialog.show();
                    });
                });
    }

    private void getLine() {
        // Passing null gives the base request parameters with no extra fields.
        String line = Tools.buildParams(null);
        RxHttp.postBody(AppLoader.api.line.url).setBody(line, Tools.JSON_TYPE).asResponse(RXLine.class)
                .to(RxLife.to(this))
                .subscribe(res -> {
                    // Results are passed to downloadZip on the UI thread; the download itself
                    // still runs through RxHttp.
                    runOnUiThread(() -> downloadZip(res));
                }, throwable -> Tools.showShort(throwable.getMessage()));
    }

    private void downloadZip(RXLine res) {
        // The cache key is per app language. For app_lang "en" it is "key.en_line_md5". A stored
        // md5 equal to the server's skips the download and reuses line.txt.
        if (SPUtil.getString("key." + res.app_lang + "_line_md5", "").equals(res.line_zip_info.line_zip_md5)) {
            showLines();
            mLoading.dismiss();
        } else {
            // Downloads and unpacking use files/line under the app's private storage.
            File dir = new File(getFilesDir() + "/line");
            if (!dir.exists()) {
                dir.mkdir();
            }
            RxHttp.get(res.line_zip_info.line_zip_url).asDownload(dir.getPath() + "/line.zip")
                    .to(RxLife.to(this))
                    .subscribe(name -> {
                        Log.e(TAG, "name:" + name.toLowerCase());
                        // A 1 KB copy buffer is reused for every entry.
                        byte[] buff = new byte[1024];
                        //解压到文件夹
                        try (FileInputStream fis = new FileInputStream(dir.getPath() + "/line.zip");
                             ZipInputStream zis = new ZipInputStream(fis)) {
                            ZipEntry entry;
                            // Every file entry is written to the same line.txt, so with several
                            // entries the last one wins. Directory entries are skipped.
                            while ((entry = zis.getNextEntry()) != null) {
                                if (!entry.isDirectory()) {
                                    // The folder name comes from the key.language preference,
                                    // lowercased. The default "US" gives files/line/us/line.txt.
                                    File saveDir = new File(dir + File.separator + SPUtil.getString("key.language", "US").toLowerCase());
                                    if (!saveDir.exists()) {
                                        saveDir.mkdir();
                                    }
                                    String filePath = saveDir + "/line.txt";
                                    File file = new File(filePath);
                                    // createNewFile leaves an existing file alone; the output
                                    // stream below truncates it before writing.
                                    file.createNewFile();
                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        int len;
                                        while ((len = zis.read(buff)) > 0) {
                                            fos.write(buff, 0, len);
                                        }
                                    }
                                }
                                zis.closeEntry();
                            }
                        }
                        runOnUiThread(() -> {
                            // The md5 is saved only after unpacking finishes. An IOException
                            // thrown above skips this, so the next launch downloads again.
                            SPUtil.putString("key." + res.app_lang + "_line_md5", res.line_zip_info.line_zip_md5);
                            mLoading.dismiss();
                            showLines();
                        });
                    }, e -> runOnUiThread(() -> {
                        mLoading.dismiss();
                        showLines();
                    }));
        }
    }

    private void showLines() {
        // Each top-level object becomes a region whose children come from line_group_list.
        String json = Tools.getLineFromFile();
        try {
            JSONArray arr = new JSONArray(json);
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = arr.getJSONObject(i);
                BeanParentLine parentLine = new BeanParentLine();
                parentLine.setArrName(obj.getString("line_region_name"));
                parentLine.setIcon(obj.getString("line_region_icon"));
                parentLine.setMyId(obj.getString("line_region_id"));
                JSONArray arr1 = obj.getJSONArray("line_group_list");
                parentLine.setLineArr(getChildLines(arr1));
                parentLine.setSelected(false);
                lineData.add(parentLine);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resetParentModel();
    }

    private void resetParentModel() {
        // Resolves the saved group id against lineData, first match wins. Here selectLine shares
        // its child objects with the ones getVipLine updates, unlike in setLine. checkLine looks
        // lines up by id, so it works with either copy.
        mLoading.dismiss();
        if (!SPUtil.getString("key.line_group_id", "").equals("")) {
            String groupId = SPUtil.getString("key.line_group_id");
            for (BeanParentLine line : lineData) {
                String myId = line.getMyId();
                if (myId.equals(groupId)) {
                    Constant.selectLine = line;
                    break;
                }
            }
        }
    }

    /**
     * 根据json数组转换为子线路分组
     *
     * @param arr1 json数组
     * @return 子线路分组
     */
    private List<BeanChildLine> getChildLines(JSONArray arr1) {
        // Turns each JSON object into a child line. The alter id is always 54 and the delay starts
        // at 0.
        List<BeanChildLine> list = new ArrayList<>();
        int len1 = arr1.length();
        for (int k = 0; k < len1; k++) {
            try {
                JSONObject obj1 = arr1.getJSONObject(k);
                BeanChildLine line = new BeanChildLine();
                line.setParentId(obj1.getString("line_group_region_id"));
                line.setAlterId(54);
                line.setDelay(0);
                line.setLineIp(obj1.getString("line_group_ip"));
                // The port arrives as a string and is parsed to an int.
                line.setLinePort(Integer.parseInt(obj1.getString("line_group_port")));
                line.setLineName(obj1.getString("line_group_name"));
                line.setLineId(obj1.getString("line_group_id"));
                line.setSelected(false);
                list.add(line);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return list;
    }

    private void getVipLine() {
        // An empty line id asks for every line record of this user.
        String line = Tools.buildAdParams("");
        RxHttp.postBody("https://lineapi.example/api/getuserline.php")
                .setConverter(new ADResponseConverter())
                .setBody(line, Tools.JSON_TYPE)
                .asADResponseList(RXUserLine.class)
                .to(RxLife.to(this))
                .subscribe(res -> runOnUiThread(() -> {
                    Log.e(TAG, "user line success");
                    if (res.size() > 0) {
                        for (int z = 0; z < res.size(); z++) {
                            RXUserLine model = res.get(z);
                            for (BeanParentLine line1 : lineData) {
                                for (BeanChildLine s : line1.getLineArr()) {
                                    String cid = s.getLineId();
                                    if (cid.equals(model.line_group_id)) {
                                        s.setLine_group_type(Integer.parseInt(model.line_group_type));
                                        s.setUnlock(model.isunlock);
                                        s.setUnlock_time(model.unlock_time);
                                        s.setLine_group_score(model.line_group_score);
                                        s.setVip(true);
                                        if (!line1Data.contains(line1)) line1Data.add(line1);
                                    }
                                }
                            }
                        }
                    }
                }), e -> {

                });
    }

    private void connectAnimation() {
        // Called from assignLine's worker thread, so the reset and the first step are moved to the
        // UI thread.
        runOnUiThread(() -> {
            isCancelStart = false;
            mConnectProgress = 0;
            v_conn.setProgress(0);
            v_conn.setVisibility(View.VISIBLE);
            connectProgress();
        });
    }

    private void stopAnimation() {
        // Also re-enables the connect area and restores the idle label, undoing clickConnect's
        // disabled state.
        runOnUiThread(() -> {
            connectRunnable = null;
            mConnectProgress = 0;
            v_conn.setVisibility(View.INVISIBLE);
            v_conn.setProgress(0);
            tv_state.setText(LanguageUtil.getString("k259"));
            rl_conn.setEnabled(true);
        });
    }

    /**
     * 设置进度，实现多种速度交替进行
     */
    private void connectProgress() {
        // Each step draws, then schedules the next through connectProgress while isConnect is
        // false. At 90 or below it adds 1. Strictly between 90 and 99 it adds 0.1. From 99 to
        // below 99.9 it pins at 99.2, so a slow connection waits there. For example, 95 becomes
        // 95.1, and 99.5 becomes 99.2.
        connectRunnable = () -> {
            //连接过程中取消连接，直接停止进度
            if (isCancelStart) {
                return;
            }
            // Clamps overshoot before drawing, because connected steps add up to 100 at once.
            if (mConnectProgress > 100) {
                mConnectProgress = 100;
            }
            v_conn.setProgress((int) mConnectProgress);
            if (mConnectProgress < 100) {
                if (mConnectProgress > 90 && mConnectProgress < 99) {
                    if (!isConnect) {
                        mConnectProgress = (float) (mConnectProgress + 0.1);
                    } else {
                        mConnectProgress = mConnectProgress + 2;
                    }

                } else if (mConnectProgress >= 99 && mConnectProgress < 99.9) {
                    if (!isConnect) {
                        mConnectProgress = 99.2f;
                    } else {
                        mConnectProgress = mConnectProgress + 1;
                    }

                } else {
                    // Once connected, a low value jumps past 100, and no further step is posted
                    // because the rescheduling below needs isConnect false.
                    if (isConnect) {
                        mConnectProgress = mConnectProgress + 100;
                    } else {
                        mConnectProgress = mConnectProgress + 1;
                    }

                }
                if (!isConnect) {
                    connectProgress();
                }
            }

            // connected() is called from here only when the value equals exactly 100 after the
            // step.
            if (isConnect && mConnectProgress == 100) {
                connected();
            }
        };
        // Delay between steps, 20 to 29 ms.
        int millis = random.nextInt(10) + 20;
        progressHandler.postDelayed(connectRunnable, millis);

    }

    @Override
    protected void disconnect() {
        // After the base handling, the UI resets only when the service reports state 4. A
        // RemoteException leaves it as it is.
        super.disconnect();
        try {
            if (bgService.getState() == 4)
            stopAnimation();
        } catch (RemoteException e) {

        }
    }

    @Override
    protected void connected() {
        // Shows the connected look, hides the ring, re-enables the button and cancels the 8-second
        // timeout from onDisConnect.
        super.connected();
        ivState.setBackgroundResource(R.mipmap.conn_ico1);
        v_conn.setVisibility(View.INVISIBLE);
        mConnectProgress = 0;
        tv_state.setText(LanguageUtil.getString("k258"));
        rl_conn.setEnabled(true);
        handler.removeCallbacks(runnable);
    }

    private void checkUpdate() {
        // Results are observed on the main thread. The dialog is always built but shown only when
        // update_info is above 0.
        String param = Tools.buildParams(null);
        RxHttp.postBody(AppLoader.api.update_app.url)
                .setBody(param, Tools.JSON_TYPE)
                .asResponse(RXUpdate.class)
                .observeOn(AndroidSchedulers.mainThread())
                .to(RxLife.to(this))
                .subscribe(res -> {
                    runOnUiThread(() -> {
                        Log.e(TAG, "check success");
                        SystemDialog dialog = new SystemDialog(this);
                        dialog.setCancelable(false);
                        dialog.setTitle(LanguageUtil.getString("k228"));
                        dialog.setMessage(LanguageUtil.getString("k231"));
                        // Confirming dismisses the dialog and opens the store page.
                        dialog.setClick(v -> {
                            dialog.dismiss();
                            toMarket();
                        });
                        if (res.update_info > 0) {
                            // A forced update hides the close control, and since the dialog is not
                            // cancelable the user can only go to the store.
                            if (res.app_update_info.app_update_force == 1) {
                                dialog.hideClose();
                            }
                            dialog.show();
                        }
                    });
                }, e -> {

                });
    }

    private void toMarket() {
        try {
            // The market link is restricted to the store app package. If no activity handles it,
            // the exception is swallowed.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    /**
     * Listens for the system close-dialogs broadcast. A reason of "homekey" sets the shared
     * Constant.CLICK_HOME flag; other reasons are ignored.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    Constant.CLICK_HOME = true;
                }
            }
        }
    };
}
