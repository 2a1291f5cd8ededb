/*
 * Loads a rewarded ad at construction, and show plays it with signIn as the completion callback.
 * signIn posts the common parameters to the sign-in endpoint. The reply passes through
 * ADResponseConverter, so any code other than 200 arrives as an error whose message is toasted. On
 * success WelfareActivity.initData reruns on the UI thread.
 */
package vpn.freevpn.red.koreavpn.proxy.ad;

import android.app.Activity;

import com.rxjava.rxlife.RxLife;

import rxhttp.RxHttp;

import adnet.AdNetwork;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXSignList;
import vpn.freevpn.red.koreavpn.proxy.base.ADResponseConverter;
import vpn.freevpn.red.koreavpn.proxy.ui.WelfareActivity;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;

// 激励广告：看完广告后签到
public class JPRewardAd {
    private final Activity activity;
    private AdNetwork.Ad ad;

    public JPRewardAd(Activity activity, RXAdList.Item item) {
        this.activity = activity;
        if (item != null) {
            AdNetwork.load(activity, item.ad_id, loaded -> ad = loaded);
        }
    }

    /**
     * show expects this to be true, since it plays the stored ad directly.
     */
    public boolean isValid() {
        return ad != null;
    }

    public void show() {
        AdNetwork.Ad played = ad;
        // The field is cleared before playing, so one loaded ad plays only once.
        ad = null;
        played.show(activity, this::signIn);
    }

    // 签到：成功后刷新积分与签到天数，失败(如今天已签到 409)则提示
    public void signIn() {
        // The activity given to the constructor must be a WelfareActivity, or this cast throws.
        WelfareActivity welfare = (WelfareActivity) activity;
        String params = Tools.buildAdParams("");
        // RxLife.to ties the request to the activity's lifecycle, so the subscription is disposed
        // when the activity is destroyed.
        RxHttp.postBody("https://api.linkhub.example/api/sign.php")
                .setConverter(new ADResponseConverter())
                .setBody(params, Tools.JSON_TYPE)
                .asADResponse(RXSignList.class)
                .to(RxLife.to(welfare))
                .subscribe(res -> welfare.runOnUiThread(welfare::initData),
                        throwable -> Tools.showShort(throwable.getMessage()));
    }
}
