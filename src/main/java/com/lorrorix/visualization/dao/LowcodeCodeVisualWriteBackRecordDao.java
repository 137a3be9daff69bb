/*
 * Stores and reads write-back records in the lowcode_code_visual_write_back_record table through
 * DbClient, converting between the entity and DbEntity rows. An insert assigns a generated id.
 * Queries match by id, or by project plus edit version or method key. A status update sets two
 * columns on one id. Every public method logs a failure and rethrows it wrapped in an unchecked
 * RuntimeException.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWriteBackRecordEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 源码可视化回写记录 DAO
 */
@Component
public class LowcodeCodeVisualWriteBackRecordDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualWriteBackRecordDao.class);

    /**
     * Table name given to every DbEntity built here, both for rows written and for where
     * conditions.
     */
    private static final String TABLE_NAME = "lowcode_code_visual_write_back_record";

    /**
     * 插入回写记录并返回 ID
     */
    public Long insert(LowcodeCodeVisualWriteBackRecordEntity entity) {
        try {
            // The id is generated here and written into the caller's entity, so the caller sees it
            // afterwards and any id already set is overwritten.
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            // toDbEntity copies every field as the entity holds it; this method sets no timestamps
            // or valid flag.
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert write back record error", e);
            // Any failure, including the checked BizException that toDbEntity declares, reaches
            // callers as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 ID 查询回写记录
     */
    public LowcodeCodeVisualWriteBackRecordEntity findById(Long id) {
        try {
            DbClient db = DbClient.use();
            // Matches on id alone; unlike the two list queries, the valid column is not part of
            // this condition.
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", id);
            List<DbEntity> list = db.find(null, where);
            // Only the first matching row is mapped; a null or empty result becomes null, which
            // toEntity passes through.
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findById write back record error, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据项目ID和编辑版本ID查询回写记录
     */
    public List<LowcodeCodeVisualWriteBackRecordEntity> findByEditVersionId(Long projectId, Long editVersionId) {
        try {
            DbClient db = DbClient.use();
            // Only rows whose valid column equals 0 are returned, besides the project and edit
            // version match.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("edit_version_id", editVersionId)
                    .set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            // Each row is mapped through toEntity; no ordering is applied here, so the list keeps
            // the order find returns.
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByEditVersionId write back record error, projectId={}, editVersionId={}", projectId, editVersionId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据项目ID和方法Key查询回写记录
     */
    public List<LowcodeCodeVisualWriteBackRecordEntity> findByMethodKey(Long projectId, String methodKey) {
        try {
            DbClient db = DbClient.use();
            // Same filter as findByEditVersionId, but on method_key instead of edit_version_id,
            // still requiring valid equal to 0.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("method_key", methodKey)
                    .set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByMethodKey write back record error, projectId={}, methodKey={}", projectId, methodKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新回写记录状态
     */
    public void updateStatus(Long id, String writeBackStatus, String errorMessage) {
        try {
            DbClient db = DbClient.use();
            // write_back_status and error_message are the only columns this update record sets.
            DbEntity record = DbEntity.create(TABLE_NAME)
                    .set("write_back_status", writeBackStatus)
                    .set("error_message", errorMessage);
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", id);
            db.update(record, where);
        } catch (Exception e) {
            logger.error("updateStatus write back record error, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads camelCase keys such as projectId, while writes and filters use snake_case column
     * names, so a column rename has to be reflected in both forms.
     */
    private LowcodeCodeVisualWriteBackRecordEntity toEntity(DbEntity de) {
        if (de == null) {
            return null;
        }
        LowcodeCodeVisualWriteBackRecordEntity entity = new LowcodeCodeVisualWriteBackRecordEntity();
        entity.setId(de.getLong("id"));
        entity.setProjectId(de.getLong("projectId"));
        entity.setMethodKey(de.getStr("methodKey"));
        entity.setEditVersionId(de.getLong("editVersionId"));
        entity.setWriteBackType(de.getStr("writeBackType"));
        entity.setSourceFilePath(de.getStr("sourceFilePath"));
        entity.setGeneratedSource(de.getStr("generatedSource"));
        entity.setDiffContent(de.getStr("diffContent"));
        entity.setWriteBackStatus(de.getStr("writeBackStatus"));
        entity.setErrorMessage(de.getStr("errorMessage"));
        entity.setOperator(de.getLong("operator"));
        // Timestamps are cast directly, so a stored value that is not a java.util.Date throws
        // ClassCastException, which the calling query wraps.
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Builds the full insert row with one set per snake_case column; a field added to the entity
     * needs a set here and a read in toEntity.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualWriteBackRecordEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("method_key", entity.getMethodKey())
                .set("edit_version_id", entity.getEditVersionId())
                .set("write_back_type", entity.getWriteBackType())
                .set("source_file_path", entity.getSourceFilePath())
                .set("generated_source", entity.getGeneratedSource())
                .set("diff_content", entity.getDiffContent())
                .set("write_back_status", entity.getWriteBackStatus())
                .set("error_message", entity.getErrorMessage())
                .set("operator", entity.getOperator())
                .set("gmt_create", entity.getGmtCreate())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
