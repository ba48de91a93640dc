/*
 * Holds one periodic read job for a Modbus client: the alias, start register address, register
 * count, period, decode type, logic name and transaction id. Every field is set through a plain
 * setter, so Spring can fill a list of these from the events property of a client config item.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.EventDecodeTypeEnum;

/**
 * 客户端周期事件：读取从 address 起 length 个寄存器，每 time 秒一次，读到的值交给业务逻辑
 */
public class ClientEvent {

    /**
     * 别名，读到的值在业务参数中的键
     */
    private String alias;

    /**
     * 起始寄存器地址，四位16进制
     */
    private String address;

    /**
     * 寄存器个数
     */
    private int length;

    /**
     * 执行周期，单位秒
     */
    private long time;

    /**
     * Stays BYTES when the configuration gives no decode type.
     */
    private EventDecodeTypeEnum decodeType = EventDecodeTypeEnum.BYTES;

    /**
     * Business logic name for this event alone, separate from the logicName that
     * SocketClientConfigItem inherits from SocketConfigItem.
     */
    private String logicName;

    /**
     * A Java short, so it holds signed 16-bit values from -32768 to 32767, the same type that
     * ModbusSendUtil.getTransactionIdentifier returns.
     */
    private short transactionId;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public EventDecodeTypeEnum getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(EventDecodeTypeEnum decodeType) {
        this.decodeType = decodeType;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public short getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(short transactionId) {
        this.transactionId = transactionId;
    }
}
