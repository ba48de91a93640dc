/*
 * Mutable holder for the four MBAP header fields. MBAPHeaderDecoder fills one from received bytes
 * and ModbusResponseEncoder writes one back out.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

/**
 * Modbus TCP 报文头（MBAP）
 */
public class MBAPHeader {
    /**
     * 事务标识
     */
    private short transactionId;
    /**
     * 协议标识，Modbus 为 0
     */
    private short protocolId;
    /**
     * 其后的字节数：单元标识、功能码与数据
     */
    private short length;
    /**
     * 单元标识
     */
    private byte unitId;

    /**
     * A signed short, so ids above 32767 read from the wire appear negative, but they pass through
     * writeShort unchanged.
     */
    public short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
    }

    public short getProtocolId() {
        return protocolId;
    }

    public void setProtocolId(short protocolId) {
        this.protocolId = protocolId;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    /**
     * Java bytes are signed, so unit ids from 128 to 255 appear as negative values here.
     */
    public byte getUnitId() {
        return unitId;
    }

    public void setUnitId(byte unitId) {
        this.unitId = unitId;
    }
}
