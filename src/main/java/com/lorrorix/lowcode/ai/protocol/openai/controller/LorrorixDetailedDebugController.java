/*
 * Serves an OpenAI-style chat endpoint that streams execution progress as server-sent events,
 * either by running a plan template through the planning coordinator or, when no plan resolves, by
 * streaming a reply straight from a configured chat model. Both paths persist a conversation row
 * and its messages through the DAOs and append turns to the ConversationStore history, which later
 * requests read back as context. On the plan path, user messages are buffered when the request
 * arrives and written in one batch, together with the assistant reply, only after the execution
 * stream has finished. The direct path wraps model tokens in a synthetic PlanExecutionRecord, so
 * clients see the same event names and data shape on both paths. Message sequence numbers continue
 * from the count already stored for the conversation.
 */
package com.lorrorix.lowcode.ai.protocol.openai.controller;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.common.util.tool.core.util.StrUtil;
import com.lorrorix.lowcode.ai.conversation.ConversationDao;
import com.lorrorix.lowcode.ai.conversation.MessageDao;
import com.lorrorix.lowcode.ai.conversation.entity.ConversationEntity;
import com.lorrorix.lowcode.ai.conversation.entity.ConversationStatus;
import com.lorrorix.lowcode.ai.conversation.entity.MessageEntity;
import com.lorrorix.lowcode.ai.core.engine.PlanningCoordinator;
import com.lorrorix.lowcode.ai.core.exception.ParameterValidationException;
import com.lorrorix.lowcode.ai.core.model.AgentExecutionRecord;
import com.lorrorix.lowcode.ai.core.model.ExecutionStatus;
import com.lorrorix.lowcode.ai.core.model.PlanExecutionRecord;
import com.lorrorix.lowcode.ai.core.model.ThinkActRecord;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.model.Step;
import com.lorrorix.lowcode.ai.plan.PlanLoader;
import com.lorrorix.lowcode.ai.plan.entity.AiModelConfigEntity;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.protocol.openai.request.OpenAiChatCompletionRequest;
import com.lorrorix.lowcode.ai.protocol.openai.util.ChatMessageInitializer;
import com.lorrorix.lowcode.ai.server.core.ConversationStore;
import com.lorrorix.lowcode.ai.server.llm.StreamingChatLanguageModelProvider;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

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
import reactor.core.publisher.Mono;

/**
 * Lorrorix 详细执行记录调试控制器
 * <p>
 * 提供聊天完成端点，以流式方式输出计划执行记录。
 * 支持通过 plan_id 或 tool_name 查找计划模板执行。
 * </p>
 */
@RestController
public class LorrorixDetailedDebugController {
    private static final Logger LOGGER = LoggerFactory.getLogger(LorrorixDetailedDebugController.class);

    /**
     * Produces the stream of PlanExecutionRecord snapshots for a plan; the controller forwards
     * each snapshot as an update event.
     */
    @Autowired
    private PlanningCoordinator planningCoordinator;

    /**
     * Resolves a plan either by template id (latest version) or by tool name; a null result sends
     * the request down the direct-model path.
     */
    @Autowired
    private PlanLoader planLoader;

    /**
     * Holds per-conversation chat history; both paths read it before calling a model and append
     * the new turns after a reply completes.
     */
    @Autowired
    private ConversationStore conversationStore;

    @Autowired
    private ConversationDao conversationDao;

    @Autowired
    private MessageDao messageDao;

    /**
     * Turns request metadata and the final execution record into JSON strings for storage columns.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Looks up model configuration by name; used only on the direct path, with the selected plan
     * id as the name.
     */
    @Autowired
    private AiModelConfigService aiModelConfigService;

    /**
     * Builds a streaming chat model from a model config id for the direct path.
     */
    @Autowired
    private StreamingChatLanguageModelProvider streamingChatLanguageModelProvider;

    /**
     * The template-id header takes priority over the tool-name header, and whichever is chosen is
     * stored as the conversation's plan template code. Each record from the coordinator is delayed
     * by 10 ms, sent as a "plan.execution.update" event, and followed by a single
     * "plan.execution.completed" event built after the upstream completes. Persistence failures
     * inside that final step are logged and swallowed, so the client still receives the completed
     * event.
     */
    @PostMapping(value = "/biz/details/v1/chat/completions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @CrossOrigin(originPatterns = "*")
    public Flux<ServerSentEvent<PlanExecutionRecord>> chatCompletionsWithDetails(
            @RequestBody OpenAiChatCompletionRequest request,
            @RequestHeader(value = "X-Lorrorix-Plan-Template-Id", required = false) String planTemplateId,
            @RequestHeader(value = "X-Lorrorix-Tool-Name", required = false) String toolName,
            @RequestHeader(value = "Authorization", required = false) String authorization,
            @RequestHeader(value = "X-API-Key", required = false) String apiKey) {

        // 1. 确定要执行的计划/模型 ID
        String selectedPlanId = planTemplateId != null ? planTemplateId : toolName;
        // 会话 ID 由外部传入的 sessionId 决定
        String conversationId = request.getSessionId();

        // 验证并提取元数据作为替换参数
        Map<String, String> replacementParams = extractReplacementParams(request.getMetadata());
        // Runs before any plan lookup or database write, and throws straight out of the handler
        // rather than through the Flux, so rejected metadata leaves no conversation or message
        // rows behind.
        validateMetadata(request.getMetadata());

        // 2. 加载计划模板
        Plan plan = planTemplateId != null
                ? planLoader.loadLatestPlan(planTemplateId)
                : planLoader.loadPlanByToolName(toolName);

        // With no plan, selectedPlanId is reused as a model configuration name in
        // executeDirectChatWithModel.
        if (plan == null) {
            // 当 plan 为 null 时，直接调用流式模型并保存聊天记录
            return executeDirectChatWithModel(request, conversationId, selectedPlanId);
        }

        // 3. 初始化会话消息
        List<ChatMessage> initialMessages = ChatMessageInitializer.initializeMessages(
                plan,
                conversationId,
                conversationStore,
                request.getMessages(),
                replacementParams
        );

        // 4. 在调用存储之前捕获局部变量
        StringBuilder aiResponse = new StringBuilder();
        // Collects the user messages now and the assistant message later so that all of them go in
        // one batchInsert; if the stream finishes without emitting any record, this list is never
        // written.
        List<MessageEntity> messagesToSave = new ArrayList<>();
        // Numbering starts at the stored message count: with 4 stored rows and a request carrying
        // 2 messages, the user rows get 4 and 5, the assistant row gets 6, and messageCount later
        // becomes 7.
        AtomicInteger sequenceNumber = new AtomicInteger(messageDao.countByConversationId(conversationId));

        ConversationEntity existingConversation = conversationDao.findByConversationId(conversationId);
        Long projectId = request.getProjectId();

        // The conversation row is inserted before streaming starts; this branch reads the first
        // request message for the title, so it expects a non-empty messages list.
        if (existingConversation == null) {
            OpenAiChatCompletionRequest.Message message = request.getMessages().get(0);

            ConversationEntity newConversation = new ConversationEntity();
            newConversation.setConversationId(conversationId);
            // The title is the first message's content cut by StrUtil.sub to the range 0 to 10,
            // followed by "...".
            newConversation.setConversationTitle(StrUtil.sub(message.getContent(), 0, 10) + "...");
            newConversation.setProjectId(projectId);
            newConversation.setPlanTemplateCode(selectedPlanId);
            newConversation.setStatus(ConversationStatus.ACTIVE);
            newConversation.setStartTime(LocalDateTime.now());
            newConversation.setMessageCount(0);
            newConversation.setCreateUser(0L);
            newConversation.setModifiedUser(0L);
            newConversation.setValid(0);

            // Metadata is serialized only when present and non-empty; a serialization failure is
            // logged and the conversation is still inserted without metadata.
            if (request.getMetadata() != null && !request.getMetadata().isEmpty()) {
                try {
                    newConversation.setMetadata(objectMapper.writeValueAsString(request.getMetadata()));
                } catch (Exception e) {
                    LOGGER.warn("序列化元数据失败", e);
                }
            }

            conversationDao.insert(newConversation);
            LOGGER.info("已创建新会话: {}", conversationId);
        }

        // 保存用户消息
        if (request.getMessages() != null && !request.getMessages().isEmpty()) {
            // Every request message is stored with type USER and role "user", and each one takes
            // the next sequence number in request order.
            for (OpenAiChatCompletionRequest.Message msg : request.getMessages()) {
                MessageEntity userMessage = new MessageEntity();
                userMessage.setProjectId(projectId);
                userMessage.setConversationId(conversationId);
                userMessage.setMessageType("USER");
                userMessage.setRole("user");
                userMessage.setContent(msg.getContent());
                userMessage.setSequenceNumber(sequenceNumber.getAndIncrement());
                userMessage.setCreateUser(0L);
                userMessage.setModifiedUser(0L);
                userMessage.setValid(0);
                messagesToSave.add(userMessage);
            }
        }

        // 5. 使用 AtomicReference 保存最终的 PlanExecutionRecord
        final AtomicReference<PlanExecutionRecord> lastRecordRef = new AtomicReference<>();

        // 6. 将 PlanExecutionRecord 流转换为 SSE 事件
        return planningCoordinator.executeWithDetailsStreaming(plan, 0,
                        conversationId, initialMessages, replacementParams)
                .delayElements(Duration.ofMillis(10)) // 每次输出都延迟 10ms
                .doOnNext(lastRecordRef::set)
                .map(record -> ServerSentEvent.<PlanExecutionRecord>builder()
                        .event("plan.execution.update")
                        .data(record)
                        .build())
                .concatWith(Mono.fromCallable(() -> {
                    // 7. 保存到数据库并返回最终事件
                    PlanExecutionRecord finalRecord = lastRecordRef.get();
                    // This callable runs only after the coordinator stream completes normally, so
                    // lastRecordRef holds the last record emitted. If none was emitted, nothing is
                    // saved and the completed event is sent with no data.
                    if (finalRecord != null) {
                        // 提取聊天响应（而不是完整的 JSON）
                        aiResponse.append(finalRecord.getSummary() != null ? finalRecord.getSummary() : "");

                        // 添加包含完整执行记录的 ASSISTANT 消息
                        MessageEntity assistantMessage = new MessageEntity();
                        // The assistant row's content is only the record summary (empty when the
                        // summary is null); the full record goes separately into the
                        // planExecutionRecord column.
                        assistantMessage.setConversationId(conversationId);
                        assistantMessage.setMessageType("ASSISTANT");
                        assistantMessage.setRole("assistant");
                        assistantMessage.setProjectId(projectId);
                        assistantMessage.setContent(aiResponse.toString());
                        // Takes the sequence number right after the last user message from this
                        // request.
                        assistantMessage.setSequenceNumber(sequenceNumber.getAndIncrement());
                        assistantMessage.setCreateUser(0L);
                        assistantMessage.setModifiedUser(0L);
                        assistantMessage.setValid(0);

                        // 将完整的执行记录序列化为 JSON 并单独保存
                        try {
                            // If JSON serialization fails, the assistant message is still saved,
                            // just without the execution record column.
                            assistantMessage.setPlanExecutionRecord(objectMapper.writeValueAsString(finalRecord));
                        } catch (Exception e) {
                            LOGGER.warn("序列化 PlanExecutionRecord 失败", e);
                        }

                        // The list now holds this request's user messages followed by the
                        // assistant message, which is the order in which the sequence numbers were
                        // given out.
                        messagesToSave.add(assistantMessage);

                        // 保存所有消息到数据库
                        try {
                            // A failed batch insert is only logged; the status update, the history
                            // append and the completed event still go ahead.
                            messageDao.batchInsert(messagesToSave);
                            LOGGER.info("已为会话保存 {} 条消息: {}", messagesToSave.size(), conversationId);
                        } catch (Exception e) {
                            LOGGER.error("保存消息失败", e);
                        }

                        // 将会话状态更新为 COMPLETED
                        try {
                            // Reloads the row, so the update applies to the persisted entity
                            // whether it existed before or was inserted earlier in this request.
                            // messageCount is set to the next free sequence number, which equals
                            // the previous count plus the messages saved here.
                            ConversationEntity updateConversation = conversationDao.findByConversationId(conversationId);
                            if (updateConversation != null) {
                                updateConversation.setStatus(ConversationStatus.COMPLETED);
                                updateConversation.setEndTime(LocalDateTime.now());
                                updateConversation.setMessageCount(sequenceNumber.get());
                                updateConversation.setModifiedUser(0L);
                                conversationDao.update(updateConversation);
                                LOGGER.info("已将会话状态更新为 COMPLETED: {}", conversationId);
                            }
                        } catch (Exception e) {
                            // A failed status update is logged only; the conversation then stays
                            // ACTIVE.
                            LOGGER.error("更新会话失败", e);
                        }

                        // 保存会话历史到 ConversationStore（用于下次请求）
                        try {
                            // 检查历史记录是否为空，如果为空则保存系统消息
                            List<ChatMessage> existingHistory = conversationStore.getHistory(conversationId);
                            // The system prompt is seeded only once, when history is empty and the
                            // plan has steps. The first step's processed requirement, read after
                            // execution, becomes the SystemMessage that later requests see first.
                            if ((existingHistory == null || existingHistory.isEmpty())
                                    && plan.getSteps() != null && !plan.getSteps().isEmpty()) {
                                String processedReq = plan.getSteps().get(0).getProcessedStepRequirement();
                                // A null or blank requirement adds no system message, so history
                                // then starts with the user turn.
                                if (processedReq != null && !processedReq.isBlank()) {
                                    conversationStore.append(conversationId,
                                        new SystemMessage(processedReq));
                                }
                            }

                            // 追加用户消息
                            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                                // Only the last request message enters the history, while every
                                // request message was written to the database; history therefore
                                // gains one user turn per request.
                                OpenAiChatCompletionRequest.Message lastUserMsg = request.getMessages().get(
                                        request.getMessages().size() - 1);
                                // Appended after the system message check, so a new history reads
                                // system, then user, then AI.
                                conversationStore.append(conversationId,
                                    new UserMessage(lastUserMsg.getContent()));
                            }

                            // 追加 AI 响应
                            conversationStore.append(conversationId,
                                new AiMessage(aiResponse.toString()));

                            LOGGER.debug("已保存会话历史: {}", conversationId);
                        } catch (Exception e) {
                            // History failures are logged and do not fail the stream; the next
                            // request simply lacks these turns.
                            LOGGER.error("保存会话历史失败", e);
                        }
                    }

                    // 返回最终事件
                    return ServerSentEvent.<PlanExecutionRecord>builder()
                            .event("plan.execution.completed")
                            .data(finalRecord)
                            .build();
                }))
                .doOnNext((event) -> {
                    // 记录每个 SSE 事件以便调试
                    LOGGER.info("发送 SSE 事件: {}, data:{}", event.event(), JSONObject.toJSONString(event.data()));
                })
                .doOnError(error -> {
                    // Fires for errors from the coordinator stream or from the final callable. The
                    // conversation is marked ERROR with an end time, and the error still
                    // propagates to the client after this side effect.
                    LOGGER.error("详细聊天完成执行期间发生错误", error);
                    // 将会话状态更新为 ERROR
                    try {
                        // Reloads the conversation row; if none exists, for example because the
                        // insert above failed, no status is written.
                        ConversationEntity errorConversation = conversationDao.findByConversationId(conversationId);
                        if (errorConversation != null) {
                            errorConversation.setStatus(ConversationStatus.ERROR);
                            errorConversation.setEndTime(LocalDateTime.now());
                            errorConversation.setModifiedUser(0L);
                            conversationDao.update(errorConversation);
                        }
                    } catch (Exception e) {
                        // A failure while recording ERROR is logged only, so the original error is
                        // the one the subscriber sees.
                        LOGGER.error("将会话状态更新为 ERROR 失败", e);
                    }
                });
    }

    /**
     * 从元数据中提取替换参数。
     *
     * @param metadata 元数据 Map
     * @return 替换参数 Map（键值对都是字符串）
     */
    private Map<String, String> extractReplacementParams(Map<String, Object> metadata) {
        // Values are converted with toString and nulls become empty strings:
        // {"lang":"zh","n":3,"x":null} gives {"lang":"zh","n":"3","x":""}. Null metadata gives an
        // empty map, so later substitution receives no parameters rather than null.
        Map<String, String> params = new HashMap<>();
        if (metadata != null) {
            for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                params.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
            }
        }
        return params;
    }

    /**
     * 验证元数据是否符合标准规范。
     * <p>
     * 验证规则：
     * <ul>
     *   <li>最多16个键值对</li>
     *   <li>键名最大长度：64个字符</li>
     *   <li>键值最大长度：512个字符</li>
     * </ul>
     *
     * @param metadata 元数据 Map
     * @throws ParameterValidationException 如果元数据不符合规范
     */
    private void validateMetadata(Map<String, Object> metadata) {
        // Absent metadata is allowed and skips every check.
        if (metadata == null) {
            return;
        }

        // 检查最多16个键值对
        if (metadata.size() > 16) {
            // The limit is inclusive: 16 entries pass and 17 are rejected before any key is
            // inspected.
            throw new ParameterValidationException(
                    "元数据不能包含超过16个键值对。实际数量: " + metadata.size()
            );
        }

        // 检查键名和值的长度
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String key = entry.getKey();
            // Uses the same conversion as extractReplacementParams, so the length checked is the
            // length of the value that will actually be substituted; a null value counts as length
            // 0.
            String value = entry.getValue() != null ? entry.getValue().toString() : "";

            // 验证键名长度
            if (key.length() > 64) {
                // Key length is counted in UTF-16 chars by String.length: 64 passes, 65 is
                // rejected, and the offending key is passed to the exception.
                throw new ParameterValidationException(
                        "元数据键 '" + key + "' 超过最大长度64个字符",
                        key
                );
            }

            // 验证值长度
            if (value.length() > 512) {
                // A value of 512 chars passes and one of 513 is rejected; checks stop at the first
                // failing entry in map iteration order.
                throw new ParameterValidationException(
                        "元数据键 '" + key + "' 的值超过最大长度512个字符",
                        key
                );
            }
        }
    }

    /**
     * 直接调用模型进行流式聊天，不经过 PlanningCoordinator。
     * 保存聊天历史到 conversation 和 message 表，构造 PlanExecutionRecord 返回等价样式。
     *
     * @param request 请求对象
     * @param conversationId 会话ID
     * @param selectedPlanId 选择的模型名称
     * @return SSE 流式事件
     */
    private Flux<ServerSentEvent<PlanExecutionRecord>> executeDirectChatWithModel(
            OpenAiChatCompletionRequest request,
            String conversationId,
            String selectedPlanId) {

        // Flow: resolve the model config by name, build a streaming model, assemble history plus
        // the request messages, then stream tokens into a synthetic PlanExecutionRecord. The
        // database is written only after the model reports completion, through
        // saveDirectChatMessages.
        LOGGER.info("开始直接调用模型，conversationId: {}", conversationId);

        // 1. 获取模型配置
        AiModelConfigEntity modelConfig;
        try {
            // A null config becomes an IllegalStateException that is caught by the same catch, so
            // a missing config and a failed lookup both return an error Flux instead of throwing
            // from the handler.
            modelConfig = aiModelConfigService.getModelConfigByName(selectedPlanId);
            if (modelConfig == null) {
                throw new IllegalStateException("未找到默认模型配置");
            }
        } catch (Exception e) {
            LOGGER.error("获取模型配置失败: {}", e.getMessage());
            // Returned as Flux.error, so the client receives the failure as a stream error and no
            // conversation or message rows are written.
            return Flux.error(new RuntimeException("获取模型配置失败: " + e.getMessage()));
        }

        // 2. 使用 StreamingChatLanguageModelProvider 创建流式模型
        StreamingChatModel streamingModel;
        try {
            // The streaming model is chosen by the config's id, not by its name.
            streamingModel = streamingChatLanguageModelProvider.getModelById(modelConfig.getId());
        } catch (Exception e) {
            LOGGER.error("创建流式模型失败: {}", e.getMessage());
            return Flux.error(new RuntimeException("创建流式模型失败: " + e.getMessage()));
        }

        // 3. 构建消息列表
        List<ChatMessage> messages = new ArrayList<>();

        // 3.1 加载历史消息
        List<ChatMessage> historyMessages = conversationStore.getHistory(conversationId);
        // Stored history comes first, so a system message seeded by the plan path for the same
        // conversation also reaches the model here.
        if (historyMessages != null && !historyMessages.isEmpty()) {
            messages.addAll(historyMessages);
        }

        // 3.2 添加当前轮次的用户消息
        if (request.getMessages() != null && !request.getMessages().isEmpty()) {
            // Unlike the stored history, every request message is sent, each one wrapped as a user
            // message regardless of its original role.
            for (OpenAiChatCompletionRequest.Message msg : request.getMessages()) {
                messages.add(UserMessage.from(msg.getContent()));
            }
        }

        // 4. 准备执行记录容器
        PlanExecutionRecord executionRecord = new PlanExecutionRecord();
        // The marker plan id, together with the agent name and step id below, lets clients tell
        // direct-chat records apart from plan executions.
        executionRecord.setCurrentPlanId("direct-chat"); // 标记为直接对话模式
        LocalDateTime now = LocalDateTime.now();
        executionRecord.setStartTime(now);
        // One captured timestamp is shared as the start time of the execution, agent and think-act
        // records.
        executionRecord.setModelName(modelConfig.getModelName());
        executionRecord.setCompleted(false);

        // 设置 title，取第一条用户消息前10个字符 + "..." 或默认文本
        if (request.getMessages() != null && !request.getMessages().isEmpty()) {
            // Titles longer than 10 chars are cut and marked: "Hello world!" becomes "Hello
            // worl...". Content of 10 chars or fewer is used unchanged, and null content falls
            // back to the default text.
            String firstContent = request.getMessages().get(0).getContent();
            executionRecord.setUserRequest(firstContent);
            String titleText = firstContent != null && firstContent.length() > 10
                    ? firstContent.substring(0, 10) + "..."
                    : (firstContent != null ? firstContent : "直接对话模式");
            executionRecord.setTitle(titleText);
        } else {
            executionRecord.setTitle("直接对话模式");
        }

        // StringBuffer and AtomicInteger are the synchronized and atomic holders shared by the
        // streaming callbacks below.
        StringBuffer aiResponseBuilder = new StringBuffer();
        AtomicInteger chunkCount = new AtomicInteger(0);
        // The id is milliseconds times 1000 plus a random 0 to 999: a clock reading of 5 and a
        // random draw of 0.4271 give 5000 + 427 = 5427. Current millisecond values times 1000
        // still fit in a long.
        long id = System.currentTimeMillis() * 1000 + (long)(Math.random() * 1000);

        // 5. 使用 Flux.create 处理流式响应（类似 executeWithDetailsStreaming）
        return Flux.create(sink -> {
            // 创建 AgentExecutionRecord 和 ThinkActRecord（模拟 Agent 结构）
            AgentExecutionRecord agentRecord = new AgentExecutionRecord();
            // The Flux.create lambda runs once per subscription, so each subscriber starts its own
            // model call and adds one more agent record to the shared executionRecord.
            agentRecord.setId(id);
            agentRecord.setStepId("direct-chat-step-1");
            agentRecord.setAgentName("direct-chat");
            agentRecord.setStartTime(now);
            agentRecord.setStatus(ExecutionStatus.RUNNING);
            agentRecord.setConversationId(conversationId);
            agentRecord.setModelName(modelConfig.getModelName());

            // 设置 agentRequest 为第一条用户消息内容
            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                agentRecord.setAgentRequest(request.getMessages().get(0).getContent());
            }

            // 创建 ThinkActRecord
            ThinkActRecord thinkActRecord = new ThinkActRecord();
            // A single round is modelled; it is added to the agent's think-act steps only when the
            // model reports completion.
            thinkActRecord.setRoundNumber(1);
            thinkActRecord.setStartTime(now);
            thinkActRecord.setStatus(ExecutionStatus.RUNNING);

            // 将 agentRecord 添加到 executionRecord 中
            executionRecord.addAgentExecutionRecord(agentRecord);

            try {
                // The handler methods drive the sink: tokens become update events, completion
                // persists and closes the stream, and errors end it.
                streamingModel.chat(
                    ChatRequest.builder().messages(messages).build(),
                    new StreamingChatResponseHandler() {
                        @Override
                        public void onPartialResponse(String token) {
                            // 累积响应内容
                            aiResponseBuilder.append(token);
                            // chunkCount counts partial callbacks and is logged as the token
                            // count. Each update event carries the same executionRecord instance,
                            // changed in place, whose summary holds the whole reply so far rather
                            // than the newest token.
                            chunkCount.incrementAndGet();

                            // 更新 agentRecord 的 result 字段
                            agentRecord.setResult(aiResponseBuilder.toString());

                            // 更新 summary 字段
                            executionRecord.setSummary(aiResponseBuilder.toString());

                            // 发送部分响应事件
                            sink.next(ServerSentEvent.<PlanExecutionRecord>builder()
                                    .event("plan.execution.update")
                                    .data(executionRecord)
                                    .build());
                        }

                        @Override
                        public void onCompleteResponse(ChatResponse response) {
                            try {
                                // Order matters here: the records are finished first, then history
                                // and the database are written, then the completed event is sent,
                                // and only then is the sink completed.
                                String finalResponse = aiResponseBuilder.toString();
                                LocalDateTime endTime = LocalDateTime.now();

                                // 完成 thinkActRecord 并添加到 agentRecord
                                thinkActRecord.setEndTime(LocalDateTime.now());
                                thinkActRecord.setStatus(ExecutionStatus.FINISHED);
                                agentRecord.getThinkActSteps().add(thinkActRecord);

                                // 完成 agentRecord
                                agentRecord.setResult(finalResponse);
                                agentRecord.setEndTime(endTime);
                                agentRecord.setStatus(ExecutionStatus.FINISHED);

                                // 完成 executionRecord
                                executionRecord.setSummary(finalResponse);
                                executionRecord.setCompleted(true);
                                executionRecord.setEndTime(endTime);

                                // 保存会话历史（本轮最后一条用户消息与 AI 响应）
                                if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                                    // Only the last request message is appended to history, even
                                    // though all request messages were sent to the model.
                                    conversationStore.append(conversationId, UserMessage.from(
                                            request.getMessages().get(request.getMessages().size() - 1).getContent()));
                                }
                                // The full accumulated reply is stored as one AI turn, so the next
                                // request sees this exchange.
                                conversationStore.append(conversationId, new AiMessage(finalResponse));

                                // 保存消息到数据库
                                saveDirectChatMessages(request, conversationId, finalResponse);

                                // 发送完成事件
                                sink.next(ServerSentEvent.<PlanExecutionRecord>builder()
                                        .event("plan.execution.completed")
                                        .data(executionRecord)
                                        .build());
                                // Completing after the final next() makes
                                // "plan.execution.completed" the last event the client receives.
                                sink.complete();

                                LOGGER.info("直接对话完成，conversationId: {}, tokens: {}", conversationId, chunkCount.get());
                            } catch (Exception e) {
                                LOGGER.error("完成处理失败", e);
                                // Reached mainly through history-append failures; the completed
                                // event is then not sent, and the client sees a stream error.
                                sink.error(e);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            LOGGER.error("模型调用失败", error);
                            // Model errors end the stream without any database write, so on this
                            // path no conversation row is created and none is marked ERROR.
                            sink.error(error);
                        }
                    }
                );
            } catch (Exception e) {
                LOGGER.error("启动流式调用失败", e);
                sink.error(e);
            }
        });
    }

    /**
     * 保存直接对话模式的消息到数据库
     */
    private void saveDirectChatMessages(OpenAiChatCompletionRequest request, String conversationId, String aiResponse) {
        // Everything runs in one try, so any failure is logged and swallowed and never reaches the
        // SSE stream.
        try {
            Long projectId = request.getProjectId();

            // 创建或更新 conversation 记录
            ConversationEntity existingConversation = conversationDao.findByConversationId(conversationId);
            // The row is created only after a successful reply, with plan template code
            // "direct-chat" rather than the selected model name.
            if (existingConversation == null) {
                ConversationEntity newConversation = new ConversationEntity();
                newConversation.setConversationId(conversationId);
                String title = "直接对话";
                if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                    String content = request.getMessages().get(0).getContent();
                    // Unlike the streamed record's title, "..." is always appended here, whatever
                    // the content length.
                    title = StrUtil.sub(content, 0, 10) + "...";
                }
                newConversation.setConversationTitle(title);
                newConversation.setProjectId(projectId);
                newConversation.setPlanTemplateCode("direct-chat"); // 标记为直接对话模式
                newConversation.setStatus(ConversationStatus.ACTIVE);
                newConversation.setStartTime(LocalDateTime.now());
                newConversation.setMessageCount(0);
                newConversation.setCreateUser(0L);
                newConversation.setModifiedUser(0L);
                newConversation.setValid(0);

                if (request.getMetadata() != null && !request.getMetadata().isEmpty()) {
                    try {
                        newConversation.setMetadata(objectMapper.writeValueAsString(request.getMetadata()));
                    } catch (Exception e) {
                        LOGGER.warn("序列化元数据失败", e);
                    }
                }

                conversationDao.insert(newConversation);
                LOGGER.info("已创建新会话: {}", conversationId);
            }

            // 保存用户消息
            AtomicInteger sequenceNumber = new AtomicInteger(messageDao.countByConversationId(conversationId));
            // Numbering continues from the stored count as on the plan path, but each row is
            // inserted separately instead of in a batch.
            if (request.getMessages() != null && !request.getMessages().isEmpty()) {
                for (OpenAiChatCompletionRequest.Message msg : request.getMessages()) {
                    MessageEntity userMessage = new MessageEntity();
                    userMessage.setProjectId(projectId);
                    userMessage.setConversationId(conversationId);
                    userMessage.setMessageType("USER");
                    userMessage.setRole("user");
                    userMessage.setContent(msg.getContent());
                    userMessage.setSequenceNumber(sequenceNumber.getAndIncrement());
                    userMessage.setCreateUser(0L);
                    userMessage.setModifiedUser(0L);
                    userMessage.setValid(0);
                    messageDao.insert(userMessage);
                }
            }

            // 保存 AI 响应
            MessageEntity aiMessage = new MessageEntity();
            aiMessage.setProjectId(projectId);
            aiMessage.setConversationId(conversationId);
            aiMessage.setMessageType("ASSISTANT");
            aiMessage.setRole("assistant");
            aiMessage.setContent(aiResponse);
            // The reply takes the number right after the last user message, so with 4 stored rows
            // and 1 request message the user row gets 4 and the reply gets 5.
            aiMessage.setSequenceNumber(sequenceNumber.getAndIncrement());
            aiMessage.setCreateUser(0L);
            aiMessage.setModifiedUser(0L);
            aiMessage.setValid(0);
            messageDao.insert(aiMessage);

            // 更新会话消息计数
            ConversationEntity conversation = conversationDao.findByConversationId(conversationId);
            if (conversation != null) {
                // Adds a fixed 2 to the stored count, with null read as 0: 4 becomes 6, and null
                // becomes 2. The status stays ACTIVE on this path.
                int currentCount = conversation.getMessageCount() != null ? conversation.getMessageCount() : 0;
                conversation.setMessageCount(currentCount + 2);
                conversationDao.update(conversation);
            }

            LOGGER.info("已保存直接对话消息，conversationId: {}", conversationId);
        } catch (Exception e) {
            LOGGER.error("保存直接对话消息失败", e);
        }
    }
}
