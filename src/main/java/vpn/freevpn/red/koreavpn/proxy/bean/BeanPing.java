/*
 * Runnable that times one reachability check with InetAddress.isReachable. It reports either the
 * elapsed milliseconds or the failure to the listener, on whichever thread runs it.
 */
package vpn.freevpn.red.koreavpn.proxy.bean;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 测速：检测地址是否可达，回调往返耗时(ms)
 */
public class BeanPing implements Runnable {
    private static final int TIMEOUT = 3000;
    private final InetAddress address;
    private final PingListener listener;
    // 一次只测一个地址，下标固定为 0
    private static final int LINE_INDEX = 0;

    public BeanPing(InetAddress address, PingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            // The elapsed time covers the whole wait, so a reply after 42 ms reports onPing(42,
            // 0). No reply within 3000 ms reports an IOException naming the host address.
            if (address.isReachable(TIMEOUT)) {
                listener.onPing(System.currentTimeMillis() - start, LINE_INDEX);
            } else {
                listener.onPingException(new IOException(address.getHostAddress() + " unreachable"), LINE_INDEX);
            }
        } catch (IOException e) {
            // Errors thrown by the check itself go to the same failure callback.
            listener.onPingException(e, LINE_INDEX);
        }
    }

    public interface PingListener {
        void onPing(long delay, int lineIndex);

        void onPingException(Exception e, int lineIndex);
    }
}
