/*
 * Plain TCP server. Each accepted channel may first get an SSL handler built from the config item
 * mapped to the channel, and then gets a ByteBufChannelHandler that runs on businessGroup.
 */
package com.af.v4.system.common.socket.core.server.tcp;

import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketSslConfig;
import com.af.v4.system.common.socket.core.channel.impl.ByteBufChannelHandler;
import com.af.v4.system.common.socket.core.ssl.SocketSslContextFactory;

import io.netty.channel.socket.SocketChannel;

/**
 * tcp服务端，端口开启SSL时先经过SSL处理器
 */
public class TcpServer extends AbstractTcpServer {
    @Override
    protected void setChildHandler(SocketChannel ch) {
        // If no item is found for the channel, no SSL handler is added and the connection stays
        // plain text.
        SocketServerManager.getConfigItemByChannel(ch).ifPresent(item -> {
            SocketSslConfig sslConfig = item.getSslConfig();
            if (sslConfig != null && sslConfig.isEnabled()) {
                // addFirst puts the SSL handler ahead of every other handler, so bytes are
                // decrypted before the rest of the pipeline sees them. The context is looked up by
                // item name and SSL settings.
                ch.pipeline().addFirst(SocketSslContextFactory.forServer(item.getName(), sslConfig).newHandler(ch.alloc()));
            }
        });
        // Adding the handler with businessGroup makes it run on that executor group instead of the
        // channel's I/O event loop.
        ch.pipeline().addLast(businessGroup, new ByteBufChannelHandler());
    }

    @Override
    protected void destroyOtherGroup() {
    }
}
