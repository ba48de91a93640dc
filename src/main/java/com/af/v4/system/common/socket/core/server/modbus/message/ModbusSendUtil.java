/*
 * Static registry of client channels keyed by host:port, with a source of transaction ids and a
 * send call. register must run for an address before readData can send there; otherwise readData
 * logs a warning and returns. readData builds a request header and a read holding registers PDU
 * from the event and writes them as one ModbusFrame.
 */
package com.af.v4.system.common.socket.core.server.modbus.message;

import com.af.v4.system.common.socket.config.ClientEvent;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus 客户端发送工具
 */
public class ModbusSendUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModbusSendUtil.class);

    /**
     * 各服务端地址（host:port）上的客户端通道，与连接同生命周期
     */
    private static final Map<String, Channel> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    /**
     * Maps "startAddress:length" to the id first handed out for that key, and nothing here removes
     * entries.
     */
    private static final Map<String, Short> TRANSACTION_IDS = new ConcurrentHashMap<>();

    /**
     * Shared counter, so the first new key gets 1, the next gets 2, and so on.
     */
    private static final AtomicInteger LAST_TRANSACTION_ID = new AtomicInteger();

    /**
     * 记录连接到该地址的客户端通道
     */
    public static void register(String address, Channel channel) {
        CLIENT_CHANNELS.put(address, channel);
    }

    /**
     * 事务标识：相同的起始地址与长度得到相同的标识，不同的得到不同的标识
     */
    public static short getTransactionIdentifier(String address, int length) {
        // computeIfAbsent fixes the id for a key once, atomically. For example ("0000", 10) then
        // ("0010", 4) give 1 and 2, and ("0000", 10) again gives 1. The int is cast to short, so
        // after 32767 keys the ids continue as negative values.
        return TRANSACTION_IDS.computeIfAbsent(address + ":" + length,
                key -> (short) LAST_TRANSACTION_ID.incrementAndGet());
    }

    /**
     * 向该地址的服务端发送读保持寄存器请求
     *
     * @param address 服务端地址 host:port
     * @param event   事件
     */
    public static void readData(String address, ClientEvent event) {
        Channel channel = CLIENT_CHANNELS.get(address);
        // A registered channel that is no longer active is handled like a missing one, and the
        // request is dropped, not queued.
        if (channel == null || !channel.isActive()) {
            LOGGER.warn("Modbus服务端[{}]未连接，无法读取[{}]", address, event.getAlias());
            return;
        }
        channel.writeAndFlush(new ModbusFrame(TCPModbusMessageFactory.newReadReqHeader(event),
                TCPModbusMessageFactory.newReadHoldingRegistersReqPdu(event)));
    }
}
