/*
 * Plain holder for one server in a line group: address, port, ids, display name, selection and VIP
 * flags, and unlock data. No range checks are made here, and the integer codes carry meaning only
 * through the values noted on their fields.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

/**
 * 线路组中的一条线路，VIP 线路带解锁信息
 */
public class BeanChildLine {
    private String parentId;
    private int alterId;
    private int delay;
    private String lineIp;
    private int linePort;
    private String lineName;
    private String lineId;
    private boolean selected;
    private boolean vip;
    // 线路组类型: 2 需要解锁
    private int line_group_type;
    // 解锁状态: 2 未解锁
    private int unlock;
    /**
     * Unlock time and score are kept as the strings received, with no parsing here.
     */
    private String unlock_time;
    private String line_group_score;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setAlterId(int alterId) {
        this.alterId = alterId;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getLineIp() {
        return lineIp;
    }

    public void setLineIp(String lineIp) {
        this.lineIp = lineIp;
    }

    public int getLinePort() {
        return linePort;
    }

    public void setLinePort(int linePort) {
        this.linePort = linePort;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getLine_group_type() {
        return line_group_type;
    }

    public void setLine_group_type(int line_group_type) {
        this.line_group_type = line_group_type;
    }

    public int getUnlock() {
        return unlock;
    }

    public void setUnlock(int unlock) {
        this.unlock = unlock;
    }

    public String getUnlock_time() {
        return unlock_time;
    }

    public void setUnlock_time(String unlock_time) {
        this.unlock_time = unlock_time;
    }

    public String getLine_group_score() {
        return line_group_score;
    }

    public void setLine_group_score(String line_group_score) {
        this.line_group_score = line_group_score;
    }
}
