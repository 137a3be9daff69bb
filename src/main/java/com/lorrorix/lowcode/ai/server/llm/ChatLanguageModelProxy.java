/*
 * Adapts the provider to the ChatModel interface, so callers can hold a single object while each
 * call fetches the provider's current default model. That default is cached, so a changed default
 * configuration takes effect only after the provider's cache is cleared. Per-ID models are never
 * used here.
 */
package com.lorrorix.lowcode.ai.server.llm;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;

import java.util.List;

/**
 * ChatLanguageModel 的代理包装器，支持运行时模型切换。
 * 此代理始终委托给当前活动的模型。
 */
public class ChatLanguageModelProxy implements ChatModel {

    private final ChatLanguageModelProvider provider;

    public ChatLanguageModelProxy(ChatLanguageModelProvider provider) {
        this.provider = provider;
    }

    /**
     * Each overload resolves the default model at call time, not at construction, so a cache clear
     * between two calls can switch the model that answers.
     */
    @Override
    public ChatResponse chat(ChatRequest request) {
        // 委托给当前活动的模型
        return provider.getDefaultModel().chat(request);
    }

    @Override
    public String chat(String userMessage) {
        return provider.getDefaultModel().chat(userMessage);
    }

    @Override
    public ChatResponse chat(List<ChatMessage> messages) {
        return provider.getDefaultModel().chat(messages);
    }

    @Override
    public ChatResponse chat(ChatMessage... messages) {
        return provider.getDefaultModel().chat(messages);
    }
}
