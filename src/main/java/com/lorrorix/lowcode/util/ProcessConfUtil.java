/*
 * Checks that each listed step config key has a non-blank value and stops at the first key that
 * fails.
 */
package com.lorrorix.lowcode.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.StringUtil;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

/**
 * 步骤配置校验
 */
@Component
public class ProcessConfUtil {

    /**
     * 校验必填配置项，缺失或为空时抛出 CONF_ERROR
     */
    public void checkConf(ProcessContent content, String[] requiredKeys) throws BizException {
        for (String key : requiredKeys) {
            Object value = content.getStepConf(key);
            // Non-text values are checked through toString, so a number 0 passes, while a null
            // value or blank text throws CONF_ERROR naming the key.
            if (value == null || StringUtil.isBlank(value.toString())) {
                throw new BizException(ResultCode.CONF_ERROR, "配置项[" + key + "]不能为空");
            }
        }
    }
}
