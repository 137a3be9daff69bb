/*
 * Builds langchain4j chat models from database configuration records and caches them in a
 * concurrent map keyed by "default" or by "model_" plus the config ID. A lookup by ID that finds
 * no record caches nothing and falls back to the default model. A missing default record raises
 * IllegalStateException. Every build passes through the type switch and then the OpenAI-compatible
 * builder, so only the openai, azure and custom types are accepted. Clearing the cache makes the
 * next lookup read the database again.
 */
package com.lorrorix.lowcode.ai.server.llm;

import com.lorrorix.lowcode.ai.plan.entity.AiModelConfigEntity;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供具有动态模型选择的 ChatLanguageModel 实例。
 * 支持从数据库读取配置，并根据配置 ID 选择模型。
 */
public class ChatLanguageModelProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatLanguageModelProvider.class);

    private final AiModelConfigService aiModelConfigService;

    // 用于存储基于配置 ID 模型的缓存
    private final ConcurrentHashMap<String, ChatModel> modelCache = new ConcurrentHashMap<>();

    // 配置版本跟踪
    private volatile Long lastConfigVersion;

    public ChatLanguageModelProvider(AiModelConfigService aiModelConfigService) {
        this.aiModelConfigService = aiModelConfigService;
    }

    /**
     * 获取默认聊天模型。
     * 使用数据库中的默认配置。
     * <p>
     * 如果数据库中未找到默认配置，将抛出 IllegalStateException。
     * </p>
     */
    public ChatModel getDefaultModel() {
        // computeIfAbsent builds the default model at most once per cache lifetime. If
        // createDefaultModel throws, ConcurrentHashMap stores no entry, so the next call retries
        // the database lookup.
        return modelCache.computeIfAbsent("default", key -> createDefaultModel());
    }

    /**
     * 按 ID 获取特定的聊天模型。
     * 如果未在数据库中找到配置，则回退到默认模型。
     *
     * @param modelId 数据库中模型配置的 ID。
     */
    public ChatModel getModelById(Long modelId) {
        // A null ID never touches a per-ID entry and goes straight to the shared default entry.
        if (modelId == null) {
            return getDefaultModel();
        }

        // The default entry and the per-ID entries use separate keys. If the default config has ID
        // 3, "default" and "model_3" hold two distinct instances built from the same record.
        String cacheKey = "model_" + modelId;
        ChatModel model = modelCache.computeIfAbsent(cacheKey, key -> createModelById(modelId));
        // When createModelById returns null, no mapping is stored. An unknown ID such as 99 is
        // therefore queried again on every call, and each call answers with the default model.
        return model != null ? model : getDefaultModel();
    }

    /**
     * 清除模型缓存。
     * 在数据库配置更新时非常有用。
     */
    public void clearCache() {
        LOGGER.info("清除 ChatLanguageModel 缓存");
        // Instances that callers already hold stay usable. Only later lookups rebuild, and they
        // use the current database records.
        modelCache.clear();
        lastConfigVersion = null;
    }

    /**
     * 仅从数据库创建默认的 ChatLanguageModel。
     * 必须在 lowcode_ai_models 表中存在一个标记为 is_default=1 的配置。
     * <p>
     * 如果未找到配置，将抛出 IllegalStateException。
     * </p>
     */
    private ChatModel createDefaultModel() {
        LOGGER.info("创建默认的 ChatLanguageModel...");

        // 直接使用服务获取默认模型配置
        AiModelConfigEntity config = aiModelConfigService.getDefaultModelConfig();

        if (config == null) {
            String errorMsg = "数据库中未找到默认的 AI 模型配置。" +
                    "请在 lowcode_ai_models 表中插入一条 is_default=1 的记录。";
            LOGGER.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        LOGGER.info("使用数据库配置：model={}, id={}",
                config.getModelName(), config.getId());

        // 跟踪版本
        this.lastConfigVersion = config.getId();

        return createModelFromDatabaseConfig(config);
    }

    /**
     * 根据 ID 创建特定的 ChatLanguageModel。
     * 如果未找到配置，则返回 null（不缓存），由调用方回退到默认配置。
     */
    private ChatModel createModelById(Long modelId) {
        LOGGER.info("为 modelId: {} 创建 ChatLanguageModel", modelId);

        AiModelConfigEntity config = aiModelConfigService.getModelConfigById(modelId);

        if (config == null) {
            LOGGER.warn("未找到 id: {} 的模型配置，回退到默认模型", modelId);
            return null;
        }

        LOGGER.info("Using database configuration: model={}, id={}",
                config.getModelName(), config.getId());

        return createModelFromDatabaseConfig(config);
    }

    /**
     * 根据数据库配置创建适当的模型。
     * 根据数据库中存储的模型类型创建相应的模型实例。
     */
    private ChatModel createModelFromDatabaseConfig(AiModelConfigEntity config) {
        // Lower-casing makes the match case-insensitive, so "OpenAI" and "CUSTOM" both reach the
        // OpenAI-compatible builder.
        String modelType = config.getType().toLowerCase();

        switch (modelType) {
            case "openai":
            case "azure":
            case "custom":
                // 使用通用的 OpenAI 兼容构建器
                return createOpenAiChatModel(config);

            // Because this runs inside computeIfAbsent, the exception propagates to the caller and
            // no cache entry is stored for that key.
            default:
                throw new IllegalArgumentException(
                        "不支持的模型类型：" + config.getType() + "。支持的类型：openai, azure, custom");
        }
    }

    /**
     * 使用显式的每模型参数创建 OpenAI/兼容的 ChatLanguageModel。
     * 未配置有效超时时使用默认超时。
     */
    private ChatModel createOpenAiChatModel(AiModelConfigEntity config) {
        // 超时回退机制：先模型超时，再默认值
        int timeoutSeconds = (config.getTimeout() != null && config.getTimeout() > 0)
                ? config.getTimeout()
                : 180; // 默认 180 秒

        // timeoutSeconds is the configured value when it is positive and 180 otherwise. A null or
        // 0 gives 180 seconds, and 60 gives 60 seconds.
        OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder()
                .apiKey(config.getApiKey())
                .modelName(config.getModelName())
                .timeout(Duration.ofSeconds(timeoutSeconds));

        // 设置基础 URL（如果提供）- 移除尾随斜杠
        if (config.getBaseUrl() != null && !config.getBaseUrl().isEmpty()) {
            String baseUrl = config.getBaseUrl();
            // Only one trailing slash is removed: "api/v1/" becomes "api/v1", while "api/v1//"
            // becomes "api/v1/".
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            LOGGER.info("使用 base URL：{}", baseUrl);
            builder.baseUrl(baseUrl);
        }

        // Temperature and topP are set only when configured. Otherwise they stay unset on the
        // builder.
        if (config.getTemperature() != null) {
            builder.temperature(config.getTemperature().doubleValue());
        }

        if (config.getTopP() != null) {
            builder.topP(config.getTopP().doubleValue());
        }

        LOGGER.info("OpenAI 聊天模型创建成功，超时时间：{} 秒", timeoutSeconds);

        return builder.build();
    }

    /**
     * 获取缓存的模型数量。
     * 对于监控很有用。
     */
    public int getCacheSize() {
        // Counts the default entry plus each successfully built per-ID entry. Unknown IDs add
        // nothing because they are never stored.
        return modelCache.size();
    }
}
