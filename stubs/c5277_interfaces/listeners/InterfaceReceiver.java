// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

/**
 * A daemon thread that polls its interface while it is connected, hands each packet with data to
 * gotPacket and sends a reply back when there is one.
 */
public abstract class InterfaceReceiver extends Thread {

    /**
     * How long one poll waits for data, and the pause between polls that lets the host's own
     * communicate() on the same interface in.
     */
    private static final long POLL_TIMEOUT = 100;
    private static final long POLL_PAUSE = 10;
    private final Interface iface;
    private final int bufferSize;

    /**
     * The stand-in has no use for the instance.
     */
    public InterfaceReceiver(Instance _instance, Interface _iface, int _bufferSize) {
        iface = _iface;
        bufferSize = _bufferSize;
        setDaemon(true);
    }

    public Interface getIface() {
        return iface;
    }

    public abstract Packet gotPacket(Packet _packet);

    @Override
    public void run() {
        try {
            while (iface.isConnected()) {
                Packet packet = iface.communicate(null, bufferSize, POLL_TIMEOUT, true);
                if (null != packet.getData()) {
                    Packet reply = gotPacket(packet);
                    if (null != reply) {
                        iface.communicate(reply, -1, POLL_TIMEOUT, true);
                    }
                }
                sleep(POLL_PAUSE);
            }
        } catch (InterruptedException ex) {
        }
    }
}
