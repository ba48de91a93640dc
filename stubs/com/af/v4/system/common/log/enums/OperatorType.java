package com.af.v4.system.common.log.enums;

/**
 * 替身（stubs/）：框架日志的操作人类型。
 */
public enum OperatorType {
    SYSTEM
}
