/*
 * Builds the Netty server bootstrap shared by TCP servers. It picks epoll event loops and channel
 * class on Linux and NIO elsewhere. It creates a boss group for accepting, a worker group for I/O
 * and a business executor group. Each accepted channel gets an optional debug logger first, then
 * an idle-state handler, then whatever the subclass adds in setChildHandler. destroy closes
 * channels, shuts down whichever groups initBootstrap created, then calls destroyOtherGroup for
 * subclass resources.
 */
package com.af.v4.system.common.socket.core.server.tcp;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.server.SocketServer;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

/**
 * 抽象的tcp服务端
 *
 */
public abstract class AbstractTcpServer extends SocketServer<ServerBootstrap, ServerChannel> {
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Visible to subclasses. It is sized at 2 × cores + 1, for example 17 threads on 8 cores, and
     * its threads are daemon threads because of the true flag.
     */
    protected EventExecutorGroup businessGroup;

    @Override
    protected AbstractBootstrap<ServerBootstrap, ServerChannel> initBootstrap() {
        Class<? extends ServerSocketChannel> channelClass;
        // Both event loop groups and the channel class must come from the same transport, so they
        // are chosen together in each branch.
        if (ApplicationService.getOSType() == OSType.LINUX) {
            bossGroup = new MultiThreadIoEventLoopGroup(EpollIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(EpollIoHandler.newFactory());
            channelClass = EpollServerSocketChannel.class;
        } else {
            bossGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            channelClass = NioServerSocketChannel.class;
        }

        int cores = Runtime.getRuntime().availableProcessors();
        businessGroup = new DefaultEventExecutorGroup(cores * 2 + 1, new DefaultThreadFactory("socket-business-thread", true));

        return new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(channelClass)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The config lookup runs once per setting. With no matching config item,
                        // or a null idle value (map then yields an empty Optional), idle becomes
                        // 60 seconds and debug logging stays off.
                        Integer idle = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getIdleSeconds).orElse(60);
                        Boolean debug = SocketServerManager.getConfigItemByChannel(ch).map(SocketConfigItem::getDebugLogging).orElse(false);
                        if (LOGGER.isDebugEnabled() || debug) {
                            // Added at the head of the pipeline so it logs inbound bytes before
                            // any subclass decoder sees them.
                            ch.pipeline().addFirst(new LoggingHandler(LogLevel.DEBUG));
                        }

                        // Zero reader and writer times disable those checks, so only all-idle
                        // events fire. A configured 0 or negative value falls back to 60: 0 gives
                        // 60, while 30 stays 30.
                        ch.pipeline().addLast(new IdleStateHandler(0, 0, idle > 0 ? idle : 60));
                        // Subclass handlers come after the idle handler, so they receive the
                        // IdleStateEvent it fires.
                        setChildHandler(ch);
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, this.useKeepAlive())
                .childOption(ChannelOption.SO_REUSEADDR, true);
    }

    /**
     * A subclass can override this to return false, which turns TCP keep-alive off on accepted
     * connections.
     */
    protected boolean useKeepAlive() {
        return true;
    }

    /**
     * 子类添加Handler
     *
     * @param ch SocketChannel
     */
    protected abstract void setChildHandler(SocketChannel ch);

    protected abstract void destroyOtherGroup();

    @Override
    public void destroy() {
        // Channels are closed first, while their event loops are still running.
        closeAllChannels();
        if (businessGroup != null) {
            businessGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        // Called last, after the shared groups have been asked to shut down; shutdownGracefully
        // returns without waiting for the groups to terminate.
        destroyOtherGroup();
    }
}
