// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces;

import c5277_interfaces.instances.Instance;

public interface ServiceHandler {

    void event(Instance _instance, Packet _packet);
}
