/*
 * Gson model of the version-update reply, carrying integer flags.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// 版本更新
public class RXUpdate {
    public int update_info;
    public UpdateInfo app_update_info;

    public static class UpdateInfo {
        public int app_update_force;
    }
}
