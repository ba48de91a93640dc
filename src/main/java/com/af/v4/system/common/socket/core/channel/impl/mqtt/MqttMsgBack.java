package com.af.v4.system.common.socket.core.channel.impl.mqtt;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.mqtt.MQTTMessageContext;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQTT代理的回应与消息转发
 */
public class MqttMsgBack {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttMsgBack.class);

    /**
     * 各主题的订阅通道，通道关闭后自动移出
     */
    private static final Map<String, ChannelGroup> TOPIC_CHANNELS = new ConcurrentHashMap<>();

    /**
     * 确认连接
     */
    public void connect(Channel channel, MqttMessage msg, SocketConfigItem configItem, boolean isExist) {
        // msg must be a CONNECT message, or the cast throws. isExist only reaches the log.
        LOGGER.info("MQTT服务端[{}] 客户端[{}]已连接, 会话已存在:{}", configItem.getName(),
                ((MqttConnectMessage) msg).payload().clientIdentifier(), isExist);
        // The CONNACK always carries CONNECTION_ACCEPTED. This method checks no client id or
        // credentials.
        channel.writeAndFlush(MqttMessageBuilders.connAck().returnCode(MqttConnectReturnCode.CONNECTION_ACCEPTED).build());
    }

    /**
     * 回应发布：QoS 0 直接转发，QoS 1 回 PUBACK 并转发，QoS 2 回 PUBREC 并保存消息副本，收到 PUBREL 时转发
     */
    public void puback(Channel channel, MqttMessage msg) {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        int messageId = publishMessage.variableHeader().packetId();
        // Any other QoS, such as FAILURE, is neither answered nor forwarded.
        switch (publishMessage.fixedHeader().qosLevel()) {
            case AT_MOST_ONCE -> subscribSend(publishMessage);
            case AT_LEAST_ONCE -> {
                channel.writeAndFlush(MqttMessageBuilders.pubAck().packetId(messageId).build());
                subscribSend(publishMessage);
            }
            case EXACTLY_ONCE -> {
                // Stores a copy because put requires a copy or a retained message. The key
                // includes the channel id, so two clients that both use packet id 1 keep separate
                // entries.
                MQTTMessageContext.put(MQTTMessageContext.key(channel, messageId), publishMessage.copy());
                // The message is stored before PUBREC is written, so a PUBREL that follows at once
                // can find it.
                channel.writeAndFlush(messageIdReply(MqttMessageType.PUBREC, messageId));
            }
        }
    }

    /**
     * 确认订阅，授予所请求的QoS
     */
    public void suback(Channel channel, MqttMessage msg) {
        MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) msg;
        // Grants each subscription the QoS it asked for, in request order. Forwarding still uses
        // QoS 0.
        channel.writeAndFlush(MqttMessageBuilders.subAck()
                .packetId(subscribeMessage.variableHeader().messageId())
                .addGrantedQoses(subscribeMessage.payload().topicSubscriptions().stream()
                        .map(MqttTopicSubscription::qualityOfService).toArray(MqttQoS[]::new))
                .build());
    }

    /**
     * 记录通道订阅的主题
     */
    public void sub(Channel channel, MqttMessage msg) {
        for (MqttTopicSubscription subscription : ((MqttSubscribeMessage) msg).payload().topicSubscriptions()) {
            // Topic filters are kept as given. computeIfAbsent lets concurrent first subscribers
            // share one group.
            TOPIC_CHANNELS.computeIfAbsent(subscription.topicFilter(),
                    topic -> new DefaultChannelGroup(GlobalEventExecutor.INSTANCE)).add(channel);
        }
    }

    /**
     * 确认取消订阅
     */
    public void unsuback(Channel channel, MqttMessage msg) {
        int messageId = ((MqttUnsubscribeMessage) msg).variableHeader().messageId();
        channel.writeAndFlush(MqttMessageBuilders.unsubAck().packetId(messageId).build());
    }

    /**
     * 移除通道订阅的主题
     */
    public void unSub(Channel channel, MqttMessage msg) {
        for (String topic : ((MqttUnsubscribeMessage) msg).payload().topics()) {
            // An unknown topic is ignored. Emptied groups stay in the map.
            ChannelGroup channels = TOPIC_CHANNELS.get(topic);
            if (channels != null) {
                channels.remove(channel);
            }
        }
    }

    public void pingresp(Channel channel, MqttMessage msg) {
        channel.writeAndFlush(MqttMessage.PINGRESP);
    }

    public void pubcomp(Channel channel, MqttMessage msg) {
        // msg is a PUBREL. The PUBCOMP reuses its packet id. This method does not touch
        // MQTTMessageContext.
        int messageId = ((MqttMessageIdVariableHeader) msg.variableHeader()).messageId();
        channel.writeAndFlush(messageIdReply(MqttMessageType.PUBCOMP, messageId));
    }

    /**
     * 断开连接，通道关闭后即移出所有订阅
     */
    public void disconnack(Channel channel) {
        // The group removes a closed channel by itself, so no explicit unsubscribe is needed.
        channel.close();
    }

    /**
     * 把消息以 QoS 0 发给订阅其主题的每个通道
     */
    public void subscribSend(MqttPublishMessage message) {
        String topic = message.variableHeader().topicName();
        // The lookup matches the exact topic name, so a filter containing + or # matches only that
        // literal name.
        ChannelGroup channels = TOPIC_CHANNELS.get(topic);
        if (channels != null) {
            // Every subscriber gets QoS 0, whatever QoS it was granted, and that includes the
            // publisher if it subscribed.
            channels.writeAndFlush(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                    .payload(message.content().duplicate()).build());
        }
    }

    private static MqttMessage messageIdReply(MqttMessageType type, int messageId) {
        // PUBREC and PUBCOMP take fixed-header flags 0. Netty's encoder writes the real remaining
        // length, so the 0 given here is not used.
        return MqttMessageFactory.newMessage(new MqttFixedHeader(type, false, MqttQoS.AT_MOST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(messageId), null);
    }
}
