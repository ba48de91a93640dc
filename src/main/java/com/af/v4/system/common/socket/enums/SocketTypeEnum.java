/*
 * Protocol types a config item may choose, each with display text from getValue.
 */
package com.af.v4.system.common.socket.enums;

/**
 * Socket类型
 */
public enum SocketTypeEnum {
    TCP("TCP"),
    UDP("UDP"),
    /**
     * The display text can differ from the constant name; MODBUS_TCP gives "Modbus TCP".
     */
    MODBUS_TCP("Modbus TCP"),
    MQTT("MQTT");

    private final String value;

    SocketTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
