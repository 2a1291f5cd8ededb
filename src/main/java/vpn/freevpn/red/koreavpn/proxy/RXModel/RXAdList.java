/*
 * Gson model of the ad-slot list: ADUtil looks items up by ad_key and loads their ad_id.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

import java.util.List;

// 广告位列表
public class RXAdList {
    public List<Item> adlist;

    public static class Item {
        public String ad_key;
        public String ad_id;
    }
}
