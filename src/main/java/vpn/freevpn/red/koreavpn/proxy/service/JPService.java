/*
 * An Android VpnService that runs V2Ray for clients bound through a custom action to its AIDL
 * binder. start stores the profile, and a new thread runs setup, which builds the TUN interface,
 * starts a JPThread with the descriptor and config, posts the notification and starts traffic
 * monitoring. A stop from the binder, a broadcast, revocation or low memory tears these down and
 * stops the service. Registered callbacks get traffic figures from a one-second timer that exists
 * only while callbacks are registered, and state changes broadcast on the main thread.
 */
package vpn.freevpn.red.koreavpn.proxy.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import v2ray.Instance;

import vpn.freevpn.red.koreavpn.proxy.AIDLCallback;
import vpn.freevpn.red.koreavpn.proxy.AIDLProfile;
import vpn.freevpn.red.koreavpn.proxy.AIDLService;
import vpn.freevpn.red.koreavpn.proxy.AppLoader;
import vpn.freevpn.red.koreavpn.proxy.bean.TrafficMonitor;
import vpn.freevpn.red.koreavpn.proxy.util.JPThread;
import vpn.freevpn.red.koreavpn.proxy.util.Tools;
import vpn.freevpn.red.koreavpn.proxy.util.TrafficMonitorThread;

public class JPService extends VpnService implements Runnable {
    private final String TAG = "JPService";
    private ReceiveMessageHandler msgReceiver = null;
    /**
     * Volatile because binder threads read it while tasks posted to the main looper write it.
     */
    private volatile int state = 4;
    private ParcelFileDescriptor mInterface;
    private JPThread thread = null;
    private TrafficMonitorThread monitorThread = null;
    private Timer timer = null;
    /**
     * Counts registrations RemoteCallbackList accepted and decides when the traffic timer is
     * created and cancelled.
     */
    private int callbacksCount;
    /**
     * Set by startV2ray before its setup thread runs and cleared by stopV2ray.
     */
    private AIDLProfile profile;
    public Instance v2rayInstance;
    private JPNotification notification;
    private RemoteCallbackList<AIDLCallback> callbacks = new RemoteCallbackList<>();
    public final AIDLService binder = new AIDLService.Stub() {
            @Override
            public int getState() {
                return state;
            }

            @Override
            public void start(AIDLProfile pro) {
                startV2ray(pro);
            }

            @Override
            public void stop() {
                stopV2ray();
            }

            @Override
            public synchronized void registerCallback(AIDLCallback cb) throws RemoteException {
                if (cb != null) {
                    if (callbacks.register(cb)) {
                        callbacksCount += 1;

                        if (callbacksCount != 0 && timer == null) {
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (TrafficMonitor.updateRate()) {
                                        updateTrafficRate();
                                    }
                                }
                            };
                            timer = new Timer(true);
                            timer.schedule(timerTask, 1000, 1000);
                        }
                        // Sends fresh figures straight to the new callback, so it need not wait
                        // for the first timer tick.
                        TrafficMonitor.updateRate();

                        cb.trafficUpdated(TrafficMonitor.txRate, TrafficMonitor.rxRate, TrafficMonitor.txTotal, TrafficMonitor.rxTotal);
                    }
                }
            }

            @Override
            public synchronized void unregisterCallback(AIDLCallback cb) {
                if (cb != null) {
                    if (callbacks.unregister(cb)) {
                        callbacksCount -= 1;

                        if (callbacksCount == 0 && timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }
        };


    public JPService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        msgReceiver = new ReceiveMessageHandler(JPService.this);

        try {
            IntentFilter filter = new IntentFilter("vpn.freevpn.red.koreavpn.proxy.action.service");
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("vpn.freevpn.red.koreavpn.proxy.action.start");
            filter.addAction("vpn.freevpn.red.koreavpn.proxy.action.stop");
            // RECEIVER_NOT_EXPORTED still admits system broadcasts such as screen on and off, plus
            // those this app sends.
            ContextCompat.registerReceiver(this, msgReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The binder call returns at once and setup runs on a new thread; an empty config only logs
     * and shows a toast, leaving no tunnel.
     */
    private void startV2ray(AIDLProfile prof) {
        profile = prof;
        new Thread(() -> {
            Log.e(TAG,"v2ray config length:" +prof.getConfig().length());
            if (prof.getConfig().length()>0) {
                setup(prof.getConfig());
            } else {
                Log.e(TAG,"配置文件错误");
                Tools.showShort("配置文件错误");
            }
        }).start();
    }

    /**
     * Synchronized with setup so a stop cannot interleave with building the tunnel; threads are
     * nulled after stopping, so a repeated call skips them.
     */
    private synchronized void stopV2ray() {
        profile = null;
        if (thread != null) {
            thread.stopThread();
            thread = null;
        }
        cancelNotification();
        TrafficMonitor.reset();
        if (monitorThread != null) {
            monitorThread.stopThread();
            monitorThread = null;
        }
        stopSelf();
    }

    /**
     * Reads the four counters once so every callback gets the same figures. Each beginBroadcast
     * must be closed by finishBroadcast before the next begins, and a failing client is caught so
     * the rest still receive.
     */
    public void updateTrafficRate() {
        AppLoader.applicationHandler.post(() -> {
            long txRate = TrafficMonitor.txRate;
            long rxRate = TrafficMonitor.rxRate;
            long txTotal = TrafficMonitor.txTotal;
            long rxTotal = TrafficMonitor.rxTotal;
            int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    callbacks.getBroadcastItem(i).trafficUpdated(txRate, rxRate, txTotal, rxTotal);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            callbacks.finishBroadcast();
        });
    }

    /**
     * Comparison and write both run on the main thread in call order, so callbacks hear only real
     * changes; e.g. from 4, changeState(2) broadcasts stateChanged(2, "") and a second
     * changeState(2) broadcasts nothing.
     */
    public void changeState(int s) {
        Handler h = new Handler(getMainLooper());
        h.post(() -> {
            if (state != s) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    try {
                        callbacks.getBroadcastItem(i).stateChanged(s, "");
                    } catch (Exception e) {
                    }
                }
                callbacks.finishBroadcast();
            }
            state = s;
        });
    }


    /**
     * The platform binds with SERVICE_INTERFACE and gets VpnService's own binder, the app's action
     * gets the AIDL stub, and any other action gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if ("vpn.freevpn.red.koreavpn.proxy.SERVICE".equals(action)) {
            return (IBinder) binder;
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onRevoke() {
        stopV2ray();
        super.onRevoke();
    }

    @Override
    public void onLowMemory() {
        stopV2ray();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(msgReceiver);
        cancelNotification();
    }

    /**
     * prepare(this) returns non-null while the user has not granted VPN consent, so no interface
     * is built.
     */
    public synchronized void setup(String config) {
        // 已停止(stopV2ray 清空了 profile)则不再建立隧道
        if (profile == null || prepare(this) != null) {
            return;
        }
        VpnService.Builder builder = new VpnService.Builder();
        builder.setMtu(1500);
        builder.addAddress("10.233.233.233", 30);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("8.8.8.8");

        builder.setSession("V2Ray");
        try {
            // Keeps connections this app opens, including the proxy's outbound ones, outside the
            // tunnel instead of looping back into it.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mInterface = builder.establish();
        thread = new JPThread(JPService.this, mInterface, v2rayInstance, config);
        thread.start();

        // Constructing it posts the notification at once and hooks screen events; false means
        // unlock never makes it visible.
        notification = new JPNotification(JPService.this, false);

        TrafficMonitor.reset();
        monitorThread = new TrafficMonitorThread();
        monitorThread.start();
    }

    private void cancelNotification() {
        stopForeground(true);
        if (notification != null) {
            notification.destroy();
        }
    }

    @Override
    public void run() {
    }

    /**
     * Holds the service only through a SoftReference, so each use checks for null. An int extra
     * "key" of 4 and the stop action each stop the service, checked separately, while the other
     * actions in the filter have no effect here.
     */
    private static class ReceiveMessageHandler extends BroadcastReceiver {
        private SoftReference<JPService> mReference;

        public ReceiveMessageHandler(JPService service) {
            mReference = new SoftReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            JPService service = mReference.get();
            int key = intent.getIntExtra("key", 0);
            if (key == 4) {
                Log.e("service", "MSG_STATE_STOP ");
                if (service != null) {
                    service.stopV2ray();
                }
            }

            String action = intent.getAction();
            switch (action) {
                case "vpn.freevpn.red.koreavpn.proxy.action.stop":
                    if (service != null) {
                        service.stopV2ray();
                    }
                    break;
            }

        }
    }

}
