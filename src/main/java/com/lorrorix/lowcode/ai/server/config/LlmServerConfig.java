/*
 * Registers the LLM beans: both model providers read their configuration from
 * AiModelConfigService, LlmServiceImpl combines the blocking and streaming providers, and
 * conversation history lives in an in-process store. After construction it also attaches
 * ResponseCapturingAppender to the langchain4j logger, so that library's log events reach the
 * appender.
 */
package com.lorrorix.lowcode.ai.server.config;

import ch.qos.logback.classic.LoggerContext;

import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;
import com.lorrorix.lowcode.ai.server.core.ConversationStore;
import com.lorrorix.lowcode.ai.server.core.InMemoryConversationStore;
import com.lorrorix.lowcode.ai.server.llm.ChatLanguageModelProvider;
import com.lorrorix.lowcode.ai.server.llm.LlmService;
import com.lorrorix.lowcode.ai.server.llm.LlmServiceImpl;
import com.lorrorix.lowcode.ai.server.llm.ResponseCapturingAppender;
import com.lorrorix.lowcode.ai.server.llm.StreamingChatLanguageModelProvider;

import javax.annotation.PostConstruct;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * LLM 服务的 Bean 配置
 */
@Configuration
public class LlmServerConfig {

    @Bean
    public ChatLanguageModelProvider chatLanguageModelProvider(AiModelConfigService aiModelConfigService) {
        return new ChatLanguageModelProvider(aiModelConfigService);
    }

    @Bean
    public StreamingChatLanguageModelProvider streamingChatLanguageModelProvider(AiModelConfigService aiModelConfigService) {
        return new StreamingChatLanguageModelProvider(aiModelConfigService);
    }

    @Bean
    public LlmService llmService(ChatLanguageModelProvider chatLanguageModelProvider,
                                 StreamingChatLanguageModelProvider streamingChatLanguageModelProvider) {
        return new LlmServiceImpl(chatLanguageModelProvider, streamingChatLanguageModelProvider);
    }

    @Bean
    public ConversationStore conversationStore() {
        // History is held in memory only, so it is lost on restart and not shared between
        // application instances.
        return new InMemoryConversationStore();
    }

    /**
     * 在 dev.langchain4j 日志上注册 ResponseCapturingAppender
     */
    @PostConstruct
    public void registerResponseCapturingAppender() {
        // Skips registration when SLF4J is not backed by Logback, avoiding a ClassCastException on
        // the cast below.
        if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
            return;
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ResponseCapturingAppender appender = new ResponseCapturingAppender();
        // The appender needs its context and must be started before it is attached, otherwise
        // Logback does not pass events to it.
        appender.setContext(context);
        appender.setName("RESPONSE_CAPTURING");
        appender.start();
        // Attached to the dev.langchain4j logger, it receives that logger's events and, by
        // default, those of its child loggers, subject to their levels.
        context.getLogger("dev.langchain4j").addAppender(appender);
    }
}
