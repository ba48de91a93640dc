package com.af.v4.system.common.socket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.socket.config.SocketSslConfig;
import com.af.v4.system.common.socket.core.ssl.SocketSslContextFactory;

import io.netty.handler.ssl.JdkSslContext;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class SocketServerTest extends SocketTestSupport {

    @Test
    void tcpAnswersEachMessageOnOneConnection() throws Exception {
        try (Socket socket = open(19001)) {
            // The same connection answers twice. Each answer must arrive in a single read.
            assertEquals("echo:one", exchange(socket, "one"));
            assertEquals("echo:two", exchange(socket, "two"));
        }
    }

    @Test
    void tcpHexDecodesReceivedBytesAndEncodesTheAnswer() throws Exception {
        try (Socket socket = open(19002)) {
            // The answer is the received bytes followed by one byte 0xFF.
            assertArrayEquals(new byte[]{0x01, (byte) 0xAB, (byte) 0xFF}, exchange(socket, new byte[]{0x01, (byte) 0xAB}));
        }
    }

    @Test
    void tlsClientVerifyingTheServerCertificateGetsItsAnswer() throws Exception {
        SocketSslConfig sslConfig = new SocketSslConfig();
        sslConfig.setEnabled(true);
        // With a trust store and no key store, the client only verifies the server certificate.
        sslConfig.setTrustStorePath("stubs/example-truststore.p12");
        sslConfig.setTrustStoreType("PKCS12");
        sslConfig.setTrustStorePassword("changeit");
        JdkSslContext sslContext = (JdkSslContext) SocketSslContextFactory.forClient("test", sslConfig);
        try (Socket socket = sslContext.context().getSocketFactory().createSocket("localhost", 19004)) {
            socket.setSoTimeout(3000);
            assertEquals("echo:secret", exchange(socket, "secret"));
        }
    }

    @Test
    void tlsServerRequiringClientCertificatesNeedsATrustStore() {
        SocketSslConfig sslConfig = new SocketSslConfig();
        sslConfig.setEnabled(true);
        sslConfig.setKeyStorePath("stubs/example-keystore.p12");
        sslConfig.setKeyStoreType("PKCS12");
        sslConfig.setKeyStorePassword("changeit");
        sslConfig.setRequireClientAuth(true);
        // Requiring client certificates without a trust store fails when the context is built.
        assertThrows(IllegalStateException.class, () -> SocketSslContextFactory.forServer("no-trust-store", sslConfig));
    }

    @Test
    void udpAnswersTheSender() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ping, ping.length, InetAddress.getLoopbackAddress(), 19005));
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.receive(answer);
            // The answer goes back to the sender's address and port.
            assertEquals("echo:ping", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void failingLogicIsLoggedAndClosesOnlyItsConnection(CapturedOutput output) throws Exception {
        try (Socket socket = open(19003)) {
            // A failing logic closes the connection, so the read gets end of stream and returns an
            // empty array.
            assertEquals(0, exchange(socket, new byte[]{'x'}).length);
        }
        // The log names the logic and carries the exception message.
        assertThat(output).contains("[Socket调用Logic：missing]").contains("异常:业务逻辑[missing]不存在");
        // Another server still answers: the failure closed only its own connection.
        try (Socket socket = open(19001)) {
            assertEquals("echo:still", exchange(socket, "still"));
        }
    }
}
