/*
 * Mutable statics shared across the app, each null or false until set. Tools.buildParams adds
 * user_id only once login is set, and ADUtil finds no ad slot while adList is null.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import vpn.freevpn.red.koreavpn.proxy.RXModel.RXAdList;
import vpn.freevpn.red.koreavpn.proxy.RXModel.RXLogin;
import vpn.freevpn.red.koreavpn.proxy.bean.BeanParentLine;

public class Constant {
    // 登录信息
    public static RXLogin login;
    // 当前选中的线路组
    public static BeanParentLine selectLine;
    // 广告列表
    public static RXAdList adList;
    public static boolean CLICK_HOME = false;
}
