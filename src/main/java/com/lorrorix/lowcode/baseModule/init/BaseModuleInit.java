package com.lorrorix.lowcode.baseModule.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 内置模块：模块编码 -> 模块 JSON {moduleCode, moduleName, requestMode, processConf:[{name, conf}]}
 */
public interface BaseModuleInit {

    /**
     * When the maps are merged, a module code seen again overwrites the earlier entry.
     */
    Map<String, JSONObject> initBaseMoudle();
}
