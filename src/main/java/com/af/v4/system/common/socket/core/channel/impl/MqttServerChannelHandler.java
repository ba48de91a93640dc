/*
 * MQTT broker handler that sends each message to MqttMsgBack by its fixed-header type. CONNECT is
 * answered using this server's config and whether ClientManager already holds the channel. PUBLISH
 * is acknowledged and its payload goes to runBusiness with a JSON address of topic and remote
 * address. PUBREL forwards any message cached in MQTTMessageContext to subscribers and then
 * completes the exchange. SUBSCRIBE and UNSUBSCRIBE are acknowledged before the subscription
 * changes; PINGREQ and DISCONNECT are answered, and any other type is ignored.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.channel.impl.mqtt.MqttMsgBack;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.core.client.mqtt.MQTTMessageContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable lets one instance sit in many pipelines, so its fields hold only server-wide values and
 * per-channel state lives in ClientManager and MQTTMessageContext.
 */
@ChannelHandler.Sharable
public class MqttServerChannelHandler extends AbstractChannelHandler<MqttMessage> {

    private final Logger log = LoggerFactory.getLogger(MqttServerChannelHandler.class);
    /**
     * Config of the server that created the handler, used for every CONNECT on any of its
     * channels.
     */
    private final SocketConfigItem configItem;

    public MqttServerChannelHandler(SocketConfigItem configItem) {
        this.configItem = configItem;
    }

    @Override
    protected void read(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
        if (null != mqttMessage) {
            MqttMsgBack mqttMsgBack = new MqttMsgBack();
            MqttFixedHeader mqttFixedHeader;
            log.info("info--{}", mqttMessage);
            mqttFixedHeader = mqttMessage.fixedHeader();

            Channel channel = ctx.channel();

            switch (mqttFixedHeader.messageType()) {
                case CONNECT:
                    mqttMsgBack.connect(channel, mqttMessage, configItem, ClientManager.isExistChannel(channel.id()));
                    break;
                case PUBLISH:
                    // The acknowledgement goes out before the logic runs, so it is already sent if
                    // runBusiness throws.
                    mqttMsgBack.puback(channel, mqttMessage);
                    String topic = ((MqttPublishVariableHeader)mqttMessage.variableHeader()).topicName();
                    // The address passed to the logic is JSON text such as
                    // {"topic":"a/b","remoteAddress":...}.
                    JSONObject address = new JSONObject().put("topic", topic).put("remoteAddress", channel.remoteAddress().toString());
                    var byteBuf = (ByteBuf) mqttMessage.payload();
                    // The logic result is ignored; publishers get no reply beyond the
                    // acknowledgement.
                    runBusiness(byteBuf, address.toString());
                    break;
                case PUBREL:
                    MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader)mqttMessage.variableHeader();
                    // Cache keys combine the channel and the message id, so equal ids on different
                    // channels stay separate.
                    String messageId = MQTTMessageContext.key(channel, variableHeader.messageId());
                    if (MQTTMessageContext.hasKey(messageId)) {
                        log.warn("移除消息缓存-->消息id{}", variableHeader.messageId());
                        // The cached message is delivered to subscribers before pubcomp is sent
                        // and before the entry is removed.
                        mqttMsgBack.subscribSend(MQTTMessageContext.get(messageId));
                        mqttMsgBack.pubcomp(channel, mqttMessage);
                        MQTTMessageContext.remove(messageId);
                    } else {
                        // pubcomp is still sent when nothing is cached for the id.
                        mqttMsgBack.pubcomp(channel, mqttMessage);
                    }
                    break;
                case SUBSCRIBE:
                    // Acknowledged first, then the subscription is recorded.
                    mqttMsgBack.suback(channel, mqttMessage);
                    mqttMsgBack.sub(channel, mqttMessage);
                    break;
                case UNSUBSCRIBE:
                    mqttMsgBack.unsuback(channel, mqttMessage);
                    // Acknowledged first, then the subscription is removed.
                    mqttMsgBack.unSub(channel, mqttMessage);
                    break;
                case PINGREQ:
                    mqttMsgBack.pingresp(channel, mqttMessage);
                    break;
                case DISCONNECT:
                    mqttMsgBack.disconnack(channel);
                    break;
                default:
                    break;
            }
        }
    }
}
