/*
 * Builds Modbus TCP requests as separate MBAP headers and PDUs, which a caller pairs by function.
 * The read header takes its transaction id from the event, while the write builders use fixed ids,
 * addresses and values. Each PDU builder fills a 4-byte array with the address bytes at offset 0
 * and the value bytes at offset 2. It then sets the function code and a declared length of 4, and
 * hands the array to PduPayload.setData. Every header here declares unit 1 and length 6.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPModbusMessageFactory {
    /**
     * Modbus TCP carries protocol identifier 0 in the MBAP header, and every header built here
     * sets it.
     */
    public static final short PROTOCOLID = 0x00;
    private static final Logger LOGGER = LoggerFactory.getLogger(TCPModbusMessageFactory.class);

    /**
     * 创建读取寄存器与线圈的 header
     *
     * @return MBAPHeader
     */
    public static MBAPHeader newReadReqHeader(ClientEvent event) {
        // Length 6 counts the bytes after the length field: unit id, function code and 4 data
        // bytes, so 1 + 1 + 4.
        byte unitId = 0x01;
        short length = 6;
        MBAPHeader mbapHeader = new MBAPHeader();
        // Taken from the event, unlike the write headers, which use the fixed ids 3 and 4.
        mbapHeader.setTransactionId(event.getTransactionId());
        mbapHeader.setProtocolId(PROTOCOLID);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);
        return mbapHeader;
    }

    /**
     * 读多个线圈状态
     * 01代码
     *
     * @return PduPayload
     */
    public static PduPayload newReadCoilsReqPdu(ClientEvent event) {
        PduPayload pduPayload = new PduPayload();
        String address = event.getAddress();
        int quantity = event.getLength();
        short bytelength = 4;
        byte[] pduBytes = new byte[bytelength];
        pduPayload.setFunctionCode(0x01);
        pduPayload.setDataLength(bytelength);
        // The address string goes through hexStrToByte into offset 0 and the quantity into offset
        // 2, so the address must occupy only offsets 0 and 1.
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(quantity), 2);
        // If setData throws IllegalArgumentException, the message is logged and null is returned,
        // so callers must check for null.
        try {
            pduPayload.setData(pduBytes);
            return pduPayload;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }

    /**
     * 读多个保持寄存器（R）
     * 03代码
     *
     * @return PduPayload
     */
    public static PduPayload newReadHoldingRegistersReqPdu(ClientEvent event) {
        PduPayload pduPayload = new PduPayload();
        // 起始地址
        String address = event.getAddress();
        // 数据个数
        int quantity = event.getLength();
        short bytelength = 4;
        byte[] pduBytes = new byte[bytelength];
        // The layout matches the read-coils PDU; only function code 0x03 differs.
        pduPayload.setFunctionCode(0x03);
        pduPayload.setDataLength(bytelength);
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(quantity), 2);
        try {
            pduPayload.setData(pduBytes);
            return pduPayload;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }


    /**
     * 写单个线圈状态 R
     * 05代码
     *
     * @return MBAPHeader
     */
    public static MBAPHeader newWriteSingleCoilReqHeader() {
        byte unitId = 0x01;
        // The fixed id 3 means every write-coil request carries the same transaction id.
        short transactionId = 3;
        short length = 6;
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(transactionId);
        mbapHeader.setProtocolId(PROTOCOLID);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);
        return mbapHeader;
    }

    /**
     * 写单个线圈状态 R
     * 05代码
     *
     * @return PduPayload
     */
    public static PduPayload newWriteSingleCoilReqPdu() {
        PduPayload pduPayload = new PduPayload();
        // The address and value are fixed rather than read from an event, so each call builds an
        // identical PDU.
        String address = "00AC";
        int values = 1;
        short bytelength = 4;
        byte[] pduBytes = new byte[bytelength];
        pduPayload.setFunctionCode(0x05);
        pduPayload.setDataLength(bytelength);
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(address), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(values), 2);
        try {
            pduPayload.setData(pduBytes);
            return pduPayload;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }


    /**
     * 写单个保持寄存器 R
     * 06代码
     *
     * @return MBAPHeader
     */
    public static MBAPHeader newWriteSingleRegisterReqHeader() {
        byte unitId = 0x01;
        // The fixed id 4 keeps write-register headers distinct from the write-coil id 3.
        short transactionId = 4;
        short length = 6;
        MBAPHeader mbapHeader = new MBAPHeader();
        mbapHeader.setTransactionId(transactionId);
        mbapHeader.setProtocolId(PROTOCOLID);
        mbapHeader.setUnitId(unitId);
        mbapHeader.setLength(length);
        return mbapHeader;
    }

    /**
     * 写单个保持寄存器 R
     * 06代码
     *
     * @return PduPayload
     */
    public static PduPayload newWriteSingleRegisterReqPdu() {
        PduPayload pduPayload = new PduPayload();
        // The register address and the value 27 are fixed, so each call yields the same request.
        String startStationAddress = "00AC";
        int values = 27;
        short bytelength = 4;
        byte[] pduBytes = new byte[bytelength];
        pduPayload.setFunctionCode(0x06);
        pduPayload.setDataLength(bytelength);
        ConvertTools.copyBytes(pduBytes, ConvertTools.hexStrToByte(startStationAddress), 0);
        ConvertTools.copyBytes(pduBytes, ConvertTools.intToBytesBig(values), 2);
        try {
            pduPayload.setData(pduBytes);

            return pduPayload;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }
}
