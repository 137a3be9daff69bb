package com.lorrorix.lowcode.iutil;

import com.lorrorix.lowcode.domain.ModularityResult;

import java.util.Map;

/**
 * 低代码模块执行
 */
public interface IModularityManager {

    /**
     * 执行项目下的模块
     */
    ModularityResult executionModule(Long projectId, String code, Map<String, Object> params);
}
