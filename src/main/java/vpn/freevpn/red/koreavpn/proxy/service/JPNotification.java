/*
 * Keeps the VPN service in the foreground with a notification showing traffic rates and totals,
 * and adjusts its visibility with screen and lock state. The constructor builds the notification
 * (with a low-importance channel on Android O and later), posts it once through a forced update,
 * and registers a receiver for screen on and off, plus user-present when showOnUnlock is set. On
 * screen on it registers an AIDL callback with the service binder, so the service pushes traffic
 * figures that are formatted into the text and re-posted; screen off unregisters it, so no updates
 * run while the display is dark. destroy undoes the receiver, the callback and the notification.
 */
package vpn.freevpn.red.koreavpn.proxy.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import vpn.freevpn.red.koreavpn.proxy.AIDLCallback;
import vpn.freevpn.red.koreavpn.proxy.R;
import vpn.freevpn.red.koreavpn.proxy.bean.TrafficMonitor;
import vpn.freevpn.red.koreavpn.proxy.ui.MainActivity;

public class JPNotification {
    private JPService service;
    private NotificationManager notificationManager;
    private boolean showOnUnlock;
    private KeyguardManager keyGuard;
    /**
     * Starts true, so the first forced setVisible(true) changes no importance but still posts the
     * notification.
     */
    private boolean isVisible = true;
    /**
     * Lets unregisterCallback call the binder only after a registration has been made.
     */
    private boolean callbackRegistered = false;
    private Notification.Builder builder;
    private Notification.BigTextStyle style;
    private NotificationChannel mChannel = null;
    private IntentFilter screenFilter;
    /**
     * Passes forceShow false, so later screen events act only while the service reports state 2.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent.getAction(), false);
        }
    };
    /**
     * Each traffic report rewrites the content text on the shared builder and re-posts it.
     */
    private final AIDLCallback.Stub callback = new AIDLCallback.Stub() {
        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal)
            throws RemoteException {
            String txR = TrafficMonitor.formatTraffic(txRate);
            String rxR = TrafficMonitor.formatTraffic(rxRate);
            String txT = TrafficMonitor.formatTraffic(txTotal);
            String rxT = TrafficMonitor.formatTraffic(rxTotal);

            // stat_summary takes four arguments in the order transmit rate, receive rate, transmit
            // total, receive total.
            String summary = String.format(service.getString(R.string.stat_summary),txR,rxR,txT,rxT);
            builder.setContentText(summary);
            show();
        }

        @Override
        public void stateChanged(int state, String msg) throws RemoteException {
            // unused
        }
    };

    public JPNotification(JPService service, boolean showOnUnlock)
    {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O the builder must name an existing channel, so "vpn_channel" is created
        // first with low importance.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            mChannel = new NotificationChannel("vpn_channel", service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            PendingIntent pIntent = PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            builder = new Notification.Builder(service).setChannelId("vpn_channel")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_v);


        } else {
            // Pre-O builds have no channels, so setVisible controls visibility through priority;
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting
            // another.
            builder = new Notification.Builder(service)
                    .setWhen(0)
                    .setColor(ContextCompat.getColor(service, R.color.main_top_color))
                    .setTicker("正在运行")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_v);
        }

        this.showOnUnlock = showOnUnlock;
        keyGuard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);

        style = new Notification.BigTextStyle(builder);
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // Forced first update: posts the notification whatever the service state, and the current
        // screen state decides visibility and whether traffic updates are subscribed.
        update(pm.isScreenOn() ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF, true);
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        if (this.showOnUnlock) {
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        }

        service.registerReceiver(lockReceiver, screenFilter);
    }

    /**
     * Nulling lockReceiver makes a second destroy skip unregisterReceiver, which throws for a
     * receiver that is not registered.
     */
    public void destroy() {
        if (lockReceiver != null) {
            service.unregisterReceiver(lockReceiver);
            lockReceiver = null;
        }

        unregisterCallback();
        service.stopForeground(true);
        notificationManager.cancel(1);
    }

    /**
     * Id 1 is the one destroy cancels; calling startForeground again with it replaces the posted
     * notification, which is how new text appears.
     */
    public void show() {
        service.startForeground(1, builder.build());
    }

    /**
     * Changes importance or priority only when visibility flips; e.g. screen off turns a visible
     * notification to minimum. An unchanged value re-posts only when forceShow is set.
     */
    public void setVisible(boolean visible, boolean forceShow) {
        if (isVisible != visible) {
            isVisible = visible;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel.setImportance(visible ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
                // a registered channel changes only when it is submitted again, and only to a lower importance
                notificationManager.createNotificationChannel(mChannel);

            } else {
                builder.setPriority(visible ? Notification.PRIORITY_LOW :Notification.PRIORITY_MIN);

            }


            show();
        } else if (forceShow) {
            show();
        }
    }

    public void unregisterCallback() {
        if (callbackRegistered) {
            try {
                service.binder.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            callbackRegistered = false;
        }
    }

    /**
     * Screen off hides the notification and stops traffic updates. Screen on shows it only if
     * showOnUnlock is set and the keyguard is not restricting input, and it subscribes to traffic.
     * User present, received only with showOnUnlock, shows it.
     */
    public void update(String action, boolean forceShow) {
        // always on the initial call, afterwards only while the service is in state 2
        if (forceShow || service.getState() == 2) {
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    setVisible(false, forceShow);
                    unregisterCallback();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    setVisible(showOnUnlock && !keyGuard.inKeyguardRestrictedInputMode(), forceShow);

                    try {
                        service.binder.registerCallback(callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    callbackRegistered = true;

                    break;
                case Intent.ACTION_USER_PRESENT:
                    setVisible(showOnUnlock, forceShow);
                    break;
            }
        }
    }
}
