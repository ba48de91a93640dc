package com.af.v4.system.common.socket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ClientManagerTest extends SocketTestSupport {

    @Test
    void sendAnswersAtOnceAndDelayedSendLater() throws Exception {
        try (Socket socket = open(19008)) {
            long sent = System.nanoTime();
            // The logic answers "now" at once and "later" after a delay.
            assertEquals("now", exchange(socket, "x"));
            assertEquals("later", new String(read(socket.getInputStream()), StandardCharsets.UTF_8));
            // The delay is measured from before the first send and must fall between 250 and 2000
            // ms.
            assertThat((System.nanoTime() - sent) / 1_000_000).isBetween(250L, 2000L);
        }
    }

    @Test
    void globalParamsLastAsLongAsTheirConnection() throws Exception {
        try (Socket first = open(19009); Socket second = open(19009)) {
            // Each connection gets back its own previous message, or "none" at first, so the
            // second connection starts fresh.
            assertEquals("none", exchange(first, "a"));
            assertEquals("a", exchange(first, "b"));
            assertEquals("none", exchange(second, "c"));
            assertEquals("b", exchange(first, "d"));
        }
    }
}
