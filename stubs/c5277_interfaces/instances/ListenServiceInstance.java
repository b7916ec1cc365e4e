// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.listeners.InterfaceReceiver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ListenServiceInstance extends Instance {

    /**
     * Each announced device's full uid to its receiver, and to the time in ms of its latest valid
     * frame. The service fills them and the host reads them from its own thread.
     */
    public final Map<String, InterfaceReceiver> receiversByUId = new ConcurrentHashMap<>();
    public final Map<String, Long> lastArrival = new ConcurrentHashMap<>();

    public ListenServiceInstance(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public abstract void listenerInit(ServiceHandler _handler);
}
