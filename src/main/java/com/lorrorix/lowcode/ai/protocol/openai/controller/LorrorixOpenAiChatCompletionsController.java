/*
 * Serves an OpenAI-style streaming chat completions endpoint that runs a stored plan rather than
 * calling a model directly. The plan comes from the template-id header or, failing that, the
 * tool-name header. Metadata entries become string replacement parameters and are checked against
 * size limits, and the session id names the conversation, with a random id made when it is blank.
 * ChatMessageInitializer builds the opening messages, PlanningCoordinator streams text chunks,
 * each chunk becomes a delta, and a done chunk closes the stream. Only after the stream completes
 * are the system, user and AI messages written to ConversationStore.
 */
package com.lorrorix.lowcode.ai.protocol.openai.controller;

import com.lorrorix.lowcode.ai.core.engine.PlanningCoordinator;
import com.lorrorix.lowcode.ai.core.exception.ParameterValidationException;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.model.Step;
import com.lorrorix.lowcode.ai.plan.PlanLoader;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.protocol.openai.request.OpenAiChatCompletionRequest;
import com.lorrorix.lowcode.ai.protocol.openai.response.ChatCompletionChunk;
import com.lorrorix.lowcode.ai.protocol.openai.streaming.SseEventFormatter;
import com.lorrorix.lowcode.ai.protocol.openai.util.ChatMessageInitializer;
import com.lorrorix.lowcode.ai.protocol.openai.util.ModelNameResolver;
import com.lorrorix.lowcode.ai.server.core.ConversationStore;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

/**
 * OpenAI Chat Completions 控制器
 * <p>
 * 实现 OpenAI 兼容的 Chat Completions API 接口。
 * 支持通过 SSE 流式返回聊天补全结果。
 * </p>
 */
@RestController
public class LorrorixOpenAiChatCompletionsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LorrorixOpenAiChatCompletionsController.class);

    @Autowired
    private PlanningCoordinator planningCoordinator;

    @Autowired
    private PlanLoader planLoader;

    /**
     * Holds per-conversation message history; it is read while building the opening messages and
     * written only after the stream completes.
     */
    @Autowired
    private ConversationStore conversationStore;

    /**
     * Passed to ModelNameResolver so that the model name in every chunk comes from the plan's
     * configuration.
     */
    @Autowired
    private AiModelConfigService aiModelConfigService;

    /**
     * 聊天补全接口（流式响应）
     *
     * @param request 聊天补全请求体
     * @param planTemplateId 计划模板ID或版本ID（可选，未提供时使用工具名称；不是OpenAI标准请求头）
     * @param toolName 工具名称（可选）
     * @param authorization Authorization 头（可选）
     * @param apiKey API Key 头（可选）
     * @return SSE 流式响应
     */
    @PostMapping(value = "/v1/chat/completions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @CrossOrigin(originPatterns = "*")
    public Flux<ChatCompletionChunk> chatCompletions(
            @RequestBody OpenAiChatCompletionRequest request,
            @RequestHeader(value = "X-Lorrorix-Plan-Template-Id", required = false) String planTemplateId,
            @RequestHeader(value = "X-Lorrorix-Tool-Name", required = false) String toolName,
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "X-API-Key", required = false) String apiKey) {

        // 获取计划模板ID或版本ID（优先从请求头获取，如果没有则使用工具名称）
        if (planTemplateId == null && toolName == null) {
            // Thrown synchronously, before any stream is built, so the caller receives no SSE
            // events at all.
            throw new IllegalArgumentException("必须提供 X-Lorrorix-Plan-Template-Id 或 X-Lorrorix-Tool-Name 头部");
        }
        // Used only in the not-found message; when both headers are sent, the template id wins and
        // the tool name is ignored.
        String selectedPlanId = planTemplateId != null ? planTemplateId : toolName;

        // 加载计划（支持计划模板ID或版本ID）
        Plan plan;
        if (planTemplateId != null) {
            // 如果提供了X-Lorrorix-Plan-Template-Id，优先使用（可能是模板ID或版本ID）
            plan = planLoader.loadLatestPlan(planTemplateId);
        } else {
            // 如果没有提供X-Lorrorix-Plan-Template-Id，使用工具名称
            plan = planLoader.loadPlanByToolName(toolName);
        }

        if (plan == null) {
            throw new IllegalArgumentException("未找到计划，ID: " + selectedPlanId);
        }

        // 从方案中获取模型名称
        String modelName = ModelNameResolver.resolveModelName(plan, aiModelConfigService);

        // 从请求体的metadata中提取替换参数
        Map<String, String> replacementParams = extractReplacementParams(request.getMetadata());

        // 验证元数据参数
        validateMetadata(request.getMetadata());
        
        // 使用sessionID作为对话ID（conversationId就是sessionID）；未提供时为本次请求新建对话
        String conversationId = request.getSessionId();
        // A blank or whitespace-only session id is treated like a missing one, so each such
        // request starts a new conversation with no stored history.
        if (conversationId == null || conversationId.trim().isEmpty()) {
            conversationId = UUID.randomUUID().toString();
        }
        
        // 初始化请求消息列表
        List<ChatMessage> initialMessages = ChatMessageInitializer.initializeMessages(
                plan, 
                conversationId,
                conversationStore, 
                request.getMessages(),
                replacementParams);

        // 供lambda中使用的对话ID
        String finalConversationId = conversationId;

        // 收集AI响应内容（在流开始时初始化）
        StringBuilder aiResponse = new StringBuilder();

        // 构建响应流（使用模型名称）
        return planningCoordinator.execute(plan, 0, conversationId, initialMessages, replacementParams)
                .map(chunk -> {
                    // 收集AI响应内容
                    aiResponse.append(chunk);
                    // Chunks are collected before formatting, so aiResponse holds only plan text;
                    // the done chunk added by concatWith is never appended to it.
                    return SseEventFormatter.createChatCompletionsDelta(chunk, null, modelName);
                })
                .concatWith(Flux.just(SseEventFormatter.createChatCompletionsDone(modelName)))
                .doOnComplete(() -> {
                    // 流完成后，保存会话历史
                    try {
                        // 会话历史为空时添加初始系统消息（使用替换后的结果）
                        List<ChatMessage> existingHistory = conversationStore.getHistory(finalConversationId);
                        // This runs after the stream has finished, so the processed requirement
                        // read below reflects the replacements applied during execution. A
                        // conversation that already has history gets no second system message.
                        if ((existingHistory == null || existingHistory.isEmpty())
                                && plan.getSteps() != null && !plan.getSteps().isEmpty()) {
                            Step firstStep = plan.getSteps().get(0);
                            // 使用替换后的系统消息
                            String processedReq = firstStep.getProcessedStepRequirement();
                            if (processedReq != null && !processedReq.isBlank()) {
                                SystemMessage systemMessage = new SystemMessage(processedReq);
                                // Stored ahead of the user and AI messages so that a new
                                // conversation's history starts with the system prompt.
                                conversationStore.append(finalConversationId, systemMessage);
                            }
                        }
                        
                        // 添加用户消息（只添加最新的用户消息）
                        if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                            // 只添加最后一个用户消息（最新的）
                            OpenAiChatCompletionRequest.Message lastUserMsg = request.getMessages().get(request.getMessages().size() - 1);
                            // Only the last entry of the request's message list is stored, as a
                            // user message, whatever role it carried; earlier entries are not
                            // written back here.
                            UserMessage userMessage = new UserMessage(lastUserMsg.getContent());
                            conversationStore.append(finalConversationId, userMessage);
                        }
                        
                        // 添加AI响应历史（包含完整内容）
                        AiMessage aiMessage = new AiMessage(aiResponse.toString());
                        // The concatenated text is stored even when the plan produced no chunks,
                        // which gives an empty AI message.
                        conversationStore.append(finalConversationId, aiMessage);
                        
                        LOGGER.debug("已保存会话历史: {}", finalConversationId);
                    } catch (Exception e) {
                        // Save failures are logged and swallowed; the done chunk has already been
                        // emitted, so the client's response is unaffected.
                        LOGGER.error("保存会话历史失败", e);
                    }
                })
                .doOnError(error -> {
                    // This only logs; the error still reaches the client's stream, and
                    // doOnComplete does not run, so nothing is saved to history.
                    LOGGER.error("聊天完成执行期间发生错误", error);
                });
    }

    /**
     * 从请求元数据中提取替换参数
     *
     * @param metadata 请求元数据（可以包含任意类型的值）
     * @return 字符串类型的替换参数映射
     */
    private Map<String, String> extractReplacementParams(Map<String, Object> metadata) {
        // Values become strings through toString, and null becomes an empty string, so {"count":
        // 3, "note": null} yields {"count": "3", "note": ""}. This runs before validateMetadata,
        // so it works on the unchecked map.
        Map<String, String> params = new HashMap<>();
        if (metadata != null) {
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // 将值转换为字符串
                params.put(key, value != null ? value.toString() : "");
            }
        }
        return params;
    }

    /**
     * 验证元数据参数
     * <p>
     * 元数据限制为：
     * - 最多16个键值对
     * - 键最多64个字符
     * - 值最多512个字符
     * </p>
     *
     * @param metadata 元数据
     * @throws ParameterValidationException 如果验证失败
     */
    private void validateMetadata(Map<String, Object> metadata) {
        // A missing map passes, and so does an empty one, whose size is 0.
        if (metadata == null) {
            return; // null 是允许的
        }

        // 验证数量限制：最多16个键值对
        if (metadata.size() > 16) {
            // A map with 17 entries fails here, before any key is inspected.
            throw new ParameterValidationException(
                    "元数据不能包含超过16个键值对。实际数量: " + metadata.size());
        }

        // 验证每个键值对
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String key = entry.getKey();
            // Values are measured by their string form, as in extractReplacementParams, so the
            // number 12345 counts as 5 characters.
            String value = entry.getValue() != null ? entry.getValue().toString() : "";

            // 验证键长度：最多64个字符
            if (key.length() > 64) {
                // The offending key is passed along so the error can name the field; checking
                // stops at the first failing entry, in the map's iteration order.
                throw new ParameterValidationException(
                        "元数据键 '" + key + "' 超过最大长度64个字符",
                        key);
            }

            // 验证值长度：最多512个字符
            if (value.length() > 512) {
                throw new ParameterValidationException(
                        "元数据键 '" + key + "' 的值超过最大长度512个字符",
                        key);
            }
        }
    }

}
