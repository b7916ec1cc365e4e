// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler {

    void log(ELogType _type, String _text);
}
