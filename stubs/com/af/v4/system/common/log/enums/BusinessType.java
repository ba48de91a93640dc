package com.af.v4.system.common.log.enums;

/**
 * 替身（stubs/）：框架日志的业务类型。
 */
public enum BusinessType {
    LOGIC
}
