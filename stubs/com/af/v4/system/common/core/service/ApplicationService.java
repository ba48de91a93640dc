package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.OSType;

import java.util.Locale;

/**
 * 替身（stubs/）：框架的应用服务，只含本模块调用的成员。
 */
public class ApplicationService {

    /**
     * 由 os.name 得出操作系统类型
     */
    public static OSType getOSType() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (osName.contains("linux")) {
            return OSType.LINUX;
        } else if (osName.contains("windows")) {
            return OSType.WINDOWS;
        } else if (osName.contains("mac")) {
            return OSType.MAC;
        }
        return OSType.OTHER;
    }
}
