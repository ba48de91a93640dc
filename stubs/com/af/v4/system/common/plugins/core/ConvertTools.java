package com.af.v4.system.common.plugins.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/**
 * 替身（stubs/）：框架插件的转换工具，只含本模块调用的成员，多字节值均为大端。
 */
public class ConvertTools {

    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] hexStrToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    public static String bytesToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] base64Decode(byte[] bytes) {
        return Base64.getDecoder().decode(bytes);
    }

    /**
     * 把 src 复制到 dest 的 at 位置
     */
    public static void copyBytes(byte[] dest, byte[] src, int at) {
        System.arraycopy(src, 0, dest, at, src.length);
    }

    /**
     * 值的低两个字节，高位在前
     */
    public static byte[] intToBytesBig(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 从 from 起最多四个字节组成的整数
     */
    public static int bytesToInt(byte[] bytes, int from) {
        int value = 0;
        for (int i = from; i < Math.min(bytes.length, from + 4); i++) {
            value = value << 8 | bytes[i] & 0xFF;
        }
        return value;
    }

    public static float bytesToFloat(byte[] bytes) {
        return Float.intBitsToFloat(bytesToInt(bytes, 0));
    }
}
