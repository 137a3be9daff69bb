/*
 * Persists edited versions of a code graph, keyed by project and method key, and keeps one of them
 * marked enabled. insert assigns a new id and writes every field; updateStatus and updateContent
 * rewrite separate column groups by id; the finders return rows whose valid column is 0.
 * disableOtherEnabled clears enabled_flag on every other enabled row for the pair, so calling it
 * with the id returned by insert leaves that new row as the enabled one. Every public method logs
 * a failure and rethrows it wrapped in RuntimeException.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LowcodeCodeVisualEditVersionDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualEditVersionDao.class);
    /**
     * Table name used for every row built here, both values and match conditions.
     */
    private static final String TABLE_NAME = "lowcode_code_visual_edit_version";

    /**
     * The id comes from IdUtil and is set on the caller's entity before the write, so the entity
     * carries it even when the insert then fails.
     */
    public Long insert(LowcodeCodeVisualEditVersionEntity entity) {
        try {
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert edit version error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Touches only the status and publish columns plus modified_user; graph JSON, diff and
     * description are left as they are.
     */
    public void updateStatus(LowcodeCodeVisualEditVersionEntity entity) {
        try {
            DbClient db = DbClient.use();
            DbEntity updateEntity = DbEntity.create(TABLE_NAME)
                    .set("edit_status", entity.getEditStatus())
                    .set("publish_status", entity.getPublishStatus())
                    .set("enabled_flag", entity.getEnabledFlag())
                    .set("publish_user", entity.getPublishUser())
                    .set("publish_time", entity.getPublishTime())
                    .set("modified_user", entity.getModifiedUser());
            // The match condition holds only id, so at most the row with that id is changed.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("id", entity.getId());
            db.update(updateEntity, where);
        } catch (Exception e) {
            logger.error("updateStatus edit version error, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Counterpart to updateStatus: rewrites the edited graph JSON, diff JSON, description and
     * modified_user, leaving every status flag untouched.
     */
    public void updateContent(LowcodeCodeVisualEditVersionEntity entity) {
        try {
            DbClient db = DbClient.use();
            DbEntity updateEntity = DbEntity.create(TABLE_NAME)
                    .set("edited_graph_json", entity.getEditedGraphJson())
                    .set("diff_json", entity.getDiffJson())
                    .set("version_desc", entity.getVersionDesc())
                    .set("modified_user", entity.getModifiedUser());
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("id", entity.getId());
            db.update(updateEntity, where);
        } catch (Exception e) {
            logger.error("updateContent edit version error, id={}", entity.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first matching row converted to an entity, or null when nothing matches.
     */
    public LowcodeCodeVisualEditVersionEntity findById(Long id) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", id);
            // The condition sets only id, so valid is not checked and a row with valid 1 is still
            // returned.
            List<DbEntity> list = db.find(null, where);
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findById edit version error, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 查找当前 enabled 的编辑版本
     */
    public LowcodeCodeVisualEditVersionEntity findEnabledByMethodKey(Long projectId, String methodKey) {
        // Matches rows for the project and method key with enabled_flag 1 and valid 0; if several
        // match, only the first row returned by find is used.
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("method_key", methodKey)
                    .set("enabled_flag", 1)
                    .set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findEnabledByMethodKey error, projectId={}, methodKey={}", projectId, methodKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every row with valid 0 for the pair, enabled or not, in the order find returns them.
     */
    public List<LowcodeCodeVisualEditVersionEntity> findByMethodKey(Long projectId, String methodKey) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("method_key", methodKey)
                    .set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            // Each row goes through toEntity; no filtering or sorting is applied here.
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByMethodKey error, projectId={}, methodKey={}", projectId, methodKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 将同一 (projectId, methodKey) 的其他 enabled 记录置为 disabled
     */
    public void disableOtherEnabled(Long projectId, String methodKey, Long excludeId, Long modifiedUser) {
        // Loads every enabled row with valid 0 for the pair and updates each one apart from
        // excludeId in a separate call.
        try {
            DbClient db = DbClient.use();
            // 查找所有 enabled 记录（排除本条）
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("method_key", methodKey)
                    .set("enabled_flag", 1)
                    .set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            // Nothing is enabled, so there is nothing to disable.
            if (list == null || list.isEmpty()) {
                return;
            }
            for (DbEntity de : list) {
                Long id = de.getLong("id");
                // Rows without an id are skipped. With excludeId null, equals is false for every
                // row, so all enabled rows are disabled: three enabled rows with ids 5, 6 and 7
                // and excludeId 6 result in updates to 5 and 7 only.
                if (id != null && !id.equals(excludeId)) {
                    // Sets enabled_flag to 0 and edit_status to DISABLED together, so a disabled
                    // row no longer matches findEnabledByMethodKey.
                    DbEntity updateEntity = DbEntity.create(TABLE_NAME)
                            .set("enabled_flag", 0)
                            .set("edit_status", "DISABLED")
                            .set("modified_user", modifiedUser);
                    DbEntity updateWhere = DbEntity.create(TABLE_NAME).set("id", id);
                    db.update(updateEntity, updateWhere);
                }
            }
        } catch (Exception e) {
            logger.error("disableOtherEnabled error, projectId={}, methodKey={}, excludeId={}", projectId, methodKey, excludeId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for a null row, which lets the finders pass "no match" straight through.
     */
    private LowcodeCodeVisualEditVersionEntity toEntity(DbEntity de) {
        if (de == null) return null;
        LowcodeCodeVisualEditVersionEntity entity = new LowcodeCodeVisualEditVersionEntity();
        entity.setId(de.getLong("id"));
        // Fields are read by camelCase keys; numbers come from getLong and getInt.
        entity.setProjectId(de.getLong("projectId"));
        entity.setMethodKey(de.getStr("methodKey"));
        entity.setGraphType(de.getStr("graphType"));
        entity.setBaseGraphId(de.getStr("baseGraphId"));
        entity.setBaseParseVersion(de.getStr("baseParseVersion"));
        entity.setEditedVersion(de.getStr("editedVersion"));
        entity.setEditStatus(de.getStr("editStatus"));
        entity.setPublishStatus(de.getStr("publishStatus"));
        entity.setEnabledFlag(de.getInt("enabledFlag"));
        entity.setEditedGraphJson(de.getStr("editedGraphJson"));
        entity.setDiffJson(de.getStr("diffJson"));
        entity.setVersionDesc(de.getStr("versionDesc"));
        entity.setParadigmLevel(de.getStr("paradigmLevel"));
        entity.setWriteBackStatus(de.getStr("writeBackStatus"));
        entity.setWriteBackFilePath(de.getStr("writeBackFilePath"));
        // Date columns are cast straight from get, so the stored value must be a java.util.Date or
        // null.
        entity.setWriteBackTime((Date) de.get("writeBackTime"));
        entity.setEditor(de.getLong("editor"));
        entity.setPublishUser(de.getLong("publishUser"));
        entity.setPublishTime((Date) de.get("publishTime"));
        entity.setCreateUser(de.getLong("createUser"));
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setModifiedUser(de.getLong("modifiedUser"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Writes every field, including the id set by insert. The declared BizException is caught by
     * insert's catch of Exception.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualEditVersionEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("method_key", entity.getMethodKey())
                .set("graph_type", entity.getGraphType())
                .set("base_graph_id", entity.getBaseGraphId())
                .set("base_parse_version", entity.getBaseParseVersion())
                .set("edited_version", entity.getEditedVersion())
                .set("edit_status", entity.getEditStatus())
                .set("publish_status", entity.getPublishStatus())
                .set("enabled_flag", entity.getEnabledFlag())
                .set("edited_graph_json", entity.getEditedGraphJson())
                .set("diff_json", entity.getDiffJson())
                .set("version_desc", entity.getVersionDesc())
                .set("paradigm_level", entity.getParadigmLevel())
                .set("write_back_status", entity.getWriteBackStatus())
                .set("write_back_file_path", entity.getWriteBackFilePath())
                .set("write_back_time", entity.getWriteBackTime())
                .set("editor", entity.getEditor())
                .set("publish_user", entity.getPublishUser())
                .set("publish_time", entity.getPublishTime())
                .set("create_user", entity.getCreateUser())
                .set("gmt_create", entity.getGmtCreate())
                .set("modified_user", entity.getModifiedUser())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
