package com.lorrorix.visualization.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 项目扫描管理器。
 * <p>负责递归扫描项目目录，收集所有源码根目录下的 .java 文件列表。</p>
 *
 */
@Component
public class ProjectScanManager {

    /** 源码归档管理器 */
    @Autowired
    private SourceArchiveManager sourceArchiveManager;

    /**
     * 递归收集项目下所有 .java 文件。
     * <p>从源码根目录出发递归遍历，跳过被排除的目录。</p>
     *
     * @param projectRoot 项目根目录
     * @return .java 文件列表
     */
    public List<File> collectJavaFiles(File projectRoot) {
        // Files are grouped by source root, in the order listFiles returns them, which is
        // unspecified.
        List<File> javaFiles = new ArrayList<>();
        // 获取所有源码根目录
        List<File> sourceRoots = sourceArchiveManager.findSourceRoots(projectRoot);

        // 逐个源码根目录递归收集
        for (File sourceRoot : sourceRoots) {
            collectJavaFilesRecursive(sourceRoot, javaFiles);
        }

        return javaFiles;
    }

    /**
     * 递归遍历目录收集 .java 文件。
     *
     * @param dir   当前目录
     * @param result 结果列表
     */
    private void collectJavaFilesRecursive(File dir, List<File> result) {
        // 跳过被排除的目录
        if (dir == null || !dir.isDirectory() || sourceArchiveManager.shouldExclude(dir)) {
            return;
        }

        // listFiles returns null on an I/O error or missing permission. Such a directory is
        // skipped without a log entry.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(".java")) {
                result.add(child);
            } else if (child.isDirectory()) {
                // 递归子目录
                collectJavaFilesRecursive(child, result);
            }
        }
    }

    /**
     * 根据文件路径解析模块名。
     * <p>模块名通常为 src 上一级目录名，如 /project/pkg-one/src/main/java → pkg-one。</p>
     *
     * @param file        源码文件
     * @param projectRoot 项目根目录
     * @return 模块名
     */
    public String resolveModuleName(File file, File projectRoot) {
        String filePath = file.getAbsolutePath();
        String rootPath = projectRoot.getAbsolutePath();

        // 从文件路径提取模块名
        if (filePath.startsWith(rootPath)) {
            String relativePath = filePath.substring(rootPath.length() + 1);
            // 取 src 目录之前的相对路径作为模块名（按路径段匹配，模块名中含 src 时不截断）
            int srcIndex = relativePath.indexOf(File.separator + "src" + File.separator) + 1;
            if (srcIndex > 0) {
                return relativePath.substring(0, srcIndex - 1).replace(File.separatorChar, '/');
            }
            return "root";
        }

        return "unknown";
    }

    /**
     * 统计模块数量。
     *
     * @param projectRoot 项目根目录
     * @return 模块数量
     */
    public int countModules(File projectRoot) {
        // Each src/main/java directory found counts once. Nested modules count separately, and a
        // module without one is not counted.
        List<File> sourceRoots = sourceArchiveManager.findSourceRoots(projectRoot);
        // 源码根目录数量即为模块数量
        return sourceRoots.size();
    }
}
