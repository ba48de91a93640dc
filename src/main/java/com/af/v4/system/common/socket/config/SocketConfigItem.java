/*
 * Settings for one server socket: name, protocol type, ports, business logic name, how incoming
 * bytes are decoded and outgoing ones encoded, idle timeout, debug logging flag and optional SSL
 * settings. SocketClientConfigItem extends this class, so clients carry the same fields. TcpServer
 * reads the SSL part of the item mapped to each accepted channel.
 */
package com.af.v4.system.common.socket.config;

import com.af.v4.system.common.socket.enums.DecodeTypeEnum;
import com.af.v4.system.common.socket.enums.EncodeTypeEnum;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import java.util.List;

/**
 * 服务端配置项
 */
public class SocketConfigItem {

    private String name;

    /**
     * Chooses one protocol from SocketTypeEnum: TCP, UDP, Modbus TCP or MQTT.
     */
    private SocketTypeEnum type;

    /**
     * A list, so one item may name several ports.
     */
    private List<Integer> ports;

    /**
     * 收到消息时调用的业务逻辑名
     */
    private String logicName;

    /**
     * STRING unless the configuration sets another value; encodeType below follows the same rule.
     */
    private DecodeTypeEnum decodeType = DecodeTypeEnum.STRING;

    private EncodeTypeEnum encodeType = EncodeTypeEnum.STRING;

    /**
     * 空闲多少秒后断开连接
     */
    private Integer idleSeconds;

    /**
     * A boxed Boolean that is null when not configured, so unboxing it directly would throw
     * NullPointerException.
     */
    private Boolean debugLogging;

    /**
     * Null when no ssl block is configured. TcpServer checks for null and for enabled before it
     * adds an SSL handler.
     */
    private SocketSslConfig sslConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SocketTypeEnum getType() {
        return type;
    }

    public void setType(SocketTypeEnum type) {
        this.type = type;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    public void setPorts(List<Integer> ports) {
        this.ports = ports;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public DecodeTypeEnum getDecodeType() {
        return decodeType;
    }

    public void setDecodeType(DecodeTypeEnum decodeType) {
        this.decodeType = decodeType;
    }

    public EncodeTypeEnum getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(EncodeTypeEnum encodeType) {
        this.encodeType = encodeType;
    }

    /**
     * A boxed Integer, so it is null when no idle timeout is configured.
     */
    public Integer getIdleSeconds() {
        return idleSeconds;
    }

    public void setIdleSeconds(Integer idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    public Boolean getDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(Boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public SocketSslConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SocketSslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}
