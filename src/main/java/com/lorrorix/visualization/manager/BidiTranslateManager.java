/*
 * Hosts the two directions of translation for a method's flow graph. forwardTranslate only
 * validates its arguments and logs. reverseTranslate deserialises an edited MethodFlowGraph and
 * settles its paradigm level, taken from the graph itself or else from the latest graph_store row
 * for the method. It then finds the method's source file through the method index and hands all
 * three to WriteBackEngine. Each failure before the write-back returns a WriteBackResult with
 * success false and a message instead of throwing.
 */
package com.lorrorix.visualization.manager;

import com.alibaba.fastjson.JSON;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.writeback.WriteBackEngine;
import com.lorrorix.visualization.writeback.WriteBackResult;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 双向翻译管理器。
 * <ul>
 *   <li>正向翻译 (forwardTranslate): 目前仅记录触发日志</li>
 *   <li>反向翻译 (reverseTranslate): 从编辑后的流程图生成源码修改并写回原文件</li>
 * </ul>
 */
@Component
public class BidiTranslateManager {

    private static final Logger log = LoggerFactory.getLogger(BidiTranslateManager.class);

    @Resource
    private WriteBackEngine writeBackEngine;

    @Resource
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;

    @Resource
    private LowcodeCodeVisualMethodIndexDao methodIndexDao;

    /**
     * 正向翻译：目前仅记录触发日志。
     *
     * @param projectId 项目ID
     * @param methodKey 方法标识
     */
    public void forwardTranslate(Long projectId, String methodKey) {
        // Null inputs are logged and ignored; valid inputs are only logged, so neither path
        // changes any state.
        if (projectId == null || methodKey == null) {
            log.warn("forwardTranslate called with null params, projectId={}, methodKey={}", projectId, methodKey);
            return;
        }
        log.info("forwardTranslate triggered for projectId={}, methodKey={}", projectId, methodKey);
    }

    /**
     * 反向翻译：从编辑后的流程图生成源码并写回原文件。
     *
     * @param projectId        项目ID
     * @param methodKey        方法标识
     * @param editedGraphJson  前端编辑后的 MethodFlowGraph JSON
     * @return WriteBackResult 写回结果
     */
    public WriteBackResult reverseTranslate(Long projectId, String methodKey, String editedGraphJson) {
        // Invalid input is reported through the result object rather than an exception, so callers
        // must inspect its success flag.
        if (projectId == null || methodKey == null || editedGraphJson == null) {
            WriteBackResult result = new WriteBackResult();
            result.setSuccess(false);
            result.setErrorMessage("reverseTranslate 参数不能为空");
            return result;
        }

        log.info("reverseTranslate started for projectId={}, methodKey={}", projectId, methodKey);

        // Deserialize the edited graph JSON
        MethodFlowGraph editedGraph;
        try {
            // Any fastjson parse failure is caught below and turned into a failed result carrying
            // the exception message.
            editedGraph = JSON.parseObject(editedGraphJson, MethodFlowGraph.class);
        } catch (Exception e) {
            log.error("Failed to deserialize editedGraphJson for methodKey={}", methodKey, e);
            WriteBackResult result = new WriteBackResult();
            result.setSuccess(false);
            result.setErrorMessage("editedGraphJson 反序列化失败: " + e.getMessage());
            return result;
        }

        // Determine paradigm level
        ParadigmLevel paradigmLevel = editedGraph.getParadigmLevel();
        // The level carried in the edited graph wins. The stored graph_store value is consulted
        // only when the edited JSON carries none.
        if (paradigmLevel == null) {
            // Try to load from graph_store
            LowcodeCodeVisualGraphStoreEntity graphStore = graphStoreDao.findLatestByMethodKey(projectId, methodKey);
            if (graphStore != null && graphStore.getParadigmLevel() != null) {
                try {
                    // The stored text must exactly match an enum constant name; any other value is
                    // logged and treated as absent, which leads to the failure below.
                    paradigmLevel = ParadigmLevel.valueOf(graphStore.getParadigmLevel());
                } catch (IllegalArgumentException e) {
                    log.warn("Unknown paradigmLevel in graphStore: {}", graphStore.getParadigmLevel());
                }
            }
        }

        if (paradigmLevel == null) {
            WriteBackResult result = new WriteBackResult();
            result.setSuccess(false);
            result.setErrorMessage("无法确定方法的范式级别 (paradigmLevel)");
            return result;
        }

        // Resolve the original source file path
        // 图所展示的方法（Controller 入口下的图展示的是 Service 方法）所在的文件
        String originalSourcePath = resolveSourcePath(projectId,
                editedGraph.getMethodKey() != null ? editedGraph.getMethodKey() : methodKey);
        // A missing method index row and a row with a null file path both end here as a failed
        // result.
        if (originalSourcePath == null) {
            WriteBackResult result = new WriteBackResult();
            result.setSuccess(false);
            result.setErrorMessage("无法找到方法对应的源文件路径, methodKey=" + methodKey);
            return result;
        }

        // Write back using the engine
        return writeBackEngine.writeBack(editedGraph, originalSourcePath, paradigmLevel);
    }

    private String resolveSourcePath(Long projectId, String methodKey) {
        // Looks up by project and method key and returns the stored file path unchanged.
        LowcodeCodeVisualMethodIndexEntity methodIndex = methodIndexDao.findByMethodKey(projectId, methodKey);
        if (methodIndex != null && methodIndex.getFilePath() != null) {
            return methodIndex.getFilePath();
        }
        log.warn("Cannot resolve source file path for methodKey={}", methodKey);
        return null;
    }
}
