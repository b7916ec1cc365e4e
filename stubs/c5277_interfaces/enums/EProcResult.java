// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.enums;

public enum EProcResult {
    OK, PARTIAL, ASYNC_WAIT, TIMEOUT, INVALID_DATA, BAD_CONNECTION, SENSELESS, REJECTED, FAULT
}
