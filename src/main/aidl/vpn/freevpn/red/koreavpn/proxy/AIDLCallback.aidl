package vpn.freevpn.red.koreavpn.proxy;

interface AIDLCallback {
    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal);
    void stateChanged(int state, String msg);
}
