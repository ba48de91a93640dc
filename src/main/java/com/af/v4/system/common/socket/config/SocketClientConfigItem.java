/*
 * Client side of the socket configuration. It adds the remote host and port, a connection timeout
 * and a list of periodic events to the server item, and joins host and port into the host:port
 * key.
 */
package com.af.v4.system.common.socket.config;

import java.util.List;

/**
 * 客户端配置项
 */
public class SocketClientConfigItem extends SocketConfigItem {

    private String host;

    /**
     * A boxed Integer, so it is null when unset, and getAddress then ends in ":null".
     */
    private Integer port;

    /**
     * 连接超时时间，单位秒
     */
    private Integer connectionTimeout = 10;

    /**
     * 周期执行的事件
     */
    private List<ClientEvent> events = List.of();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * 服务端地址 host:port
     */
    public String getAddress() {
        // The same host:port form that ModbusSendUtil uses as the key of its channel map, for
        // example host localhost and port 502 give "localhost:502".
        return host + ":" + port;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * An empty immutable list when no events are configured; it is null only if setEvents was
     * given null.
     */
    public List<ClientEvent> getEvents() {
        return events;
    }

    public void setEvents(List<ClientEvent> events) {
        this.events = events;
    }
}
