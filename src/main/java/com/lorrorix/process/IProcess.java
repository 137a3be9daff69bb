package com.lorrorix.process;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 流程组件（模块中的一个步骤）
 */
public interface IProcess {

    /**
     * 执行当前步骤，步骤配置通过 content.getStepConf() 读取
     */
    void process(ProcessContent content) throws BizException;

    /**
     * 组件名称，模块步骤的 name 即为此名称
     */
    String getName();
}
