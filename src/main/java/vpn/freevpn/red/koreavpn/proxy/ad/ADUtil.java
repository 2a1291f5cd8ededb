/*
 * Finds ad slots by key in Constant.adList and loads a banner into a given container.
 */
package vpn.freevpn.red.koreavpn.proxy.ad;

import android.app.Activity;
import android.widget.FrameLayout;

import adnet.AdNetwork;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;

public class ADUtil {

    // 按广告位 key 取广告，没有则返回 null
    public static RXAdList.Item getAd(String key) {
        // Without a fetched list there is no slot, so callers simply skip the ad.
        if (Constant.adList == null || Constant.adList.adlist == null) {
            return null;
        }
        // Linear scan where the first entry with a matching key wins. key must be non-null because
        // key.equals is called on it.
        for (RXAdList.Item item : Constant.adList.adlist) {
            if (key.equals(item.ad_key)) {
                return item;
            }
        }
        return null;
    }

    // 横幅广告：加载成功后放入容器
    public static void showBannerAd(Activity activity, FrameLayout container) {
        RXAdList.Item item = getAd("banner");
        if (item == null) {
            return;
        }
        // The container is cleared and filled only when loading returns an ad; a null result
        // leaves its current content.
        AdNetwork.load(activity, item.ad_id, ad -> {
            if (ad != null) {
                container.removeAllViews();
                container.addView(ad.getView());
            }
        });
    }
}
