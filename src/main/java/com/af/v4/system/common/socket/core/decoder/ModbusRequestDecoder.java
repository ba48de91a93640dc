package com.af.v4.system.common.socket.core.decoder;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * 按 MBAP 报文头的长度字段把 TCP 字节流切成完整的 Modbus TCP 报文
 */
public class ModbusRequestDecoder extends LengthFieldBasedFrameDecoder {

    /**
     * Modbus TCP 报文最大长度
     */
    private static final int MAX_FRAME_LENGTH = 260;

    public ModbusRequestDecoder() {
        // 长度字段位于第4、5字节，其值为其后的字节数
        super(MAX_FRAME_LENGTH, 4, 2);
    }
}
