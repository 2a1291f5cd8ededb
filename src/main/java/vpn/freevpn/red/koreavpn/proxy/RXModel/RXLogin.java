/*
 * Gson model of the free-login reply; Tools.buildParams sends its userId as user_id.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// 免费登录
public class RXLogin {
    public UserInfo user_info;

    public static class UserInfo {
        public String userId;
        public String uuid;
    }
}
