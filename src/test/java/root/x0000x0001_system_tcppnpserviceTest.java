/*
 * Exercises the listen service over loopback sockets as the host would. Each test makes a service
 * through service(), configures it with init and starts it with listenerInit. It then plays a
 * device by connecting a plain Socket and writing a frame built by frame(). Registration is seen
 * through receiversByUId, lastArrival and the packets handed to the listener, and the test polls
 * for these because they arrive on other threads. The registered receiver's Interface is then
 * driven with communicate while the device socket answers.
 */
package root;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives the service as the host does: init, listenerInit, then the devices it registers.
 */
class x0000x0001_system_tcppnpserviceTest {

    /**
     * The uid the frame from frame() should register under: vendor 1 and device type 2 as four hex
     * digits each, then the eight uid bytes 01..08 as sixteen hex digits.
     */
    private static final String KEY = "0001:0002 0102030405060708";
    /**
     * Concurrent lists because the service's log handler and listener may append from other
     * threads while the test thread polls them.
     */
    private final List<String> logLines = new CopyOnWriteArrayList<>();
    private final List<Packet> events = new CopyOnWriteArrayList<>();
    /**
     * Plain lists suffice here because only the test thread adds to them.
     */
    private final List<x0000x0001_system_tcppnpservice> services = new ArrayList<>();
    private final List<Socket> devices = new ArrayList<>();

    @AfterEach
    void tearDown() throws IOException {
        // Disables every service a test created, so the ports they bound are free again for later
        // tests.
        services.forEach(x0000x0001_system_tcppnpservice::disable);
        for (Socket device : devices) {
            device.close();
        }
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port; the probe closes on return so the
        // service can bind it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return probe.getLocalPort();
        }
    }

    x0000x0001_system_tcppnpservice service() {
        // Joins log type and text with a space, so error lines start with "ERR", which
        // listenerInitStartsTheServerOnce filters on.
        x0000x0001_system_tcppnpservice service = new x0000x0001_system_tcppnpservice((t, s) -> logLines.add(t + " " + s), 0);
        services.add(service);
        return service;
    }

    EProcResult init(x0000x0001_system_tcppnpservice _service, String _port, String _timeout, String _password) {
        // a null value leaves the parameter out
        return _service.init(Host.params(_port, _timeout, _password), null);
    }

    /** A listening service on a free port with the given password; its port is returned. */
    int listening(x0000x0001_system_tcppnpservice _service, String _password) throws IOException {
        int port = freePort();
        assertEquals(EProcResult.OK, init(_service, Integer.toString(port), null, _password));
        // The handler records each packet the service reports, for awaitEvents to count.
        _service.listenerInit((i, p) -> events.add(p));
        return port;
    }

    /** length byte, password, sequence 7, vendor 1, device type 2, uid 01..08 */
    static byte[] frame(String _password) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(_password.length());
        out.writeBytes(_password.getBytes());
        // For "password" this makes 1 + 8 + 14 = 23 bytes in all.
        out.writeBytes(new byte[]{0, 7, 0, 1, 0, 2, 1, 2, 3, 4, 5, 6, 7, 8});
        return out.toByteArray();
    }

    Socket announce(int _port, byte[] _frame) throws IOException {
        Socket device = new Socket(InetAddress.getLoopbackAddress(), _port);
        devices.add(device);
        device.getOutputStream().write(_frame);
        return device;
    }

    /** Polls for up to 2 s until _done holds. */
    static void await(BooleanSupplier _done) throws InterruptedException {
        // At most 200 polls of 10 ms each; it does not fail on its own, so callers assert the
        // condition afterwards.
        for (int i = 0; i < 200 && !_done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    void awaitEvents(int _count) throws InterruptedException {
        await(() -> events.size() >= _count);
        // Asserts the exact count, so an extra event that arrived before this check fails the
        // test.
        assertEquals(_count, events.size());
    }

    static void awaitRegistered(x0000x0001_system_tcppnpservice _service) throws InterruptedException {
        await(() -> _service.receiversByUId.containsKey(KEY));
        assertTrue(_service.receiversByUId.containsKey(KEY), "not registered under " + KEY);
    }

    @Test
    void initFallsBackToTheDefaults() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        // port 5277 and password "password"
        assertEquals(EProcResult.OK, init(service, null, "", ""));
        service.listenerInit((i, p) -> { });
        announce(5277, frame("password"));
        awaitRegistered(service);
    }

    @Test
    void initFaultsOnANonNumericPortOrTimeout() throws IOException {
        assertEquals(EProcResult.FAULT, init(service(), "port", null, null));
        assertEquals(EProcResult.FAULT, init(service(), Integer.toString(freePort()), "ten", null));
    }

    @Test
    void initRefusesABusyPort() throws IOException {
        String port = Integer.toString(freePort());
        // The test expects REJECTED when a port is already taken by another service instance, and
        // FAULT when it is held by an unrelated socket.
        assertEquals(EProcResult.OK, init(service(), port, null, null));
        assertEquals(EProcResult.REJECTED, init(service(), port, null, null));
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertEquals(EProcResult.FAULT, init(service(), Integer.toString(other.getLocalPort()), null, null));
        }
    }

    @Test
    void listenerInitStartsTheServerOnce() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        int port = listening(service, null);
        service.listenerInit((i, p) -> { });
        // A second listenerInit must log exactly one error and must not stop the server started by
        // the first.
        assertEquals(List.of("ERR absent server or listener already initated"), logLines.stream().filter(l -> l.startsWith("ERR")).toList());
        announce(port, frame("password"));
        awaitRegistered(service);
    }

    @Test
    void announceRegistersTheDevice() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        long before = System.currentTimeMillis();
        int port = listening(service, "secret");
        announce(port, frame("secret"));
        awaitRegistered(service);
        // The arrival time is taken during the announce, so it can be no earlier than a clock
        // reading made before listening began.
        assertTrue(service.lastArrival.get(KEY) >= before);
        // the host hears of the device, with the payload after the uid
        awaitEvents(1);
        assertEquals(0, events.get(0).getLength());
        // frame("secret") is 1 + 6 + 14 = 21 bytes, so copying to 22 appends one byte at index 21,
        // which the service should hand on as the payload.
        byte[] withPayload = Arrays.copyOf(frame("secret"), 22);
        withPayload[21] = 0x41;
        announce(port, withPayload);
        awaitEvents(2);
        assertArrayEquals(new byte[]{0x41}, events.get(1).getData());
    }

    @Test
    void announceDropsBadFrames() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        int port = listening(service, "password");
        // The wrong password has the right length, so only the content check can reject it.
        announce(port, frame("passwore"));
        // frame("password") is 23 bytes, so 22 cuts off the last uid byte.
        announce(port, Arrays.copyOf(frame("password"), 22));
        // each password below matches, but its length byte is outside 3..8
        x0000x0001_system_tcppnpservice shortPassword = service();
        announce(listening(shortPassword, "ab"), frame("ab"));
        x0000x0001_system_tcppnpservice longPassword = service();
        announce(listening(longPassword, "abcdefghi"), frame("abcdefghi"));
        // Nothing can be polled for when frames are dropped, so a fixed pause gives the service
        // time to act before the maps are checked.
        Thread.sleep(300);
        for (x0000x0001_system_tcppnpservice s : services) {
            assertTrue(s.receiversByUId.isEmpty());
            assertTrue(s.lastArrival.isEmpty());
        }
    }

    /** The host sends 0xA1 0xB2 and waits for _expectedSize bytes; the device answers _reply, or closes on null. */
    static Packet exchange(Interface _iface, Socket _device, int _expectedSize, byte[] _reply) throws Exception {
        // communicate blocks until the reply or its 2000 ms timeout, so it runs on another thread
        // while this thread plays the device.
        CompletableFuture<Packet> result = CompletableFuture.supplyAsync(
                () -> _iface.communicate(new Packet(EProcResult.OK, new byte[]{(byte) 0xA1, (byte) 0xB2}, 2), _expectedSize, 2000, false));
        // The device reads the request before answering, so the reply cannot arrive before
        // communicate has sent.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, _device.getInputStream().readNBytes(2));
        if (null == _reply) {
            _device.close();
        } else {
            _device.getOutputStream().write(_reply);
        }
        // Bounds the wait so a hung communicate fails the test instead of blocking it.
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    void theHostTalksToAnAnnouncedDevice() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        Socket device = announce(listening(service, null), frame("password"));
        awaitRegistered(service);
        Interface iface = service.receiversByUId.get(KEY).getIface();
        assertEquals(EProcResult.OK, iface.connect(null));
        Packet reply = exchange(iface, device, 2, new byte[]{5, 6});
        assertEquals(EProcResult.OK, reply.getResult());
        assertArrayEquals(new byte[]{5, 6}, reply.getData());

        // Only 2 of the 4 expected bytes arrive, so the test expects PARTIAL with the bytes that
        // did come.
        reply = exchange(iface, device, 4, new byte[]{5, 6});
        assertEquals(EProcResult.PARTIAL, reply.getResult());
        assertEquals(2, reply.getLength());
        // send only
        assertEquals(EProcResult.OK, iface.communicate(new Packet(EProcResult.OK, new byte[]{9}, 1), -1, 2000, false).getResult());
        assertEquals(9, device.getInputStream().read());
        assertEquals(EProcResult.TIMEOUT, iface.communicate(null, 2, 200, false).getResult());
        // The test expects disconnect to refuse here and the link to stay usable, as the next
        // exchange still reaches the device.
        assertEquals(EProcResult.SENSELESS, iface.disconnect());

        // With a null reply the device closes its socket, which should surface as BAD_CONNECTION;
        // connect is then expected to answer ASYNC_WAIT.
        assertEquals(EProcResult.BAD_CONNECTION, exchange(iface, device, 2, null).getResult());
        assertEquals(EProcResult.ASYNC_WAIT, iface.connect(null));
    }

    @Test
    void disableFreesThePort() throws Exception {
        x0000x0001_system_tcppnpservice service = service();
        int port = listening(service, null);
        announce(port, frame("password"));
        awaitRegistered(service);
        Long first = service.lastArrival.get(KEY);
        service.disable();
        // an accept already under way when the socket closes may still return a connection, so
        // the device comes a moment later
        Thread.sleep(100);
        try {
            announce(port, frame("password"));
        } catch (IOException refused) {
        }
        Thread.sleep(300);
        // The arrival time must stay unchanged, proving no frame was accepted after disable.
        assertEquals(first, service.lastArrival.get(KEY));
        // A fresh service can bind the same port only if disable released it.
        assertEquals(EProcResult.OK, init(service(), Integer.toString(port), null, null));
    }
}
