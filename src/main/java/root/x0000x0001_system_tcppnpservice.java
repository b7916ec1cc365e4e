/*
 * Listens on a TCP port and turns each accepted connection into an interface whose receiver checks
 * a password header and reports devices it has not seen before. init reads port, timeout and
 * password from the parameters, binds a server socket and stores it in a static map keyed by port,
 * so two instances cannot claim the same port. listenerInit must follow, and it starts the accept
 * thread with the service handler that receives device events. The accept thread wraps each socket
 * in an anonymous Interface for send and receive and attaches an InterfaceReceiver that parses the
 * device header. disable removes the port's server from the map and closes its socket, which ends
 * the accept loop.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ListenServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Сервис tcp/ip соединения в режиме сервера
 */
public class x0000x0001_system_tcppnpservice extends ListenServiceInstance {

    /**
     * Accept-loop thread for one port. It binds in its constructor and runs only after
     * start(ServiceHandler) hands it the handler for device events.
     */
    class TCPServer extends Thread {

        /**
         * Sizes both the per-connection read buffer and the InterfaceReceiver buffer, so one read
         * returns at most 2048 bytes.
         */
        private final static int BUFFER_SIZE = 2048;
        private int port;
        private int timeout;
        private String password;
        private ServiceHandler handler;
        private ServerSocket serverSocket;
        /**
         * Has three states: null until start(ServiceHandler) is called, true while accepting, and
         * false after disable(). listenerInit relies on null to start the thread only once.
         */
        private Boolean enabled = null;

        /**
         * Binding here rather than in run means a port already in use throws IOException into
         * init, which logs it and returns FAULT.
         */
        public TCPServer(int _port, int _timeout, String _password) throws IOException {
            port = _port;
            timeout = _timeout;
            password = _password;
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(port));

        }

        /**
         * Sets the handler and the flag before starting the thread, so run sees enabled as true
         * and the receivers see the handler; a second call makes Thread.start throw
         * IllegalThreadStateException.
         */
        public void start(ServiceHandler _handler) {
            handler = _handler;
            enabled = true;
            this.start();
        }

        @Override
        public void run() {
            log(ELogType.DBG, "TCP server started, port:" + port);
            // disable() clears the flag and closes the server socket, so the pending accept
            // throws and the loop ends.
            while (enabled) {
                try {
                    // Blocks until a client connects; only the Interface and receiver built below
                    // keep a reference to this socket.
                    final Socket socket = serverSocket.accept();
                    log(ELogType.DBG, socket.toString(), "opened");
                    Interface tcpIface = new Interface(EInterfaceType.TCP_IP, null) {

                        // Per-connection buffer; communicate is synchronized so that concurrent
                        // calls on one connection do not overwrite it.
                        private byte[] buffer = new byte[BUFFER_SIZE];

                        // The socket is already accepted, so connect only reports state: OK while
                        // connected, and ASYNC_WAIT once close() has cleared the flag.
                        @Override
                        public EProcResult connect(HashMap<Integer, String> _params) {
                            if (connected.get()) {
                                return EProcResult.OK;
                            }
                            return EProcResult.ASYNC_WAIT;
                        }

                        @Override
                        public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                            Packet respPacket = new Packet(EProcResult.OK);
                            try {
                                // send
                                socket.setSoTimeout((int) _timeout); // задаем таймаут
                                if (null != _reqvPacket && null != _reqvPacket.getData()) {
                                    // если запрос не пустой то шлём, при этом пакет может быть пустым (и не содержать команды). Это режим приёма по принципу
                                    // широковещательной рассылки но, или онее заглушку вместо пакета
                                    if (!_silentMode) {
                                        log(ELogType.INF, "COMMUNICATE SEND", _reqvPacket.toString());
                                    }
                                    socket.getOutputStream().write(_reqvPacket.getData());
                                    socket.getOutputStream().flush();
                                } else {
                                    if (!_silentMode) {
                                        log(ELogType.INF, "COMMUNICATE SEND", "SKIP");
                                    }
                                }
                                // An expected size of -1 means send only. Zero means read up to
                                // the whole buffer, and whatever arrives is OK.
                                if (-1 != _expectedSize) {
                                    // receive
                                    respPacket.setResult(EProcResult.INVALID_DATA);
                                    // read returns as soon as any bytes arrive, so it can return
                                    // fewer than requested. For example, expecting 10 and reading
                                    // 6 gives a 6-byte packet marked PARTIAL, while reading 10
                                    // gives OK.
                                    int size = socket.getInputStream().read(buffer, 0, 0 == _expectedSize ? buffer.length : _expectedSize);
                                    // -1 means the peer closed its end, so the connection is torn
                                    // down and BAD_CONNECTION is returned.
                                    if (-1 == size) {
                                        close();
                                        respPacket.setResult(EProcResult.BAD_CONNECTION);
                                    } else {
                                        byte[] data = null;
                                        // A zero-byte read leaves data null but still records size
                                        // 0.
                                        if (0 != size) {
                                            data = new byte[size];
                                            System.arraycopy(buffer, 0, data, 0, size);
                                        }
                                        respPacket.set(data, size);
                                        respPacket.setResult(0 == _expectedSize || size == _expectedSize ? EProcResult.OK : EProcResult.PARTIAL);
                                    }
                                    if (!_silentMode) {
                                        log(ELogType.INF, "COMMUNICATE RECV", respPacket.toString());
                                    }
                                } else {
                                    if (!_silentMode) {
                                        log(ELogType.INF, "COMMUNICATE RECV", "SKIP");
                                    }
                                }
                            } catch (SocketTimeoutException ex) {
                                respPacket.setResult(EProcResult.TIMEOUT);
                            } catch (Exception ex) {
                                log(ELogType.ERR, ex);
                                close();
                                respPacket.setResult(EProcResult.FAULT);
                            }
                            return respPacket;
                        }

                        // Clears the connected flag through the handler's interface and closes the
                        // socket, ignoring errors from close so the caller still gets its result
                        // code.
                        void close() {
                            log(ELogType.INF, socket.toString(), "closed");
                            if (null != handler) {
                                ((InterfaceReceiver) handler).getIface().setConnected(false);
                            }
                            if (null != socket) {
                                try {
                                    socket.close();
                                } catch (Exception ex1) {
                                }
                            }
                        }

                        @Override
                        public EProcResult disconnect() {
                            return EProcResult.SENSELESS;
                        }
                    };
                    // Marked connected at once because the socket is already open, so connect
                    // returns OK.
                    tcpIface.setConnected(true);

                    tcpIface.setHandler(new InterfaceReceiver(inst, tcpIface, BUFFER_SIZE) {
                        @Override
                        public Packet gotPacket(Packet _packet) {
                            try {
                                // Header layout: one length byte, an ASCII password of 3 to 8
                                // bytes, then a big-endian 16-bit sequence number, vendor id and
                                // device type id, then an 8-byte uid. 18 is the size with the
                                // shortest password (1+3+2+2+2+8); an 8-byte password needs 23.
                                if (18 <= _packet.getLength()) {
                                    int offset = 0;
                                    // The byte is signed, so a length byte above 127 reads as
                                    // negative and fails the range check.
                                    int passwordLen = _packet.getData()[offset++];
                                    if (3 <= passwordLen && 8 >= passwordLen) {
                                        String _password = new String(_packet.getData(), offset, passwordLen, "ASCII");
                                        offset += passwordLen;
                                        // A packet with a wrong password or password length is
                                        // dropped, with null returned.
                                        if (password.equals(_password)) {
                                            // Each 16-bit value is the high byte times 256 plus
                                            // the low byte, masked to avoid sign extension: bytes
                                            // 0x01 0x2A give 1*256+42 = 298.
                                            int seqNum = ((_packet.getData()[offset++] & 0xFF) * 256) + (_packet.getData()[offset++] & 0xFF);
                                            int vendorId = ((_packet.getData()[offset++] & 0xFF) * 256) + (_packet.getData()[offset++] & 0xFF);
                                            int deviceTypeId = ((_packet.getData()[offset++] & 0xFF) * 256) + (_packet.getData()[offset++] & 0xFF);
                                            // The 8 uid bytes are read as one long in ByteBuffer's
                                            // default big-endian order; flip resets the position
                                            // to 0 so that getLong reads from the start.
                                            ByteBuffer bb = ByteBuffer.allocate(8);
                                            bb.put(_packet.getData(), offset, 8);
                                            bb.flip();
                                            final String uid = Utils.Long2Hex(bb.getLong());

                                            offset += 8;
                                            // The key joins the hex vendor id, a colon, the hex
                                            // device type id, a space and the hex uid, and it keys
                                            // both maps below.
                                            String fullUId = Utils.Short2Hex(vendorId) + ":" + Utils.Short2Hex(deviceTypeId) + " " + uid;
                                            // Records the receiver and arrival time on every
                                            // authenticated packet, including those from devices
                                            // already known.
                                            receiversByUId.put(fullUId, this);
                                            lastArrival.put(fullUId, System.currentTimeMillis());

                                            // A device that has no instance yet is reported to the
                                            // host with the payload that follows its uid.
                                            Instance child_inst = instances_by_uid.get(fullUId);
                                            if (null == child_inst) {
                                                instances_by_uid.put(fullUId, child_inst);
                                                byte[] data = null;
                                                if (_packet.getLength() > offset) {
                                                    // The payload is whatever follows the header. With
                                                    // nothing after it, data stays null and the length
                                                    // passed is 0.
                                                    data = new byte[_packet.getLength() - offset];
                                                    System.arraycopy(_packet.getData(), offset, data, 0, data.length);
                                                }
                                                TCPServer.this.handler.event(child_inst, new Packet(EProcResult.OK, data, _packet.getLength() - offset));
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                x0000x0001_system_tcppnpservice.this.log(ELogType.ERR, ex);
                            }
                            // The receiver returns no packet for any input.
                            return null;
                        }

                    }
                    );

                } catch (Exception ex) { // ошибки приёма соединения игнорируются
                }
            }
        }

        /**
         * Clearing the flag and then closing the socket makes the blocked accept throw; run
         * swallows that exception, re-checks the flag and exits.
         */
        public void disable() {
            enabled = false;
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public int getPort() {
            return port;
        }

    }

    /**
     * Defaults used by init when the matching parameter is missing or empty.
     */
    private final static int PORT = 5277;
    private final static int TIMEOUT = 10000;
    private final static String PASSWORD = "password";

    public x0000x0001_system_tcppnpservice(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        version = "0.0.1";
    }

    /**
     * Device instances keyed by the uid string built in gotPacket; a key with no instance leads to
     * an event sent to the handler.
     */
    private HashMap<String, Instance> instances_by_uid = new HashMap<>();

    /**
     * The service only accepts connections, so inquire, exec and info throw
     * UnsupportedOperationException.
     */
    @Override
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult info(DeviceInfo _info, boolean _uidAddrerssing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Static, so it is shared by all instances of this service in the JVM, with at most one server
     * per port.
     */
    private static final HashMap<Integer, TCPServer> serverByPort = new HashMap<>();

    /**
     * Kept so that disable and listenerInit can find this instance's server in serverByPort.
     */
    private int port;
    
    /**
     * A non-numeric port or timeout makes Integer.parseInt throw, which yields FAULT. Returns
     * REJECTED when the port is already in the map; on success the server is bound but not started
     * until listenerInit.
     */
    @Override
    public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _sh) {
        try {
            port = PORT;
            String tmp = _params.get(EParamType.NET_PORT.getId());
            if (null != tmp && !tmp.isEmpty()) {
                port = Integer.parseInt(tmp);
            }
            int timeout = TIMEOUT;
            tmp = _params.get(EParamType.TIMEOUT.getId());
            if (null != tmp && !tmp.isEmpty()) {
                timeout = Integer.parseInt(tmp);
            }
            String password = PASSWORD;
            tmp = _params.get(EParamType.PASSWORD.getId());
            if (null != tmp && !tmp.isEmpty()) {
                password = tmp; 
            }
            
            TCPServer server = serverByPort.get(port);
            if (null == server) {
                server = new TCPServer(port, timeout, password);
                serverByPort.put(port, server);
                return EProcResult.OK;
            }
            return EProcResult.REJECTED; // порт уже занят
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }
    }

    @Override
    public void disable() {
        // Removing the server from the map frees the port number for a later init, and
        // server.disable() then stops the thread by closing its socket.
        super.disable();
        TCPServer server = serverByPort.remove(port);
        if (null != server) {
            server.disable();
        }
    }

    @Override
    public void listenerInit(ServiceHandler _handler) {
        TCPServer server = serverByPort.get(port);
        if (null != server && null == server.getEnabled()) {
            // прослушиваетель для порта ещё не задан
            server.start(_handler);
        } else {
            log(ELogType.ERR, "absent server or listener already initated");
        }
    }

}
