/*
 * MQTT server built on AbstractTcpServer. Each accepted channel gets its own MqttDecoder, the
 * shared MqttEncoder instance and the single handler created from the config item.
 */
package com.af.v4.system.common.socket.core.server.mqtt;

import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.MqttServerChannelHandler;
import com.af.v4.system.common.socket.core.server.tcp.AbstractTcpServer;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

/**
 * MQTT服务端（简易代理）
 */
public class MqttServer extends AbstractTcpServer {

    /**
     * Created once per server and added to every child pipeline, so all connections share this one
     * instance.
     */
    private final MqttServerChannelHandler mqttServerChannelHandler;

    public MqttServer(SocketConfigItem configItem) {
        this.mqttServerChannelHandler = new MqttServerChannelHandler(configItem);
    }

    @Override
    protected void setChildHandler(SocketChannel ch) {
        // The decoder comes first so the handler receives decoded MQTT messages. Each channel gets
        // a new MqttDecoder because the decoder keeps parse state for its own connection.
        ch.pipeline()
                .addLast(new MqttDecoder())
                .addLast(MqttEncoder.INSTANCE)
                .addLast(mqttServerChannelHandler);
    }

    /**
     * Left empty, so this server releases nothing extra here.
     */
    @Override
    protected void destroyOtherGroup() {
    }
}
