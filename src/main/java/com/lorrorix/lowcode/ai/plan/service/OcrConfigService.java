/*
 * Keeps an in-memory copy of the valid rows of lowcode_ai_ocr_config, keyed by id, along with a
 * map from provider to id and the flagged default config. refreshCache rebuilds everything under
 * the write lock when the application is ready, every five minutes and on forceRefresh, and the
 * getters read under the read lock. A config becomes the default only if it is flagged, with no
 * fallback. So no rows, or no flagged row, leaves the default null and is logged only at info or
 * debug level. The maps and lock are static and shared by all instances.
 */
package com.lorrorix.lowcode.ai.plan.service;

import com.lorrorix.lowcode.ai.enums.DefaultStatus;
import com.lorrorix.lowcode.ai.plan.entity.OcrConfigEntity;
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
 * OCR 配置服务（缓存管理）
 * 提供 OCR 配置的缓存管理和快速访问
 *
 * 说明：
 * 1. 配置缓存在内存中，启动时自动加载
 * 2. 支持定时刷新（默认5分钟）
 * 3. 支持手动刷新
 */
@Service
public class OcrConfigService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OcrConfigService.class);

    /**
     * 线程安全的缓存：Key=配置ID, Value=OCR配置
     */
    private static final ConcurrentHashMap<Long, OcrConfigEntity> CONFIG_CACHE = new ConcurrentHashMap<>();

    /**
     * 服务商索引：Key=服务商(provider), Value=配置ID
     */
    private static final ConcurrentHashMap<String, Long> PROVIDER_INDEX = new ConcurrentHashMap<>();

    /**
     * 当前默认 OCR 配置
     */
    private volatile OcrConfigEntity defaultOcrConfig;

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
        LOGGER.info("Initializing OCR configuration service...");
        // Until this runs, every lookup returns null and findAll returns an empty list.
        refreshCache();
        LOGGER.info("OCR configuration service initialized successfully");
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
        // Every getter except getLastRefreshTime waits here for the query and the rebuild to
        // finish.
        LOCK.writeLock().lock();
        try {
            LOGGER.info("Refreshing OCR configuration cache...");

            // 查询所有有效状态的 OCR 配置（valid=0）
            DbEntity where = DbEntity.create("lowcode_ai_ocr_config");
            where.set("valid", 0);

            // The query runs before the maps are cleared, so a failed query is logged below and
            // the previous configs stay cached.
            List<DbEntity> results = DbClient.use().find(where, LorrorixListHandler.create(), null, null);

            // 清空旧缓存
            CONFIG_CACHE.clear();
            PROVIDER_INDEX.clear();
            // Reset so a refresh with no flagged row leaves no default, rather than keeping one
            // from an earlier load.
            defaultOcrConfig = null;

            // Logged at info, not warn. lastRefreshTime is left as it was, so it marks the last
            // refresh that found rows.
            if (results == null || results.isEmpty()) {
                LOGGER.info("No valid OCR configurations found in database");
                return;
            }

            // 加载新缓存
            for (DbEntity result : results) {
                // Empty rows convert to null and are skipped. An exception here leaves only the
                // configs already loaded.
                OcrConfigEntity config = entityToOcrConfig(result);
                if (config != null) {
                    CONFIG_CACHE.put(config.getId(), config);

                    // 建立服务商索引
                    if (config.getProvider() != null && !config.getProvider().trim().isEmpty()) {
                        // When two rows share a provider, the index points at the later one, and
                        // both stay reachable by id.
                        PROVIDER_INDEX.put(config.getProvider(), config.getId());
                    }

                    // 设置默认 OCR
                    if (DefaultStatus.YES.getValue().equals(config.getIsDefault())) {
                        // Only rows with isDefault equal to DefaultStatus.YES qualify. If several
                        // are flagged, the last one in result order wins, and with none the
                        // default stays null.
                        defaultOcrConfig = config;
                        LOGGER.info("Default OCR set to: {} (id: {})", config.getProvider(), config.getId());
                    }
                }
            }

            // Set only after a load that reached this line, not on an empty result or an
            // exception.
            lastRefreshTime = LocalDateTime.now();
            LOGGER.info("Cache refreshed successfully. Total OCR configs: {}",
                CONFIG_CACHE.size());

        } catch (Exception e) {
            LOGGER.error("Error refreshing OCR configuration cache", e);
        } finally {
            // Unlocked in finally, so a failed refresh never leaves readers blocked.
            LOCK.writeLock().unlock();
        }
    }

    /**
     * 获取默认 OCR 配置
     * 注意：OCR 是可选配置，没有也是正常的
     *
     * @return 默认 OCR 配置，如果没有则返回null
     */
    public OcrConfigEntity getDefaultOcrConfig() {
        LOCK.readLock().lock();
        try {
            if (defaultOcrConfig == null) {
                // Debug rather than warn, since a missing default is expected here.
                LOGGER.debug("No default OCR configuration available");
            }
            return defaultOcrConfig;
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 根据服务商获取 OCR 配置
     *
     * @param provider 服务商
     * @return OCR 配置，如果不存在则返回null
     */
    public OcrConfigEntity getOcrConfigByProvider(String provider) {
        // Blank input returns null without taking the lock.
        if (provider == null || provider.trim().isEmpty()) {
            return null;
        }

        LOCK.readLock().lock();
        try {
            // This is an exact match on the untrimmed provider string stored at refresh, so case
            // and spaces must agree.
            Long configId = PROVIDER_INDEX.get(provider);
            if (configId == null) {
                return null;
            }
            return CONFIG_CACHE.get(configId);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * 根据ID获取 OCR 配置
     *
     * @param configId 配置ID
     * @return OCR 配置，如果不存在则返回null
     */
    public OcrConfigEntity getOcrConfigById(Long configId) {
        LOCK.readLock().lock();
        try {
            // A null configId makes ConcurrentHashMap.get throw NullPointerException.
            return CONFIG_CACHE.get(configId);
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
        // Read without the lock. It is volatile and null until a refresh loads rows.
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
     * 查询所有 OCR 配置
     *
     * @return 所有 OCR 配置列表
     */
    public List<OcrConfigEntity> findAll() {
        LOCK.readLock().lock();
        try {
            // The new list can be changed freely, but its elements are the cached objects
            // themselves.
            return new ArrayList<>(CONFIG_CACHE.values());
        } finally {
            LOCK.readLock().unlock();
        }
    }

    /**
     * DbEntity转OcrConfigEntity
     *
     * @param entity DbEntity对象
     * @return OcrConfigEntity对象
     */
    private OcrConfigEntity entityToOcrConfig(DbEntity entity) {
        // Returning null here makes refreshCache skip the row.
        if (entity == null || entity.isEmpty()) {
            return null;
        }

        OcrConfigEntity config = new OcrConfigEntity();
        config.setId(entity.getLong("id"));
        config.setProvider(entity.getStr("provider"));
        config.setAccessKeyId(entity.getStr("accessKeyId"));
        config.setAccessKeySecret(entity.getStr("accessKeySecret"));
        config.setEndpoint(entity.getStr("endpoint"));
        config.setIsDefault(entity.getInt("isDefault"));
        // timeout and maxRetry are set without a null check, unlike the model mapping, which sets
        // timeout only when present.
        config.setTimeout(entity.getInt("timeout"));
        config.setMaxRetry(entity.getInt("maxRetry"));
        config.setProjectId(entity.getLong("projectId"));
        config.setCreateUser(entity.getLong("createUser"));
        config.setModifiedUser(entity.getLong("modifiedUser"));
        config.setValid(entity.getInt("valid"));

        // 转换时间字段
        Date gmtCreate = entity.getDate("gmtCreate");
        if (gmtCreate != null) {
            // Conversion uses the JVM default zone, so the local time depends on the server's zone
            // setting.
            config.setGmtCreate(gmtCreate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        Date gmtModified = entity.getDate("gmtModified");
        if (gmtModified != null) {
            config.setGmtModified(gmtModified.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
        }

        return config;
    }
}
