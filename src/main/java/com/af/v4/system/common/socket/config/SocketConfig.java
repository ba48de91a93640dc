/*
 * Spring bean bound from the socket.* properties, holding the server list and the client list. A
 * list stays null when its property is absent, so readers must check for null before iterating.
 */
package com.af.v4.system.common.socket.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Socket配置，由设置项 socket.* 绑定
 */
@Component
@ConfigurationProperties(prefix = "socket")
public class SocketConfig {

    /**
     * 服务端列表
     */
    private List<SocketConfigItem> socketServerList;

    /**
     * 客户端列表
     */
    private List<SocketClientConfigItem> socketClientList;

    /**
     * Elements are plain SocketConfigItem, so client-only settings such as host are not bound
     * here.
     */
    public List<SocketConfigItem> getSocketServerList() {
        return socketServerList;
    }

    public void setSocketServerList(List<SocketConfigItem> socketServerList) {
        this.socketServerList = socketServerList;
    }

    public List<SocketClientConfigItem> getSocketClientList() {
        return socketClientList;
    }

    public void setSocketClientList(List<SocketClientConfigItem> socketClientList) {
        this.socketClientList = socketClientList;
    }
}
