/*
 * Per project and method key, returns the enabled edit version or its runtime binding, and
 * refreshes or evicts that binding; the edit-version service refreshes after publish or enable and
 * evicts after disable.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.vo.RuntimeBindingVO;

public interface LowcodeCodeVisualRuntimeBindingService {

    LowcodeCodeVisualEditVersionEntity getEnabled(Long projectId, String methodKey);

    RuntimeBindingVO getBinding(Long projectId, String methodKey);

    void refresh(Long projectId, String methodKey);

    void evict(Long projectId, String methodKey);

}
