package com.af.v4.system.common.socket.enums;

/**
 * 回应数据的编码方式：业务返回的字符串按此转为字节
 */
public enum EncodeTypeEnum {
    BASE64,
    HEX,
    HEX_BASE64,
    STRING
}
