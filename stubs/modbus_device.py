#!/usr/bin/python3
"""Stand-in for a Modbus TCP device (the device is not rebuilt here).

Serves, on 127.0.0.1 and the port given first, the holding registers given after it
(hex words, from register 0), with Debian's python3-pymodbus:
    /usr/bin/python3 stubs/modbus_device.py 5020 41C8 0000
"""
import sys

from pymodbus.datastore import ModbusSequentialDataBlock, ModbusServerContext, ModbusSlaveContext
from pymodbus.server import StartTcpServer

port = int(sys.argv[1])
registers = [int(word, 16) for word in sys.argv[2:]]
device = ModbusSlaveContext(hr=ModbusSequentialDataBlock(0, registers), zero_mode=True)
StartTcpServer(context=ModbusServerContext(slaves=device, single=True), address=("127.0.0.1", port))
