// Stands in for the controller host that loads the service, which is not to be had: it starts the
// service, lists the devices that announce themselves and sends them bytes typed on standard input.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HexFormat;
import root.x0000x0001_system_tcppnpservice;

public class Host {

    /**
     * Arguments: [port [timeout [password]]]. Input lines: "<full uid> <hex bytes> [expected size]"
     * sends the bytes to that device and prints its reply; any other line lists the devices.
     */
    public static void main(String[] _args) throws IOException {
        x0000x0001_system_tcppnpservice service = new x0000x0001_system_tcppnpservice((_type, _text) -> System.out.println(_type + " " + _text), 0);
        EProcResult result = service.init(params(_args), null);
        System.out.println("init: " + result);
        if (EProcResult.OK != result) {
            System.exit(1);
        }
        service.listenerInit((_instance, _packet) -> System.out.println("event: " + _packet));
        long timeout = 1 < _args.length ? Long.parseLong(_args[1]) : 10000;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine());) {
            String[] words = line.trim().split("\\s+");
            if (3 <= words.length) {
                String uid = words[0] + " " + words[1];
                InterfaceReceiver receiver = service.receiversByUId.get(uid);
                if (null == receiver) {
                    System.out.println("no device registered as " + uid);
                    continue;
                }
                byte[] data = HexFormat.of().parseHex(words[2]);
                int expectedSize = 3 < words.length ? Integer.parseInt(words[3]) : 0;
                System.out.println(receiver.getIface().communicate(new Packet(EProcResult.OK, data, data.length), expectedSize, timeout, false));
            } else if (service.lastArrival.isEmpty()) {
                System.out.println("no device registered");
            } else {
                long now = System.currentTimeMillis();
                service.lastArrival.forEach((_uid, _time) -> System.out.println(_uid + " " + (now - _time) + " ms since its latest frame"));
            }
        }
        service.disable();
    }

    /**
     * The params map of port, timeout and password, in that order; a missing or null one is left
     * out, so the service's default applies.
     */
    public static HashMap<Integer, String> params(String... _values) {
        HashMap<Integer, String> params = new HashMap<>();
        EParamType[] types = {EParamType.NET_PORT, EParamType.TIMEOUT, EParamType.PASSWORD};
        for (int i = 0; i < _values.length && i < types.length; i++) {
            if (null != _values[i]) {
                params.put(types[i].getId(), _values[i]);
            }
        }
        return params;
    }
}
