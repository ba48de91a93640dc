package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * 一个完整的 Modbus TCP 报文：MBAP 报文头与 PDU，作为一次写出
 *
 * @param header     报文头
 * @param pduPayload 功能码与数据
 */
public record ModbusFrame(MBAPHeader header, PduPayload pduPayload) {
}
