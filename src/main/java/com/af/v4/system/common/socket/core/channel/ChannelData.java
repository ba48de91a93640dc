package com.af.v4.system.common.socket.core.channel;

import com.af.v4.system.common.socket.config.SocketConfigItem;

import io.netty.channel.Channel;

import org.json.JSONObject;

/**
 * 连接信息
 *
 * @param configItem   服务端或客户端配置项
 * @param channel      通道
 * @param globalParams 与连接生命周期一致的全局参数
 */
public record ChannelData(SocketConfigItem configItem, Channel channel, JSONObject globalParams) {
}
