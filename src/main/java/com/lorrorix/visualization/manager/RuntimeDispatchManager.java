/*
 * A thin pass-through that forwards enabled-version lookups and binding refreshes for a project's
 * method key to the runtime binding service. It adds no caching, validation or error handling of
 * its own.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.service.LowcodeCodeVisualRuntimeBindingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 运行时分发管理器。
 * <p>负责查询启用版本、刷新绑定关系。</p>
 *
 */
@Component
public class RuntimeDispatchManager {

    /** 运行时绑定服务 */
    @Autowired
    private LowcodeCodeVisualRuntimeBindingService runtimeBindingService;

    /**
     * 查询方法的启用版本。
     *
     * @param projectId 项目ID
     * @param methodKey 方法标识
     * @return 启用的编辑版本
     */
    public LowcodeCodeVisualEditVersionEntity findEnabledVersion(Long projectId, String methodKey) {
        // Returns whatever the binding service returns for this project and method key.
        return runtimeBindingService.getEnabled(projectId, methodKey);
    }

    /**
     * 刷新绑定关系。
     *
     * @param projectId 项目ID
     * @param methodKey 方法标识
     */
    public void refreshBinding(Long projectId, String methodKey) {
        runtimeBindingService.refresh(projectId, methodKey);
    }
}
