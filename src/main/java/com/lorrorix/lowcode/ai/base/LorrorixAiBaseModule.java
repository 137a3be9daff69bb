/*
 * Loads the definitions of a fixed set of built-in AI interfaces. It reads one JSON resource per
 * name and returns them in a map keyed by that name, as the base module initialisation contract
 * requires.
 */
package com.lorrorix.lowcode.ai.base;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.lorrorix.lowcode.baseModule.init.BaseModuleInit;
import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service("lorrorixAiBaseModule")
public class LorrorixAiBaseModule implements BaseModuleInit {

    /**
     * Each name is both the key in the returned map and the stem of the resource file
     * baseModuleFiles/<name>.json, so an entry added here needs a matching file.
     */
    private static final String[] BASE_MODULES = new String[]{
            "queryAiModelsForWangfa",
            "saveAiModelsForWangfa",
            "queryAiPlanTemplateForWangfa",
            "getAiPlanTemplateByIdForWangfa",
            "saveAiPlanTemplateForWangfa",
            "publishAiPlanTemplateForWangfa",
            "queryAiPlanVersionByPlanIdForWangfa",
            "getAiPlanVersionByIdForWangfa",
            "deleteAiPlanTemplateByIdForWangfa",
            "batchUpdateAgentForWangfa",
            "deleteAiModelsForWangfa",
            "queryChatHistoryListForWangfa",
            "getAgentToolsForWangfa",
            "getChatHistoryForWangfa",
            "saveChatInfoForWangfa",
            "updateAgentNameForWangfa",
    };

    @Override
    public Map<String, JSONObject> initBaseMoudle() {
        Map<String, JSONObject> result = new HashMap<>();
        // One try wraps the whole loop, so the first file that fails to load or parse ends the
        // loop. Entries loaded before it stay in the map, and that partial map is still returned
        // after the error is logged.
        try {
            for (String name : BASE_MODULES) {
                JSONObject jsonObject = JSONObject.parseObject(BaseModuleUtil.parseFile("baseModuleFiles/" + name + ".json"), Feature.OrderedField);
                result.put(name, jsonObject);
            }
        } catch (Exception e) {
            log.error("加载ai内置接口异常，请检查后重新启动", e);
        }
        return result;
    }

}
