/*
 * Reads the MBAP header fields from a buffer, in wire order, into a new MBAPHeader.
 */
package com.af.v4.system.common.socket.core.server.modbus.util;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;

import io.netty.buffer.ByteBuf;

/**
 * 读取 MBAP 报文头的七个字节
 */
public class MBAPHeaderDecoder {

    /**
     * Advances the reader index by seven bytes and throws IndexOutOfBoundsException if fewer are
     * readable, so the buffer must already hold the whole header.
     */
    public static MBAPHeader decode(ByteBuf buf) {
        MBAPHeader header = new MBAPHeader();
        header.setTransactionId(buf.readShort());
        header.setProtocolId(buf.readShort());
        header.setLength(buf.readShort());
        header.setUnitId(buf.readByte());
        return header;
    }
}
