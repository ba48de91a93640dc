/*
 * Handles Modbus TCP response frames on channels opened by ModBusClient. It decodes the MBAP
 * header, reads the function code and the remaining bytes into a PduPayload, and looks up the
 * ClientEvent stored under the header's transaction id in ModBusClient.MOD_BUS_EVENT_MAP. The
 * payload is converted to text by the event's decode type and passed under the event's alias to
 * the event's logic. Short frames, rejected payloads and unknown transaction ids are logged and
 * dropped, and nothing is written back to the channel.
 */
package com.af.v4.system.common.socket.core.channel.impl;

import com.af.v4.system.common.core.proxy.logic.ILogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.core.channel.AbstractChannelHandler;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.MBAPHeader;
import com.af.v4.system.common.socket.core.server.modbus.message.PduPayload;
import com.af.v4.system.common.socket.core.server.modbus.util.MBAPHeaderDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus通道处理器
 */
public class ModbusTCPChannelHandler extends AbstractChannelHandler<ByteBuf> {

    // Modbus协议头长度
    public static final int HEADER_LENGTH = 8;

    private final Logger LOGGER = LoggerFactory.getLogger(ModbusTCPChannelHandler.class);

    @Override
    protected void read(ChannelHandlerContext ctx, ByteBuf msg) {
        int totalLen = msg.readableBytes();
        // Frames shorter than HEADER_LENGTH readable bytes are dropped before any bytes are read.
        if (totalLen < HEADER_LENGTH) {
            //not modbus TCP protocol
            LOGGER.info("not modbus TCP protocol:");
            return;
        }
        // 解析成MBAPHeader对象
        MBAPHeader mbapHeader = MBAPHeaderDecoder.decode(msg);
        PduPayload pduPayload = new PduPayload();
        // 获得operation code
        short functionCode = msg.readUnsignedByte();
        pduPayload.setFunctionCode(functionCode);
        // 获得payload
        int dataLength = 0;
        // The payload length counts every byte past HEADER_LENGTH: 13 readable bytes give 5, and
        // exactly 8 gives 0.
        if (totalLen > HEADER_LENGTH) {
            dataLength = totalLen - HEADER_LENGTH;
        }
        pduPayload.setDataLength((short) dataLength);
        byte[] data = new byte[dataLength];
        msg.readBytes(data);
        // setData can reject the data with IllegalArgumentException; the frame is then logged and
        // dropped.
        try {
            pduPayload.setData(data);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage());
            return;
        }
        //通过事务ID获取到请求的事件实例执行逻辑
        ClientEvent event = ModBusClient.MOD_BUS_EVENT_MAP.getIfPresent(mbapHeader.getTransactionId());
        if (event == null) {
            LOGGER.info("unknown transaction id: {}", mbapHeader.getTransactionId());
            return;
        }
        // FLOAT gives the float's decimal text, BYTE_TO_SCALED_INT reads an int from offset 0, and
        // any other type gives Arrays.toString output such as "[1, 2]".
        String value = switch (event.getDecodeType()) {
            case FLOAT -> Float.toString(ConvertTools.bytesToFloat(pduPayload.getRealData()));
            case BYTE_TO_SCALED_INT -> Integer.toString(ConvertTools.bytesToInt(pduPayload.getRealData(), 0));
            default -> Arrays.toString(pduPayload.getRealData());
        };
        JSONObject logicParam = new JSONObject();
        logicParam.put("event", event);
        // The value is keyed by the event's alias, so alias "temp" yields {"event": ..., "temp":
        // value}.
        logicParam.put(event.getAlias(), value);
        // The logic result is discarded; this handler sends no response.
        SpringUtils.getBean(ILogicServiceProxy.class).run(event.getLogicName(), logicParam);
    }
}
