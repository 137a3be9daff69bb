/*
 * Implements LlmService by forwarding each request to one of two providers: non-streaming lookups
 * go to the chat provider and streaming lookups go to the streaming provider. Each provider keeps
 * its own cache, so one config ID yields separate chat and streaming instances. Clearing and
 * counting cover both caches.
 */
package com.lorrorix.lowcode.ai.server.llm;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM 服务的具体实现。
 * 委托给现有的 Provider 实现，并在其上提供 LLM 服务层。
 */
public class LlmServiceImpl implements LlmService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LlmServiceImpl.class);

    private final ChatLanguageModelProvider chatModelProvider;
    private final StreamingChatLanguageModelProvider streamingChatModelProvider;

    /**
     * 用必需的 Provider 实现构造。
     */
    public LlmServiceImpl(
            ChatLanguageModelProvider chatModelProvider,
            StreamingChatLanguageModelProvider streamingChatModelProvider) {
        this.chatModelProvider = chatModelProvider;
        this.streamingChatModelProvider = streamingChatModelProvider;
        LOGGER.info("LlmServiceImpl initialized");
    }

    @Override
    public ChatModel getDefaultChatModel() {
        return chatModelProvider.getDefaultModel();
    }

    @Override
    public ChatModel getChatModelById(Long modelId) {
        return chatModelProvider.getModelById(modelId);
    }

    @Override
    public StreamingChatModel getDefaultStreamingChatModel() {
        return streamingChatModelProvider.getDefaultModel();
    }

    @Override
    public StreamingChatModel getStreamingChatModelById(Long modelId) {
        return streamingChatModelProvider.getModelById(modelId);
    }

    @Override
    public void clearCache() {
        LOGGER.info("Clearing LLM model cache");
        // Both caches are cleared, so a changed config cannot reach only one of the two model
        // kinds.
        chatModelProvider.clearCache();
        streamingChatModelProvider.clearCache();
    }

    @Override
    public int getCacheSize() {
        // Sum of both caches. A chat cache holding "default" and "model_5" plus a streaming cache
        // holding "default" gives 3.
        return chatModelProvider.getCacheSize() + streamingChatModelProvider.getCacheSize();
    }
}
