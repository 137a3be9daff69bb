/*
 * Writes and reads rows of the lowcode_code_visual_warning_log table, each carrying project, task
 * and method-key columns with a warning's stage, type, message, snippet and source lines. Inserts
 * put IdUtil ids onto the caller's entities, then map them through toDbEntity. The single finder
 * maps rows back through toEntity. A valid value of 0 marks live rows: softDeleteByProjectId sets
 * it to 1 and findByTaskId reads only rows at 0. Failures are logged and rethrown as
 * RuntimeException.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 解析警告日志表 DAO
 */
@Component
public class LowcodeCodeVisualWarningLogDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualWarningLogDao.class);

    private static final String TABLE_NAME = "lowcode_code_visual_warning_log";

    /**
     * The id is set on the caller's entity before mapping, so the row and the returned value
     * match. The entity keeps it even if the insert fails.
     */
    public Long insert(LowcodeCodeVisualWarningLogEntity entity) {
        try {
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert warning log error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Null or empty input does nothing. Entities are inserted one db.insert call at a time in list
     * order, each after receiving its own id. A throw stops the loop, leaving later entities
     * without new ids.
     */
    public void batchInsert(List<LowcodeCodeVisualWarningLogEntity> entities) {
        if (entities == null || entities.isEmpty()) return;
        try {
            DbClient db = DbClient.use();
            for (LowcodeCodeVisualWarningLogEntity entity : entities) {
                Long id = IdUtil.nextId();
                entity.setId(id);
                db.insert(toDbEntity(entity));
            }
        } catch (Exception e) {
            logger.error("batchInsert warning log error, size={}", entities.size(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the project's rows still at valid 0 are switched to 1, and no other column is written.
     */
    public void softDeleteByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            DbEntity record = DbEntity.create(TABLE_NAME).set("valid", 1);
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("valid", 0);
            db.update(record, where);
        } catch (Exception e) {
            logger.error("softDeleteByProjectId warning log error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches project_id and task_id together with valid 0, so a row of this task stored under a
     * different project is not returned. An empty result gives an empty list.
     */
    public List<LowcodeCodeVisualWarningLogEntity> findByTaskId(Long projectId, Long taskId) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("task_id", taskId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByTaskId warning log error, taskId={}", taskId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null row gives null. Camel-case keys are read here while toDbEntity writes snake-case
     * columns, so a new field must be added under both names.
     */
    private LowcodeCodeVisualWarningLogEntity toEntity(DbEntity de) {
        if (de == null) return null;
        LowcodeCodeVisualWarningLogEntity entity = new LowcodeCodeVisualWarningLogEntity();
        entity.setId(de.getLong("id"));
        entity.setProjectId(de.getLong("projectId"));
        entity.setTaskId(de.getLong("taskId"));
        entity.setMethodKey(de.getStr("methodKey"));
        entity.setGraphId(de.getStr("graphId"));
        entity.setWarningStage(de.getStr("warningStage"));
        entity.setWarningType(de.getStr("warningType"));
        entity.setWarningMessage(de.getStr("warningMessage"));
        entity.setCodeSnippet(de.getStr("codeSnippet"));
        entity.setFilePath(de.getStr("filePath"));
        entity.setStartLine(de.getInt("startLine"));
        entity.setEndLine(de.getInt("endLine"));
        entity.setCreateUser(de.getLong("createUser"));
        // A cast, not a conversion: null passes, and a non-Date value throws ClassCastException,
        // which findByTaskId wraps.
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setModifiedUser(de.getLong("modifiedUser"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Maps every field including id, so both insert paths set the id before calling it.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualWarningLogEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("task_id", entity.getTaskId())
                .set("method_key", entity.getMethodKey())
                .set("graph_id", entity.getGraphId())
                .set("warning_stage", entity.getWarningStage())
                .set("warning_type", entity.getWarningType())
                .set("warning_message", entity.getWarningMessage())
                .set("code_snippet", entity.getCodeSnippet())
                .set("file_path", entity.getFilePath())
                .set("start_line", entity.getStartLine())
                .set("end_line", entity.getEndLine())
                .set("create_user", entity.getCreateUser())
                .set("gmt_create", entity.getGmtCreate())
                .set("modified_user", entity.getModifiedUser())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
