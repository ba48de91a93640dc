package com.af.v4.system.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 替身（stubs/）：加载本模块的宿主程序，扫描 com.af.v4.system.common，由 Spring 创建并启动 SocketServerManager。
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system.common")
public class SocketHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(SocketHostApplication.class, args);
    }
}
