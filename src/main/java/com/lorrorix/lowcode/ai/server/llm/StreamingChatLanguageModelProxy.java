/*
 * Adapts the streaming provider to the StreamingChatModel interface. Each call fetches the
 * provider's current default model and hands it the request and handler. The default is cached, so
 * a new default configuration is picked up only after the provider's cache is cleared. Per-ID
 * models are never reached through this proxy.
 */
package com.lorrorix.lowcode.ai.server.llm;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.List;

/**
 * StreamingChatLanguageModel 的代理包装器，支持运行时模型切换。
 * 此代理始终委托给当前活动的模型。
 */
public class StreamingChatLanguageModelProxy implements StreamingChatModel {

    private final StreamingChatLanguageModelProvider provider;

    public StreamingChatLanguageModelProxy(StreamingChatLanguageModelProvider provider) {
        this.provider = provider;
    }

    /**
     * The model is resolved on each call rather than at construction, so a cache clear between
     * calls changes which model streams to the handler.
     */
    @Override
    public void chat(ChatRequest request, StreamingChatResponseHandler handler) {
        // 委托给当前活动的模型
        provider.getDefaultModel().chat(request, handler);
    }

    @Override
    public void chat(String userMessage, StreamingChatResponseHandler handler) {
        provider.getDefaultModel().chat(userMessage, handler);
    }

    @Override
    public void chat(List<ChatMessage> messages, StreamingChatResponseHandler handler) {
        provider.getDefaultModel().chat(messages, handler);
    }
}
