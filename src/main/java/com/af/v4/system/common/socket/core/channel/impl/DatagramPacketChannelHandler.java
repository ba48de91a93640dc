/*
 * Handles datagram packets. It takes a reply address from the channel or the sender, runs the
 * packet content through runBusiness, and, unless the result is null, "ok" or "6f6b", encodes the
 * result string by the config's encode type and sends it back to the packet's sender as a new
 * datagram.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP消息报文通道处理器
 */
public class DatagramPacketChannelHandler extends AbstractChannelHandler<DatagramPacket> {

    private final Logger LOGGER = LoggerFactory.getLogger(DatagramPacketChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, DatagramPacket message) {
        SocketConfigItem configItem = ClientManager.getConfig();
        // For a UDP config the packet sender is used; for other types the channel's remote address
        // is used when present, otherwise the sender.
        String address = !configItem.getType().equals(SocketTypeEnum.UDP) && ctx.channel().remoteAddress() != null ?
                ctx.channel().remoteAddress().toString() :
                message.sender().toString();
        Object response = runBusiness(message.content(), address);
        // 响应消息判断
        if (response == null || response.equals("ok") || response.equals("6f6b")) {
            return;
        }
        String responseStr = response.toString();
        // BASE64 decodes the string as base64, HEX parses hex digits, and HEX_BASE64 parses hex
        // and then base64-decodes those bytes; any other type sends the UTF-8 bytes.
        byte[] bytes = switch (configItem.getEncodeType()) {
            case BASE64:
                // base64字符串解码为字节数组
                yield ConvertTools.base64Decode(responseStr.getBytes());
            case HEX:
                // 16进制字符串转字节码
                yield ConvertTools.hexStrToByte(responseStr);
            case HEX_BASE64:
                // 16进制字符串转字节后base64解码
                yield ConvertTools.base64Decode(ConvertTools.hexStrToByte(responseStr));
            default:
                // 字符串转字节数组
                yield responseStr.getBytes(StandardCharsets.UTF_8);
        };
        // The reply goes to the sender of the incoming packet, in an unpooled buffer that prefers
        // direct memory.
        DatagramPacket packet = new DatagramPacket(new UnpooledByteBufAllocator(true).buffer().writeBytes(bytes),
                message.sender());
        ctx.writeAndFlush(packet);
    }
}
