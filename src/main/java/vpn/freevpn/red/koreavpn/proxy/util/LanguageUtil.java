/*
 * Keeps one parsed key-to-text table for the current language in a static volatile field.
 * setLanguage loads a language file synchronously and reports success. getString loads the saved
 * language on first use and falls back to the key itself. Both go through load, which reads
 * files/lang/<lang> via getLanguageTxt.
 */
package vpn.freevpn.red.koreavpn.proxy.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;

/**
 * 多语言：文字表来自 SplashActivity 解压到 files/lang 的语言包(每种语言一个 key->文字 的 JSON 文件)
 */
public class LanguageUtil {
    private static LanguageUtil instance;
    // 当前语言的文字表
    private static volatile JSONObject table;

    public interface OnLanguageListener {
        void onResult(boolean rel);
    }

    public static synchronized LanguageUtil getInstance() {
        if (instance == null) {
            instance = new LanguageUtil();
        }
        return instance;
    }

    // 加载语言 lang 的文字表，完成后回调(rel: 是否加载成功)
    public void setLanguage(String lang, OnLanguageListener listener) {
        // Runs on the caller's thread, and the listener is called before setLanguage returns.
        boolean rel = load(lang);
        if (listener != null) {
            listener.onResult(rel);
        }
    }

    // 语言包中的文件内容，没有时返回 ""
    public String getLanguageTxt(String name) {
        File file = new File(AppLoader.getInstance().getFilesDir(), "lang/" + name);
        try (InputStream is = new FileInputStream(file)) {
            return Tools.readText(is);
        } catch (IOException e) {
            return "";
        }
    }

    public static String getString(String key) {
        // The saved "US" becomes file name "us". While loading keeps failing, table stays null and
        // each call tries again.
        if (table == null) {
            // 首次使用时加载已保存的语言
            load(SPUtil.getString("key.language", "US").toLowerCase());
        }
        // Read once into a local, so a concurrent load cannot swap the table between the null
        // check and the lookup.
        JSONObject current = table;
        // A missing table or key returns the key itself, so getString("connect") gives "connect"
        // when no language is loaded.
        return current == null ? key : current.optString(key, key);
    }

    private static boolean load(String lang) {
        try {
            // A missing or malformed file ends in a JSONException; table keeps its previous value
            // and false is returned.
            table = new JSONObject(getInstance().getLanguageTxt(lang));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
