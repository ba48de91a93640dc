/*
 * Keeps a process-wide registry of connected channels, keyed by the long text of each Netty
 * channel ID, so handler code can reply to the current channel without passing it around. The
 * current ID travels in a ScopedValue that callers bind before calling send, getChannelData,
 * getConfig or the global-parameter methods, and each of these looks up the cache entry by that
 * ID. Entries are added on connect and invalidated on close. Delayed replies run on one lazily
 * built wheel timer.
 */
package com.af.v4.system.common.socket.core.client;

import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.channel.Channel;
import io.netty.channel.ChannelId;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client manager and channel information management
 */
public class ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);

    /**
     * Reads do not extend an entry's lifetime; only another put with the same key restarts its
     * ten-minute clock.
     */
    private static final Cache<@NonNull String, ChannelData> clientChannels = Caffeine.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)//写入10分UI没有更新，则清理该数据
            .build();


    /**
     * Must be bound with ScopedValue.where before any method here reads it; get() on an unbound
     * scoped value throws NoSuchElementException.
     */
    private static final ScopedValue<String> CHANNEL_SCOPED_VALUE = ScopedValue.newInstance();

    private static volatile HashedWheelTimer TIMER;

    private static final ReentrantLock LOCK = new ReentrantLock();

    public static ScopedValue<String> getChannelScopedValue() {
        return CHANNEL_SCOPED_VALUE;
    }

    /**
     * The volatile read skips the lock once the timer exists, and the second null check inside the
     * lock stops two racing threads from each creating a timer, so all delayed sends share one.
     */
    private static HashedWheelTimer getTimer() {
        if (TIMER == null) {
            LOCK.lock();
            try {
                if (TIMER == null) {
                    TIMER = new HashedWheelTimer();
                }
            } finally {
                LOCK.unlock();
            }
        }
        return TIMER;
    }

    /**
     * Add channel information
     * @param channelId channel ID
     * @param channelData channel
     */
    public static void add(String channelId, ChannelData channelData) {
        clientChannels.put(channelId, channelData);
    }

    /**
     * Server message response
     * @param message Return message
     * @MethodName: send <br/>
     */
    public static void send(String message) {
        // If no entry is registered under the current ID, for example after remove invalidated it
        // on close, this logs a warning and returns without sending.
        String channelId = CHANNEL_SCOPED_VALUE.get();
        ChannelData channelData =  clientChannels.getIfPresent(channelId);
        if (channelData == null){
            LOGGER.warn("channelId:{},通道已断开，无法发送数据",channelId);
            return;
        }
        Channel channel = channelData.channel();
        if (channel != null) {
            byte[] sendMsgBytes;

            // The configured encode type decides how the text becomes wire bytes; any type without
            // a case here sends the string's bytes in the platform default charset.
            switch (channelData.configItem().getEncodeType()) {
                case BASE64:
                    sendMsgBytes = ConvertTools.base64Decode(message.getBytes());
                    break;
                case HEX:
                    sendMsgBytes = ConvertTools.hexStrToByte(message);
                    break;
                case HEX_BASE64:
                    sendMsgBytes = ConvertTools.base64Decode(ConvertTools.hexStrToByte(message));
                    break;
                default:
                    sendMsgBytes = message.getBytes();
                    break;
            }

            // The buffer comes from the channel's own allocator, and writeAndFlush hands it to the
            // pipeline without waiting for the write to finish.
            channel.writeAndFlush(channel.alloc().buffer().writeBytes(sendMsgBytes));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("channelId:{}, 服务端回应数据:{}",channelId,message);
            }
        } else {
            LOGGER.warn("channelId:{},通道不可用，无法发送数据",channelId);
        }
    }

    public static void delayedSend(String message, Integer sleepTime) {
        // The ID is read on the caller's thread because the timer's worker thread has no binding;
        // the task rebinds it before calling send, so the reply still targets this channel after
        // sleepTime milliseconds.
        String channelId = CHANNEL_SCOPED_VALUE.get();
        getTimer().newTimeout(timeout -> ScopedValue.where(CHANNEL_SCOPED_VALUE, channelId).run(() -> send(message)),
                sleepTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Get server configuration information
     * @return com.af.v4.system.common.socket.config.SocketConfigItem
     */
    public static SocketConfigItem getConfig() {
        return getChannelData().configItem();
    }

    /**
     * Get connection information
     *
     * @MethodName: getChannelData <br/>
     */
    public static ChannelData getChannelData() {
        String channelId = CHANNEL_SCOPED_VALUE.get();
        return clientChannels.getIfPresent(channelId);
    }

    /**
     * Determine whether the connection exists
     * @param channelId io.netty.channel.ChannelId
     * @MethodName: isExistChannel <br/>
     */
    public static boolean isExistChannel(ChannelId channelId) {
        // Uses the same long-text key that connect registers under, so a ChannelId maps back to
        // its entry.
        return clientChannels.asMap().containsKey(channelId.asLongText());
    }

    /**
     * Gets the connection with the specified id
     * @MethodName: getChannel <br/>
     */
    public static Channel getChannel(ChannelId channelId) {
        ChannelData channelData = clientChannels.getIfPresent(channelId.asLongText());
        return channelData == null ? null : channelData.channel();
    }

    /**
     * 移除连接
     * @MethodName: remove <br/>
     */
    public static void remove(ChannelId channelId) {
        clientChannels.invalidate(channelId.asLongText());
    }

    /**
     * 设置全局参数 与连接等生命周期一致
     */
    public static void setGlobalParams(String key, Object value){
        // Parameters live in the JSONObject held by the current channel's entry, so every call
        // bound to that channel shares them and they go away with the entry.
        ChannelData channelData = getChannelData();
        JSONObject globalParamsItem = channelData.globalParams();
        globalParamsItem.put(key, value);
    }

    /**
     * 获取全局参数
     */
    public static Object getGlobalParams(String key){
        ChannelData channelData = getChannelData();
        JSONObject globalParamsItem = channelData.globalParams();
        return globalParamsItem.opt(key);
    }
}
