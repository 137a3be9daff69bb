/*
 * Reads the warning log rows for one task in a project and turns each row into a view object.
 * listByTaskId takes the DAO result in order and sends every entity through toVO. A null DAO
 * result is replaced by an empty list, so this method returns a list in both cases and never null.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.visualization.dao.LowcodeCodeVisualWarningLogDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.service.LowcodeCodeVisualWarningLogService;
import com.lorrorix.visualization.vo.WarningLogVO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LowcodeCodeVisualWarningLogServiceImpl implements LowcodeCodeVisualWarningLogService {

    private static final Logger log = LoggerFactory.getLogger(LowcodeCodeVisualWarningLogServiceImpl.class);

    @Autowired
    private LowcodeCodeVisualWarningLogDao lowcodeCodeVisualWarningLogDao;

    @Override
    public List<WarningLogVO> listByTaskId(Long projectId, Long taskId) {
        List<LowcodeCodeVisualWarningLogEntity> entities = lowcodeCodeVisualWarningLogDao.findByTaskId(projectId, taskId);
        // This guard is needed because streaming a null list would throw. An empty but non-null
        // DAO list maps to an empty result anyway.
        if (entities == null) {
            return new ArrayList<>();
        }
        return entities.stream().map(this::toVO).collect(Collectors.toList());
    }

    /**
     * Each field is copied one to one with no conversion or defaults, so a field that is null in
     * the entity stays null in the view object.
     */
    private WarningLogVO toVO(LowcodeCodeVisualWarningLogEntity entity) {
        WarningLogVO vo = new WarningLogVO();
        vo.setId(entity.getId());
        vo.setProjectId(entity.getProjectId());
        vo.setTaskId(entity.getTaskId());
        vo.setMethodKey(entity.getMethodKey());
        vo.setGraphId(entity.getGraphId());
        vo.setWarningStage(entity.getWarningStage());
        vo.setWarningType(entity.getWarningType());
        vo.setWarningMessage(entity.getWarningMessage());
        vo.setCodeSnippet(entity.getCodeSnippet());
        vo.setFilePath(entity.getFilePath());
        vo.setStartLine(entity.getStartLine());
        vo.setEndLine(entity.getEndLine());
        vo.setGmtCreate(entity.getGmtCreate());
        return vo;
    }
}
