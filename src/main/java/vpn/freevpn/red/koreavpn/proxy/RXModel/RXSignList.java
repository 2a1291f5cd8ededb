/*
 * Gson model of the sign-in reply that JPRewardAd receives through ADResponseConverter.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

import java.util.List;

// 签到列表
public class RXSignList {
    public String userscore;
    public List<Item> rewardlist;

    public static class Item {
        public int isok;
        public String scroe;
    }
}
