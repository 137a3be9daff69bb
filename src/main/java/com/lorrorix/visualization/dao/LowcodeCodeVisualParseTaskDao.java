/*
 * Persists and looks up rows of the lowcode_code_visual_parse_task table through DbClient and
 * DbEntity, one row per parse task with its status, counters and error text. insert gives the
 * caller's entity a fresh IdUtil id before writing it, and update rewrites the whole mapped row
 * for that id. Lookups by id or task_no carry no valid condition and so also return soft-deleted
 * tasks. findByProjectId and softDeleteByProjectId act only on rows with valid 0. Every failure is
 * logged and rethrown wrapped in a RuntimeException.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualParseTaskEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 解析任务表 DAO
 */
@Component
public class LowcodeCodeVisualParseTaskDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualParseTaskDao.class);

    private static final String TABLE_NAME = "lowcode_code_visual_parse_task";

    /**
     * The generated id is set on the caller's entity before mapping, so the row and the return
     * value share it. The entity keeps the id even if the insert throws.
     */
    public Long insert(LowcodeCodeVisualParseTaskEntity entity) {
        try {
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert parse task error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs an entity whose id is set, such as the one insert assigns. The record is the full
     * toDbEntity mapping, so task_status, the counters, gmt_create and valid are all set from the
     * entity as it stands. The condition is id alone, so a soft-deleted task is updated too.
     */
    public void update(LowcodeCodeVisualParseTaskEntity entity) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", entity.getId());
            db.update(toDbEntity(entity), where);
        } catch (Exception e) {
            logger.error("update parse task error, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches on id without a valid condition, so a soft-deleted task is still returned. A null or
     * empty result gives null, and with several matches only the first one returned is used.
     */
    public LowcodeCodeVisualParseTaskEntity findById(Long id) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", id);
            List<DbEntity> list = db.find(null, where);
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findById parse task error, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the findById pattern on task_no: no valid filter, null when nothing matches, and
     * only the first row used if task_no repeats.
     */
    public LowcodeCodeVisualParseTaskEntity findByTaskNo(String taskNo) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("task_no", taskNo);
            List<DbEntity> list = db.find(null, where);
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findByTaskNo parse task error, taskNo={}", taskNo, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets valid to 1 on the project's live tasks only. The record holds just valid, so status,
     * counters and gmt_modified keep their values.
     */
    public void softDeleteByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            DbEntity record = DbEntity.create(TABLE_NAME).set("valid", 1);
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("valid", 0);
            db.update(record, where);
        } catch (Exception e) {
            logger.error("softDeleteByProjectId parse task error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists only the project's live tasks (valid 0), in the order find returns them; an empty
     * result gives an empty list.
     */
    public List<LowcodeCodeVisualParseTaskEntity> findByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByProjectId parse task error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null row gives null, which lets findById and findByTaskNo return null for no match. Keys
     * are camel-case here and snake-case in toDbEntity, so each field appears under a different
     * name in the two mappings.
     */
    private LowcodeCodeVisualParseTaskEntity toEntity(DbEntity de) {
        if (de == null) return null;
        LowcodeCodeVisualParseTaskEntity entity = new LowcodeCodeVisualParseTaskEntity();
        entity.setId(de.getLong("id"));
        entity.setProjectId(de.getLong("projectId"));
        entity.setTaskNo(de.getStr("taskNo"));
        entity.setProjectName(de.getStr("projectName"));
        entity.setArchiveName(de.getStr("archiveName"));
        entity.setArchiveType(de.getStr("archiveType"));
        entity.setSourceRootPath(de.getStr("sourceRootPath"));
        entity.setTaskStatus(de.getStr("taskStatus"));
        entity.setTotalModuleCount(de.getInt("totalModuleCount"));
        entity.setTotalFileCount(de.getInt("totalFileCount"));
        entity.setTotalMethodCount(de.getInt("totalMethodCount"));
        entity.setTranslatedMethodCount(de.getInt("translatedMethodCount"));
        entity.setReusedMethodCount(de.getInt("reusedMethodCount"));
        entity.setWarningCount(de.getInt("warningCount"));
        entity.setErrorMessage(de.getStr("errorMessage"));
        entity.setParseVersion(de.getStr("parseVersion"));
        entity.setCreateUser(de.getLong("createUser"));
        // A null timestamp stays null; a stored value that is not a Date throws
        // ClassCastException, which the calling finder wraps.
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setModifiedUser(de.getLong("modifiedUser"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Maps every field, id and valid included, so one record shape serves both insert and the
     * whole-row update.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualParseTaskEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("task_no", entity.getTaskNo())
                .set("project_name", entity.getProjectName())
                .set("archive_name", entity.getArchiveName())
                .set("archive_type", entity.getArchiveType())
                .set("source_root_path", entity.getSourceRootPath())
                .set("task_status", entity.getTaskStatus())
                .set("total_module_count", entity.getTotalModuleCount())
                .set("total_file_count", entity.getTotalFileCount())
                .set("total_method_count", entity.getTotalMethodCount())
                .set("translated_method_count", entity.getTranslatedMethodCount())
                .set("reused_method_count", entity.getReusedMethodCount())
                .set("warning_count", entity.getWarningCount())
                .set("error_message", entity.getErrorMessage())
                .set("parse_version", entity.getParseVersion())
                .set("create_user", entity.getCreateUser())
                .set("gmt_create", entity.getGmtCreate())
                .set("modified_user", entity.getModifiedUser())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
