/*
 * Holds one Modbus PDU: a function code, a declared data length, and a byte array from which
 * setData derives realData by dropping the first byte.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import java.util.Arrays;

/**
 * Modbus PDU 中的有效数据
 */
public class PduPayload {
    private int functionCode;
    private short dataLength;
    /**
     * 包含 功能码 与 数据的 PDU 数据
     */
    private byte[] data;
    /**
     * 真实的数据
     */
    private byte[] realData;

    public void setFunctionCode(int functionCode) {
        this.functionCode = functionCode;
    }

    public int getFunctionCode() {
        return functionCode;
    }

    public short getDataLength() {
        return dataLength;
    }

    public void setDataLength(short dataLength) {
        this.dataLength = dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getRealData() {
        return realData;
    }

    /**
     * An array of length 0 or 1 throws only after data has been replaced, which leaves realData
     * unchanged. A 4-byte array gives a 3-byte realData holding bytes 1 to 3.
     */
    public void setData(byte[] array) {
        this.data = array;

        if (array.length <= 1) {
            throw new IllegalArgumentException("socket 未获取到数据");
        }
        this.realData = Arrays.copyOfRange(this.data, 1, this.data.length);
    }
}
