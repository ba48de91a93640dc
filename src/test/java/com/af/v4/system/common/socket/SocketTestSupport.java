package com.af.v4.system.common.socket;

import com.af.v4.system.host.SocketHostApplication;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The host with the servers of src/test/resources/application.yml, one context for all tests, and the Modbus
 * device that its client polls: holding registers 0x41C8 0x0000 from register 0.
 */
@SpringBootTest(classes = SocketHostApplication.class)
public abstract class SocketTestSupport {

    /**
     * The index is the register address. Reading past index 1 throws, which ends that connection.
     */
    private static final int[] REGISTERS = {0x41C8, 0x0000};

    /**
     * All tests share one Spring context, so queues outlive a test. Tests clear the ones they
     * fill.
     */
    private static final Map<String, BlockingQueue<Object>> RECORDS = new ConcurrentHashMap<>();

    /**
     * Called by the test logics: keeps what a logic received
     */
    public static Object record(String key, Object value) {
        records(key).add(value);
        return null;
    }

    static BlockingQueue<Object> records(String key) {
        return RECORDS.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
    }

    @DynamicPropertySource
    static void modbusDevice(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 picks a free port, and the socket is bound to loopback only.
        ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Daemon threads don't keep the JVM alive. The accept loop ends once the socket fails.
        Thread.ofPlatform().daemon().start(() -> {
            while (true) {
                try {
                    Socket connection = device.accept();
                    Thread.ofPlatform().daemon().start(() -> answerReadRequests(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Given as a supplier and read when the property is resolved. The Modbus client
        // configuration takes its port from it.
        registry.add("modbus-device.port", device::getLocalPort);
    }

    private static void answerReadRequests(Socket connection) {
        try (connection; DataInputStream in = new DataInputStream(connection.getInputStream());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()))) {
            while (true) {
                short transactionId = in.readShort();
                // Skips the protocol id (2 bytes), the length (2 bytes) and the unit id (1 byte).
                in.skipNBytes(5);
                // Every function code is answered as a read of holding registers.
                byte functionCode = in.readByte();
                int address = in.readUnsignedShort();
                int quantity = in.readUnsignedShort();
                out.writeShort(transactionId);
                out.writeShort(0);
                // The length covers unit id, function code, byte count and 2 bytes per register,
                // e.g. quantity 2 gives 7.
                out.writeShort(3 + 2 * quantity);
                out.writeByte(1);
                out.writeByte(functionCode);
                out.writeByte(2 * quantity);
                for (int i = address; i < address + quantity; i++) {
                    out.writeShort(REGISTERS[i]);
                }
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    static Socket open(int port) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A 3 s timeout makes a missing answer fail the test instead of hanging it.
        socket.setSoTimeout(3000);
        return socket;
    }

    static byte[] exchange(Socket socket, byte[] message) throws IOException {
        socket.getOutputStream().write(message);
        return read(socket.getInputStream());
    }

    static String exchange(Socket socket, String message) throws IOException {
        return new String(exchange(socket, message.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    static byte[] read(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        // A single read of at most 1024 bytes, so an answer split across segments is cut short.
        // End of stream gives an empty array.
        int length = in.read(buffer);
        return length < 0 ? new byte[0] : Arrays.copyOf(buffer, length);
    }
}
