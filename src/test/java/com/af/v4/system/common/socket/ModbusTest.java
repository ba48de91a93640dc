package com.af.v4.system.common.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusSendUtil;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

class ModbusTest extends SocketTestSupport {

    @Test
    void clientPollsTheDeviceEachPeriodAndDecodesTheRegisters() throws Exception {
        BlockingQueue<Object> temperature = records("temperature");
        // Drops values recorded earlier, so two fresh polls show that polling repeats.
        temperature.clear();
        // Registers 0x41C8 0x0000 read as a float give 25.0.
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        // The first register as an integer: 0x41C8 = 16840.
        assertEquals(String.valueOf(0x41C8), records("scaled").poll(3, TimeUnit.SECONDS));
    }

    @Test
    void serverRunsThePolledEventsLogicAndIgnoresShortFramesAndUnknownTransactions() throws Exception {
        BlockingQueue<Object> temperature = records("temperature");
        assertEquals("25.0", temperature.poll(3, TimeUnit.SECONDS));
        // Only its low byte is written below, with a high byte of 0, so the id must be under 256.
        short transactionId = ModbusSendUtil.getTransactionIdentifier("0000", 2);
        try (Socket socket = open(19007); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            // MBAP header only: shorter than eight bytes
            out.write(new byte[]{0, (byte) transactionId, 0, 0, 0, 1, 1});
            // a transaction that no event sent
            out.write(new byte[]{0, 0x7F, 0, 0, 0, 7, 1, 3, 4, 0x42, 0x48, 0, 0});
            // Neither bad frame may record a value. The sleep lets the server handle both before
            // the valid answer arrives.
            out.flush();
            Thread.sleep(200);
            // read holding registers answer: 0x4248 0x0000 is 50.0
            out.write(new byte[]{0, (byte) transactionId, 0, 0, 0, 7, 1, 3, 4, 0x42, 0x48, 0, 0});
            out.flush();
            Object value;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            // The client keeps recording 25.0 meanwhile, so those values are skipped until 50.0
            // arrives or 5 s pass.
            do {
                value = temperature.poll(3, TimeUnit.SECONDS);
            } while ("25.0".equals(value) && System.nanoTime() < deadline);
            assertEquals("50.0", value);
        }
    }

    @Test
    void destroyedClientStopsPolling(@Value("${modbus-device.port}") int devicePort) throws Exception {
        ClientEvent event = new ClientEvent();
        event.setAlias("stopped");
        event.setAddress("0001");
        event.setLength(1);
        event.setTime(1);
        event.setLogicName("echo");
        SocketClientConfigItem item = new SocketClientConfigItem();
        item.setName("stopped");
        item.setType(SocketTypeEnum.MODBUS_TCP);
        item.setHost("localhost");
        item.setPort(devicePort);
        item.setEvents(List.of(event));
        ModBusClient client = new ModBusClient();
        client.connect(item);
        client.destroy();
        Thread.sleep(200);
        // A poll that still ran would give the event a new transaction id, so -1 surviving the
        // wait shows polling stopped.
        event.setTransactionId((short) -1);
        Thread.sleep(1500);
        assertEquals(-1, event.getTransactionId());
    }
}
