/*
 * Caches the enabled edit version for each project and method key pair in a concurrent map, and
 * loads it from the DAO on a miss. getBinding reads through getEnabled and copies the entity into
 * a view object. refresh re-reads the version from the DAO and replaces the cached entry, while
 * evict removes the entry so the next read loads it again. Null lookups are cached as well, inside
 * a wrapper, so a method with no enabled version is not queried on every call.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.visualization.dao.LowcodeCodeVisualEditVersionDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.service.LowcodeCodeVisualRuntimeBindingService;
import com.lorrorix.visualization.vo.RuntimeBindingVO;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runtime binding service implementation with in-memory caching.
 * Cache key: projectId:methodKey
 */
@Service
public class LowcodeCodeVisualRuntimeBindingServiceImpl implements LowcodeCodeVisualRuntimeBindingService {

    private static final Logger log = LoggerFactory.getLogger(LowcodeCodeVisualRuntimeBindingServiceImpl.class);

    /** In-memory cache: key = "projectId:methodKey", value = enabled version entity */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    @Autowired
    private LowcodeCodeVisualEditVersionDao lowcodeCodeVisualEditVersionDao;

    @Override
    public LowcodeCodeVisualEditVersionEntity getEnabled(Long projectId, String methodKey) {
        // The key joins the two values with a colon. For example, projectId 7 and methodKey
        // "a.B#m" give "7:a.B#m". A null projectId becomes the text "null" through string
        // concatenation.
        String key = cacheKey(projectId, methodKey);
        CacheEntry entry = cache.get(key);
        // A non-null entry counts as a hit even when its version is null, which marks a cached "no
        // enabled version" result.
        if (entry != null) {
            return entry.version;
        }
        // Load under the key's lock, so an evict or refresh that runs meanwhile is not overwritten by an older read
        return cache.computeIfAbsent(key, k -> new CacheEntry(
                lowcodeCodeVisualEditVersionDao.findEnabledByMethodKey(projectId, methodKey))).version;
    }

    @Override
    public RuntimeBindingVO getBinding(Long projectId, String methodKey) {
        LowcodeCodeVisualEditVersionEntity enabled = getEnabled(projectId, methodKey);

        RuntimeBindingVO vo = new RuntimeBindingVO();
        vo.setProjectId(projectId);
        vo.setMethodKey(methodKey);

        // When there is no enabled version, only the ids and the false flag are set, and the
        // version, status and graph type fields stay unset.
        if (enabled != null) {
            vo.setHasEnabledVersion(true);
            vo.setEnabledEditedVersion(enabled.getEditedVersion());
            vo.setEditStatus(enabled.getEditStatus());
            vo.setGraphType(enabled.getGraphType());
        } else {
            vo.setHasEnabledVersion(false);
        }
        return vo;
    }

    @Override
    public void refresh(Long projectId, String methodKey) {
        String key = cacheKey(projectId, methodKey);
        // The DAO read happens outside any map lock. put then replaces the entry without checking
        // it, so whichever refresh finishes last decides the cached value.
        LowcodeCodeVisualEditVersionEntity version =
                lowcodeCodeVisualEditVersionDao.findEnabledByMethodKey(projectId, methodKey);
        cache.put(key, new CacheEntry(version));
        log.debug("Refreshed cache for key={}", key);
    }

    @Override
    public void evict(Long projectId, String methodKey) {
        String key = cacheKey(projectId, methodKey);
        // No DAO call happens here, and the next getEnabled for this key reloads from the DAO.
        cache.remove(key);
        log.debug("Evicted cache for key={}", key);
    }

    private String cacheKey(Long projectId, String methodKey) {
        return projectId + ":" + methodKey;
    }

    /** Simple wrapper to allow caching null results. */
    private static class CacheEntry {
        /**
         * This may be null, which records that the DAO found no enabled version for the key.
         */
        final LowcodeCodeVisualEditVersionEntity version;

        CacheEntry(LowcodeCodeVisualEditVersionEntity version) {
            this.version = version;
        }
    }
}
