package com.lorrorix.lowcode.ai.server.llm;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义 Logback appender，用于拦截 langchain4j 日志消息
 * 并捕获包含 thought_signature 字段的 LLM 响应。
 *
 * <p>此 appender 监听来自 dev.langchain4j 包的日志消息，
 * 特别是那些包含 "Response:" 或 "response" 关键字的消息，这些消息记录了
 * LLM 响应。然后它提取 JSON 并检查 thought_signature 字段。
 *
 * <p>它只在找到 thought_signature 时捕获响应，允许后续处理
 * 在每个线程特定的存储中使用这些数据。
 *
 * @see ThoughtSignatureCapturingListener
 */
public class ResponseCapturingAppender extends AppenderBase<ILoggingEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseCapturingAppender.class);

    @Override
    protected void append(ILoggingEvent event) {
        // 过滤 dev.langchain4j 包中的日志消息
        String loggerName = event.getLoggerName();
        if (loggerName == null || !loggerName.contains("dev.langchain4j")) {
            return;
        }

        // 查找包含 "Response:" 或 "response" 关键字的消息
        String message = event.getFormattedMessage();
        // The match is case-sensitive: "Response:" needs its own check, because "response" does
        // not find it.
        if (message == null || (!message.contains("Response:") && !message.contains("response"))) {
            return;
        }

        // 从日志消息中提取 JSON
        String jsonResponse = extractJsonFromLog(message);

        // Only text mentioning thought_signature anywhere is kept, and it goes into the
        // ThreadLocal of the thread that logged the event.
        if (jsonResponse != null && jsonResponse.contains("thought_signature")) {
            // 捕获响应以供后处理
            ThoughtSignatureCapturingListener.captureResponse(jsonResponse);
            LOGGER.trace("Captured response with thought_signature from log");
        }
    }

    /**
     * 从日志消息中提取 JSON 字符串。
     * 查找第一个 '{' 和最后一个 '}' 以提取 JSON。
     *
     * @param logMessage 日志消息内容
     * @return 提取的 JSON 字符串，或未找到时返回 null
     */
    private String extractJsonFromLog(String logMessage) {
        if (logMessage == null) {
            return null;
        }

        int jsonStart = logMessage.indexOf('{');
        if (jsonStart == -1) {
            return null;
        }

        // The last '}' is used so nested objects stay whole; for x {"a":{}} y this returns
        // {"a":{}}. Text between two separate objects is also kept.
        int jsonEnd = logMessage.lastIndexOf('}');
        if (jsonEnd == -1 || jsonEnd <= jsonStart) {
            return null;
        }

        return logMessage.substring(jsonStart, jsonEnd + 1);
    }
}
