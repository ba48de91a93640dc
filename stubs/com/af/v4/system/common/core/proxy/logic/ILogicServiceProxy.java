package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

/**
 * 替身（stubs/）：框架的业务逻辑（logic）调用入口。
 */
public interface ILogicServiceProxy {

    /**
     * 执行指定名称的业务逻辑
     *
     * @param logicName 业务逻辑名
     * @param params    参数
     * @return 业务逻辑的结果
     */
    Object run(String logicName, JSONObject params);
}
