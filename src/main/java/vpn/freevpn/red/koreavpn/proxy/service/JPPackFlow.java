/*
 * Implements the v2ray library's PacketFlow by writing each packet it is handed to the given
 * output stream in one write, ignoring write failures.
 */
package vpn.freevpn.red.koreavpn.proxy.service;

import java.io.FileOutputStream;
import java.io.IOException;

import v2ray.PacketFlow;

public class JPPackFlow implements PacketFlow {
    private FileOutputStream flowOutputStream;

    public JPPackFlow(FileOutputStream flowOutputStream) {
        this.flowOutputStream = flowOutputStream;
    }

    @Override
    public void writePacket(byte[] pack) {
        try {
            flowOutputStream.write(pack);
        } catch (IOException e) {
        }
    }
}
