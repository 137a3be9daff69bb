/*
 * Returns the warning log entries of one parse task in a project.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.vo.WarningLogVO;

import java.util.List;

public interface LowcodeCodeVisualWarningLogService {

    List<WarningLogVO> listByTaskId(Long projectId, Long taskId);

}
