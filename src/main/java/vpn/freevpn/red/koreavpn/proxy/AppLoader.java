/*
 * Fills process-wide statics when the Application starts. getInstance gives SPUtil, Tools and
 * LanguageUtil their context; applicationHandler lets Tools show toasts from any thread;
 * AppOpenManager registers for activity lifecycle events. All three are null until onCreate runs.
 */
package vpn.freevpn.red.koreavpn.proxy;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import rxhttp.wrapper.callback.IConverter;
import rxhttp.wrapper.converter.GsonConverter;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXApi;
import vpn.freevpn.red.koreavpn.proxy.ad.AppOpenManager;

public class AppLoader extends Application {
    private static AppLoader instance;
    // 启动时获取的接口地址
    public static RXApi.Data api;
    public static AppOpenManager appOpenManager;
    public static Handler applicationHandler;
    public static IConverter defaultConverter = GsonConverter.create();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationHandler = new Handler(Looper.getMainLooper());
        appOpenManager = new AppOpenManager(this);
    }

    public static AppLoader getInstance() {
        return instance;
    }
}
