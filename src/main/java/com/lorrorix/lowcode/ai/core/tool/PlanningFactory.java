/*
 * Offers a project's published plan templates to the model as callable tools, and runs a tool call
 * as a nested plan. toolCallbackMap builds, for each template with a non-blank tool name, a
 * specification with one required string argument and a PlanToolFunction bound back to this
 * factory. When that function is applied it calls runPlanTool, which loads the plan by code,
 * extracts the request argument and blocks on the coordinator's output. The coordinator is
 * injected as a lazy proxy and resolved on first use.
 */
package com.lorrorix.lowcode.ai.core.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.lowcode.ai.core.engine.PlanningCoordinator;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.plan.PlanLoader;
import com.lorrorix.lowcode.ai.plan.entity.PlanTemplateEntity;
import com.lorrorix.lowcode.ai.tools.PlanToolFunction;
import com.lorrorix.lowcode.ai.tools.context.ToolCallBackContext;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 工具工厂：项目中已发布且设置了工具名称的计划模板，作为工具提供给模型
 */
@Service
public class PlanningFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanningFactory.class);

    /**
     * 工具参数名：交给子计划的请求
     */
    public static final String REQUEST_ARG = "request";

    @Autowired
    private PlanLoader planLoader;

    @Lazy
    @Autowired
    private PlanningCoordinator planningCoordinator;

    /**
     * 获取项目的工具
     *
     * @return Key=工具名称, Value=工具回调上下文
     */
    public Map<String, ToolCallBackContext> toolCallbackMap(String planId, String rootPlanId, String conversationId,
                                                            String expectedReturnInfo, Long projectId) {
        // LinkedHashMap keeps tools in the loader's order; a later template with the same tool
        // name replaces the earlier entry but keeps its position.
        Map<String, ToolCallBackContext> tools = new LinkedHashMap<>();
        for (PlanTemplateEntity template : planLoader.selectAllPublished(projectId)) {
            String toolName = template.getToolName();
            // Templates without a tool name are not offered as tools.
            if (toolName == null || toolName.isBlank()) {
                continue;
            }
            // The description falls back to the tool name when the template has no title; the
            // schema requires exactly one string property, request.
            ToolSpecification specification = ToolSpecification.builder()
                    .name(toolName)
                    .description(template.getTitle() != null ? template.getTitle() : toolName)
                    .parameters(JsonObjectSchema.builder()
                            .addStringProperty(REQUEST_ARG, "交给该工具的请求")
                            .required(REQUEST_ARG)
                            .build())
                    .build();
            // serviceGroup is optional: any failure to parse the plan JSON or read the key is
            // logged at debug level, leaves it null, and it is passed on as an empty string.
            String serviceGroup = null;
            try {
                serviceGroup = JSON.parseObject(template.getPlanJson()).getString("serviceGroup");
            } catch (Exception e) {
                LOGGER.debug("Plan JSON of tool {} has no serviceGroup", toolName);
            }
            tools.put(toolName, new ToolCallBackContext(specification,
                    new PlanToolFunction(template.getPlanTemplateCode(), serviceGroup != null ? serviceGroup : "", this)));
        }
        return tools;
    }

    /**
     * 以子计划的方式执行工具
     */
    public String runPlanTool(String planTemplateCode, String argsJson, int planDepth, String conversationId,
                              Map<String, String> replacementParams) {
        // A missing plan is returned as the tool's text result instead of being thrown.
        Plan plan = planLoader.loadPlanByCode(planTemplateCode);
        if (plan == null) {
            return "Tool plan not found: " + planTemplateCode;
        }
        // The sub-plan request is the request argument; when it is absent or blank, or the
        // arguments are not a JSON object, the raw argument text is used, and null or blank text
        // becomes {}. Example: {"request":"x"} gives x, while the plain text hello fails to parse
        // and gives hello.
        String request = null;
        try {
            JSONObject args = JSON.parseObject(argsJson);
            request = args != null ? args.getString(REQUEST_ARG) : null;
        } catch (Exception e) {
            LOGGER.debug("Tool arguments are not JSON: {}", argsJson);
        }
        if (request == null || request.isBlank()) {
            request = argsJson == null || argsJson.isBlank() ? "{}" : argsJson;
        }
        // Blocks the calling thread until the nested plan finishes, then joins its chunks in
        // emission order; planDepth is passed through as given, and a null result becomes an empty
        // string.
        List<String> chunks = planningCoordinator.execute(plan, planDepth, conversationId,
                List.of(UserMessage.from(request)), replacementParams).collectList().block();
        return chunks == null ? "" : String.join("", chunks);
    }
}
