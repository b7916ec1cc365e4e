// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces;

public class Utils {

    public static String Long2Hex(long _value) {
        return String.format("%016X", _value);
    }

    public static String Short2Hex(int _value) {
        return String.format("%04X", _value & 0xFFFF);
    }
}
