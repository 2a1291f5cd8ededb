/*
 * Gson model of language-package info: a checksum and a download address.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// 语言包信息
public class RXLanguage {
    public Info lang_package_info;

    public static class Info {
        public String lang_package_log_md5;
        public String lang_package_log_url;
    }
}
