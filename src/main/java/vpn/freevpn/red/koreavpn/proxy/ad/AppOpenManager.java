/*
 * Registers itself for the lifecycle events of every activity in its constructor. setBean starts a
 * load whose callback stores the ad. The next activity to start shows that ad and clears the
 * field, so each load gives at most one display. The other lifecycle callbacks are empty.
 */
package vpn.freevpn.red.koreavpn.proxy.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import adnet.AdNetwork;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;

// 开屏广告：加载后在下一个界面回到前台时展示
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    /**
     * Pending loaded ad; null means nothing is waiting to be shown.
     */
    private AdNetwork.Ad ad;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setBean(RXAdList.Item item) {
        AdNetwork.load(application, item.ad_id, loaded -> ad = loaded);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (ad != null) {
            ad.show(activity, null);
            // Cleared right after showing, so a later activity start does not show the same ad
            // again.
            ad = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
