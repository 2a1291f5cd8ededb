/*
 * Thin wrapper over the private preferences file "koreavpn", opened through AppLoader's instance,
 * so it works only after Application.onCreate has run. Writes use apply, which updates memory at
 * once and saves to disk in the background. When a key is absent, getInt returns 0 and the
 * one-argument getString returns an empty string.
 */
package vpn.freevpn.red.koreavpn.proxy.util;

import android.content.Context;
import android.content.SharedPreferences;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;

public class SPUtil {

    private static SharedPreferences sp() {
        return AppLoader.getInstance().getSharedPreferences("koreavpn", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return sp().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        sp().edit().remove(key).apply();
    }
}
