/*
 * Keeps an in-memory copy of the valid rows of lowcode_ai_models, keyed by id, along with a map
 * from model name to id and one chosen default config. refreshCache rebuilds all three under the
 * write lock. It runs once when the application is ready, again every five minutes, and on
 * forceRefresh. The lookup methods read under the read lock, so they wait out a rebuild and never
 * see cleared maps. The two maps and the lock are static and so are shared by every instance,
 * while the default config and the refresh time belong to each instance.
 */
package com.lorrorix.lowcode.ai.plan.service;

import com.lorrorix.lowcode.ai.enums.DefaultStatus;
import com.lorrorix.lowcode.ai.plan.entity.AiModelConfigEntity;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixListHandler;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * AI模型配置服务（缓存管理）
 * 提供默认模型配置的缓存管理和快速访问
 *
 * 说明：
 * 1. 配置缓存在内存中，启动时自动加载
 * 2. 支持定时刷新（默认5分钟）
 * 3. 支持手动刷新
 */
@Service
public class AiModelConfigService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AiModelConfigService.class);

    /**
     * 线程安全的缓存：Key=模型ID, Value=模型配置
     */
    private static final ConcurrentHashMap<Long, AiModelConfigEntity> CONFIG_CACHE = new ConcurrentHashMap<>();

    /**
     * 模型名称索引：Key=模型名称, Value=模型ID
     */
    private static final ConcurrentHashMap<String, Long> MODEL_NAME_INDEX = new ConcurrentHashMap<>();

    /**
     * 当前默认模型配置
     */
    private volatile AiModelConfigEntity defaultModelConfig;

    /**
     * 读写锁，确保并发安全
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();

    /**
     * 最后刷新时间
     */
    private volatile LocalDateTime lastRefreshTime;

    /**
     * 初始化：服务启动时加载缓存
     */
    @EventListener(ApplicationReadyEvent.class)
    public void init() {
        LOGGER.info("Initializing AI model configuration service...");
        // Until this runs after ApplicationReadyEvent, the maps are empty, so each lookup returns
        // null and findAll returns an empty list.
        refreshCache();
        LOGGER.info("AI model configuration service initialized successfully");
    }

    /**
     * 定时刷新缓存（每5分钟）
     */
    @Scheduled(fixedRate = 300000) // 5分钟 = 300秒 = 300000毫秒
    public void scheduledRefresh() {
        LOGGER.debug("Scheduled cache refresh triggered");
        refreshCache();
    }

    /**
     * 刷新缓存（加载全部有效配置）
     */
    public void refreshCache() {
        // Readers wait for the whole query and rebuild, because every lock-taking getter needs the
        // read lock.
        LOCK.writeLock().lock();
        try {
            LOGGER.info("Refreshing AI model configuration cache...");

            // 查询所有有效状态的模型配置（valid=0）
            DbEntity where = DbEntity.create("lowcode_ai_models");
            where.set("valid", 0);

            // The query runs before the maps are cleared, so if it throws, the catch below logs it
            // and the previous cache stays in use. The row order it returns decides which row
            // becomes the fallback default.
            List<DbEntity> results = DbClient.use().find(where, LorrorixListHandler.create(), null, null);

            // 清空旧缓存
            CONFIG_CACHE.clear();
            MODEL_NAME_INDEX.clear();
            // Clearing the default means a refresh that finds rows but flags none still picks a
            // fresh fallback below, rather than keeping the old one.
            defaultModelConfig = null;

            // On an empty result all three are left empty and lastRefreshTime is not updated, so
            // that time marks the last refresh that loaded rows.
            if (results == null || results.isEmpty()) {
                LOGGER.warn("No valid AI model configurations found in database");
                return;
            }

            // 加载新缓存
            for (DbEntity result : results) {
                // A row with no fields converts to null and is skipped. An exception thrown here
                // leaves the maps holding only the rows loaded before it.
                AiModelConfigEntity config = entityToAiModelConfig(result);
                if (config != null) {
                    // A repeated id replaces the earlier entry.
                    CONFIG_CACHE.put(config.getId(), config);

                    // 建立名称索引
                    if (config.getModelName() != null && !config.getModelName().trim().isEmpty()) {
                        // The name is stored untrimmed. A later row with the same name takes over
                        // the index entry, while both rows stay in CONFIG_CACHE by id.
                        MODEL_NAME_INDEX.put(config.getModelName(), config.getId());
                    }
                }

                // 设置默认模型（取 is_default=1 的配置，没有时取第一条）
                if (config != null && (defaultModelConfig == null || DefaultStatus.YES.getValue().equals(config.getIsDefault()))) {
                    // The first converted row becomes the default, and each later row whose
                    // isDefault equals DefaultStatus.YES replaces it, so the last flagged row
                    // wins. For example, rows A (not flagged), B (flagged) and C (flagged) give A,
                    // then B, then C as the default.
                    defaultModelConfig = config;
                    LOGGER.info("Default model set to: {} (id: {})", config.getModelName(), config.getId());
                }
            }

            lastRefreshTime = LocalDateTime.now();
            LOGGER.info("Cache refreshed successfully. Total configs: {}", CONFIG_CACHE.size());

            // 如果没有默认模型，记录警告
            if (defaultModelConfig == null) {
                // Any converted row becomes the default, so this is reached only when every row
                // converted to null.
                LOGGER.warn("No default model configured! Please set is_default={} for at least one model.",
                    DefaultStatus.YES.getValue());
            }

        } catch (Exception e) {
            LOGGER.error("Error refreshing AI model configuration cache", e);
        } finally {
            // Released in finally, so an exception in the query or the conversion never leaves
            // readers blocked.
            LOCK.writeLock().unlock();
        }
    }

    /**
     * 获取默认模型配置
     *
     * @return 默认模型配置，如果没有则返回null
     */
    public AiModelConfigEntity getDefaultModelConfig() {
        LOCK.readLock().lock();
        try {
            if (defaultModelConfig == null) {
                // Logs a warning on every call while no default exists.
                LOGGER.warn("No default model configuration available");
            }
            return defaultModelConfig;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 根据ID获取模型配置
     *
     * @param modelId 模型ID
     * @return 模型配置，如果不存在则返回null
     */
    public AiModelConfigEntity getModelConfigById(Long modelId) {
        LOCK.readLock().lock();
        try {
            // A null modelId makes ConcurrentHashMap.get throw NullPointerException instead of
            // returning null.
            return CONFIG_CACHE.get(modelId);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 根据模型名称获取模型配置
     *
     * @param modelName 模型名称
     * @return 模型配置，如果不存在则返回null
     */
    public AiModelConfigEntity getModelConfigByName(String modelName) {
        // Blank input returns null without taking the lock.
        if (modelName == null || modelName.trim().isEmpty()) {
            return null;
        }

        LOCK.readLock().lock();
        try {
            // This is an exact, case-sensitive match against the untrimmed stored name, so " gpt"
            // does not find a row stored as "gpt".
            Long modelId = MODEL_NAME_INDEX.get(modelName);
            if (modelId == null) {
                return null;
            }
            // Both lookups run under one read lock, so the id comes from the same refresh as the
            // config it points to.
            return CONFIG_CACHE.get(modelId);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 手动刷新缓存
     */
    public void forceRefresh() {
        LOGGER.info("Force refresh triggered");
        refreshCache();
    }

    /**
     * 获取最后刷新时间
     */
    public LocalDateTime getLastRefreshTime() {
        // Read without the lock. The field is volatile, so it holds the latest written value, and
        // it is null until a refresh loads rows.
        return lastRefreshTime;
    }

    /**
     * 获取缓存大小
     */
    public int getCacheSize() {
        LOCK.readLock().lock();
        try {
            return CONFIG_CACHE.size();
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 查询所有模型配置
     *
     * @return 所有模型配置列表
     */
    public List<AiModelConfigEntity> findAll() {
        LOCK.readLock().lock();
        try {
            // Each call returns a new list, so changing the list does not touch the cache, but the
            // elements are the cached objects themselves. Order follows map iteration, not
            // database order.
            return new ArrayList<>(CONFIG_CACHE.values());
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * DbEntity转AiModelConfigEntity
     *
     * @param entity DbEntity对象
     * @return AiModelConfigEntity对象
     */
    private AiModelConfigEntity entityToAiModelConfig(DbEntity entity) {
        // Returning null here makes refreshCache skip the row.
        if (entity == null || entity.isEmpty()) {
            return null;
        }

        AiModelConfigEntity config = new AiModelConfigEntity();
        config.setId(entity.getLong("id"));
        config.setBaseUrl(entity.getStr("baseUrl"));
        config.setApiKey(entity.getStr("apiKey"));
        config.setHeaders(entity.getStr("headers"));
        config.setModelName(entity.getStr("modelName"));
        config.setModelDescription(entity.getStr("modelDescription"));
        config.setType(entity.getStr("type"));
        config.setIsDefault(entity.getInt("isDefault"));
        // temperature, topP and timeout are set only when the column is non-null, leaving the
        // entity's own initial value otherwise. Every other field is set even when its column is
        // null.
        if (entity.get("temperature") != null) {
            config.setTemperature(entity.getBigDecimal("temperature"));
        }
        if (entity.get("topP") != null) {
            config.setTopP(entity.getBigDecimal("topP"));
        }
        config.setCompletionsPath(entity.getStr("completionsPath"));
        if (entity.get("timeout") != null) {
            config.setTimeout(entity.getInt("timeout"));
        }
        config.setCreateUser(entity.getLong("createUser"));
        config.setModifiedUser(entity.getLong("modifiedUser"));
        config.setValid(entity.getInt("valid"));

        // 转换时间字段
        Date gmtCreate = entity.getDate("gmtCreate");
        if (gmtCreate != null) {
            // Conversion uses the JVM default zone, so the same stored instant gives different
            // local times on servers in different zones.
            config.setGmtCreate(gmtCreate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        Date gmtModified = entity.getDate("gmtModified");
        if (gmtModified != null) {
            config.setGmtModified(gmtModified.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        return config;
    }
}
