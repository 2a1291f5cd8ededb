/*
 * Static counters for the current connection. updateRate and reset are synchronized on the class
 * so the last-sample fields change together, while the volatile totals and rates can be read from
 * any thread.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

import java.util.Locale;

// 本次连接的流量：总量由 TrafficMonitorThread 写入，速率(每秒)由 updateRate 算出
public class TrafficMonitor {
    public static volatile long txRate = 0;
    public static volatile long rxRate = 0;
    public static volatile long txTotal = 0;
    public static volatile long rxTotal = 0;
    private static long txLast = 0;
    private static long rxLast = 0;
    private static long timeLast = 0;

    public static synchronized boolean updateRate() {
        long now = System.currentTimeMillis();
        long delta = now - timeLast;
        // Two calls within the same millisecond would divide by zero, so that sample is skipped
        // and the rates stay as they were.
        if (delta <= 0) {
            return false;
        }
        // Bytes since the last sample, scaled to one second: 3000 more bytes over 1500 ms gives
        // 3000*1000/1500 = 2000 B/s.
        long tx = (txTotal - txLast) * 1000 / delta;
        long rx = (rxTotal - rxLast) * 1000 / delta;
        txLast = txTotal;
        rxLast = rxTotal;
        timeLast = now;
        // Returns true only when a rate changed, so callers can skip redundant UI updates.
        boolean changed = tx != txRate || rx != rxRate;
        txRate = tx;
        rxRate = rx;
        return changed;
    }

    public static synchronized void reset() {
        txRate = 0;
        rxRate = 0;
        txTotal = 0;
        rxTotal = 0;
        txLast = 0;
        rxLast = 0;
        // timeLast starts at now, so the first rate covers only the time since the reset.
        timeLast = System.currentTimeMillis();
    }

    public static String formatTraffic(long n) {
        // 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; Locale.US keeps the
        // decimal separator a dot.
        if (n < 1024) {
            return n + " B";
        } else if (n < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", n / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", n / 1024.0 / 1024.0);
    }
}
