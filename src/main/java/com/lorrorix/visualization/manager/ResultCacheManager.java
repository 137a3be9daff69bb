/*
 * Holds two independent in-memory string maps, one for subgraph ids and one for enabled version
 * info. Both are keyed by projectId and methodKey joined with a colon. Entries never expire and
 * the maps have no size limit; entries leave only through the evict methods, the per-project
 * clear, or the full clear. ConcurrentHashMap lets several threads read and write at the same
 * time.
 */
package com.lorrorix.visualization.manager;

import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 结果缓存管理器。
 * <p>在内存中缓存子图 ID 和启用版本信息，加速重复访问。</p>
 *
 */
@Slf4j
@Component
public class ResultCacheManager {

    /** 子图 ID 缓存：key=projectId:methodKey, value=subGraphId */
    private final ConcurrentHashMap<String, String> subGraphIdCache = new ConcurrentHashMap<>();

    /** 启用版本缓存：key=projectId:methodKey, value=versionInfo */
    private final ConcurrentHashMap<String, String> enabledVersionCache = new ConcurrentHashMap<>();

    /**
     * 生成缓存 key。
     */
    private String cacheKey(Long projectId, String methodKey) {
        // For example, project 7 and method key "a.B#m" give "7:a.B#m". A null projectId becomes
        // "null:".
        return projectId + ":" + methodKey;
    }

    /**
     * 获取子图 ID 缓存。
     */
    public String getSubGraphId(Long projectId, String methodKey) {
        // Returns null on a cache miss.
        return subGraphIdCache.get(cacheKey(projectId, methodKey));
    }

    /**
     * 设置子图 ID 缓存。
     */
    public void putSubGraphId(Long projectId, String methodKey, String subGraphId) {
        // ConcurrentHashMap rejects null values, so subGraphId must not be null. A later put for
        // the same key replaces the earlier value.
        subGraphIdCache.put(cacheKey(projectId, methodKey), subGraphId);
    }

    /**
     * 清除子图 ID 缓存。
     */
    public void evictSubGraphId(Long projectId, String methodKey) {
        subGraphIdCache.remove(cacheKey(projectId, methodKey));
    }

    /**
     * 获取启用版本信息缓存。
     */
    public String getEnabledVersionInfo(Long projectId, String methodKey) {
        return enabledVersionCache.get(cacheKey(projectId, methodKey));
    }

    /**
     * 设置启用版本信息缓存。
     */
    public void putEnabledVersionInfo(Long projectId, String methodKey, String versionInfo) {
        // As with subgraph ids, versionInfo must be non-null and replaces any earlier value.
        enabledVersionCache.put(cacheKey(projectId, methodKey), versionInfo);
    }

    /**
     * 清除启用版本信息缓存。
     */
    public void evictEnabledVersionInfo(Long projectId, String methodKey) {
        enabledVersionCache.remove(cacheKey(projectId, methodKey));
    }

    /**
     * 清除项目下所有缓存。
     */
    public void clearAllByProject(Long projectId) {
        // The trailing colon keeps project 1 from matching keys of project 12, because "12:x" does
        // not start with "1:".
        String prefix = projectId + ":";
        // removeIf on the key-set view removes the whole map entries, not just the keys.
        subGraphIdCache.keySet().removeIf(k -> k.startsWith(prefix));
        enabledVersionCache.keySet().removeIf(k -> k.startsWith(prefix));
        log.debug("Cleared all caches for projectId={}", projectId);
    }

    /**
     * 清除全部缓存。
     */
    public void clearAll() {
        subGraphIdCache.clear();
        enabledVersionCache.clear();
        log.debug("Cleared all result caches");
    }

    /**
     * 获取子图 ID 缓存大小。
     */
    public int getSubGraphCacheSize() {
        return subGraphIdCache.size();
    }

    /**
     * 获取启用版本缓存大小。
     */
    public int getEnabledVersionCacheSize() {
        return enabledVersionCache.size();
    }
}
