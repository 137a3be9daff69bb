/*
 * Reads one step config entry, substitutes its variables through VariableUtil.resolve, and returns
 * it as an insertion-ordered map with string keys.
 */
package com.lorrorix.lowcode.util;

import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.process.domain.ProcessContent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 步骤输入工具
 */
@Component
public class InputUtil implements IInputUtil {

    @Override
    public Map<String, Object> getHandleObject(ProcessContent content, String confKey) throws BizException {
        Object value = VariableUtil.resolve(content, content.getStepConf(confKey));
        Map<String, Object> result = new LinkedHashMap<>();
        // A missing entry resolves to null and gives an empty map. A map keeps its order, and its
        // keys pass through String.valueOf. Any other type, such as a list or plain text, is
        // reported as CONF_ERROR.
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> result.put(String.valueOf(k), v));
        } else if (value != null) {
            throw new BizException(ResultCode.CONF_ERROR, "配置项[" + confKey + "]应为对象");
        }
        return result;
    }
}
