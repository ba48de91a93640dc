package com.af.v4.system.common.core.proxy.logic;

import com.af.v4.system.common.core.exception.LogicException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 替身（stubs/）：框架的业务逻辑引擎不在此重建。
 * 每个业务逻辑是设置项 logic.&lt;名称&gt; 中的一条 Spring 表达式（SpEL），以参数（Map）为根对象求值，
 * 如 {@code 'echo:' + ['value']}。
 */
@Component
public class LogicServiceProxy implements ILogicServiceProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicServiceProxy.class);

    private final SpelExpressionParser parser = new SpelExpressionParser();

    private final Environment environment;

    public LogicServiceProxy(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Object run(String logicName, JSONObject params) {
        String expression = environment.getProperty("logic." + logicName);
        if (expression == null) {
            throw new LogicException("业务逻辑[" + logicName + "]不存在", null);
        }
        try {
            Object result = parser.parseExpression(expression).getValue(new StandardEvaluationContext(params.toMap()));
            LOGGER.info("logic[{}] params:{} result:{}", logicName, params, result);
            return result;
        } catch (RuntimeException e) {
            throw new LogicException("业务逻辑[" + logicName + "]执行失败：" + e.getMessage(), e);
        }
    }
}
