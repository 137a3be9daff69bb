/*
 * Turns parsed method index entries into lowcode_base_module rows and writes them in a single
 * batch insert. CLASS nodes of the package tree supply a class-to-package-id lookup. A pre-pass
 * gives each method key a module code that is distinct within its overload group. Each PARSED
 * method then becomes a DbEntity whose id is the graph_store id supplied for its method key.
 * Methods with no graph_store id or no module code are logged and left out, and the sort value
 * counts only the rows actually built.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.dao.LowcodeBaseModuleDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.enums.PackageNodeType;
import com.lorrorix.visualization.model.PackageTreeNode;
import com.lorrorix.visualization.util.UrlPathConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从 method_index 推断批量创建 lowcode_base_module 记录。
 *
 * <p>模块编码规则：有 URL 时将 URL 转为下划线命名，否则用方法名；
 * 同一类中方法重载时追加数字后缀（_2, _3...），总长度上限 45 字符。</p>
 */
@Component
public class BaseModuleCreateManager {

    private static final Logger log = LoggerFactory.getLogger(BaseModuleCreateManager.class);

    private static final String TABLE_NAME = "lowcode_base_module";
    private static final String DEFAULT_CONF = "{\"serviceMode\":[0],\"isUpload\":false,\"isExport\":false}";
    /**
     * Upper bound on module_code length, applied both to plain codes and to a truncated base code
     * plus an overload suffix.
     */
    private static final int MAX_MODULE_CODE_LEN = 45;

    @Autowired
    private LowcodeBaseModuleDao lowcodeBaseModuleDao;

    /**
     * 批量创建模块记录。
     *
     * @param projectId     项目ID
     * @param userId        操作人ID
     * @param parseVersion  解析版本
     * @param methodIndexList 方法索引列表
     * @param packageTree   包结构树
     * @param graphStoreIdMap methodKey → graph_store ID 映射
     */
    public void batchCreateModules(Long projectId, Long userId, String parseVersion,
                                    List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
                                    PackageTreeNode packageTree,
                                    Map<String, Long> graphStoreIdMap) {

        // 1. 构建 fullClassName → packageId 映射（从包树中提取 CLASS 节点）
        Map<String, Long> classPackageIdMap = new HashMap<>();
        // A null tree leaves the map empty, so every package_id falls back to 0.
        if (packageTree != null) {
            collectClassPackageIds(packageTree, classPackageIdMap);
        }

        // 2. 只处理 PARSED 状态的方法
        List<LowcodeCodeVisualMethodIndexEntity> parsedMethods = methodIndexList.stream()
                .filter(idx -> "PARSED".equals(idx.getParseStatus()))
                .collect(Collectors.toList());

        // Returning here also skips the DAO call, so nothing is inserted when no entry is PARSED.
        if (parsedMethods.isEmpty()) {
            log.info("No parsed methods to create modules for, projectId={}", projectId);
            return;
        }

        // 3. 按 (fullClassName, methodName) 分组，检测重载
        Map<String, String> moduleCodeMap = buildModuleCodeMap(parsedMethods);

        // 4. 构建模块 DbEntity 列表
        Date now = new Date();
        int sort = 1;
        List<DbEntity> moduleRecords = new ArrayList<>(parsedMethods.size());

        for (LowcodeCodeVisualMethodIndexEntity idx : parsedMethods) {
            try {
                String methodKey = idx.getMethodKey();
                String fullClassName = idx.getFullClassName();

                // 获取 graph_store ID
                Long moduleId = graphStoreIdMap != null ? graphStoreIdMap.get(methodKey) : null;
                if (moduleId == null) {
                    log.warn("No graph_store ID found for methodKey={}, skip module creation", methodKey);
                    continue;
                }

                // 组装 module_description
                String description = buildDescription(idx.getMethodJavadoc(), methodKey);

                // module_type 判定
                int moduleType = (idx.getControllerMethodKey() != null && !idx.getControllerMethodKey().isEmpty()) ? 1 : 0;
                String requestMode = "POST";
                if (moduleType == 1 && idx.getEntryHttpMethod() != null && !idx.getEntryHttpMethod().isEmpty()) {
                    requestMode = idx.getEntryHttpMethod();
                }

                // 查找包 ID：优先用 controllerClassName，其次 fullClassName
                String packageLookupClass = (idx.getControllerClassName() != null && !idx.getControllerClassName().isEmpty())
                        ? idx.getControllerClassName() : fullClassName;
                // A class that is absent from the package tree is filed under package id 0.
                Long packageId = classPackageIdMap.getOrDefault(packageLookupClass, 0L);

                // module_code：从预计算 map 获取
                String moduleCode = moduleCodeMap.get(methodKey);
                if (moduleCode == null) {
                    log.warn("No moduleCode found for methodKey={}, skip module creation", methodKey);
                    continue;
                }

                // module_name is cut to 31 characters. Because sort advances only when a record is
                // built, skipped methods leave no gaps: if the second of three methods is skipped,
                // the rows get sort 1 and 2.
                DbEntity record = DbEntity.create(TABLE_NAME)
                        .set("id", moduleId)
                        .set("module_code", moduleCode)
                        .set("module_name", truncate(resolveModuleName(idx), 31))
                        .set("module_description", description)
                        .set("module_version", parseVersion)
                        .set("env", "daily")
                        .set("package_id", packageId)
                        .set("project_id", projectId)
                        .set("module_type", moduleType)
                        .set("request_mode", requestMode)
                        .set("is_login", 1)
                        .set("process_conf", "")
                        .set("valid", 0)
                        .set("gmt_create", now)
                        .set("gmt_modified", now)
                        .set("chart_url", "")
                        .set("create_user", userId)
                        .set("modified_user", userId)
                        .set("system_version", parseVersion)
                        .set("conf", DEFAULT_CONF)
                        .set("sort", sort++);

                moduleRecords.add(record);
            } catch (BizException e) {
                // A BizException while building one record drops only that method. Other exception
                // types propagate and abort the whole batch.
                log.error("Failed to create module record for methodKey={}", idx.getMethodKey(), e);
            }
        }

        log.info("Creating {} base module records for projectId={}", moduleRecords.size(), projectId);
        // All rows go in one call; this runs even when every method was skipped, in which case the
        // list passed is empty.
        lowcodeBaseModuleDao.batchInsert(moduleRecords);
        log.info("Created {} base module records for projectId={}", moduleRecords.size(), projectId);
    }

    // ── 包树递归收集类名→包ID映射 ──

    private void collectClassPackageIds(PackageTreeNode node, Map<String, Long> map) {
        // Walks the whole tree depth-first. Only CLASS nodes are recorded, keyed by full path, and
        // a later node with the same path overwrites the earlier id.
        if (node.getPackageType() == PackageNodeType.CLASS) {
            map.put(node.getFullPath(), node.getPackageId());
        }
        for (PackageTreeNode child : node.getChildren()) {
            collectClassPackageIds(child, map);
        }
    }

    // ── 构建模块编码映射 ──

    private Map<String, String> buildModuleCodeMap(List<LowcodeCodeVisualMethodIndexEntity> parsedMethods) {
        // Group key: fullClassName + "." + methodName
        Map<String, List<LowcodeCodeVisualMethodIndexEntity>> groups = new LinkedHashMap<>();
        for (LowcodeCodeVisualMethodIndexEntity idx : parsedMethods) {
            // Methods sharing a class and a name fall into one group whatever their signatures.
            // The LinkedHashMap keeps the groups in first-seen order.
            String groupKey = idx.getFullClassName() + "." + idx.getMethodName();
            groups.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(idx);
        }

        Map<String, String> moduleCodeMap = new HashMap<>();

        for (List<LowcodeCodeVisualMethodIndexEntity> group : groups.values()) {
            if (group.size() == 1) {
                // 无重载：无后缀
                LowcodeCodeVisualMethodIndexEntity idx = group.get(0);
                String code = truncate(resolveBaseCode(idx), MAX_MODULE_CODE_LEN);
                moduleCodeMap.put(idx.getMethodKey(), code);
            } else {
                // 有重载：按 methodSignature 排序，追加 _2, _3...（第1个无后缀）
                group.sort(Comparator.comparing(LowcodeCodeVisualMethodIndexEntity::getMethodSignature));
                // Sorting by methodSignature makes suffix assignment independent of input order.
                // Uppercase letters sort before lowercase, so given signatures "a(String)" and
                // "a(int)", "a(String)" keeps the bare code and "a(int)" gets "_2".
                for (int i = 0; i < group.size(); i++) {
                    LowcodeCodeVisualMethodIndexEntity idx = group.get(i);
                    String baseCode = resolveBaseCode(idx);
                    String code;
                    if (i == 0) {
                        code = baseCode;
                    } else {
                        // 先截断基础编码再追加后缀，保证各重载的编码不同
                        String suffix = "_" + (i + 1);
                        // For example, a 50-character base code with suffix "_3" is cut to 43
                        // characters before the suffix is added, giving exactly 45, so the suffix
                        // survives the final truncate.
                        code = truncate(baseCode, MAX_MODULE_CODE_LEN - suffix.length()) + suffix;
                    }
                    // Suffixed codes are already within 45 characters, so this truncate only
                    // shortens the unsuffixed first overload.
                    moduleCodeMap.put(idx.getMethodKey(), truncate(code, MAX_MODULE_CODE_LEN));
                }
            }
        }

        return moduleCodeMap;
    }

    // ── 模块描述组装 ──

    private String buildDescription(String javadoc, String methodKey) {
        // The description is the javadoc, a space and the method key, or the method key alone when
        // the javadoc is empty; either form is capped at 254 characters.
        String raw;
        if (javadoc != null && !javadoc.isEmpty()) {
            raw = javadoc + " " + methodKey;
        } else {
            raw = methodKey;
        }
        return truncate(raw, 254);
    }

    // ── 解析模块 URL/基础编码（无数字后缀） ──

    private String resolveBaseCode(LowcodeCodeVisualMethodIndexEntity idx) {
        // With an entry URL, the code is its underscore form from UrlPathConverter; otherwise it
        // is the bare method name.
        if (idx.getEntryUrl() != null && !idx.getEntryUrl().isEmpty()) {
            return UrlPathConverter.toUnderscoreName(idx.getEntryUrl());
        }
        return idx.getMethodName();
    }

    // ── 解析模块显示名称 ──

    private String resolveModuleName(LowcodeCodeVisualMethodIndexEntity idx) {
        // 优先用 controllerJavadoc
        if (idx.getControllerJavadoc() != null && !idx.getControllerJavadoc().isEmpty()) {
            // Display name priority is controller javadoc, then the underscored entry URL, then
            // the method name; the caller cuts the result to 31 characters.
            return idx.getControllerJavadoc();
        }
        // 其次用 entryUrl
        if (idx.getEntryUrl() != null && !idx.getEntryUrl().isEmpty()) {
            return UrlPathConverter.toUnderscoreName(idx.getEntryUrl());
        }
        return idx.getMethodName();
    }

    private String truncate(String value, int maxLen) {
        // Null becomes an empty string, so every caller gets non-null text. Length is counted in
        // UTF-16 chars.
        if (value == null) return "";
        return value.length() > maxLen ? value.substring(0, maxLen) : value;
    }
}
