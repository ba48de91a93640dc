package com.af.v4.system.common.socket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

class MqttServerTest extends SocketTestSupport {

    private static MqttClient connect(String clientId) throws Exception {
        // The MQTT server of the test configuration listens on 19006.
        MqttClient client = new MqttClient("tcp://127.0.0.1:19006", clientId, new MemoryPersistence());
        client.connect();
        return client;
    }

    private static IMqttMessageListener into(BlockingQueue<String> received) {
        return (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    void publishesReachSubscribersOfTheTopicOnlyAndTheLogic() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<String> otherTopic = new LinkedBlockingQueue<>();
        MqttClient subscriber = connect("subscriber");
        MqttClient other = connect("other");
        MqttClient publisher = connect("publisher");
        // The subscription asks for QoS 2, but forwarded messages arrive at QoS 0.
        subscriber.subscribe("test/a", 2, into(received));
        other.subscribe("test/b", 2, into(otherTopic));

        // Each of QoS 0, 1 and 2 must reach the subscriber and the logic. The logic record starts
        // with the payload and a space, and contains the topic.
        for (int qos = 0; qos <= 2; qos++) {
            publisher.publish("test/a", ("qos" + qos).getBytes(StandardCharsets.UTF_8), qos, false);
            assertEquals("qos" + qos, received.poll(3, TimeUnit.SECONDS));
            assertThat(records("mqtt").poll(3, TimeUnit.SECONDS)).asString()
                    .startsWith("qos" + qos + " ").contains("\"topic\":\"test/a\"");
        }
        // Routing is by exact topic, so the test/b subscriber gets nothing.
        assertNull(otherTopic.poll(300, TimeUnit.MILLISECONDS));

        subscriber.unsubscribe("test/a");
        publisher.publish("test/a", "after".getBytes(StandardCharsets.UTF_8), 1, false);
        // After unsubscribe, nothing may arrive within 500 ms.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        for (MqttClient client : new MqttClient[]{subscriber, other, publisher}) {
            client.disconnect();
            client.close();
        }
    }

    @Test
    void qos2PublishesOfTwoClientsWithTheSamePacketIdAreBothRelayed() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient subscriber = connect("q2-subscriber");
        subscriber.subscribe("t/q2", 0, into(received));
        HexFormat hex = HexFormat.of();
        try (Socket a = open(19006); Socket b = open(19006)) {
            // CONNECT with client id "a" and "b", then PUBLISH QoS 2 to t/q2 with packet id 1 and payload "a" and "b"
            exchange(a, hex.parseHex("100d00044d5154540402003c000161"));
            exchange(b, hex.parseHex("100d00044d5154540402003c000162"));
            // Each exchange waits for the PUBREC before the next packet.
            exchange(a, hex.parseHex("34090004742f7132000161"));
            exchange(b, hex.parseHex("34090004742f7132000162"));
            // PUBREL packet id 1
            exchange(a, hex.parseHex("62020001"));
            assertEquals("a", received.poll(3, TimeUnit.SECONDS));
            exchange(b, hex.parseHex("62020001"));
            assertEquals("b", received.poll(3, TimeUnit.SECONDS));
        }
        // Removes the records these publishes left, so other tests polling "mqtt" don't see them.
        records("mqtt").clear();
        subscriber.disconnect();
        subscriber.close();
    }
}
