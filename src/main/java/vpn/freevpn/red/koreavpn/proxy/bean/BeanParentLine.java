/*
 * Holder for a line group: name, icon, id, its child lines and test results. A group can be chosen
 * only after its test has completed with state 1, which isAvailable checks. Until a test result is
 * stored, complete is false and state is 0.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

import java.util.List;

/**
 * 线路组(地区)，含其下的线路和测速状态
 */
public class BeanParentLine {
    private String arrName;
    private String icon;
    private String myId;
    /**
     * May be null until setLineArr is called; the list is stored as given.
     */
    private List<BeanChildLine> lineArr;
    private boolean selected;
    // 测速完成
    private boolean complete;
    // 测速结果: 1 可用, 2 不可用
    private int state;
    private int delay;

    // 测速完成且可用时才能选择
    public boolean isAvailable() {
        // complete true with state 2 gives false, and so does complete false with state 1 while a
        // test is still running.
        return complete && state == 1;
    }

    public String getArrName() {
        return arrName;
    }

    public void setArrName(String arrName) {
        this.arrName = arrName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public List<BeanChildLine> getLineArr() {
        return lineArr;
    }

    public void setLineArr(List<BeanChildLine> lineArr) {
        this.lineArr = lineArr;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
