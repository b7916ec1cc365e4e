// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

/**
 * Holds a result plus a byte buffer and its used length; toString appends each used byte as two
 * hex digits.
 */
public class Packet {

    private EProcResult result;
    private byte[] data;
    private int length;

    public Packet(EProcResult _result) {
        result = _result;
    }

    public Packet(EProcResult _result, byte[] _data, int _length) {
        result = _result;
        set(_data, _length);
    }

    public void set(byte[] _data, int _length) {
        data = _data;
        length = _length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public EProcResult getResult() {
        return result;
    }

    public void setResult(EProcResult _result) {
        result = _result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(result.toString());
        for (int i = 0; null != data && i < length; i++) {
            sb.append(' ').append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
