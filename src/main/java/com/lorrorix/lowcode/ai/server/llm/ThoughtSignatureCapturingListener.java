package com.lorrorix.lowcode.ai.server.llm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于捕获 root-level thought_signature 的 LLM 响应的工具类。
 *
 * <p>此类使用 ThreadLocal 存储来临时存储从 ResponseCapturingAppender 中捕获的 JSON 响应，
 * 以便后续调用链路可以提取 thought_signature 字段。
 *
 */
public class ThoughtSignatureCapturingListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThoughtSignatureCapturingListener.class);

    /**
     * Holds one value per thread. A new capture overwrites the earlier one, and the value stays on
     * a pooled thread until clearLastResponse is called.
     */
    private static final ThreadLocal<String> LAST_RESPONSE = new ThreadLocal<>();

    /**
     * 存储捕获的响应以供后续提取使用。
     *
     * @param response 捕获的原始 JSON 响应
     */
    public static void captureResponse(String response) {
        // Null and blank strings are ignored, so any earlier value stays in place.
        if (response != null && !response.trim().isEmpty()) {
            LAST_RESPONSE.set(response);
            LOGGER.trace("Captured response of length: {}", response.length());
        }
    }

    /**
     * 获取最后捕获的响应。
     *
     * @return 最后捕获的响应，如果不存在则为 null
     */
    public static String getLastResponse() {
        return LAST_RESPONSE.get();
    }

    /**
     * 清除当前线程捕获的响应。
     */
    public static void clearLastResponse() {
        LAST_RESPONSE.remove();
    }

    /**
     * 检查当前线程是否存在捕获的响应。
     *
     * @return 如果存在捕获的响应，则为 true
     */
    public static boolean hasResponse() {
        return LAST_RESPONSE.get() != null;
    }
}
