package com.af.v4.system.common.core.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 替身（stubs/）：框架的业务逻辑异常，只含本模块调用的成员。
 */
public class LogicException extends RuntimeException {

    public LogicException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 业务逻辑的调用栈：异常信息及其原因的堆栈
     */
    public String getStack() {
        StringWriter writer = new StringWriter();
        printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
