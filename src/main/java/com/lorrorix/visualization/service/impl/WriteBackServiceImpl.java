/*
 * Writes a canvas-edited method flow graph back to Java source. executeWriteBack runs a fixed
 * chain: it checks the inputs, loads the latest stored graph, parses both graphs, resolves the
 * paradigm level, validates the edit, reverse-translates, checks for source conflicts, writes the
 * files, stores a write-back record and triggers forward translation. Every failure before the
 * file write returns an error result and stops the chain. After the files are written, a failure
 * in the record or the re-translation only adds a warning. errorResult builds each failure result
 * with success false and an empty warning list.
 */
package com.lorrorix.visualization.service.impl;

import com.alibaba.fastjson.JSON;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualWriteBackRecordDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWriteBackRecordEntity;
import com.lorrorix.visualization.enums.ConflictType;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.manager.BidiTranslateManager;
import com.lorrorix.visualization.manager.ConflictDetectManager;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.service.WriteBackService;
import com.lorrorix.visualization.validator.CanvasEditValidator;
import com.lorrorix.visualization.validator.ValidationResult;
import com.lorrorix.visualization.writeback.WriteBackResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Orchestrates write-back execution.
 * <p>
 * Flow: params validation -> graph store lookup -> deserialize -> paradigm level resolve ->
 * canvas edit validation -> reverse translate -> conflict detection -> source file write ->
 * write-back record -> forward re-translate trigger.
 */
@Service
public class WriteBackServiceImpl implements WriteBackService {

    private static final Logger log = LoggerFactory.getLogger(WriteBackServiceImpl.class);

    @Resource
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;

    @Resource
    private CanvasEditValidator canvasEditValidator;

    @Resource
    private BidiTranslateManager bidiTranslateManager;

    @Resource
    private ConflictDetectManager conflictDetectManager;

    @Resource
    private LowcodeCodeVisualWriteBackRecordDao writeBackRecordDao;

    @Override
    public WriteBackResult executeWriteBack(Long projectId, String methodKey, String editedGraphJson, Long userId) {
        // 1. Validate params
        WriteBackResult paramError = validateParams(projectId, methodKey, editedGraphJson);
        // validateParams returns null when all inputs pass, so any non-null value is the error to
        // hand back.
        if (paramError != null) {
            return paramError;
        }

        // 2. Query original graph store entity (contains original graph JSON + paradigm level)
        LowcodeCodeVisualGraphStoreEntity graphStore = graphStoreDao.findLatestByMethodKey(projectId, methodKey);
        // The id and taskId of this stored graph are used later as the record's edit version id
        // and as the conflict base version.
        if (graphStore == null) {
            return errorResult("找不到方法对应的流程图, methodKey=" + methodKey);
        }

        // 3. Deserialize edited graph from frontend JSON
        MethodFlowGraph editedGraph;
        try {
            // Any parse exception becomes an error result carrying the exception message, before
            // any source is generated or touched.
            editedGraph = JSON.parseObject(editedGraphJson, MethodFlowGraph.class);
        } catch (Exception e) {
            log.error("Failed to deserialize editedGraphJson, methodKey={}", methodKey, e);
            return errorResult("editedGraphJson 反序列化失败: " + e.getMessage());
        }

        // 4. Deserialize original graph from stored graphModelJson
        MethodFlowGraph originalGraph;
        try {
            // The stored model JSON is parsed the same way as the edited graph, so a broken stored
            // graph also stops the chain here.
            originalGraph = JSON.parseObject(graphStore.getGraphModelJson(), MethodFlowGraph.class);
        } catch (Exception e) {
            log.error("Failed to deserialize original graphModelJson, methodKey={}", methodKey, e);
            return errorResult("原始 graphModelJson 反序列化失败: " + e.getMessage());
        }

        // 5. Resolve paradigm level: prefer editedGraph.paradigmLevel, fallback to graphStore.paradigmLevel
        ParadigmLevel level = resolveParadigmLevel(editedGraph, graphStore);
        // The level is null when neither graph carries a level, or when the stored text is not the
        // name of a ParadigmLevel constant.
        if (level == null) {
            return errorResult("无法确定方法的范式级别 (paradigmLevel)");
        }

        // 6. Canvas edit validation
        ValidationResult validationResult = canvasEditValidator.validate(editedGraph, originalGraph, level);
        // Validator errors are joined with "; ". For example, the errors ["a", "b"] produce the
        // message suffix "a; b".
        if (!validationResult.isPassed()) {
            return errorResult("画布编辑校验失败: " + String.join("; ", validationResult.getErrors()));
        }

        // 7. Execute reverse translate
        WriteBackResult result = bidiTranslateManager.reverseTranslate(projectId, methodKey, editedGraphJson);
        // reverseTranslate receives the raw edited JSON, not the parsed graph. Its failure result
        // is returned as it is, so its own error message reaches the caller.
        if (!result.isSuccess()) {
            return result;
        }

        // 8. Conflict detection
        // baseParseVersion: use the taskId of the graph store entity as the base version indicator
        String baseParseVersion = String.valueOf(graphStore.getTaskId());
        // String.valueOf turns the taskId into text. For example, taskId 42 gives "42", and a null
        // taskId gives "null".
        ConflictType conflictType = conflictDetectManager.detect(projectId, methodKey, baseParseVersion);
        // A breaking change stops the chain before any file is written.
        if (conflictType == ConflictType.BREAKING_CHANGE) {
            return errorResult("源码发生了破坏性变更，无法执行写回。请基于最新版本重新编辑。");
        }
        // A compatible change only adds a warning. The manager built this result, so its warning
        // list may be null and is created first. Any other conflict type continues with no
        // message.
        if (conflictType == ConflictType.COMPATIBLE_CHANGE) {
            // Warn but continue
            if (result.getWarnings() == null) {
                result.setWarnings(new ArrayList<>());
            }
            result.getWarnings().add("检测到源码有兼容性变更，写回结果可能需要人工检查。");
        }

        // 9. Write generated source to file
        String targetFilePath = result.getTargetFilePath();
        // When the path or the generated source is missing, no file is written, but the record and
        // forward translation steps still run.
        if (targetFilePath != null && result.getGeneratedSource() != null) {
            try {
                // Files.write with default options creates the target or truncates it. Parent
                // directories are not created for this main file, unlike the other sources below.
                Files.write(Paths.get(targetFilePath), result.getGeneratedSource().getBytes(StandardCharsets.UTF_8));
                // Each entry maps a file path to its content, and its parent directories are
                // created first. If an IOException occurs partway through, the files already
                // written stay as they are, and an error result is returned.
                for (Map.Entry<String, String> other : result.getOtherSources().entrySet()) {
                    Files.createDirectories(Paths.get(other.getKey()).getParent());
                    Files.write(Paths.get(other.getKey()), other.getValue().getBytes(StandardCharsets.UTF_8));
                }
                log.info("Source file written successfully: {}", targetFilePath);
            } catch (IOException e) {
                log.error("Failed to write source file: {}", targetFilePath, e);
                return errorResult("源文件写入失败: " + e.getMessage());
            }
        }

        // 10. Create write-back record
        try {
            LowcodeCodeVisualWriteBackRecordEntity record = new LowcodeCodeVisualWriteBackRecordEntity();
            record.setProjectId(projectId);
            record.setMethodKey(methodKey);
            record.setEditVersionId(graphStore.getId());
            // The write-back type stores the enum constant name of the resolved level.
            record.setWriteBackType(level.name());
            record.setSourceFilePath(targetFilePath);
            record.setGeneratedSource(result.getGeneratedSource());
            record.setDiffContent(result.getDiffPreview());
            record.setWriteBackStatus("SUCCESS");
            record.setOperator(userId);
            Date now = new Date();
            record.setGmtCreate(now);
            record.setGmtModified(now);
            record.setValid(0);
            writeBackRecordDao.insert(record);
            log.info("Write-back record created for methodKey={}", methodKey);
        } catch (Exception e) {
            // Any exception here leaves the result marked as successful, because the source files
            // are already written; the failure is reported only as a warning.
            log.error("Failed to create write-back record for methodKey={}", methodKey, e);
            // Don't fail the whole operation just because record creation failed
            if (result.getWarnings() == null) {
                result.setWarnings(new ArrayList<>());
            }
            result.getWarnings().add("写回记录创建失败: " + e.getMessage());
        }

        // 11. Trigger forward re-translation
        try {
            // This runs only after the file write and the record step. An exception here is turned
            // into a warning the same way as a record failure.
            bidiTranslateManager.forwardTranslate(projectId, methodKey);
        } catch (Exception e) {
            log.error("Failed to trigger forward re-translation for methodKey={}", methodKey, e);
            if (result.getWarnings() == null) {
                result.setWarnings(new ArrayList<>());
            }
            result.getWarnings().add("正向重翻译触发失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Resolve paradigm level: prefer from editedGraph, fallback to original graphStore entity.
     */
    private ParadigmLevel resolveParadigmLevel(MethodFlowGraph editedGraph, LowcodeCodeVisualGraphStoreEntity graphStore) {
        // A level on the edited graph takes precedence over the stored one.
        if (editedGraph != null && editedGraph.getParadigmLevel() != null) {
            return editedGraph.getParadigmLevel();
        }
        if (graphStore != null && graphStore.getParadigmLevel() != null) {
            try {
                // valueOf needs an exact, case-sensitive constant name. Unknown text is logged and
                // returns null, and the caller then turns that into an error.
                return ParadigmLevel.valueOf(graphStore.getParadigmLevel());
            } catch (IllegalArgumentException e) {
                log.warn("Unknown paradigmLevel in graphStore: {}", graphStore.getParadigmLevel());
                return null;
            }
        }
        return null;
    }

    /**
     * Validate required params.
     *
     * @return null if valid, error WriteBackResult otherwise
     */
    private WriteBackResult validateParams(Long projectId, String methodKey, String editedGraphJson) {
        // The checks run in order and return the first failure. Only null and empty strings are
        // rejected, so a methodKey made of spaces passes.
        if (projectId == null) {
            return errorResult("projectId 不能为空");
        }
        if (methodKey == null || methodKey.isEmpty()) {
            return errorResult("methodKey 不能为空");
        }
        if (editedGraphJson == null || editedGraphJson.isEmpty()) {
            return errorResult("editedGraphJson 不能为空");
        }
        return null;
    }

    /**
     * The warning list is always non-null here, so later code can add warnings without a null
     * check.
     */
    private WriteBackResult errorResult(String message) {
        WriteBackResult result = new WriteBackResult();
        result.setSuccess(false);
        result.setErrorMessage(message);
        result.setWarnings(new ArrayList<>());
        return result;
    }
}
