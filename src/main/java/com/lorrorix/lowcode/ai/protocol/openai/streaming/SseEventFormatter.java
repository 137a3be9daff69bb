package com.lorrorix.lowcode.ai.protocol.openai.streaming;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.lowcode.ai.protocol.openai.response.ChatCompletionChunk;
import com.lorrorix.lowcode.ai.protocol.openai.response.ChatCompletionChunkChoice;
import com.lorrorix.lowcode.ai.protocol.openai.response.ChatCompletionDelta;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSE 事件格式化器
 * 支持 Chat Completions 格式
 */
public class SseEventFormatter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SseEventFormatter.class);
    /**
     * A single shared mapper is used for all serialization. Jackson's ObjectMapper is thread-safe
     * for writing as long as it is not reconfigured after creation.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 创建 Chat Completions delta 事件数据
     * 
     * @param content 文本内容增量
     * @param role 角色（第一个事件可为 "assistant"，后续事件可用 null）
     * @param modelName 模型名称
     * @return ChatCompletionChunk 对象
     */
    public static ChatCompletionChunk createChatCompletionsDelta(String content, String role, String modelName) {
        // 生成 chat-completion ID（格式：chatcmpl-xxx，总长度 38 字符）
        String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "").substring(0, 29);
        // created is whole seconds since the epoch, not milliseconds.
        Long created = Instant.now().getEpochSecond();

        // 创建 delta 对象
        ChatCompletionDelta delta = new ChatCompletionDelta(role, content);

        // 创建 choice 对象
        ChatCompletionChunkChoice choice = new ChatCompletionChunkChoice(0, delta, null);

        // 创建完整的 chunk 对象
        return new ChatCompletionChunk(
                id,
                "chat.completion.chunk",
                created,
                modelName,
                List.of(choice)
        );
    }

    /**
     * 创建 Chat Completions done 事件数据
     * 
     * @param modelName 模型名称
     * @return ChatCompletionChunk 对象
     */
    public static ChatCompletionChunk createChatCompletionsDone(String modelName) {
        // 结束事件使用固定 ID
        String id = "chatcmpl-done";
        // Every done chunk shares this fixed id. The empty delta and finish_reason "stop" tell the
        // client the stream has ended.
        Long created = Instant.now().getEpochSecond();

        // 创建 delta 对象（done 事件没有 content）
        ChatCompletionDelta delta = new ChatCompletionDelta(null, null);

        // 创建 choice 对象
        ChatCompletionChunkChoice choice = new ChatCompletionChunkChoice(
                0,
                delta,
                "stop"  // finish_reason
        );

        // 创建完整的 chunk 对象
        return new ChatCompletionChunk(
                id,
                "chat.completion.chunk",
                created,
                modelName,
                List.of(choice)
        );
    }

    /**
     * 格式化 SSE 数据块（data: JSON\n\n）- Chat Completions 格式
     * 标准 SSE 格式：每个事件以 data: 开头，JSON 数据直接跟在后面
     * 
     * @param content 文本内容增量
     * @param role 角色（第一个事件可为 "assistant"，后续事件可用 null）
     * @param modelName 模型名称
     * @return 格式化的 SSE 数据块字符串
     */
    public static String formatChatCompletionsDelta(String content, String role, String modelName) {
        // Any failure is logged and an empty string is returned instead of an exception, so
        // callers must tolerate writing nothing for this chunk.
        try {
            // 构建完整的 OpenAI SSE 格式
            Map<String, Object> event = new HashMap<>();
            // A dashless UUID has 32 hex characters and the first 29 are kept. The id is therefore
            // 9 + 29 = 38 characters long and different on every call, even within one stream.
            event.put("id", "chatcmpl-" + UUID.randomUUID().toString().replace("-", "").substring(0, 29));
            event.put("object", "chat.completion.chunk");
            event.put("created", Instant.now().getEpochSecond());
            event.put("model", modelName);

            // 构建 choices 数组
            Map<String, Object> delta = new HashMap<>();
            // A null role is left out entirely rather than written as null, so only the chunk that
            // passes a role carries one.
            if (role != null) {
                delta.put("role", role);
            }
            // Null or empty content is left out, so a call with neither role nor content produces
            // "delta":{}.
            if (content != null && !content.isEmpty()) {
                delta.put("content", content);
            }

            Map<String, Object> choice = new HashMap<>();
            choice.put("index", 0);
            choice.put("delta", delta);
            // finish_reason is put in explicitly as null so the key still appears in the JSON.
            // Jackson writes null map values by default.
            choice.put("finish_reason", null);

            // List.of gives an immutable single-element list, which keeps the choice at index 0.
            event.put("choices", List.of(choice));

            // 标准 SSE 格式：data: JSON\n\n
            return "data: " + OBJECT_MAPPER.writeValueAsString(event) + "\n\n";
        } catch (Exception e) {
            LOGGER.error("Failed to format chat completion delta", e);
            return "";
        }
    }

    /**
     * 格式化结束事件 - Chat Completions 格式
     * 
     * @return SSE 事件字符串
     */
    public static String formatChatCompletionsDone() {
        // OpenAI SSE 格式：data: [DONE]\n\n
        return "data: [DONE]\n\n";
    }

    /**
     * 格式化响应创建事件
     * 
     * @param responseId 响应 ID
     * @return SSE 事件字符串
     */
    public static String formatResponseCreated(String responseId) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type", "response.created");
            data.put("response_id", responseId);
            data.put("created", Instant.now().getEpochSecond());

            // These events carry an "event:" line before the data, unlike the Chat Completions
            // chunks, which have only a data line.
            return formatEvent("response.created", data);
        } catch (Exception e) {
            LOGGER.error("Failed to format response.created event", e);
            return "";
        }
    }

    /**
     * 格式化输出文本增量事件
     * 
     * @param delta 文本增量
     * @return SSE 事件字符串
     */
    public static String formatResponseOutputTextDelta(String delta) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type", "response.output_text.delta");
            // A null delta is serialized as "delta":null rather than being left out.
            data.put("delta", delta);

            return formatEvent("response.output_text.delta", data);
        } catch (Exception e) {
            LOGGER.error("Failed to format response.output_text.delta event", e);
            return "";
        }
    }

    /**
     * 格式化响应完成事件
     * 
     * @param responseId 响应 ID
     * @return SSE 事件字符串
     */
    public static String formatResponseCompleted(String responseId) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("type", "response.completed");
            data.put("response_id", responseId);
            // The "completed" field holds epoch seconds, on the same scale as "created" in
            // formatResponseCreated.
            data.put("completed", Instant.now().getEpochSecond());

            return formatEvent("response.completed", data);
        } catch (Exception e) {
            LOGGER.error("Failed to format response.completed event", e);
            return "";
        }
    }

    /**
     * 格式化错误事件
     * 
     * @param message 错误消息
     * @param code 错误代码
     * @return SSE 事件字符串
     */
    public static String formatError(String message, String code) {
        try {
            Map<String, Object> error = new HashMap<>();
            error.put("message", message);
            error.put("type", "error");
            error.put("code", code);

            Map<String, Object> data = new HashMap<>();
            // The payload is nested under a single "error" key. The "type" inside it is always
            // "error".
            data.put("error", error);

            return formatEvent("error", data);
        } catch (Exception e) {
            LOGGER.error("Failed to format error event", e);
            return "";
        }
    }

    /**
     * 格式化 SSE 事件
     * 
     * @param eventType 事件类型
     * @param data 事件数据
     * @return SSE 事件字符串
     */
    private static String formatEvent(String eventType, Map<String, Object> data) {
        // Serialization errors are handled here and turned into "". The callers' own catch blocks
        // therefore only see failures that happen while building the map.
        try {
            return "event: " + eventType + "\n" +
                   "data: " + OBJECT_MAPPER.writeValueAsString(data) + "\n\n";
        } catch (Exception e) {
            LOGGER.error("Failed to format SSE event", e);
            return "";
        }
    }
}
