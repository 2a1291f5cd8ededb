package vpn.freevpn.red.koreavpn.proxy;

parcelable AIDLProfile;
