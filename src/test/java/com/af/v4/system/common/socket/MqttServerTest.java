package com.af.v4.system.common.socket;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

class MqttServerTest extends SocketTestSupport {

    private static MqttClient connect(String clientId) throws Exception {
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
        subscriber.subscribe("test/a", 2, into(received));
        other.subscribe("test/b", 2, into(otherTopic));

        for (int qos = 0; qos <= 2; qos++) {
            publisher.publish("test/a", ("qos" + qos).getBytes(StandardCharsets.UTF_8), qos, false);
            assertEquals("qos" + qos, received.poll(3, TimeUnit.SECONDS));
            assertThat(records("mqtt").poll(3, TimeUnit.SECONDS)).asString()
                    .startsWith("qos" + qos + " ").contains("\"topic\":\"test/a\"");
        }
        assertNull(otherTopic.poll(300, TimeUnit.MILLISECONDS));

        subscriber.unsubscribe("test/a");
        publisher.publish("test/a", "after".getBytes(StandardCharsets.UTF_8), 1, false);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        for (MqttClient client : new MqttClient[]{subscriber, other, publisher}) {
            client.disconnect();
            client.close();
        }
    }
}
