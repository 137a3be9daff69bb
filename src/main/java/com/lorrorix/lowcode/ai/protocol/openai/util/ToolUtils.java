/*
 * Spring service that lists a project's tools as fastjson JSONObjects. It asks the injected
 * PlanningFactory for a map of tool key to callback context, passing empty strings for four
 * arguments and the project ID. It then copies each entry into a ToolDTO and turns that into a
 * JSONObject. Errors while loading are logged, and the tools collected up to that point are
 * returned.
 */
package com.lorrorix.lowcode.ai.protocol.openai.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.ai.core.tool.PlanningFactory;
import com.lorrorix.lowcode.ai.protocol.openai.model.ToolDTO;
import com.lorrorix.lowcode.ai.tools.context.ToolCallBackContext;

import dev.langchain4j.agent.tool.ToolSpecification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 工具集合工具类
 */
@Service
public class ToolUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ToolUtils.class);

    @Resource
    private PlanningFactory planningFactory;

    /**
     * 获取所有可用的工具列表
     *
     * @param projectId 项目ID
     * @return 工具列表，出错时返回 null
     */
    public List<JSONObject> getAvailableTools(Long projectId) {
        try {
            LOGGER.debug("Getting all available tools from PlanningFactory");

            List<JSONObject> tools = new ArrayList<>();

            // 从 PlanningFactory 获取项目的所有工具
            try {
                // If the returned map is null, the loop below throws. The inner catch handles
                // that, and an empty list is returned.
                Map<String, ToolCallBackContext> callbackMap = planningFactory.toolCallbackMap(
                        "",
                        "",
                        "",
                        "",
                        projectId
                );

                // 将每个工具转换为 ToolDTO 再转为 JSONObject
                for (Map.Entry<String, ToolCallBackContext> entry : callbackMap.entrySet()) {
                    String toolKey = entry.getKey();
                    ToolCallBackContext ctx = entry.getValue();
                    // A null specification makes spec.name() throw. That ends the loop, so with
                    // three entries and a null spec on the third, the first two tools are still
                    // returned.
                    ToolSpecification spec = ctx.getSpecification();

                    ToolDTO tool = new ToolDTO();
                    tool.setKey(toolKey);
                    tool.setName(spec.name());
                    tool.setDescription(spec.description());
                    // Every listed tool is marked enabled.
                    tool.setEnabled(true);
                    // Without a function instance, the service group falls back to "" and the type
                    // to "UNKNOWN".
                    tool.setServiceGroup(ctx.getFunctionInstance() != null ?
                            ctx.getFunctionInstance().getServiceGroup() : "");
                    tool.setType(ctx.getFunctionInstance() != null ?
                            ctx.getFunctionInstance().getToolType() : "UNKNOWN");

                    // Serializing the DTO to a string and parsing it back gives a JSONObject keyed
                    // by the DTO's serialized property names.
                    tools.add(JSON.parseObject(JSON.toJSONString(tool)));
                }

            } catch (Exception e) {
                LOGGER.warn("Failed to load tools from PlanningFactory: {}", e.getMessage(), e);
            }

            return tools;

        } catch (Exception e) {
            LOGGER.error("Error getting available tools: {}", e.getMessage(), e);
            // Callers must handle null here, which differs from the empty or partial list returned
            // when loading fails.
            return null;
        }
    }
}
