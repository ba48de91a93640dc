/*
 * Serves Modbus TCP by giving each accepted channel a request decoder, a response encoder and a
 * handler, all appended after the idle handler that the base class installs.
 */
package com.af.v4.system.common.socket.core.server.modbus;

import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.encoder.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.server.tcp.AbstractTcpServer;

import io.netty.channel.socket.SocketChannel;

/**
 * tcp服务端
 *
 */
public class ModBusServer extends AbstractTcpServer {
    @Override
    protected void setChildHandler(SocketChannel ch) {
        ch.pipeline()
                .addLast(new ModbusRequestDecoder())
                .addLast(new ModbusResponseEncoder())
                .addLast(new ModbusTCPChannelHandler());
    }

    /**
     * Left empty because this server creates no groups beyond the three that the base class shuts
     * down.
     */
    @Override
    protected void destroyOtherGroup() {
    }
}
