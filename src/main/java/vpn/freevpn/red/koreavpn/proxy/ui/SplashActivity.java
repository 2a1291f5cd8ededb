/*
 * Runs the start-up chain and then leaves for MainActivity or the consent screen. onCreate posts
 * Tools.writeGeoIp to AppLoader.applicationHandler and calls getApi, which stores the server's API
 * table in AppLoader.api. Only then does it call loadLanguage, because that request's URL comes
 * from the table; the ad list request runs alongside. loadLanguage fetches the language package
 * info, and downloadZip extracts a new package into the lang folder when its md5 differs from the
 * saved one, then applies the stored language. toHome chooses the next screen from
 * key.has_accept_continue.
 */
package vpn.freevpn.red.koreavpn.proxy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rxhttp.RxHttp;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXApi;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLanguage;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.base.BaseActivity;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;
import vpn.freevpn.red.koreavpn.proxy.util.LanguageUtil;
import vpn.freevpn.red.koreavpn.proxy.util.SPUtil;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;

public class SplashActivity extends BaseActivity {


    private TextView tv_delay_time;
    private long secondsRemaining;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tv_delay_time = findViewById(R.id.tv_delay_time);
        // Hidden at start; nothing in this class shows it again.
        tv_delay_time.setVisibility(View.GONE);
        AppLoader.applicationHandler.post(Tools::writeGeoIp);
        getApi();

    }



    private void getApi(){
        String params = Tools.buildParams(null);
        RxHttp.postBody("https://api-host.example/a/config/api_url_.php")
                .setBody(params, Tools.JSON_TYPE)
                .asResponse(RXApi.class)
                .observeOn(AndroidSchedulers.mainThread())
                .to(RxLife.to(this))
                .subscribe(o -> {
                    AppLoader.api = o.data;
                    loadLanguage();
                }, throwable -> Tools.showShort(throwable.getMessage()));
        // Started right after the config request rather than inside its callback, since it uses a
        // fixed URL instead of AppLoader.api.
        showAdList();
    }

    private void showAdList() {
        String params = Tools.buildAdParams("");
        // A successful reply replaces Constant.adList; errors are ignored and leave it unchanged.
        RxHttp.postBody("https://ad-host.example/api/adlist.php")
                .setConverter(new ADResponseConverter())
                .setBody(params, Tools.JSON_TYPE)
                .asADResponse(RXAdList.class)
                .to(RxLife.to(this))
                .subscribe(models -> Constant.adList = models, throwable -> {
                });
    }

    private void loadLanguage(){
        String params = Tools.buildParams(null);
        // On success the package info goes to downloadZip; if it cannot be fetched the app still
        // moves on through toHome.
        RxHttp.postBody(AppLoader.api.lang_package.url)
                .setBody(params, Tools.JSON_TYPE)
                .asResponse(RXLanguage.class)
                .to(RxLife.to(this))
                .subscribe(o -> {
                    downloadZip(o.lang_package_info);
                }, throwable -> toHome());
    }

    private void downloadZip(RXLanguage.Info model) {
        String localMd5 = SPUtil.getString("key.language_md5", "");
        // A matching md5 means the package on disk is current, so nothing is downloaded.
        if (localMd5.equals(model.lang_package_log_md5)) {
            return;
        }
        File file = new File(getFilesDir() + "/lang");
        if (!file.exists()) {
            file.mkdir();
        }
        // Any download or extraction error also ends in toHome.
        RxHttp.get(model.lang_package_log_url)
                .asDownload(file.getPath() + "/lang.zip")
                .to(RxLife.to(this))
                .subscribe(s -> {
                    byte[] buffer = new byte[1024];
                    try (FileInputStream fis = new FileInputStream(file.getPath() + "/lang.zip");//创建文件输入流对象
                         ZipInputStream zis = new ZipInputStream(fis)) {//创建 ZIP 文件输入流对象
                        ZipEntry entry;//每个 ZIP 文件实体
                        while ((entry = zis.getNextEntry()) != null) {
                            String filename = entry.getName();//获取文件名
                            if (!entry.isDirectory()) {//判断文件与文件夹
                                // Entries keep their zip names, relative to filesDir/lang.
                                File unzippedFile = new File(file + File.separator + filename);
                                // 跳过解压后会落在目标文件夹之外的条目
                                if (!unzippedFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                                    zis.closeEntry();
                                    continue;
                                }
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
                    // The stored language defaults to us; it is lowercased and loaded again so the
                    // freshly extracted texts take effect.
                    String lang = SPUtil.getString("key.language", "us");
                    LanguageUtil.getInstance().setLanguage(lang.toLowerCase(), null);
                    toHome();
                }, throwable -> toHome());


    }

    private void toHome() {
        Intent intent = new Intent();
        // 1 is written only by AgreeActivity.doAccept; any other value sends the user to the
        // consent screen first.
        int has_accept = SPUtil.getInt("key.has_accept_continue");
        Log.e("accept", "get has_accept_continue :" + has_accept);
        if (has_accept == 1) {
            intent.setClass(this, MainActivity.class);
        } else {
            intent.setClass(this, AgreeActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void SwitchLang() {

    }



}
