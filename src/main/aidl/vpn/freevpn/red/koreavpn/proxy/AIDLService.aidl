package vpn.freevpn.red.koreavpn.proxy;

import vpn.freevpn.red.koreavpn.proxy.AIDLCallback;
import vpn.freevpn.red.koreavpn.proxy.AIDLProfile;

interface AIDLService {
    int getState();
    void start(in AIDLProfile profile);
    void stop();
    void registerCallback(AIDLCallback cb);
    void unregisterCallback(AIDLCallback cb);
}
