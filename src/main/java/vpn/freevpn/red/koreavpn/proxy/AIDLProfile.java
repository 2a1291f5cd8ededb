/*
 * Parcelable carrier for three strings (mode, target app, config) passed across the binder to the
 * VPN service. writeToParcel and the Parcel constructor must use the same order, model then
 * targetApp then config, or the fields arrive swapped.
 */
package vpn.freevpn.red.koreavpn.proxy;

import android.os.Parcel;
import android.os.Parcelable;

// 传给 JPService 的连接参数：模式、代理的应用、V2Ray 配置
public class AIDLProfile implements Parcelable {
    /**
     * Empty-string defaults mean a field that was never set is still non-null when it is parceled.
     */
    private String model = "";
    private String targetApp = "";
    private String config = "";

    public AIDLProfile() {
    }

    protected AIDLProfile(Parcel in) {
        model = in.readString();
        targetApp = in.readString();
        config = in.readString();
    }

    /**
     * Lets the receiving process rebuild the object from the parcel, in the write order.
     */
    public static final Creator<AIDLProfile> CREATOR = new Creator<AIDLProfile>() {
        @Override
        public AIDLProfile createFromParcel(Parcel in) {
            return new AIDLProfile(in);
        }

        @Override
        public AIDLProfile[] newArray(int size) {
            return new AIDLProfile[size];
        }
    };

    public void setModel(String model) {
        this.model = model;
    }

    public void setTargetApp(String targetApp) {
        this.targetApp = targetApp;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }

    @Override
    public int describeContents() {
        // Holds only strings and no file descriptors, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(model);
        dest.writeString(targetApp);
        dest.writeString(config);
    }
}
