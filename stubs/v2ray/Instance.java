// Stand-in for libv2ray's Instance (the V2Ray core, a gomobile binding served by no registry).
// start() refuses a config that is not V2Ray JSON with outbounds, as the core does; the routing
// itself is not rebuilt, so the tunnel's packets are taken and dropped and nothing is written back.
package v2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public class Instance {

    /**
     * Only checks outbounds; the core also starts.
     */
    public void start(String config, PacketFlow flow) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("v2ray: config has no outbounds");
        }
    }

    public void inputPacket(byte[] pack) {
    }

    public void stop() {
    }
}
