package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 替身（stubs/）：框架的操作日志服务，每次调用写一行日志，有异常时带上异常。
 */
@Component
public class LogResolveService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    public void resolveLog(String className, String methodName, String businessType, String title,
                           String operatorType, String operParams, long costTime, Throwable e) {
        if (e == null) {
            LOGGER.info("[{}] {}.{} {} {} 参数:{} 耗时:{}ms", title, className, methodName, businessType, operatorType,
                    operParams, costTime);
        } else {
            LOGGER.error("[{}] {}.{} {} {} 参数:{} 耗时:{}ms 异常:{}", title, className, methodName, businessType,
                    operatorType, operParams, costTime, e.getMessage());
        }
    }
}
