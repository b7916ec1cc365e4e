// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.enums;

public enum EParamType {
    NET_PORT, TIMEOUT, PASSWORD;

    // The key of the parameter in the params map.
    public int getId() {
        return ordinal();
    }
}
