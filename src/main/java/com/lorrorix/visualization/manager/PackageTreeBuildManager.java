package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.enums.PackageNodeType;
import com.lorrorix.visualization.model.PackageTreeNode;
import com.lorrorix.visualization.util.IdUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Package tree build manager.
 * <ul>
 *   <li>Structure: Project → Module (multi-module only) → JavaPackage* → Class</li>
 *   <li>Input: CONTROLLER + class-with-graph only, pruned bottom-up</li>
 *   <li>Module level omitted for single-module projects</li>
 *   <li>Package nodes are cached per module by package path</li>
 * </ul>
 */
@Component
public class PackageTreeBuildManager {

    private static final Logger log = LoggerFactory.getLogger(PackageTreeBuildManager.class);

    // ======================== Public API ========================

    /**
     * Build package tree (overload using graph list).
     */
    public PackageTreeNode buildTree(Long projectId, String projectName,
                                     List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
                                     List<LowcodeCodeVisualGraphStoreEntity> graphList) {
        // Class names come from the part of methodKey before the first '#'. Keys without '#'
        // contribute nothing.
        Set<String> classesWithGraphs = collectClassesWithGraphs(graphList);
        return buildTree(projectId, projectName, methodIndexList, classesWithGraphs);
    }

    /**
     * Build package tree.
     * 1. Filter methodIndexList to CONTROLLER layer only
     * 2. Filter to classes that have at least one graph (classesWithGraphs set)
     * 3. Build JavaPackage nesting: split fullClassName into packagePath + className
     * 4. Build in natural package hierarchy: Module → JavaPackage* → Class
     * 5. Prune bottom-up: remove non-class nodes without children
     * 6. Omit Module level if project has only one module
     */
    public PackageTreeNode buildTree(Long projectId, String projectName,
                                     List<LowcodeCodeVisualMethodIndexEntity> methodIndexList,
                                     Set<String> classesWithGraphs) {

        log.info("[PackageTree] classes with graphs: {}", classesWithGraphs.size());

        PackageTreeNode root = PackageTreeNode.project(generateId(), projectId, projectName);

        // Group methods by module (one pass through all methodIndexList)
        Map<String, List<LowcodeCodeVisualMethodIndexEntity>> byModule = new LinkedHashMap<>();
        for (LowcodeCodeVisualMethodIndexEntity idx : methodIndexList) {
            // Methods with no module name are grouped under "root".
            String mod = idx.getModuleName() != null ? idx.getModuleName() : "root";
            byModule.computeIfAbsent(mod, k -> new ArrayList<>()).add(idx);
        }

        AtomicInteger sortCounter = new AtomicInteger(0);
        // This is counted before the CONTROLLER/graph filter. A module with no matching classes
        // still turns on the Module level, and prune later removes that empty module node.
        boolean multiModule = (byModule.size() > 1);

        for (Map.Entry<String, List<LowcodeCodeVisualMethodIndexEntity>> moduleEntry : byModule.entrySet()) {
            String moduleName = moduleEntry.getKey();
            List<LowcodeCodeVisualMethodIndexEntity> moduleMethods = moduleEntry.getValue();

            PackageTreeNode moduleParent;
            if (multiModule) {
                PackageTreeNode moduleNode = PackageTreeNode.module(generateId(), projectId, moduleName);
                moduleNode.setSortNo(sortCounter.getAndIncrement());
                root.addChild(moduleNode);
                moduleParent = moduleNode;
            } else {
                moduleParent = root;
            }

            // Filter: CONTROLLER + class has graph
            Set<String> moduleClassesWithGraphs = new LinkedHashSet<>();
            Map<String, LowcodeCodeVisualMethodIndexEntity> classRepresentative = new LinkedHashMap<>();
            for (LowcodeCodeVisualMethodIndexEntity idx : moduleMethods) {
                String fullClassName = idx.getFullClassName();
                // Only CONTROLLER-layer methods of classes that have a graph make it into the
                // tree. The set removes duplicate classes from multiple methods.
                if ("CONTROLLER".equals(idx.getCodeLayer()) && classesWithGraphs.contains(fullClassName)) {
                    moduleClassesWithGraphs.add(fullClassName);
                    // The first method seen for each class is kept as its representative.
                    classRepresentative.putIfAbsent(fullClassName, idx);
                }
            }

            // Build: JavaPackage chain per class, then Class node
            buildPackageLevels(moduleParent, projectId, moduleName, moduleClassesWithGraphs, classRepresentative);
        }

        // Prune bottom-up: remove non-class nodes without children
        prune(root);

        log.info("[PackageTree] build complete, project={}", projectName);
        return root;
    }

    // ======================== Internal build ========================

    /**
     * Build package levels: split each fullClassName into packagePath + className,
     * ensure JavaPackage chain exists, insert Class node at the end.
     */
    private void buildPackageLevels(PackageTreeNode parent, Long projectId, String moduleName,
                                    Set<String> classesWithGraphs,
                                    Map<String, LowcodeCodeVisualMethodIndexEntity> classRepresentative) {
        // Cache: packagePath → PackageTreeNode
        Map<String, PackageTreeNode> packageCache = new LinkedHashMap<>();

        int sortNo = 0;
        for (String fullClassName : classesWithGraphs) {
            // Split fullClassName into packagePath and className
            int lastDot = fullClassName.lastIndexOf('.');
            // A name without a dot, or whose only dot is at index 0, has no package. Its class
            // node hangs directly under the module parent.
            String packagePath = (lastDot > 0) ? fullClassName.substring(0, lastDot) : "";
            String className = (lastDot > 0) ? fullClassName.substring(lastDot + 1) : fullClassName;

            // Ensure package chain exists
            PackageTreeNode packageNode = ensurePackagePath(parent, projectId, moduleName, packagePath, packageCache);

            // Create class node
            PackageTreeNode classNode = PackageTreeNode.clazz(generateId(), projectId, moduleName, className, fullClassName);
            // This counter runs across the whole module, not per package. For example, classes in
            // com.a and com.b numbered 0, 1, 2 keep that global insertion order.
            classNode.setSortNo(sortNo++);
            packageNode.addChild(classNode);
        }
    }

    /**
     * Ensure the package chain exists under parent.
     * Creates JavaPackage nodes as needed, with caching.
     *
     * @return the deepest JavaPackage node (or parent if packagePath is empty)
     */
    private PackageTreeNode ensurePackagePath(PackageTreeNode moduleParent, Long projectId, String moduleName,
                                              String packagePath, Map<String, PackageTreeNode> cache) {
        if (packagePath.isEmpty()) {
            return moduleParent;
        }

        // Fast path: already cached
        PackageTreeNode existing = cache.get(packagePath);
        // The cache is keyed by the full dotted path and is created per module call. The same
        // package in two modules therefore gets two separate nodes.
        if (existing != null) {
            return existing;
        }

        // Split and build level by level
        String[] segments = packagePath.split("\\.");
        PackageTreeNode current = moduleParent;
        StringBuilder pathBuilder = new StringBuilder();

        for (int i = 0; i < segments.length; i++) {
            if (pathBuilder.length() > 0) {
                pathBuilder.append(".");
            }
            pathBuilder.append(segments[i]);
            String currentPath = pathBuilder.toString();

            PackageTreeNode cached = cache.get(currentPath);
            if (cached != null) {
                current = cached;
            } else {
                PackageTreeNode pkgNode = PackageTreeNode.javaPackage(
                    generateId(), projectId, moduleName, segments[i], currentPath
                );
                // sortNo is the depth index, so sibling packages share it. For com.a and com.b,
                // both "a" and "b" get 1.
                pkgNode.setSortNo(i);
                current.addChild(pkgNode);
                cache.put(currentPath, pkgNode);
                current = pkgNode;
            }
        }

        return current;
    }

    /**
     * Collect set of fullClassName that have at least one graph in the list.
     */
    private Set<String> collectClassesWithGraphs(List<LowcodeCodeVisualGraphStoreEntity> graphList) {
        Set<String> result = new LinkedHashSet<>();
        for (LowcodeCodeVisualGraphStoreEntity graph : graphList) {
            String methodKey = graph.getMethodKey();
            if (methodKey != null && methodKey.contains("#")) {
                result.add(methodKey.substring(0, methodKey.indexOf('#')));
            }
        }
        return result;
    }

    /**
     * Prune bottom-up: remove non-class nodes (JavaPackage or Module) that have
     * no Class descendant. The root node itself is kept by the caller.
     */
    private boolean prune(PackageTreeNode node) {
        // The caller ignores the root's result, so the project node is returned even when
        // everything below it was pruned.
        if (node.getPackageType() == PackageNodeType.CLASS) {
            return true; // always keep class nodes
        }
        // The iterator's remove is used so children can be deleted while iterating without a
        // ConcurrentModificationException.
        Iterator<PackageTreeNode> it = node.getChildren().iterator();
        while (it.hasNext()) {
            PackageTreeNode child = it.next();
            if (!prune(child)) {
                it.remove();
            }
        }
        // Keep this node if it still has children
        return !node.getChildren().isEmpty();
    }

    private long generateId() {
        return IdUtil.nextId();
    }
}
