package com.lorrorix.visualization.service;

import com.lorrorix.visualization.writeback.WriteBackResult;

/**
 * 回写（反向生成）服务
 */
public interface WriteBackService {

    /**
     * 执行回写。
     *
     * @param projectId       项目 ID
     * @param methodKey       方法标识
     * @param editedGraphJson 编辑后的 MethodFlowGraph JSON
     * @param userId          操作用户 ID
     * @return 回写结果
     */
    WriteBackResult executeWriteBack(Long projectId, String methodKey, String editedGraphJson, Long userId);
}
