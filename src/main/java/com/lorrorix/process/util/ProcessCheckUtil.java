/*
 * Reads a required step config entry, rejecting a null or blank raw value with CONF_ERROR, then
 * resolves variables and returns the result as text.
 */
package com.lorrorix.process.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 步骤参数校验工具
 */
public class ProcessCheckUtil {

    /**
     * 读取必填的步骤配置项（变量已替换），缺失或为空时抛出 CONF_ERROR
     */
    public static String getParam(ProcessContent content, String confKey) throws BizException {
        Object value = content.getStepConf(confKey);
        if (value == null || StringUtil.isBlank(value.toString())) {
            throw new BizException(ResultCode.CONF_ERROR, "配置项[" + confKey + "]不能为空");
        }
        // The blank check runs on the raw value, so a variable that resolves to blank text still
        // passes.
        return VariableUtil.toText(VariableUtil.resolve(content, value));
    }
}
