package adnet;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the mobile ad SDK (banner, interstitial, app-open and rewarded ad units).
 * No ad SDK is shipped: every load reports "no fill" on the main thread, so no ad ever shows.
 */
public class AdNetwork {

    // A loaded ad: the banner's view, or a full-screen ad that show() plays (onReward may be null)
    public interface Ad {
        View getView();

        void show(Activity activity, Runnable onReward);
    }

    public interface Callback {
        // ad is null when nothing filled
        void onLoad(Ad ad);
    }

    public static void load(Context context, String unitId, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onLoad(null));
    }
}
