/*
 * Shows the VPN line list in two tabs. onCreate shows a blocking loading dialog and builds the
 * tabs, then initData fetches the line package info from AppLoader.api.line.url. downloadZip
 * refreshes the local line file only when its md5 differs from the one saved for that app_lang,
 * and showLines parses the file's regions into lineData. resetParentModel then asks for the user's
 * lines and splits lineData: regions with at least one matching child go to line1Data for
 * fragment1, the rest to line2Data for fragment2. Every path except a failed first request ends by
 * dismissing the dialog and calling showLines.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.rxjava.rxlife.RxLife;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rxhttp.RxHttp;
import rxhttp.wrapper.exception.ParseException;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLine;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXUserLine;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.base.BaseActivity;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanChildLine;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;
import vpn.freevpn.red.koreavpn.proxy.ui.fragment.Line1Fragment;
import vpn.freevpn.red.koreavpn.proxy.ui.fragment.Line2Fragment;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.widgets.Loading;

public class LineActivity extends BaseActivity {
    private String TAG = "LineActivity";
    /**
     * Holds the two tab titles; its length drives getCount, so fragmentList and imageResId must
     * have the same count and order.
     */
    private String[] titleArr;
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final int[] imageResId = {R.mipmap.footer2, R.mipmap.footer1};
    private Line1Fragment fragment1;
    private Line2Fragment fragment2;
    private Loading mLoading;
    private TextView tv_title;

    /**
     * line1Data and line2Data are built from lineData by resetParentModel; none of the three lists
     * is cleared before being filled.
     */
    private final List<BeanParentLine> line1Data = new ArrayList<>();
    private final List<BeanParentLine> line2Data = new ArrayList<>();
    private final List<BeanParentLine> lineData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);
        findIds();
        initData();
    }


    private void findIds() {
        titleArr = new String[]{LanguageUtil.getString("a24"), LanguageUtil.getString("a25")};
        mLoading = new Loading(this);
        // Not cancelable, so the user cannot dismiss it; only the request callbacks close it.
        mLoading.setCancelable(false);
        mLoading.setTitle("Loading");
        mLoading.show();
        tv_title = findViewById(R.id.tv_title);
        fragment1 = new Line1Fragment();
        fragment2 = new Line2Fragment();
        // fragment2 is added first, so position 0 shows fragment2 with titleArr[0] and footer2,
        // and position 1 shows fragment1.
        fragmentList.add(fragment2);
        fragmentList.add(fragment1);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.viewPager);
        // titleArr is already set above, which matters because getCount reads it as soon as the
        // adapter is attached.
        MyAdapter myAdapter = new MyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Custom tab views are applied after setupWithViewPager, since that call recreates the
        // tabs from the adapter and would drop views set earlier.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(myAdapter.getTabView(i));
        }

        setValues();
        addEvents();
    }

    private void setValues() {
        tv_title.setText(LanguageUtil.getString("k205"));
    }

    private void addEvents() {
        findViewById(R.id.llBack).setOnClickListener(v -> finish());
    }

    private void initData() {
        String params = Tools.buildParams(null);
        RxHttp.postBody(AppLoader.api.line.url)
                .setBody(params, Tools.JSON_TYPE)
                .asResponse(RXLine.class)
                .to(RxLife.to(this))
                .subscribe(o -> {
                    Log.e(TAG,"线路信息请求成功:" + o.line_zip_info.line_zip_md5);
                    runOnUiThread(() -> downloadZip(o));
                }, throwable -> {
                    // ParseException carries a server error code; other failures fall back to
                    // their message.
                    String errorCode = throwable instanceof ParseException ? ((ParseException) throwable).getErrorCode() : throwable.getMessage();
                    Log.e(TAG,"线路信息请求失败:" + errorCode);
                    // On this failure only the dialog is dismissed; showLines is not called, so
                    // both tabs stay empty.
                    runOnUiThread(() -> mLoading.dismiss());
                });

    }


    private void downloadZip(RXLine model) {
        // The md5 is saved per app_lang, for example key.en_line_md5 when app_lang is en, so each
        // language keeps its own cached version.
        String localMd5 = SPUtil.getString("key." + model.app_lang + "_line_md5", "");
        if (localMd5.equals(model.line_zip_info.line_zip_md5)) {
            mLoading.dismiss();
            showLines();
            return;
        }
        // The line folder under the app's files directory holds both the downloaded zip and the
        // extracted text.
        File file = new File(getFilesDir() + "/line");
        if (!file.exists()) {
            Log.e(TAG,"创建文件夹");
            file.mkdir();
        }
        RxHttp.get(model.line_zip_info.line_zip_url)
                .asDownload(file.getPath() + "/line.zip")
                .to(RxLife.to(this))
                .subscribe(s -> {
                    Log.e(TAG,"name:" + s.toLowerCase());
                    byte[] buffer = new byte[1024];
                    try (FileInputStream fis = new FileInputStream(file.getPath() + "/line.zip");//创建文件输入流对象
                         ZipInputStream zis = new ZipInputStream(fis)) {//创建 ZIP 文件输入流对象
                        ZipEntry entry;//每个 ZIP 文件实体
                        while ((entry = zis.getNextEntry()) != null) {
                            if (!entry.isDirectory()) {//判断文件与文件夹
                                // The target folder is named after the stored language code in
                                // lowercase, so US gives line/us.
                                File dir = new File(file + File.separator + SPUtil.getString("key.language", "US").toLowerCase());
                                if (!dir.exists()) {
                                    dir.mkdir();  //判断文件夹是否存在，不存在则通过 mkdir() 方法创建文件夹
                                }
                                // Every non-directory entry is written to this same line.txt, so
                                // with several entries only the last one's bytes remain.
                                File unzippedFile = new File(dir + "/line.txt");
                                unzippedFile.createNewFile();  //调用 createNewFile() 方法在指定路径下创建新文件
                                try (FileOutputStream fos = new FileOutputStream(unzippedFile)) {//创建文件输出流对象
                                    int size;//在循环中，通过 read() 方法判断缓冲区字节数组中是否有数据
                                    while ((size = zis.read(buffer)) > 0) {//通过 write() 方法将缓冲字节数组中的数据写入文件中
                                        fos.write(buffer, 0, size);
                                    }
                                }//关闭文件输出流对象
                            }
                            zis.closeEntry();//关闭 ZIP 文件的当前条目
                        }
                    }

                    runOnUiThread(() -> {
                        // The md5 is saved only after extraction finished without throwing, so an
                        // interrupted unzip is retried on the next visit.
                        SPUtil.putString("key." + model.app_lang + "_line_md5",
                                model.line_zip_info.line_zip_md5);
                        mLoading.dismiss();
                        showLines();
                    });
                }, throwable -> runOnUiThread(() -> {
                    mLoading.dismiss();
                    showLines();
                }));
    }

    private void showLines() {
        String fileContent = Tools.getLineFromFile();
        try {
            // Expects a JSON array of regions, each with line_region_name, line_region_icon,
            // line_region_id and a line_group_list array of child lines.
            JSONArray array = new JSONArray(fileContent);
            int total = array.length();
            for (int i = 0; i < total; i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                BeanParentLine bean = new BeanParentLine();
                bean.setArrName(jsonObject.getString("line_region_name"));
                bean.setIcon(jsonObject.getString("line_region_icon"));
                bean.setMyId(jsonObject.getString("line_region_id"));
                bean.setLineArr(getChildLines(jsonObject.getJSONArray("line_group_list")));
                bean.setSelected(false);
                lineData.add(bean);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            Tools.showShort(jsonException.getMessage());
        }

        resetParentModel();
    }


    private void resetParentModel() {
        String params = Tools.buildAdParams("");
        // The user-line reply goes through ADResponseConverter and is read as a list of
        // RXUserLine.
        RxHttp.postBody("https://ad-host.example/api/getuserline.php")
                .setConverter(new ADResponseConverter())
                .setBody(params, Tools.JSON_TYPE)
                .asADResponseList(RXUserLine.class)
                .to(RxLife.to(this))
                .subscribe(models -> {
                    runOnUiThread(() -> {
                        Log.e(TAG,"user line success");
                        // A null list leaves both fragments without data.
                        if (models != null) {
                            for (int i = 0; i < models.size(); i++) {
                                RXUserLine userM = models.get(i);
                                for (BeanParentLine selM : lineData) {
                                    for (BeanChildLine childLine : selM.getLineArr()) {
                                        // A child matches when its line id equals the user line's
                                        // line_group_id. Each match copies the type, unlock flag,
                                        // unlock time and score, and marks the child VIP.
                                        if (childLine.getLineId().equals(userM.line_group_id)) {
                                            // line_group_type arrives as text and is parsed to an
                                            // int here.
                                            childLine.setLine_group_type(Integer.parseInt(userM.line_group_type));
                                            childLine.setUnlock(userM.isunlock);
                                            childLine.setUnlock_time(userM.unlock_time);
                                            childLine.setLine_group_score(userM.line_group_score);
                                            childLine.setVip(true);
                                            // contains keeps a region listed once even when
                                            // several of its children match.
                                            if (!line1Data.contains(selM)) line1Data.add(selM);

                                        }
                                    }
                                }

                            }
                            fragment1.setData(line1Data);

                            // line2Data starts as all regions and loses every region whose name
                            // equals a line1Data region's name. For example, regions A, B and C
                            // with a match only under B give line1Data [B] and line2Data [A, C].
                            line2Data.addAll(lineData);
                            for (BeanParentLine selM : lineData) {
                                for (BeanParentLine line1M : line1Data) {
                                    if (selM.getArrName().equals(line1M.getArrName())) {
                                        line2Data.remove(selM);
                                    }
                                }
                            }
                            fragment2.setData(line2Data);
                        }
                    });
                }, throwable -> Tools.showShort(throwable.getMessage()));
    }


    /**
     * Builds child lines from line_group_list; each gets alterId 54 and delay 0, and starts
     * unselected.
     */
    private List<BeanChildLine> getChildLines(JSONArray jsonArray) {
        List<BeanChildLine> lines = new ArrayList<>();
        int total = jsonArray.length();
        for (int i = 0; i < total; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BeanChildLine bean = new BeanChildLine();
                bean.setParentId(jsonObject.getString("line_group_region_id"));
                bean.setAlterId(54);
                bean.setDelay(0);
                bean.setLineIp(jsonObject.getString("line_group_ip"));
                // The port arrives as a string and is parsed to an int.
                bean.setLinePort(Integer.parseInt(jsonObject.getString("line_group_port")));
                bean.setLineName(jsonObject.getString("line_group_name"));
                bean.setLineId(jsonObject.getString("line_group_id"));
                bean.setSelected(false);
                lines.add(bean);
            } catch (JSONException e) {
                e.printStackTrace();
                // Stops at the first entry that fails to parse, returning the lines read before
                // it.
                break;
            }
        }
        return lines;
    }


    @Override
    protected void SwitchLang() {

    }


    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions map straight to fragmentList, so index 0 is fragment2.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return titleArr.length;
        }

        public View getTabView(int position) {
            // Inflated with no parent because TabLayout attaches it as the tab's custom view.
            View view = LayoutInflater.from(LineActivity.this).inflate(R.layout.tab_item, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(titleArr[position]);
            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageResource(imageResId[position]);
            return view;
        }
    }

}
