/*
 * Shared helpers: toasts posted to the main thread, JSON request bodies with common fields,
 * AES-GCM decryption of Base64 payloads, and UTF-8 text reading from files and assets. The file
 * readers catch I/O errors and return an empty string instead of throwing, so a missing file looks
 * like empty content to callers.
 */
package vpn.freevpn.red.koreavpn.proxy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.base.Constant;

public class Tools {
    // 请求正文(buildParams 的 JSON)的类型
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static void showShort(String msg) {
        // Posting to the main-looper handler lets error callbacks on background threads show
        // toasts.
        AppLoader.applicationHandler.post(() -> Toast.makeText(AppLoader.getInstance(), msg, Toast.LENGTH_SHORT).show());
    }

    public static void showLong(String msg) {
        AppLoader.applicationHandler.post(() -> Toast.makeText(AppLoader.getInstance(), msg, Toast.LENGTH_LONG).show());
    }

    /**
     * 请求参数：公共字段(language, app_version, device_id, 登录后 user_id) 加上 map 中的字段
     */
    public static String buildParams(Map<String, String> map) {
        JSONObject obj = new JSONObject();
        try {
            Context context = AppLoader.getInstance();
            // The saved language is lowercased, so the default "US" is sent as "us".
            obj.put("language", SPUtil.getString("key.language", "US").toLowerCase());
            obj.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            obj.put("device_id", getUUID(context));
            if (Constant.login != null) {
                // Set only once login is stored in Constant.login; requests made earlier carry no
                // user_id.
                obj.put("user_id", Constant.login.user_info.userId);
            }
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // Map entries go in last, so a key such as "language" in map replaces the
                    // common value.
                    obj.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            // On failure the JSON built up to that point is still returned.
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * 广告与积分接口的参数：公共字段加上线路组 id
     */
    public static String buildAdParams(String lineId) {
        // buildAdParams("7") yields the common fields plus "line_group_id":"7".
        return buildParams(Collections.singletonMap("line_group_id", lineId));
    }

    /**
     * 解密：Base64(12 字节 IV + AES/GCM 密文)，密钥为 key 的 SHA-256
     */
    public static String decryptParams(String text, String key) throws GeneralSecurityException {
        // trim drops surrounding whitespace or line breaks before Base64 decoding.
        byte[] data = Base64.decode(text.trim(), Base64.NO_WRAP);
        // SHA-256 always yields 32 bytes, so this is AES-256 whatever the length of key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV, and the tag length is 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, data, 0, 12));
        // 40 decoded bytes give 12 IV bytes and 28 cipher bytes; the last 16 of those are the tag,
        // leaving 12 plaintext bytes. A wrong key or altered data fails the tag check and throws
        // AEADBadTagException.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    public static String getLineFromFile() {
        String lang = SPUtil.getString("key.language", "US").toLowerCase();
        // With language "US" this reads files/line/us/line.txt.
        File file = new File(AppLoader.getInstance().getFilesDir() + "/line/" + lang + "/line.txt");
        try (InputStream is = new FileInputStream(file)) {
            return readText(is);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readTextFromAssets(String name) {
        try (InputStream is = AppLoader.getInstance().getAssets().open(name)) {
            return readText(is);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeGeoIp() {
        // Replaces any existing copy on each call; errors are only logged.
        File file = new File(AppLoader.getInstance().getFilesDir(), "geoip.dat");
        try (InputStream is = AppLoader.getInstance().getAssets().open("geoip.dat");
             OutputStream os = new FileOutputStream(file)) {
            copy(is, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 设备唯一标识，首次生成后保存
    public static String getUUID(Context context) {
        // Generated once and kept in preferences, so the id stays the same until app data is
        // cleared.
        String uuid = SPUtil.getString("key.uuid", "");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SPUtil.putString("key.uuid", uuid);
        }
        return uuid;
    }

    public static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copy(is, bos);
        // Decoding happens only after the whole stream is read, so a multibyte character split
        // across reads stays intact.
        return bos.toString("UTF-8");
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buff = new byte[4096];
        int len;
        // Stops at end of stream, when read returns -1, and also on a read of 0.
        while ((len = is.read(buff)) > 0) {
            os.write(buff, 0, len);
        }
    }
}
