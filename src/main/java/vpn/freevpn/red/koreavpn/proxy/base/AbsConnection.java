/*
 * Base activity that binds the VPN service by action name, limited to this package, when it is
 * created. It registers an AIDL callback once the binder arrives. State changes move from the
 * binder thread to the main thread, where 2 calls connected() and 4 calls disconnect(). JPThread
 * reports 2 after the V2Ray core starts and 4 when it stops. Subclasses overriding these hooks
 * should call super to keep isConnect current.
 */
package vpn.freevpn.red.koreavpn.proxy.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import vpn.freevpn.red.koreavpn.proxy.AIDLCallback;
import vpn.freevpn.red.koreavpn.proxy.AIDLService;

// 绑定 JPService，把服务的状态变化交给界面
public abstract class AbsConnection extends BaseActivity {
    /**
     * Null until onServiceConnected, and null again after the service connection is lost; check it
     * before use.
     */
    protected AIDLService bgService;
    protected boolean isConnect = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final AIDLCallback.Stub callback = new AIDLCallback.Stub() {
        @Override
        public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) {
        }

        @Override
        public void stateChanged(int state, String msg) {
            // 服务先广播再保存状态，post 之后 getState() 才是新状态
            handler.post(() -> {
                // Any other state value is ignored here.
                if (state == 2) {
                    connected();
                } else if (state == 4) {
                    disconnect();
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bgService = AIDLService.Stub.asInterface(service);
            try {
                // If registration fails it is only logged, and this screen then gets no state
                // updates.
                bgService.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("vpn.freevpn.red.koreavpn.proxy.SERVICE");
        intent.setPackage(getPackageName());
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before unbinding, and only if the binder ever arrived, because
        // otherwise nothing was registered.
        if (bgService != null) {
            try {
                bgService.unregisterCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindService(connection);
        super.onDestroy();
    }

    protected void connected() {
        isConnect = true;
    }

    protected void disconnect() {
        isConnect = false;
    }
}
