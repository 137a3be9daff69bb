/*
 * Persists each project's package tree as one pretty-printed JSON file, named after the project
 * ID, in a configurable directory that defaults to a folder under the JVM temp directory. save
 * overwrites that file, load turns it back into a tree, and delete removes it. Errors are handled
 * differently by each method: save rethrows them, load turns them into null, and delete turns them
 * into false.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lorrorix.visualization.model.PackageTreeNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 包树文件存储管理器。
 * <p>将包树内存结构序列化为 JSON 文件持久化，后续查询直接从文件读取。</p>
 *
 */
@Slf4j
@Component
public class PackageTreeStoreManager {

    /** 树文件存储目录 */
    @Value("${lorrorix.visualization.package-tree.store-dir:#{systemProperties['java.io.tmpdir'] + '/lorrorix-package-tree'}}")
    private String storeDir;

    /** 树文件名前缀 */
    private static final String TREE_FILE_PREFIX = "package-tree-";
    /** 树文件后缀 */
    private static final String TREE_FILE_SUFFIX = ".json";

    /**
     * 构建树后序列化为 JSON 存储到文件。
     *
     * @param projectId   项目ID
     * @param tree        内存树结构
     */
    public void save(Long projectId, PackageTreeNode tree) {
        try {
            Path dir = Path.of(storeDir);
            // The directory is created on the first save, so load and delete on a fresh install
            // simply find no file.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            Path file = dir.resolve(fileName(projectId));

            // DisableCircularReferenceDetect makes fastjson write repeated objects out in full
            // instead of as "$ref" references, so the file stays plain nested JSON that load can
            // parse directly.
            String json = JSON.toJSONString(tree,
                    SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.PrettyFormat);
            // CREATE with TRUNCATE_EXISTING replaces any previous tree completely instead of
            // appending to it.
            Files.writeString(file, json, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            log.info("[PackageTree] saved to {}", file);
        } catch (IOException e) {
            log.error("[PackageTree] failed to save for projectId={}", projectId, e);
            // Save failures reach the caller as unchecked exceptions. load and delete, by
            // contrast, only log and return.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 从文件加载树。
     *
     * @param projectId   项目ID
     * @return 内存树结构，不存在返回 null
     */
    public PackageTreeNode load(Long projectId) {
        try {
            Path file = Path.of(storeDir).resolve(fileName(projectId));
            if (!Files.exists(file)) {
                log.info("[PackageTree] no tree file for projectId={}", projectId);
                return null;
            }

            String json = Files.readString(file, StandardCharsets.UTF_8);
            return JSON.parseObject(json, PackageTreeNode.class);
        } catch (Exception e) {
            log.error("[PackageTree] failed to load for projectId={}", projectId, e);
            return null;
        }
    }

    /**
     * 删除树文件。
     */
    public boolean delete(Long projectId) {
        try {
            Path file = Path.of(storeDir).resolve(fileName(projectId));
            // Returns false when there was no file to delete, and also on an I/O error.
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error("[PackageTree] failed to delete for projectId={}", projectId, e);
            return false;
        }
    }

    private String fileName(Long projectId) {
        // For example, project 42 maps to "package-tree-42.json". A null projectId gives
        // "package-tree-null.json".
        return TREE_FILE_PREFIX + projectId + TREE_FILE_SUFFIX;
    }
}
