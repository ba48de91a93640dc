/*
 * Handles connected byte-stream channels: each buffer goes with the peer address to runBusiness,
 * and a result other than null, "ok" or "6f6b" is sent back as text through ClientManager.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ClientManager;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * byteBuf通道处理器
 */
public class ByteBufChannelHandler extends AbstractChannelHandler<ByteBuf> {

    private final Logger LOGGER = LoggerFactory.getLogger(ByteBufChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf message) {
        String address = ctx.channel().remoteAddress().toString();

        Object response = runBusiness(message, address);
        // 响应消息判断
        if (response == null || response.equals("ok") || response.equals("6f6b")) {
            return;
        }
        ClientManager.send(response.toString());
    }
}
