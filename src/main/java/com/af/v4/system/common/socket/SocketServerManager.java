/*
 * Starts and stops the socket servers and Modbus TCP clients described by SocketConfig. After
 * Spring builds the bean, startAll walks the server entries: it logs SSL status for TCP entries,
 * creates a server by type, maps every configured port to its entry in a static map, and runs the
 * server. It then connects a ModBusClient for each Modbus TCP client entry. Channel handlers read
 * the static map by local port to find their configuration, so lookups return nothing until
 * startAll has registered the port. Before the bean is destroyed, destroyAll shuts down every
 * server and client that startAll kept.
 */
package com.af.v4.system.common.socket;

import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.config.SocketConfig;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.config.SocketSslConfig;
import com.af.v4.system.common.socket.core.client.SocketClient;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.core.server.SocketServer;
import com.af.v4.system.common.socket.core.server.modbus.ModBusServer;
import com.af.v4.system.common.socket.core.server.mqtt.MqttServer;
import com.af.v4.system.common.socket.core.server.tcp.TcpServer;
import com.af.v4.system.common.socket.core.server.udp.UdpServer;
import com.af.v4.system.common.socket.core.ssl.SocketSslContextFactory;
import com.af.v4.system.common.socket.enums.SocketTypeEnum;

import io.netty.channel.Channel;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Socket管理器
 */
@Component
public class SocketServerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketServerManager.class);

    /**
     * 全局配置
     */
    private static final Map<String, SocketConfigItem> socketConfigMap = new HashMap<>();

    /**
     * Injected configuration; its server and client lists are read once, in startAll.
     */
    private final SocketConfig socketConfig;

    /**
     * Servers started by startAll, kept so destroyAll can stop them; entries whose type has no
     * implementation are never added.
     */
    private final List<SocketServer<?, ?>> socketServerList = new ArrayList<>();

    /**
     * Modbus clients connected at startup, destroyed after the servers in destroyAll.
     */
    private final List<SocketClient> socketClientList = new ArrayList<>();

    public SocketServerManager(SocketConfig socketConfig) {
        this.socketConfig = socketConfig;
    }

    /**
     * 根据端口号获取配置
     *
     * @param port 端口号
     * @return 配置
     */
    public static SocketConfigItem getSocketConfigItemByPort(String port) {
        // The key is the port's decimal text, so port 9000 is looked up as "9000"; returns null
        // for an unregistered port.
        return socketConfigMap.get(port);
    }

    /**
     * 根据通道获取配置
     *
     * @param ch 通道
     * @return 配置
     */
    public static Optional<SocketConfigItem> getConfigItemByChannel(Channel ch) {
        try {
            // Any exception here, such as a missing local address or one that is not an
            // InetSocketAddress, yields an empty Optional rather than propagating.
            String port = String.valueOf(((InetSocketAddress) ch.localAddress()).getPort());
            return Optional.ofNullable(socketConfigMap.get(port));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * 启动所有连接
     */
    @PostConstruct
    public void startAll() {
        List<SocketConfigItem> socketConfigItemList = socketConfig.getSocketServerList();
        // A null list means no servers are configured and the server step is skipped.
        if (socketConfigItemList != null) {
            socketConfigItemList.forEach(item -> {
                // 记录SSL配置状态
                if (item.getType() == SocketTypeEnum.TCP) {
                    logSslConfig(item);
                }
                
                SocketServer<?, ?> socketServer = createSocketServer(item);
                // Ports are registered even when createSocketServer returned null, and a port
                // listed under two entries ends up mapped to the later one.
                item.getPorts().forEach(port -> socketConfigMap.put(port.toString(), item));
                if (socketServer != null) {
                    socketServerList.add(socketServer);
                    socketServer.run(item);
                }
            });
        }
        List<SocketClientConfigItem> socketClientConfigItemList = socketConfig.getSocketClientList();
        if (socketClientConfigItemList != null) {
            // Only MODBUS_TCP client entries are connected; client entries of any other type are
            // ignored.
            socketClientConfigItemList.stream().filter(item -> item.getType() == SocketTypeEnum.MODBUS_TCP).forEach(item -> {
                // Modbus客户端
                SocketClient socketClient = new ModBusClient();
                socketClientList.add(socketClient);
                socketClient.connect(item);
            });
        }
    }

    /**
     * 记录SSL配置状态
     */
    private void logSslConfig(SocketConfigItem item) {
        SocketSslConfig sslConfig = item.getSslConfig();
        // A null SSL config counts as disabled and gets the plaintext warning.
        if (sslConfig != null && sslConfig.isEnabled()) {
            if (sslConfig.hasKeyStore()) {
                // The boolean selects the store: true for the key store, false for the trust
                // store; an empty alias list is logged as "无".
                List<String> keyAliases = SocketSslContextFactory.getCertificateAliases(sslConfig, true);
                LOGGER.info("服务端[{}] SSL已启用 - 密钥库路径: {}, 证书别名: {}", 
                    item.getName(), 
                    sslConfig.getKeyStorePath(), 
                    keyAliases.isEmpty() ? "无" : String.join(", ", keyAliases));
            }
            if (sslConfig.hasTrustStore()) {
                List<String> trustAliases = SocketSslContextFactory.getCertificateAliases(sslConfig, false);
                LOGGER.info("服务端[{}] SSL已启用 - 信任库路径: {}, 证书别名: {}", 
                    item.getName(), 
                    sslConfig.getTrustStorePath(),
                    trustAliases.isEmpty() ? "无" : String.join(", ", trustAliases));
            }
        } else {
            LOGGER.warn("服务端[{}] SSL未启用 - 连接将使用明文传输，存在安全风险", item.getName());
        }
    }

    /**
     * Chooses the implementation from the entry type and returns null for any other type; only the
     * MQTT server takes the entry at construction, the others receive it later through run.
     */
    private SocketServer<?, ?> createSocketServer(SocketConfigItem item) {
        SocketServer<?, ?> socketServer = null;
        if (item.getType() == SocketTypeEnum.TCP) {
            //TCP/IP 服务器
            socketServer = new TcpServer();
        } else if (item.getType() == SocketTypeEnum.UDP) {
            // UDP/IP 服务器
            socketServer = new UdpServer();
        } else if (item.getType() == SocketTypeEnum.MODBUS_TCP) {
            // Modbus服务器
            socketServer = new ModBusServer();
        } else if (item.getType() == SocketTypeEnum.MQTT) {
            socketServer = new MqttServer(item);
        }
        return socketServer;
    }

    @PreDestroy
    public void destroyAll() {
        // Servers are destroyed before clients.
        for (SocketServer<?, ?> socketServer : socketServerList) {
            socketServer.destroy();
        }
        socketClientList.forEach(SocketClient::destroy);
    }
}
