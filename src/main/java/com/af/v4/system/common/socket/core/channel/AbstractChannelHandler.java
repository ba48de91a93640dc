/*
 * Base Netty inbound handler shared by the protocol handlers. It keeps one ChannelData entry per
 * channel in ClientManager, keyed by the channel id's long text and holding the config found for
 * the channel's local port. While a message is handled, channelRead0 binds that id to
 * ClientManager's scoped value, so ClientManager lookups made inside read resolve to the current
 * channel. runBusiness turns the bytes into a string by the config's decode type, runs the
 * configured logic with the value and address, and writes a log entry with the elapsed time.
 * Disconnects, idle events and exceptions close the channel and drop its entry, except for
 * datagram channels.
 */
package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.log.enums.OperatorType;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道处理器基类
 */
public abstract class AbstractChannelHandler<T> extends SimpleChannelInboundHandler<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractChannelHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // 和一个远程节点已经建立的连接
        String channelId = ctx.channel().id().asLongText();
        SocketAddress socketAddress = ctx.channel().remoteAddress();
        String address;
        // The remote address can be null; it is logged as "-".
        if (socketAddress == null) {
            address = "-";
        } else {
            address = socketAddress.toString();
        }
        LOGGER.info("channelId:{}, address:{}, 成功建立连接", channelId, address);
        // Session data is registered before the event is passed on, so later handlers and the
        // first read can find it.
        initChannelData(ctx);
        super.channelActive(ctx);
    }

    @Override
    protected final void channelRead0(ChannelHandlerContext ctx, T msg) {
        String channelId = ctx.channel().id().asLongText();
        LOGGER.info("channelId:{}, 收到消息", channelId);
        // The binding lives only for this lambda, so ClientManager.getChannelData and getConfig
        // work inside read and runBusiness but not after it returns.
        ScopedValue.where(ClientManager.getChannelScopedValue(), channelId)
                .run(() -> {
                    // If no entry exists for this id, one is created here so that read always has
                    // a config lookup to use.
                    if (ClientManager.getChannelData() == null) {
                        initChannelData(ctx);
                    }

                    read(ctx, msg);
                });
    }

    /**
     * 收到消息
     *
     * @param ctx 不空
     * @param msg 不空
     */
    protected abstract void read(ChannelHandlerContext ctx, T msg);

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 连接关闭
        LOGGER.info("channelId:{}, 触发断线", ctx.channel().id().asLongText());
        closeChannel(ctx);
        super.channelInactive(ctx);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events close the channel; every event, idle or not, is still forwarded.
        if (evt instanceof IdleStateEvent idleStateEvent) {
            IdleState state = idleStateEvent.state();
            LOGGER.info("channelId:{}, 触发空闲断开事件:{}", ctx.channel().id().asLongText(), state);
            closeChannel(ctx);
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String channelId = ctx.channel().id().asLongText();
        final String message;
        // A LogicException is logged with its stack text, anything else with its message, which
        // may be null.
        if (cause instanceof LogicException logicException) {
            message = logicException.getStack();
        } else {
            message = cause.getMessage();
        }
        LOGGER.error("channelId:{} 发生异常：{}", channelId, message);
        // The exception goes no further down the pipeline; the channel is closed and deregistered
        // instead.
        closeChannel(ctx);
    }

    /**
     * 初始化会话
     *
     * @param ctx 上下文
     */
    private void initChannelData(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();

        // 加载配置
        String port = String.valueOf(((InetSocketAddress) channel.localAddress()).getPort());
        SocketConfigItem configItem = SocketServerManager.getSocketConfigItemByPort(port);

        // Each session starts with an empty JSONObject as its mutable state.
        ClientManager.add(channel.id().asLongText(),
                new ChannelData(configItem, channel, new JSONObject()));
    }

    /**
     * 运行业务
     *
     * @param content       数据
     * @param remoteAddress 远程地址
     */
    protected Object runBusiness(ByteBuf content, String remoteAddress) {
        long beginTime = System.currentTimeMillis();
        SocketConfigItem configItem = ClientManager.getConfig();
        // Copies every readable byte and advances the reader index, so the buffer is fully
        // consumed afterwards.
        byte[] data = new byte[content.readableBytes()];
        content.readBytes(data);
        String realData;
        try {
            // HEX turns the bytes into a hex string; every other decode type goes through
            // bytesToStr. A config is required here.
            switch (configItem.getDecodeType()) {
                case HEX -> realData = ConvertTools.byteToHexStr(data);
                default -> realData = ConvertTools.bytesToStr(data);
            }
        } catch (Exception e) {
            LOGGER.error("数据解析失败：", e);
            // A decode failure returns null without calling the logic or writing a log entry.
            return null;
        }
        JSONObject params = new JSONObject();
        params.put("value", realData);
        params.put("address", remoteAddress);
        try {
            // The logic receives {"value": decoded text, "address": remoteAddress}; its return
            // value is handed back to the subclass.
            Object result = SpringUtils.getBean(ILogicServiceProxy.class).run(configItem.getLogicName(), params);
            long endTime = System.currentTimeMillis();
            // A successful run is logged with a null exception and its cost in milliseconds.
            handleLog(configItem.getLogicName(), params, null, endTime - beginTime);
            return result;
        } catch (Exception e) {
            if (e instanceof LogicException logicException) {
                LOGGER.error("请求来源'{}',发生业务异常.\n{}", remoteAddress, logicException.getStack());
            } else {
                LOGGER.error("请求来源'{}',发生服务端异常.", remoteAddress, e);
            }
            long endTime = System.currentTimeMillis();
            handleLog(configItem.getLogicName(), params, e, endTime - beginTime);
            // Rethrown after logging, so from channelRead0 it reaches Netty, which calls
            // exceptionCaught and closes the channel.
            throw e;
        }
    }

    /**
     * 关闭连接
     *
     * @param ctx 上下文
     */
    protected final void closeChannel(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // Datagram channels are left open and keep their ClientManager entry.
        if (channel == null || ctx.channel() instanceof DatagramChannel) {
            return;
        }

        try {
            // The entry is removed before close; errors from either step are only logged.
            ClientManager.remove(ctx.channel().id());
            ctx.close();
        } catch (Exception e) {
            LOGGER.error("关闭通道时发生异常", e);
        }
    }

    /**
     * 日志处理
     *
     * @param logicName  方法名
     * @param operParams 操作参数
     * @param e          异常信息
     */
    protected void handleLog(String logicName, Object operParams, final Throwable e, long costTime) {
        // The method name is recorded as "runBusiness" whatever the caller was; operParams must be
        // non-null because toString is called on it.
        SpringUtils.getBean(LogResolveService.class).resolveLog(
                this.getClass().getName(),
                "runBusiness",
                BusinessType.LOGIC.name(),
                "Socket调用Logic：" + logicName,
                OperatorType.SYSTEM.name(),
                operParams.toString(),
                costTime,
                e
        );
    }
}
