/*
 * Starts loading an interstitial at construction when a slot is given. show displays it once if
 * loading has finished, then clears it so it is never shown twice.
 */
package vpn.freevpn.red.koreavpn.proxy.ad;

import android.app.Activity;

import adnet.AdNetwork;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;

// 插屏广告
public class JPInterstitialAd {
    private final Activity activity;
    private AdNetwork.Ad ad;

    public JPInterstitialAd(Activity activity, RXAdList.Item item) {
        this.activity = activity;
        // With a null item nothing loads, and show stays a no-op.
        if (item != null) {
            AdNetwork.load(activity, item.ad_id, loaded -> ad = loaded);
        }
    }

    // 已加载则展示，否则什么也不做
    public void show() {
        if (ad != null) {
            ad.show(activity, null);
            ad = null;
        }
    }
}
