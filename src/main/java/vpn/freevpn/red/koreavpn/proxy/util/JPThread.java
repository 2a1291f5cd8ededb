/*
 * Thread that starts a V2Ray Instance with the config and a JPPackFlow that writes to the tunnel
 * descriptor. It then reports state 2 and copies each packet read from the tunnel into the
 * instance until running is cleared. stopThread stops the instance, closes the descriptor and
 * reports state 4; it also runs when startup fails. An instance passed in is reused; a null one is
 * replaced by a new one that is also stored on the service.
 */
package vpn.freevpn.red.koreavpn.proxy.util;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import v2ray.Instance;

import vpn.freevpn.red.koreavpn.proxy.service.JPPackFlow;
import vpn.freevpn.red.koreavpn.proxy.service.JPService;

// 在隧道上运行 V2Ray 内核：读隧道的包交给内核，内核经 JPPackFlow 写回隧道
public class JPThread extends Thread {
    private final String TAG = "JPThread";
    private final JPService service;
    private final ParcelFileDescriptor fd;
    private final Instance instance;
    private final String config;
    private volatile boolean running = true;

    public JPThread(JPService service, ParcelFileDescriptor fd, Instance instance, String config) {
        this.service = service;
        this.fd = fd;
        if (instance == null) {
            instance = new Instance();
            // The service then holds the same instance this thread runs.
            service.v2rayInstance = instance;
        }
        this.instance = instance;
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // The core starts before any reading, so replies already have a writer. If it fails,
            // state 4 is reported and the read loop never runs.
            instance.start(config, new JPPackFlow(new FileOutputStream(fd.getFileDescriptor())));
        } catch (Exception e) {
            Log.e(TAG, "v2ray start failed: " + e.getMessage());
            stopThread();
            return;
        }
        service.changeState(2);
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        // One reusable buffer of 1500 bytes per read.
        byte[] buf = new byte[1500];
        try {
            while (running) {
                int len = in.read(buf);
                if (len > 0) {
                    // Only len bytes are copied, because buf is overwritten by the next read.
                    instance.inputPacket(Arrays.copyOf(buf, len));
                } else {
                    // 隧道是非阻塞的，没有包时稍等
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException e) {
            // An I/O error or an interrupt ends the loop without calling stopThread.
            Log.e(TAG, "tunnel closed");
        }
    }

    public void stopThread() {
        // Clearing running lets the loop exit after its current read or sleep.
        running = false;
        instance.stop();
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        service.changeState(4);
    }
}
