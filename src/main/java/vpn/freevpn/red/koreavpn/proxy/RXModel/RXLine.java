/*
 * Gson model of line-package info: a language plus an archive's checksum and address.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// 线路压缩包信息
public class RXLine {
    public String app_lang;
    public ZipInfo line_zip_info;

    public static class ZipInfo {
        public String line_zip_md5;
        public String line_zip_url;
    }
}
