package com.af.v4.system.common.socket.core.client.mqtt;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 等待 PUBREL 的 QoS 2 消息，按通道与消息id保存
 */
public class MQTTMessageContext {

    private static final Map<String, MqttPublishMessage> MESSAGES = new ConcurrentHashMap<>();

    /**
     * 消息的键：通道与消息id
     */
    public static String key(Channel channel, int messageId) {
        // asLongText differs per channel, so packet id 1 on two connections gives two keys.
        return channel.id().asLongText() + ":" + messageId;
    }

    /**
     * 保存消息，消息须为副本或已 retain
     */
    public static void put(String messageId, MqttPublishMessage message) {
        // Putting to a key that is already taken releases the message it held. A fresh key
        // releases nothing.
        ReferenceCountUtil.release(MESSAGES.put(messageId, message));
    }

    public static boolean hasKey(String messageId) {
        return MESSAGES.containsKey(messageId);
    }

    public static MqttPublishMessage get(String messageId) {
        return MESSAGES.get(messageId);
    }

    /**
     * 移除并释放消息
     */
    public static void remove(String messageId) {
        // An absent key releases nothing. A message obtained from get must not be used after
        // remove.
        ReferenceCountUtil.release(MESSAGES.remove(messageId));
    }
}
