// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiver;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Interface {

    protected final AtomicBoolean connected = new AtomicBoolean();
    /**
     * The receiver given to setHandler.
     */
    protected InterfaceReceiver handler;

    /**
     * The stand-in has no use for the type and the parameters.
     */
    public Interface(EInterfaceType _type, HashMap<Integer, String> _params) {
    }

    public void setConnected(boolean _connected) {
        connected.set(_connected);
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void setHandler(InterfaceReceiver _handler) {
        handler = _handler;
        handler.start();
    }

    public abstract EProcResult connect(HashMap<Integer, String> _params);

    public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode);

    public abstract EProcResult disconnect();
}
