package com.lorrorix.visualization.service;

import com.lorrorix.visualization.writeback.WriteBackResult;

/**
 * 回写（反向生成）服务
 */
public interface WriteBackService {

    /**
     * 执行回写。
     *
     * @param projectId   项目 ID
     * @param packageName 包名
     * @param className   类名
     * @param userId      操作用户 ID
     * @return 回写结果
     */
    WriteBackResult executeWriteBack(Long projectId, String packageName, String className, Long userId);
}
