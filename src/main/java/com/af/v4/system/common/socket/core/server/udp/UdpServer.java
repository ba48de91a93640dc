/*
 * Builds a Netty bootstrap for a UDP server. It uses a single worker group and a datagram channel
 * class, from epoll on Linux or NIO elsewhere. Its handler puts an optional debug logger ahead of
 * a DatagramPacketChannelHandler. Unlike the TCP servers there is no boss group and no
 * per-connection child pipeline; the bound datagram channel gets this pipeline itself. destroy
 * closes channels, then shuts down the business and worker groups.
 */
package com.af.v4.system.common.socket.core.server.udp;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.DatagramPacketChannelHandler;
import com.af.v4.system.common.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

public class UdpServer extends SocketServer<Bootstrap, Channel> {

    private EventLoopGroup workerGroup;
    protected EventExecutorGroup businessGroup;

    @Override
    protected AbstractBootstrap<Bootstrap, Channel> initBootstrap() {
        Class<? extends DatagramChannel> channelClass;
        if (ApplicationService.getOSType() == OSType.LINUX) {
            workerGroup = new MultiThreadIoEventLoopGroup(EpollIoHandler.newFactory());
            channelClass = EpollDatagramChannel.class;
        } else {
            workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            channelClass = NioDatagramChannel.class;
        }

        int cores = Runtime.getRuntime().availableProcessors();
        // Sized at 2 × cores, one fewer than the TCP business group, for example 16 daemon threads
        // on 8 cores.
        businessGroup = new DefaultEventExecutorGroup(cores * 2, new DefaultThreadFactory("socket-business-thread", true));

        return new Bootstrap()
                .group(workerGroup)
                .channel(channelClass)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        // Without a matching config item, debug logging stays off unless the
                        // logger's own debug level is enabled.
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getDebugLogging).orElse(false);
                        if (LOGGER.isDebugEnabled() || debug) {
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }
                        // Unlike the TCP pipeline, no IdleStateHandler is added here.
                        ch.pipeline().addLast(new DatagramPacketChannelHandler());
                    }
                });
    }

    @Override
    public void destroy() {
        // Channels are closed before the groups shut down; there is no boss group to stop here.
        closeAllChannels();

        if (businessGroup != null) {
            businessGroup.shutdownGracefully();
        }

        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }
}
