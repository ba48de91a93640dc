package com.af.v4.system.common.socket.enums;

/**
 * 收到数据的解码方式：HEX 转为16进制字符串，STRING 按 UTF-8 转为字符串
 */
public enum DecodeTypeEnum {
    HEX,
    STRING
}
