package com.af.v4.system.common.socket.enums;

/**
 * Modbus 事件读到的寄存器数据的解码方式：FLOAT 浮点数，BYTE_TO_SCALED_INT 整数，BYTES 原始字节
 */
public enum EventDecodeTypeEnum {
    FLOAT,
    BYTE_TO_SCALED_INT,
    BYTES
}
