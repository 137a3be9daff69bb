/*
 * Calls a public method on a Spring bean chosen by config. The bean and method names are required
 * and variable-resolved, and args must resolve to a list. The first public method with that name
 * and argument count is invoked. Each argument is converted to its parameter type; InputStream
 * parameters are opened from file paths and closed afterwards. The return value goes to the output
 * utility, and exceptions from the method surface as BizException.
 */
package com.lorrorix.process.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 执行 Spring Bean 的公有方法：配置 bean（Bean 名称）、method（方法名）、args（参数列表，变量已替换，
 * 按参数类型转换；InputStream 参数取本地文件路径），方法返回值为步骤输出（returnKey）
 */
@Component("runMethodProcess")
public class RunMethodProcess implements IProcess {

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private VariableUtil variableUtil;

    @Resource
    private IOutputUtil outputUtil;

    @Override
    public void process(ProcessContent content) throws BizException {
        processConfUtil.checkConf(content, new String[]{"bean", "method"});
        String beanName = variableUtil.calVarInConf(content, "bean");
        String methodName = variableUtil.calVarInConf(content, "method");
        Object argsValue = VariableUtil.resolve(content, content.getStepConf("args"));
        // A null args value means no arguments; any other value that is not a list is rejected.
        if (argsValue != null && !(argsValue instanceof List)) {
            throw new BizException(ResultCode.CONF_ERROR, "配置项[args]应为列表");
        }
        List<?> args = argsValue == null ? new ArrayList<>() : (List<?>) argsValue;
        Object bean;
        try {
            // Any BeansException, not only a missing name, is reported as a missing bean, and the
            // original exception is dropped.
            bean = applicationContext.getBean(beanName);
        } catch (BeansException e) {
            throw new BizException(ResultCode.CONF_ERROR, "Bean 不存在：" + beanName);
        }
        Method method = null;
        // getMethods includes inherited public methods. When several overloads share the same
        // arity, the first one reflection returns is used, and that order is not specified.
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new BizException(ResultCode.CONF_ERROR, "方法不存在：" + beanName + "." + methodName + "(" + args.size() + " 个参数)");
        }
        // Streams opened during argument conversion are collected here so the finally block closes
        // them, even when conversion or the call fails.
        List<InputStream> streams = new ArrayList<>();
        try {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toParam(args.get(i), method, i, streams);
            }
            outputUtil.putData(content, method.invoke(bean, values));
        } catch (InvocationTargetException e) {
            // Unwraps the method's own exception. A BizException is rethrown unchanged; anything
            // else becomes SYSTEM_ERROR with its message, or "null" when it has none.
            Throwable cause = e.getTargetException();
            if (cause instanceof BizException) {
                throw (BizException) cause;
            }
            throw new BizException(ResultCode.SYSTEM_ERROR, String.valueOf(cause.getMessage()), cause);
        } catch (IllegalAccessException e) {
            throw new BizException(ResultCode.SYSTEM_ERROR, e);
        } finally {
            for (InputStream stream : streams) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 参数转换：InputStream 取本地文件，String 取文本，其余按参数类型由 JSON 转换
     */
    private Object toParam(Object arg, Method method, int index, List<InputStream> streams) throws BizException {
        // Uses the index-th parameter type of the chosen method; args and parameters were matched
        // to the same count.
        Class<?> type = method.getParameterTypes()[index];
        try {
            if (arg == null) {
                return null;
            }
            if (InputStream.class.isAssignableFrom(type)) {
                // The argument's text is used as a local file path, and a missing file becomes
                // PARAM_IS_ERROR.
                InputStream stream = new FileInputStream(arg.toString());
                streams.add(stream);
                return stream;
            }
            if (type == String.class) {
                return VariableUtil.toText(arg);
            }
            // Other types round-trip through JSON using the generic type, so a list argument can
            // fill a List<Integer> parameter.
            return JSON.parseObject(JSON.toJSONString(arg), method.getGenericParameterTypes()[index]);
        } catch (FileNotFoundException | JSONException e) {
            // The error text uses a 1-based position, so the first argument is reported as number
            // 1.
            throw new BizException(ResultCode.PARAM_IS_ERROR, "第 " + (index + 1) + " 个参数无法转换为 " + type.getSimpleName() + "：" + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "runMethodProcess";
    }
}
