/*
 * Publishes, about once a second, the bytes this app's UID has sent and received since the thread
 * started into TrafficMonitor's static totals; stopThread ends the loop by clearing the flag and
 * interrupting the sleep.
 */
package vpn.freevpn.red.koreavpn.proxy.util;

import android.net.TrafficStats;
import android.os.Process;

import vpn.freevpn.red.koreavpn.proxy.bean.TrafficMonitor;

// 每秒读取本应用的流量计数(内核的连接走本应用)，写入 TrafficMonitor
public class TrafficMonitorThread extends Thread {
    private volatile boolean running = true;

    @Override
    public void run() {
        int uid = Process.myUid();
        // Baseline counters are read once here, so the published totals start at zero rather than
        // at the UID's count since boot.
        long tx = TrafficStats.getUidTxBytes(uid);
        long rx = TrafficStats.getUidRxBytes(uid);
        while (running) {
            TrafficMonitor.txTotal = TrafficStats.getUidTxBytes(uid) - tx;
            TrafficMonitor.rxTotal = TrafficStats.getUidRxBytes(uid) - rx;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stopThread() {
        running = false;
        interrupt();
    }
}
