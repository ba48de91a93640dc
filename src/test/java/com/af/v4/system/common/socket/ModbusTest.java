package com.af.v4.system.common.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.socket.core.server.modbus.message.ModbusSendUtil;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ModbusTest extends SocketTestSupport {

    @Test
    void clientPollsTheDeviceEachPeriodAndDecodesTheRegisters() throws Exception {
        BlockingQueue<Object> temperature = records("temperature");
        temperature.clear();
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        assertEquals(String.valueOf(0x41C8), records("scaled").poll(3, TimeUnit.SECONDS));
    }

    @Test
    void serverRunsThePolledEventsLogicAndIgnoresShortFrames() throws Exception {
        BlockingQueue<Object> temperature = records("temperature");
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        short transactionId = ModbusSendUtil.getTransactionIdentifier("0000", 2);
        try (Socket socket = open(19007); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            // MBAP header only: shorter than eight bytes
            out.write(new byte[]{0, (byte) transactionId, 0, 0, 0, 1, 1});
            // read holding registers answer: 0x4248 0x0000 is 50.0
            out.write(new byte[]{0, (byte) transactionId, 0, 0, 0, 7, 1, 3, 4, 0x42, 0x48, 0, 0});
            out.flush();
            Object value;
            do {
                value = temperature.poll(3, TimeUnit.SECONDS);
            } while ("25.0".equals(value));
            assertEquals("50.0", value);
        }
    }
}
