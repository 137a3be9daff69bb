package com.lorrorix.lowcode.iutil;

import com.lorrorix.process.domain.ProcessContent;

/**
 * 步骤输出工具
 */
public interface IOutputUtil {

    /**
     * 向流程上下文写回数据：存入配置项 returnKey 指定的变量（若有），并作为当前步骤的响应
     */
    void putData(ProcessContent content, Object data);
}
