/*
 * Netty outbound encoder that writes a ModbusFrame as the seven-byte MBAP header followed by the
 * function code and the PDU data.
 */
package com.af.v4.system.common.socket.core.encoder;

import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusFrame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * 把 Modbus TCP 报文写成字节：MBAP 报文头，其后功能码与数据
 */
public class ModbusResponseEncoder extends MessageToByteEncoder<ModbusFrame> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ModbusFrame frame, ByteBuf out) {
        MBAPHeader header = frame.header();
        // The field order matches what MBAPHeaderDecoder reads: transaction id, protocol id and
        // length as big-endian 16-bit values, then unit id, function code and data. The length is
        // written as stored in the header and not recomputed from the data.
        out.writeShort(header.getTransactionId())
                .writeShort(header.getProtocolId())
                .writeShort(header.getLength())
                .writeByte(header.getUnitId())
                .writeByte(frame.pduPayload().getFunctionCode())
                .writeBytes(frame.pduPayload().getData());
    }
}
