package com.lorrorix.lowcode.ai.server.llm;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

/**
 * 工厂和缓存服务，用于创建和管理 LLM 模型实例。
 * 提供基于模型 ID 的模型的集中访问。
 */
public interface LlmService {

    /**
     * 获取用于聊天完成的默认 ChatLanguageModel。
     * 使用数据库中的默认配置。
     */
    ChatModel getDefaultChatModel();

    /**
     * 按 ID 获取特定的 ChatLanguageModel。
     * 如果此 ID 不存在，则回退到默认模型。
     *
     * @param modelId 模型配置的唯一标识符
     */
    ChatModel getChatModelById(Long modelId);

    /**
     * 获取用于流式聊天完成的默认 StreamingChatLanguageModel。
     * 使用数据库中的默认配置。
     */
    StreamingChatModel getDefaultStreamingChatModel();

    /**
     * 按 ID 获取特定的 StreamingChatLanguageModel。
     * 如果此 ID 不存在，则回退到默认模型。
     *
     * @param modelId 模型配置的唯一标识符
     */
    StreamingChatModel getStreamingChatModelById(Long modelId);

    /**
     * 清除 LLM 服务的所有缓存模型实例。
     * 这将强制下次模型访问时重新创建模型。
     * 通常在模型配置更改时调用。
     */
    void clearCache();

    /**
     * 获取缓存中模型实例的数量。
     * 对于调试和监控很有用。
     */
    int getCacheSize();
}
