package vpn.freevpn.red.koreavpn.proxy;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

// On the JVM VpnService.Builder.addAddress throws NoSuchMethodError: the settings that fail there pass through and
// establish() hands back the read end of a pipe as the tunnel.
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // the last tunnel handed out
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder builder;

    /**
     * Each override returns the real builder, so the service's chained calls still reach
     * establish() on the JVM.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Only the read end is kept. It is stored in tunnel so a test can check afterwards whether
        // the service closed it.
        return tunnel = ParcelFileDescriptor.createPipe()[0];
    }
}
