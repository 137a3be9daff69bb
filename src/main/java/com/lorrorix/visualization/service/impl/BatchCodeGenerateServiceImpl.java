/*
 * Turns an uploaded .zip, .tar.gz or .tgz of JSON graph files into one in-memory ZIP of generated
 * Java sources. The upload is copied to a temp file and extracted by SourceArchiveManager, and
 * every .json found by a recursive walk is converted to a MethodFlowGraph and rendered by the
 * template strategy. Results are keyed by method key, regrouped per class by ClassFileGenerator
 * and turned into bytes by SkeletonGenerator under the project config. A bad JSON file is counted
 * and skipped; the temp file and extraction directory are removed in a finally block whether
 * generation succeeds or not.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.visualization.manager.SourceArchiveManager;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.service.BatchCodeGenerateService;
import com.lorrorix.visualization.writeback.CellsToFlowGraphConverter;
import com.lorrorix.visualization.writeback.ClassFileData;
import com.lorrorix.visualization.writeback.ClassFileGenerator;
import com.lorrorix.visualization.writeback.ProjectGenConfig;
import com.lorrorix.visualization.writeback.SkeletonGenerator;
import com.lorrorix.visualization.writeback.TemplateWriteBackStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 批量代码生成服务实现
 *
 * <p>完整链路：
 * <ol>
 *   <li>接收上传的压缩包文件</li>
 *   <li>解压到临时目录（调用 {@link SourceArchiveManager#extractArchive}）</li>
 *   <li>遍历所有 .json 文件</li>
 *   <li>逐个转换为 MethodFlowGraph（调用 {@link CellsToFlowGraphConverter#convert}）</li>
 *   <li>生成每个方法的类骨架代码（调用 {@link TemplateWriteBackStrategy#generateWithResult}）</li>
 *   <li>合并生成 ZIP 字节数组返回</li>
 * </ol>
 */
@Service
public class BatchCodeGenerateServiceImpl implements BatchCodeGenerateService {

    private static final Logger log = LoggerFactory.getLogger(BatchCodeGenerateServiceImpl.class);

    /**
     * The same manager both extracts the archive and later deletes the extraction directory, so
     * cleanup mirrors whatever it created.
     */
    @Resource
    private SourceArchiveManager sourceArchiveManager;

    @Resource
    private CellsToFlowGraphConverter cellsToFlowGraphConverter;

    @Resource
    private TemplateWriteBackStrategy templateWriteBackStrategy;

    @Override
    public byte[] batchGenerate(Long projectId, MultipartFile file) {
        // Passes a null config, which the three-argument form replaces with
        // ProjectGenConfig.defaults().
        return batchGenerate(projectId, file, null);
    }

    @Override
    public byte[] batchGenerate(Long projectId, MultipartFile file, ProjectGenConfig config) {
        // Checked before any temp file exists, so a rejected upload leaves nothing on disk.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        // 如果未传入配置，使用默认值
        ProjectGenConfig effectiveConfig = config != null ? config : ProjectGenConfig.defaults();

        String originalFilename = file.getOriginalFilename();
        // Runs outside the try: a blank name or an unsupported extension throws
        // IllegalArgumentException before a temp file is created, and the finally cleanup is never
        // entered.
        String archiveType = detectArchiveType(originalFilename);
        // Both start null so cleanup can tell how far the steps got; if saving the upload fails,
        // both stay null and cleanup does nothing.
        File tempFile = null;
        File extractDir = null;

        try {
            // ========== 保存上传文件到临时目录 ==========
            tempFile = saveTempFile(file, originalFilename);
            log.info("[projectId={}] Saved temp file: {}", projectId, tempFile.getAbsolutePath());

            // ========== 解压压缩包 ==========
            extractDir = sourceArchiveManager.extractArchive(tempFile, archiveType);
            log.info("[projectId={}] Extracted archive to: {}", projectId, extractDir.getAbsolutePath());

            // ========== 遍历所有 .json 文件 ==========
            Path rootPath = extractDir.toPath();
            List<Path> jsonFiles = scanJsonFiles(rootPath);
            log.info("[projectId={}] Found {} JSON files in archive", projectId, jsonFiles.size());

            // An archive with no .json files fails here; the exception passes through the
            // RuntimeException catch unchanged and cleanup still runs.
            if (jsonFiles.isEmpty()) {
                throw new RuntimeException("压缩包中未找到任何 .json 文件");
            }

            // ========== 逐个处理 JSON 文件 ==========
            // 使用 GenerationResult 承接所有生成结果（含原子方法）
            Map<String, TemplateWriteBackStrategy.GenerationResult> generationResults = new LinkedHashMap<>();
            // Only feeds the summary log; it does not decide whether the call fails.
            int failCount = 0;

            // Files are processed in the order the directory walk returned them, which also fixes
            // the insertion order of the result map.
            for (Path jsonPath : jsonFiles) {
                String fileName = jsonPath.getFileName().toString();
                try {
                    // 读取 JSON 内容
                    String jsonContent = Files.readString(jsonPath, StandardCharsets.UTF_8);

                    // 转换 JSON -> MethodFlowGraph
                    MethodFlowGraph graph = cellsToFlowGraphConverter.convert(jsonContent, fileName);

                    // 生成类骨架代码（含原子方法）
                    TemplateWriteBackStrategy.GenerationResult result =
                            templateWriteBackStrategy.generateWithResult(graph);

                    String methodKey = graph.getMethodKey();
                    // Keyed by method key: if two files yield the same key, the later result
                    // replaces the earlier one but keeps its original place in the LinkedHashMap,
                    // so the logged success count is the number of distinct keys, not of files
                    // that converted.
                    generationResults.put(methodKey, result);
                    log.info("[projectId={}] Successfully generated for: {} -> {} (serviceAtomics={}, daoAtomics={})",
                            projectId, fileName, methodKey,
                            result.getServiceAtomicMethods().size(),
                            result.getDaoAtomicMethods().size());

                } catch (Exception e) {
                    // 单个文件处理失败不中断批量处理
                    failCount++;
                    // Any exception from reading, converting or generating, runtime ones included,
                    // is caught here; only its message is logged, without a stack trace.
                    log.warn("[projectId={}] Failed to process JSON file: {}, reason: {}", projectId, fileName, e.getMessage());
                }
            }

            // ========== 检查是否有成功生成的结果 ==========
            if (generationResults.isEmpty()) {
                // Reached only when every file failed; for example, three JSON files that all
                // throw produce a message with count 3 and the project id.
                throw new RuntimeException(String.format(
                        "所有 %d 个 JSON 文件均转换失败，projectId=%d", jsonFiles.size(), projectId));
            }

            log.info("[projectId={}] Batch generate complete: {} succeeded, {} failed",
                    projectId, generationResults.size(), failCount);

            // ========== 按类分组并采集原子方法 ==========
            Map<String, ClassFileData> classFileMap = ClassFileGenerator.groupByClassWithAtomics(generationResults);
            List<ClassFileData> classFiles = new ArrayList<>(classFileMap.values());

            // ========== 生成骨架 + 原子方法代码 ==========
            SkeletonGenerator skeletonGenerator = new SkeletonGenerator();
            // A fresh generator is built on each call rather than injected, and its byte array is
            // returned as the ZIP.
            return skeletonGenerator.generate(classFiles, effectiveConfig);

        } catch (IllegalArgumentException e) {
            // The two runtime catches have the same effect: unchecked exceptions propagate as they
            // are, and only checked ones, such as IOException from saving or walking the tree, are
            // wrapped with the failure prefix and the original as cause.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("批量代码生成失败: " + e.getMessage(), e);
        } finally {
            // 清理临时文件和解压目录
            cleanup(tempFile, extractDir, projectId);
        }
    }

    /**
     * 根据文件名检测压缩包类型
     *
     * @param filename 文件名
     * @return 压缩包类型："zip" 或 "tar.gz"
     */
    private String detectArchiveType(String filename) {
        // A null or blank name, possible when the client sends no original filename, is rejected
        // before any extension check.
        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("文件名不能为空");
        }

        // Matching ignores case, so "Src.TGZ" maps to "tar.gz"; a plain ".gz" or ".tar" name falls
        // through to the error.
        String lower = filename.toLowerCase();
        if (lower.endsWith(".zip")) {
            return "zip";
        } else if (lower.endsWith(".tar.gz") || lower.endsWith(".tgz")) {
            return "tar.gz";
        } else {
            throw new IllegalArgumentException(
                    "不支持的压缩包类型: " + filename + "。仅支持 .zip, .tar.gz, .tgz");
        }
    }

    /**
     * 将 MultipartFile 保存到临时文件
     *
     * @param file             上传的文件
     * @param originalFilename 原始文件名（用于推断扩展名）
     * @return 临时文件
     */
    private File saveTempFile(MultipartFile file, String originalFilename) throws IOException {
        // The suffix keeps the archive extension on the temp file; ".tar.gz" is special-cased
        // because lastIndexOf('.') alone would give only ".gz". Since detectArchiveType has
        // already accepted the name, the suffix here is ".zip", ".tgz" or ".tar.gz", the first two
        // in the original letter case.
        String suffix = "";
        if (originalFilename != null) {
            String lower = originalFilename.toLowerCase();
            if (lower.endsWith(".tar.gz")) {
                suffix = ".tar.gz";
            } else if (lower.contains(".")) {
                suffix = originalFilename.substring(originalFilename.lastIndexOf('.'));
            }
        }

        // Created in the default temp directory with prefix "batch-gen-"; this file must be
        // deleted by cleanup.
        Path tempPath = Files.createTempFile("batch-gen-", suffix);
        try {
            // If the copy fails, the caller never receives the File and so cannot delete it; it is
            // removed here before the exception is rethrown.
            file.transferTo(tempPath.toFile());
        } catch (IOException e) {
            // 调用方拿不到文件，无法清理，这里删除
            Files.deleteIfExists(tempPath);
            throw e;
        }
        return tempPath.toFile();
    }

    /**
     * 递归扫描目录下所有 .json 文件
     *
     * @param rootDir 根目录
     * @return JSON 文件路径列表
     */
    private List<Path> scanJsonFiles(Path rootDir) throws IOException {
        List<Path> jsonFiles = new ArrayList<>();
        // The walk recurses into all subdirectories under the extraction root and collects regular
        // files only.
        Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // The extension test ignores case, so "A.JSON" is included.
                if (file.getFileName().toString().toLowerCase().endsWith(".json")) {
                    jsonFiles.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An unreadable entry is logged and skipped instead of aborting the whole walk.
                log.warn("Failed to visit file: {}", file, exc);
                return FileVisitResult.CONTINUE;
            }
        });
        return jsonFiles;
    }

    /**
     * 清理临时文件和解压目录
     *
     * @param tempFile   临时上传文件
     * @param extractDir 解压目录
     * @param projectId  项目 ID（用于日志）
     */
    private void cleanup(File tempFile, File extractDir, Long projectId) {
        // 删除临时上传文件
        if (tempFile != null && tempFile.exists()) {
            // A failed delete is only logged, so cleanup in the finally block never replaces the
            // exception that is already propagating.
            boolean deleted = tempFile.delete();
            if (!deleted) {
                log.warn("[projectId={}] Failed to delete temp file: {}", projectId, tempFile.getAbsolutePath());
            }
        }

        // 清理解压目录
        if (extractDir != null) {
            // Directory removal is left to the archive manager that created the directory.
            sourceArchiveManager.cleanupExtractDir(extractDir);
        }
    }
}
