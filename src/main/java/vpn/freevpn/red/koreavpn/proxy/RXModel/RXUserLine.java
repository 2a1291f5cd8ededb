/*
 * Gson model of one VIP line group, with unlock state, time and score.
 */
package vpn.freevpn.red.koreavpn.proxy.RXModel;

// 用户的 VIP 线路组
public class RXUserLine {
    public String line_group_id;
    public String line_group_type;
    public int isunlock;
    public String unlock_time;
    public String line_group_score;
}
