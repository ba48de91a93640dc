/*
 * Connects to a server described by a client config item, and subclasses supply the Netty
 * bootstrap and the sending behaviour. connect builds the bootstrap and dials host and port
 * synchronously. It then registers the channel in ClientManager under its long-text ID with an
 * empty parameter object, and only after that calls senMes, so sending starts once the channel is
 * registered. A close listener removes the entry again, and any failure is logged and rethrown as
 * a RuntimeException.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SocketClient extends Bootstrap {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());


    /**
     * 连接服务端
     * @param socketConfigItem 客户端配置信息
     */
    public void connect(SocketClientConfigItem socketConfigItem) {
        String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: 连接{}服务端[{}], 地址{}", socketType, socketConfigItem.getName(), socketConfigItem.getAddress());

        Bootstrap bootstrap = initBootstrap(socketConfigItem);
        try {
            // 设置连接超时时间 单位毫秒
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, socketConfigItem.getConnectionTimeout() * 1000);
            // sync blocks until the attempt ends and rethrows its cause on failure, which lands in
            // the catch below; the timeout set above is the configured seconds times 1000, so 5
            // gives 5000 ms.
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(socketConfigItem.getHost(), socketConfigItem.getPort())).sync();
            if (channelFuture.isSuccess()) {
                Channel channel = channelFuture.channel();
                // 添加关闭监听器
                channel.closeFuture().addListener((ChannelFutureListener) future -> {
                    // 在关闭通道时执行清理操作
                    ClientManager.remove(future.channel().id());
                    future.channel().close();
                });
                ClientManager.add(channel.id().asLongText(), new ChannelData(socketConfigItem,channel, new JSONObject()));
                senMes(socketConfigItem);
            }

        } catch (Exception e) {
            LOGGER.error("连接{}服务端[{}]时发生异常：{}", socketType,socketConfigItem.getName(), e.getMessage());
            throw new RuntimeException("服务端连接失败", e);
        }
    }

    /**
     * 初始化客户端
     *
     * @param socketClientConfigItem 客户端配置项
     */
    protected abstract Bootstrap initBootstrap(SocketClientConfigItem socketClientConfigItem);

    /**
     * 客户端关闭调用
     */
    public abstract void destroy();

    /**
     * 发送消息
     * @param socketClientConfigItem 配置项
     */
    public abstract void senMes(SocketClientConfigItem socketClientConfigItem);
}
