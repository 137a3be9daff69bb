/*
 * Serves an OpenAI Responses-style streaming endpoint that runs a stored plan for a conversation
 * the caller names. The plan is chosen by the template-id header or the tool name, and the stored
 * history plus the optional prompt form the opening messages. PlanningCoordinator's text chunks
 * are placed between a created event and a completed event that share one response id.
 * SseEventFormatter returns each event as an already formatted SSE string, which the final step
 * splits back into an event name and data. History gains the prompt and the full AI text only when
 * the plan stream completes normally.
 */
package com.lorrorix.lowcode.ai.protocol.openai.controller;

import com.lorrorix.lowcode.ai.core.engine.PlanningCoordinator;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.plan.PlanLoader;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.protocol.openai.request.OpenAiResponsesRequest;
import com.lorrorix.lowcode.ai.protocol.openai.streaming.SseEventFormatter;
import com.lorrorix.lowcode.ai.server.core.ConversationStore;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

/**
 * OpenAI Responses Controller
 * <p>
 * Implements OpenAI-compatible Responses API endpoints.
 * Supports Server-Sent Events (SSE) streaming responses.
 * </p>
 */
@RestController
public class LorrorixOpenAiResponsesController {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(LorrorixOpenAiResponsesController.class);
    
    @Autowired
    private PlanningCoordinator planningCoordinator;
    
    @Autowired
    private PlanLoader planLoader;
    
    /**
     * Read before execution for context, and appended to only after the plan stream completes.
     */
    @Autowired
    private ConversationStore conversationStore;
    
    @Autowired
    private AiModelConfigService aiModelConfigService;
    
    /**
     * Responses endpoint (streaming)
     * <p>
     * Generates responses via SSE.
     * </p>
     *
     * @param request 响应请求体
     * @param planTemplateId 计划模板ID或版本ID（可选，未提供时使用工具名称；不是OpenAI标准请求头）
     * @param toolName 工具名称（可选）
     * @param conversationId 对话ID（必填）
     * @param authorization Authorization 头（可选）
     * @param apiKey API Key 头（可选）
     * @return SSE 流式响应
     */
    @CrossOrigin(originPatterns = "*")
    @PostMapping(value = "/v1/responses", 
            consumes = MediaType.APPLICATION_JSON_VALUE, 
            produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<ServerSentEvent<String>> responses(
            @RequestBody OpenAiResponsesRequest request,
            @RequestHeader(value = "X-Lorrorix-Plan-Template-Id", required = false) String planTemplateId,
            @RequestHeader(value = "X-Lorrorix-Tool-Name", required = false) String toolName,
            @RequestHeader(value = "X-Lorrorix-Conversation-Id", required = true) String conversationId,
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "X-API-Key", required = false) String apiKey) {
        
        // 验证 conversationId（必填）
        if (conversationId == null || conversationId.trim().isEmpty()) {
            // The header is declared required, so Spring rejects a request without it before this
            // method runs; this check adds the empty and whitespace-only cases.
            throw new IllegalArgumentException("必须提供 X-Lorrorix-Conversation-Id 头部");
        }
        
        // 获取计划模板ID或版本ID（优先从请求头获取，如果没有则使用工具名称）
        if (planTemplateId == null && toolName == null) {
            throw new IllegalArgumentException("必须提供 X-Lorrorix-Plan-Template-Id 或 X-Lorrorix-Tool-Name 头部");
        }
        // Used only for the not-found message; when both headers are present, the template id is
        // used and the tool name is ignored.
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
            // Like the checks above, this throws before any stream exists, so neither a created
            // event nor an SSE error event is sent.
            throw new IllegalArgumentException("未找到计划，ID: " + selectedPlanId);
        }
        
        // 生成响应 ID
        String responseId = "resp_" + UUID.randomUUID().toString().replace("-", "");
        
        // 从请求体的metadata中提取替换参数
        Map<String, String> replacementParams = extractReplacementParams(request.getMetadata());
        
        // 获取会话历史（如果有）
        List<ChatMessage> conversationHistory = conversationStore.getHistory(conversationId);
        
        // 构建初始消息列表：历史对话 + 当前用户消息
        List<ChatMessage> initialMessages = new ArrayList<>();
        // The stored messages are added to a new list, so appending the prompt below leaves the
        // list returned by ConversationStore unchanged.
        if (conversationHistory != null) {
            initialMessages.addAll(conversationHistory);
        }
        
        // 添加当前用户消息
        if (request.getPrompt() != null) {
            // With no prompt, the plan runs on history alone, and no user message is stored
            // afterwards.
            initialMessages.add(new UserMessage(request.getPrompt()));
        }
        
        // 创建响应创建事件
        Flux<String> createdEvent = Flux.just(SseEventFormatter.formatResponseCreated(responseId));
        
        // 创建文本增量事件流（收集响应内容，完成后与当前用户消息一起存入会话历史）
        StringBuilder aiResponse = new StringBuilder();
        // Chunks are appended to aiResponse before formatting, so the saved AI text is the raw
        // plan output rather than SSE strings.
        Flux<String> deltaEvents = planningCoordinator.execute(
                plan,
                0,
                conversationId,
                initialMessages,
                replacementParams)
                .doOnNext(aiResponse::append)
                .doOnComplete(() -> {
                    if (request.getPrompt() != null) {
                        // The prompt is stored only now, right before the AI message, so history
                        // keeps the user-then-assistant order and a failed run adds neither.
                        conversationStore.append(conversationId, new UserMessage(request.getPrompt()));
                    }
                    conversationStore.append(conversationId, new AiMessage(aiResponse.toString()));
                })
                .map(chunk -> SseEventFormatter.formatResponseOutputTextDelta(chunk))
                .doOnError(error -> {
                    // This only logs; onErrorResume below turns the error into an SSE error event,
                    // and because doOnComplete never fires, nothing is saved.
                    LOGGER.error("响应执行期间发生错误", error);
                });
        
        // 创建完成事件
        Flux<String> completedEvent = Flux.just(SseEventFormatter.formatResponseCompleted(responseId));
        
        // 组合事件流
        return Flux.concat(createdEvent, deltaEvents, completedEvent)
                .onErrorResume(error -> {
                    // 错误处理：发送错误事件
                    String errorEvent = SseEventFormatter.formatError(error.getMessage(), "execution_error");
                    // This single event replaces the rest of the stream, including the completed
                    // event, while events already sent stay sent. It then goes through the same
                    // split as every other event: for "event: x\ndata: {...}", the name is the
                    // text between "event: " and the first newline, and the data is everything
                    // after "data: ", trimmed.
                    return Flux.just(errorEvent);
                })
                // 事件已按 SSE 格式化，拆分为事件名和数据，避免被再次按 SSE 包装
                .map(event -> ServerSentEvent.<String>builder()
                        .event(event.substring("event: ".length(), event.indexOf('\n')))
                        .data(event.substring(event.indexOf("data: ") + "data: ".length()).trim())
                        .build());
    }
    
    /**
     * 从请求元数据中提取替换参数
     *
     * @param metadata 请求元数据（可以包含任意类型的值）
     * @return 字符串类型的替换参数映射
     */
    private Map<String, String> extractReplacementParams(Map<String, Object> metadata) {
        // Converts values the same way as in the chat completions endpoint, through toString with
        // null as an empty string; no size limits are checked on this path.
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
}
