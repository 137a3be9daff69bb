/*
 * Publishes a step's output into the shared ProcessContent. It stores the data under the context
 * variable named by the step's returnKey setting, and it also makes the data the step response.
 */
package com.lorrorix.lowcode.util;

import com.lorrorix.common.util.StringUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.process.domain.ProcessContent;

import org.springframework.stereotype.Component;

/**
 * 步骤输出工具
 */
@Component
public class OutputUtil implements IOutputUtil {

    /** 步骤输出存入的上下文变量名 */
    public static final String RETURN_KEY = "returnKey";

    @Override
    public void putData(ProcessContent content, Object data) {
        Object returnKey = content.getStepConf(RETURN_KEY);
        // A missing or blank returnKey skips the variable but still sets the response, even when
        // data is null.
        if (returnKey != null && StringUtil.isNotBlank(returnKey.toString())) {
            content.getContext().put(returnKey.toString(), data);
        }
        content.setResponse(data);
    }
}
