// Stand-in for libv2ray's PacketFlow (gomobile binding of the V2Ray core, served by no registry):
// the core hands the packets it sends back to the tunnel to this.
package v2ray;

public interface PacketFlow {
    void writePacket(byte[] pack);
}
