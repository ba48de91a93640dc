/*
 * Binds one server bootstrap, supplied by a subclass, to every configured port and tracks the
 * bound channels in a group so closeAllChannels can shut them down together. Each bind waits until
 * it finishes. A failure on one port is logged and rethrown, which stops the loop, while ports
 * bound before it stay open.
 */
package com.af.v4.system.common.socket.core.server;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.bootstrap.AbstractBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SocketServer<B extends AbstractBootstrap<B, C>, C extends Channel>   {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * A DefaultChannelGroup drops a channel by itself once that channel closes, so the group holds
     * only open listeners.
     */
    private final ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public void run(SocketConfigItem socketConfigItem) {

        String socketType = socketConfigItem.getType().getValue();
        LOGGER.info("Netty: 初始化{}服务端[{}],监听端口{},回调业务逻辑名[{}]"
                , socketType, socketConfigItem.getName(), socketConfigItem.getPorts(), socketConfigItem.getLogicName());

        AbstractBootstrap<B, C> bootstrap = initBootstrap();
        socketConfigItem.getPorts().forEach(port -> {
            try {
                ChannelFuture channelFuture = bootstrap.bind(port).sync();

                // 添加关闭监听器
                channelFuture.channel().closeFuture().addListener((ChannelFutureListener) future -> {
                    // 在关闭通道时执行清理操作
                    future.channel().close();
                });
                // 保存通道以便后续管理
                allChannels.add(channelFuture.channel());

            } catch (Exception e) {
                LOGGER.error("启动{}服务端[{}]时发生异常：{}", socketType, socketConfigItem.getName(), e.getMessage());
                throw new RuntimeException("服务端启动失败", e);
            }
        });
    }

    /**
     * 初始化服务端基础配置
     */
    protected abstract AbstractBootstrap<B, C> initBootstrap();

    /**
     * 服务端关闭调用
     */
    public abstract void destroy();

    /**
     * 关闭所有通道
     */
    protected void closeAllChannels() {
        try {
            // awaitUninterruptibly waits for every close to finish even if the thread is
            // interrupted; errors are logged and not passed to the caller.
            allChannels.close().awaitUninterruptibly();
            LOGGER.info("所有通道已关闭");
        } catch (Exception e) {
            LOGGER.error("关闭所有已绑定通道时发生异常", e);
        }
    }

}
