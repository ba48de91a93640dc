package com.af.v4.system.common.core.enums;

/**
 * 替身（stubs/）：框架的操作系统类型。
 */
public enum OSType {
    LINUX, WINDOWS, MAC, OTHER
}
