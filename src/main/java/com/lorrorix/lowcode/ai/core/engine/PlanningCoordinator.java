/*
 * Runs an AI plan step by step against streaming chat models and reports progress either as text
 * tokens or as PlanExecutionRecord snapshots. Both public methods wrap the same run method in a
 * Flux on the bounded-elastic scheduler and differ only in the token and update callbacks they
 * pass. run keeps one message list across all steps, so each step's model sees earlier replies and
 * tool results. Within a step, the model is called for up to MAX_ROUNDS rounds, and requested
 * tools run with the plan depth raised by one. A step ends at the first reply that requests no
 * tools.
 */
package com.lorrorix.lowcode.ai.core.engine;

import com.lorrorix.lowcode.ai.core.model.AgentExecutionRecord;
import com.lorrorix.lowcode.ai.core.model.ExecutionStatus;
import com.lorrorix.lowcode.ai.core.model.PlanExecutionRecord;
import com.lorrorix.lowcode.ai.core.model.ThinkActRecord;
import com.lorrorix.lowcode.ai.core.tool.PlanningFactory;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.model.Step;
import com.lorrorix.lowcode.ai.plan.entity.AiModelConfigEntity;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.server.llm.LlmService;
import com.lorrorix.lowcode.ai.tools.context.ToolCallBackContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * 计划执行协调器
 * <p>
 * 按顺序执行计划的每个步骤：步骤要求经参数替换后交给步骤的模型，并提供步骤选择的工具；
 * 每个步骤进行若干轮思考-行动，直到模型不再调用工具为止，工具结果回传给模型。
 * </p>
 */
@Service
public class PlanningCoordinator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanningCoordinator.class);

    /**
     * 每个步骤最多的思考-行动轮数
     */
    private static final int MAX_ROUNDS = 10;

    /**
     * 子计划（工具）最大嵌套深度
     */
    private static final int MAX_PLAN_DEPTH = 3;

    /**
     * Agent record ids start from the startup time in milliseconds times 1000 and rise by one for
     * each step of any plan; for example, a start at 5 ms gives a first id of 5001.
     */
    private static final AtomicLong RECORD_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    @Autowired
    private LlmService llmService;

    /**
     * Queried in resolveModel by name, then by id, then for the default.
     */
    @Autowired
    private AiModelConfigService aiModelConfigService;

    /**
     * Supplies the full tool map for a plan; selectTools narrows it to the step's keys.
     */
    @Autowired
    private PlanningFactory planningFactory;

    /**
     * Used only for snapshot deep copies.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 执行计划，流式返回回答的文本增量
     */
    public Flux<String> execute(Plan plan, int planDepth, String conversationId,
                                List<ChatMessage> initialMessages, Map<String, String> replacementParams) {
        // Flux.create runs the whole plan synchronously inside the emitter, and subscribeOn moves
        // that blocking work, since each chat waits on a future, onto bounded-elastic threads.
        return Flux.<String>create(sink -> {
            try {
                // A throwaway record is filled but never emitted; only tokens reach the
                // subscriber, and the update callback does nothing.
                run(plan, planDepth, conversationId, initialMessages, replacementParams, new PlanExecutionRecord(),
                        sink::next, () -> { });
                sink.complete();
            } catch (Throwable e) {
                // Catching Throwable turns any failure, including one from a tool, into an error
                // signal for the subscriber.
                sink.error(e);
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 执行计划，流式返回执行记录的快照；最后一个快照为完成的记录（summary 为回答）
     */
    public Flux<PlanExecutionRecord> executeWithDetailsStreaming(Plan plan, int planDepth, String conversationId,
                                                                 List<ChatMessage> initialMessages,
                                                                 Map<String, String> replacementParams) {
        return Flux.<PlanExecutionRecord>create(sink -> {
            PlanExecutionRecord record = new PlanExecutionRecord();
            try {
                // Each token and each update emits a deep copy, so earlier events stay fixed while
                // the live record keeps changing.
                run(plan, planDepth, conversationId, initialMessages, replacementParams, record,
                        token -> sink.next(snapshot(record)), () -> sink.next(snapshot(record)));
                // completed and endTime are set only after run returns normally; a failure emits
                // an error and no completed record.
                record.setCompleted(true);
                record.setEndTime(LocalDateTime.now());
                // The final event is the live record itself, not a copy.
                sink.next(record);
                sink.complete();
            } catch (Throwable e) {
                sink.error(e);
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * 执行记录此刻的快照（深拷贝），之后对记录的修改不会改变已发出的事件
     */
    private PlanExecutionRecord snapshot(PlanExecutionRecord record) {
        // Round-trips through JSON bytes, so only properties Jackson can write and read back are
        // copied; this runs once per streamed token, and a failure ends the stream through
        // UncheckedIOException.
        try {
            return objectMapper.readValue(objectMapper.writeValueAsBytes(record), PlanExecutionRecord.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Shared driver for both entry points: any exception from a chat or a tool call propagates at
     * once and leaves later steps unrun.
     */
    private void run(Plan plan, int planDepth, String conversationId, List<ChatMessage> initialMessages,
                     Map<String, String> replacementParams, PlanExecutionRecord record,
                     Consumer<String> onToken, Runnable onUpdate) throws Exception {
        // A plan without steps still fills the record header and ends with an empty summary.
        List<Step> steps = plan.getSteps() != null ? plan.getSteps() : new ArrayList<>();
        for (Step step : steps) {
            // Every requirement is substituted up front and stored on the Step objects themselves,
            // so the caller's plan is changed.
            step.setProcessedStepRequirement(ParameterReplacer.replace(step.getStepRequirement(), replacementParams));
        }
        // Works on a copy, so messages added during the run leave the caller's list as it was.
        List<ChatMessage> messages = new ArrayList<>(initialMessages != null ? initialMessages : new ArrayList<>());
        StringBuilder answer = new StringBuilder();

        record.setCurrentPlanId(plan.getPlanTemplateId());
        record.setTitle(plan.getTitle());
        // Read before any step message is added, so it is the newest single-text user message
        // passed in, or null.
        record.setUserRequest(lastUserText(messages));
        record.setStartTime(LocalDateTime.now());
        // The first update lets streaming subscribers see the header before any model call.
        onUpdate.run();

        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            String requirement = step.getProcessedStepRequirement();
            // A blank requirement adds no message, but the step still runs against the existing
            // history.
            if (requirement != null && !requirement.isBlank()) {
                // From the second step on, the requirement is appended as a user turn after
                // everything so far.
                if (i > 0) {
                    messages.add(UserMessage.from(requirement));
                } else if (messages.isEmpty() || !(messages.get(0) instanceof SystemMessage)) {
                    // The first step's requirement becomes the system prompt at index 0 only if
                    // none is there yet; an existing system message is kept and this requirement
                    // is not sent.
                    messages.add(0, SystemMessage.from(requirement));
                }
            }

            AiModelConfigEntity modelConfig = resolveModel(step, plan);
            // With no resolved config, the id passed is null and modelName stays null.
            StreamingChatModel model = llmService.getStreamingChatModelById(modelConfig != null ? modelConfig.getId() : null);
            String modelName = modelConfig != null ? modelConfig.getModelName() : null;
            // The record keeps the first non-null model name met across the steps.
            if (record.getModelName() == null) {
                record.setModelName(modelName);
            }
            // Recomputed for each step, because each step selects its own tool keys.
            Map<String, ToolCallBackContext> tools = selectTools(step, plan, planDepth, conversationId);
            List<ToolSpecification> specifications = tools.values().stream()
                    .map(ToolCallBackContext::getSpecification).collect(Collectors.toList());

            AgentExecutionRecord agent = new AgentExecutionRecord();
            // Drawn from the static counter, so ids are distinct across all plans run in this
            // process.
            agent.setId(RECORD_ID.incrementAndGet());
            // Example: template id "p1" at the third step gives "p1-step-3".
            agent.setStepId(plan.getPlanTemplateId() + "-step-" + (i + 1));
            agent.setAgentName(plan.getTitle());
            agent.setConversationId(conversationId);
            agent.setModelName(modelName);
            // Records the substituted requirement even when it was not added to the messages.
            agent.setAgentRequest(requirement);
            agent.setStatus(ExecutionStatus.RUNNING);
            agent.setStartTime(LocalDateTime.now());
            record.addAgentExecutionRecord(agent);
            // Collects this step's text across all its rounds, while answer collects text across
            // every step.
            StringBuilder stepResult = new StringBuilder();

            // If the tenth reply still requests tools, their results are appended, but the model
            // is not called again for this step; the next step then sends them along.
            for (int round = 1; round <= MAX_ROUNDS; round++) {
                ThinkActRecord thinkAct = new ThinkActRecord();
                thinkAct.setRoundNumber(round);
                thinkAct.setStatus(ExecutionStatus.RUNNING);
                thinkAct.setStartTime(LocalDateTime.now());
                // The round is added before the call, so snapshots show it as running.
                agent.getThinkActSteps().add(thinkAct);
                onUpdate.run();

                // The whole shared history is sent each round and grows with every reply and tool
                // result.
                ChatRequest.Builder request = ChatRequest.builder().messages(messages);
                // Without tool specifications the model gets a plain chat request, as happens once
                // depth reaches MAX_PLAN_DEPTH.
                if (!specifications.isEmpty()) {
                    request.toolSpecifications(specifications);
                }
                // Each token updates the step result and the overall summary before the caller's
                // callback runs, so a snapshot taken in that callback already includes the token.
                AiMessage aiMessage = chat(model, request.build(), token -> {
                    stepResult.append(token);
                    answer.append(token);
                    agent.setResult(stepResult.toString());
                    record.setSummary(answer.toString());
                    onToken.accept(token);
                });
                // The assistant reply goes into the history before the tool results that answer
                // its requests.
                messages.add(aiMessage);
                thinkAct.setThinkOutput(aiMessage.text());

                if (aiMessage.hasToolExecutionRequests()) {
                    for (ToolExecutionRequest toolRequest : aiMessage.toolExecutionRequests()) {
                        // A requested name missing from the selected map gets an "Unknown tool"
                        // text as its result, so the model still receives an answer for every
                        // request and the step does not fail.
                        ToolCallBackContext tool = tools.get(toolRequest.name());
                        // The tool gets planDepth + 1; if it runs a plan at that depth,
                        // selectTools gives that plan no tools from MAX_PLAN_DEPTH on. Example:
                        // starting at 0, depths 0 to 2 may call tools and depth 3 may not.
                        String result = tool == null ? "Unknown tool: " + toolRequest.name()
                                : tool.getFunctionInstance().apply(toolRequest.arguments(), planDepth + 1,
                                conversationId, replacementParams);
                        LOGGER.debug("Tool {} answered: {}", toolRequest.name(), result);
                        // One result message per request, in request order, tied to its request by
                        // ToolExecutionResultMessage.from.
                        messages.add(ToolExecutionResultMessage.from(toolRequest, result));
                        // 同一轮调用多个工具时依次追加，不覆盖前面的工具
                        String previousTool = thinkAct.getToolName();
                        // Example: calls to "a" and then "b" in one round give toolName "a, b",
                        // with their arguments and results joined by newlines.
                        thinkAct.setToolName(previousTool == null ? toolRequest.name() : previousTool + ", " + toolRequest.name());
                        thinkAct.setToolParameters(previousTool == null ? toolRequest.arguments() : thinkAct.getToolParameters() + "\n" + toolRequest.arguments());
                        thinkAct.setActionResult(previousTool == null ? result : thinkAct.getActionResult() + "\n" + result);
                    }
                }
                thinkAct.setStatus(ExecutionStatus.FINISHED);
                thinkAct.setEndTime(LocalDateTime.now());
                onUpdate.run();
                // The break comes after the round is closed, so the final round also gets its
                // status and end time.
                if (!aiMessage.hasToolExecutionRequests()) {
                    break;
                }
            }

            // Set again after the loop so a step that streamed no token ends with an empty string,
            // not null.
            agent.setResult(stepResult.toString());
            agent.setStatus(ExecutionStatus.FINISHED);
            agent.setEndTime(LocalDateTime.now());
            onUpdate.run();
        }
        // The summary joins the streamed text of all steps and rounds with no separator; for
        // example, "Hi" then "There" gives "HiThere".
        record.setSummary(answer.toString());
    }

    /**
     * 模型：步骤的模型名称，其次计划的模型ID，最后默认模型
     */
    private AiModelConfigEntity resolveModel(Step step, Plan plan) {
        // Example: if the step's name matches no config and the plan's modelId is 7, config 7 is
        // used; if that id is unknown too, the default config is used.
        AiModelConfigEntity config = aiModelConfigService.getModelConfigByName(step.getModelName());
        if (config == null && plan.getModelId() != null) {
            config = aiModelConfigService.getModelConfigById(plan.getModelId());
        }
        return config != null ? config : aiModelConfigService.getDefaultModelConfig();
    }

    /**
     * 步骤选择的工具（子计划嵌套过深时不再提供工具）
     */
    private Map<String, ToolCallBackContext> selectTools(Step step, Plan plan, int planDepth, String conversationId) {
        // No selected keys, or a depth at or beyond MAX_PLAN_DEPTH, returns an immutable empty
        // map, so the step is offered no tools.
        if (step.getSelectedToolKeys() == null || step.getSelectedToolKeys().isEmpty() || planDepth >= MAX_PLAN_DEPTH) {
            return Map.of();
        }
        Map<String, ToolCallBackContext> tools = planningFactory.toolCallbackMap(plan.getPlanTemplateId(),
                plan.getPlanTemplateId(), conversationId, "", plan.getProjectId());
        // retainAll on the key set removes unselected entries from the map itself, so the
        // factory's map must be modifiable; a selected key the factory does not offer is simply
        // absent.
        tools.keySet().retainAll(step.getSelectedToolKeys());
        return tools;
    }

    /**
     * Turns the callback-based streaming API into a blocking call: tokens are forwarded as they
     * arrive, and the method waits for the complete response.
     */
    private AiMessage chat(StreamingChatModel model, ChatRequest request, Consumer<String> onToken) throws Exception {
        CompletableFuture<ChatResponse> done = new CompletableFuture<>();
        model.chat(request, new StreamingChatResponseHandler() {
            @Override
            public void onPartialResponse(String token) {
                onToken.accept(token);
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                done.complete(response);
            }

            @Override
            public void onError(Throwable error) {
                done.completeExceptionally(error);
            }
        });
        try {
            // get() has no timeout, so a model that never calls either completion callback blocks
            // this step.
            return done.get().aiMessage();
        } catch (ExecutionException e) {
            // Unwraps the model's error so callers see the original exception; a cause that is not
            // an Exception, such as an Error, is rethrown inside its ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private String lastUserText(List<ChatMessage> messages) {
        // Scans backwards so the newest user message wins; user messages with several parts are
        // skipped, and null means no single-text user message was found.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) instanceof UserMessage && ((UserMessage) messages.get(i)).hasSingleText()) {
                return ((UserMessage) messages.get(i)).singleText();
            }
        }
        return null;
    }
}
