/*
 * Polls a Modbus TCP server on a fixed schedule for each configured event. initBootstrap picks an
 * epoll or NIO event loop by operating system and keeps it for shutdown. It builds each channel's
 * pipeline after registering the channel with ModbusSendUtil under the config address. senMes,
 * called after connect, schedules one read request per event; each run takes a fresh transaction
 * identifier, records the event under it in a shared cache and sends the read. destroy stops both
 * the event loop and the scheduler.
 */
package com.af.v4.system.common.socket.core.client.modbus;

import com.af.v4.system.common.core.enums.OSType;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.channel.impl.ModbusTCPChannelHandler;
import com.af.v4.system.common.socket.core.client.SocketClient;
import com.af.v4.system.common.socket.core.decoder.ModbusRequestDecoder;
import com.af.v4.system.common.socket.core.encoder.ModbusResponseEncoder;
import com.af.v4.system.common.socket.core.server.modbus.message.ModbusSendUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.epoll.EpollIoHandler;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

public class ModBusClient extends SocketClient {

    /**
     * Static and shared by all instances; entries expire ten minutes after their last put, and
     * each scheduled run puts its event again.
     */
    public static final Cache<@NonNull Short, ClientEvent> MOD_BUS_EVENT_MAP =
            Caffeine.newBuilder()
                    .expireAfterWrite(10, TimeUnit.MINUTES)//写入10分UI没有更新，则清理该数据
                    .build();

    private EventLoopGroup group;

    private ScheduledExecutorService executor;

    @Override
    protected Bootstrap initBootstrap(SocketClientConfigItem socketClientConfigItem) {

        Class<? extends Channel> channelClass;
        // 判断是不是Linux，如果是使用epoll客户端
        if (ApplicationService.getOSType() == OSType.LINUX) {
            // epoll客户端 优化 Linux 性能
            group = new MultiThreadIoEventLoopGroup(EpollIoHandler.newFactory());
            channelClass = EpollSocketChannel.class;
        } else {
            // NIO 网络线程组
            group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            channelClass = NioSocketChannel.class;
        }
        // 创建 Modbus 客户端的引导类
        return new Bootstrap()
                .group(group)       // epoll  or NIO
                .channel(channelClass)   // epoll  or NIO
                .handler(new ChannelInitializer<SocketChannel>() {
                    // Initialize the channel pipeline
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Registration happens before the handlers are added, so ModbusSendUtil
                        // can reach this channel by address; inbound bytes pass the decoder and
                        // then the TCP handler, while outbound messages go through the encoder.
                        ModbusSendUtil.register(socketClientConfigItem.getAddress(), ch);
                        ch.pipeline().addLast(new ModbusRequestDecoder());
                        ch.pipeline().addLast(new ModbusResponseEncoder());
                        ch.pipeline().addLast(new ModbusTCPChannelHandler());
                    }
                });
    }

    @PreDestroy
    @Override
    public void destroy() {
        // 关闭 Netty 客户端
        if (group != null) {
            group.shutdownGracefully();
        }
        if (executor != null) {
            // shutdownNow interrupts any read in progress and cancels all pending periodic runs.
            executor.shutdownNow();
        }
    }

    /**
     * 向服务端发送数据
     * @param socketClientConfigItem 配置项
     */
    @Override
    public void senMes(SocketClientConfigItem socketClientConfigItem) {
        if (!socketClientConfigItem.getEvents().isEmpty()) {
            // The pool size is half the event count rounded up, plus one, so 5 events give 3 + 1 =
            // 4 threads.
            int taskCount = (int) Math.ceil(socketClientConfigItem.getEvents().size() / 2.0);
            // 周期任务需持续运行，执行器不能随方法结束而关闭，在 destroy 时关闭
            executor = Executors.newScheduledThreadPool(taskCount + 1);
            // The identifier is stored on the event and in the cache before the read is sent.
            List<Runnable> tasks = socketClientConfigItem.getEvents().stream().map((event) -> (Runnable) () -> {
                short transactionIdentifier = ModbusSendUtil.getTransactionIdentifier(event.getAddress(), event.getLength());
                MOD_BUS_EVENT_MAP.put(transactionIdentifier, event);
                event.setTransactionId(transactionIdentifier);
                ModbusSendUtil.readData(socketClientConfigItem.getAddress(), event);
            }).toList();

            // Index i pairs each task with its event because toList keeps stream order; each task
            // starts at once and repeats every getTime() seconds, which must be positive or
            // scheduleAtFixedRate throws IllegalArgumentException.
            for (int i = 0; i < tasks.size(); i++) {
                Runnable task = tasks.get(i);
                long interval = socketClientConfigItem.getEvents().get(i).getTime();
                executor.scheduleAtFixedRate(task, 0, interval, TimeUnit.SECONDS);
            }
        }
    }
}
