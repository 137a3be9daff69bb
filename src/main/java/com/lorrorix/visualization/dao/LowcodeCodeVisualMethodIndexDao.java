/*
 * Stores and queries rows of the lowcode_code_visual_method_index table through DbClient and
 * DbEntity. Each row carries a method's project, task, class, key, entry flag and source location.
 * Writes go from the entity through toDbEntity, with snake-case columns, into db.insert; a fresh
 * IdUtil id is set on the caller's entity first. Reads build a DbEntity of equality conditions,
 * call db.find and map each row back through toEntity. The valid column marks liveness: every
 * finder adds valid = 0 and softDeleteByProjectId sets it to 1, so soft-deleted rows drop out of
 * all lookups. Every public method logs a failure and rethrows it wrapped in a RuntimeException,
 * so callers see no checked exceptions.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 方法级索引表 DAO
 */
@Component
public class LowcodeCodeVisualMethodIndexDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualMethodIndexDao.class);

    /**
     * Shared by the records built in toDbEntity and by the conditions of every query and update,
     * so all methods address one table.
     */
    private static final String TABLE_NAME = "lowcode_code_visual_method_index";

    /**
     * The id is assigned before conversion, so the inserted row carries it and the same value is
     * returned. The caller's entity is changed in place and keeps the new id even when the insert
     * throws. A BizException from toDbEntity ends up wrapped in RuntimeException like any other
     * failure.
     */
    public Long insert(LowcodeCodeVisualMethodIndexEntity entity) {
        try {
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert method index error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null or empty list returns without touching the database. Each entity gets its own id and
     * its own db.insert call, in list order. If one call throws, the loop stops there: entities up
     * to and including the failing one hold new ids, and later ones keep whatever id they had. The
     * logged size is the whole list, not how many were processed.
     */
    public void batchInsert(List<LowcodeCodeVisualMethodIndexEntity> entities) {
        if (entities == null || entities.isEmpty()) return;
        try {
            DbClient db = DbClient.use();
            for (LowcodeCodeVisualMethodIndexEntity entity : entities) {
                Long id = IdUtil.nextId();
                entity.setId(id);
                db.insert(toDbEntity(entity));
            }
        } catch (Exception e) {
            logger.error("batchInsert method index error, size={}", entities.size(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks the project's live rows deleted by changing valid from 0 to 1. The record holds only
     * valid, so other columns, gmt_modified included, keep their values. Rows already at 1 fall
     * outside the condition, so repeating the call matches nothing new.
     */
    public void softDeleteByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            DbEntity record = DbEntity.create(TABLE_NAME).set("valid", 1);
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("valid", 0);
            db.update(record, where);
        } catch (Exception e) {
            logger.error("softDeleteByProjectId method index error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 projectId 和 methodKey 查询
     */
    public LowcodeCodeVisualMethodIndexEntity findByMethodKey(Long projectId, String methodKey) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId).set("method_key", methodKey).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            // A null or empty result yields null. When several live rows share project_id and
            // method_key, only the first one find returns is mapped, so uniqueness of the key is
            // not checked here.
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findByMethodKey method index error, projectId={}, methodKey={}", projectId, methodKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 taskId 查询方法索引
     */
    public List<LowcodeCodeVisualMethodIndexEntity> findByTaskId(Long taskId) {
        try {
            DbClient db = DbClient.use();
            // The condition has no project_id, so live rows of this task_id are returned whatever
            // project they belong to.
            DbEntity where = DbEntity.create(TABLE_NAME).set("task_id", taskId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByTaskId method index error, taskId={}", taskId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 fullClassName 查询方法索引
     */
    public List<LowcodeCodeVisualMethodIndexEntity> findByFullClassName(Long projectId, String fullClassName) {
        try {
            DbClient db = DbClient.use();
            // Matches the exact full_class_name string within one project, so the same class name
            // in another project is excluded.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId).set("full_class_name", fullClassName).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByFullClassName method index error, projectId={}, fullClassName={}", projectId, fullClassName, e);
            throw new RuntimeException(e);
        }
    }

    public List<LowcodeCodeVisualMethodIndexEntity> findByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            // Returns every live method row of the project across all its tasks, since task_id is
            // not part of the condition.
            DbEntity where = DbEntity.create(TABLE_NAME).set("project_id", projectId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByProjectId method index error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    public List<LowcodeCodeVisualMethodIndexEntity> findEntryMethods(Long projectId) {
        try {
            DbClient db = DbClient.use();
            // Only rows whose is_entry_method equals 1 count as entry methods; any other stored
            // value is left out.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId).set("is_entry_method", 1).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findEntryMethods method index error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null row gives null, which lets findByMethodKey pass a missing result straight through.
     * Values are read by camel-case keys while toDbEntity writes snake-case column names, so a new
     * field needs an entry under each naming in the two methods.
     */
    private LowcodeCodeVisualMethodIndexEntity toEntity(DbEntity de) {
        if (de == null) return null;
        LowcodeCodeVisualMethodIndexEntity entity = new LowcodeCodeVisualMethodIndexEntity();
        entity.setId(de.getLong("id"));
        entity.setProjectId(de.getLong("projectId"));
        entity.setTaskId(de.getLong("taskId"));
        entity.setModuleName(de.getStr("moduleName"));
        entity.setPackageName(de.getStr("packageName"));
        entity.setClassName(de.getStr("className"));
        entity.setFullClassName(de.getStr("fullClassName"));
        entity.setMethodName(de.getStr("methodName"));
        entity.setMethodSignature(de.getStr("methodSignature"));
        entity.setMethodKey(de.getStr("methodKey"));
        entity.setGraphType(de.getStr("graphType"));
        entity.setIsEntryMethod(de.getInt("isEntryMethod"));
        entity.setEntryHttpMethod(de.getStr("entryHttpMethod"));
        entity.setEntryUrl(de.getStr("entryUrl"));
        entity.setFilePath(de.getStr("filePath"));
        entity.setStartLine(de.getInt("startLine"));
        entity.setEndLine(de.getInt("endLine"));
        entity.setParseStatus(de.getStr("parseStatus"));
        entity.setMethodJavadoc(de.getStr("methodJavadoc"));
        entity.setParadigmLevel(de.getStr("paradigmLevel"));
        entity.setCodeLayer(de.getStr("codeLayer"));
        entity.setComponentTypes(de.getStr("componentTypes"));
        entity.setEndpointGraphIds(de.getStr("endpointGraphIds"));
        entity.setCreateUser(de.getLong("createUser"));
        // The timestamp is cast, not converted: null stays null, and a non-Date value throws
        // ClassCastException, which the calling finder wraps in RuntimeException.
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setModifiedUser(de.getLong("modifiedUser"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Sets every mapped column from the entity, id included, so insert and batchInsert must assign
     * the id before calling it.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualMethodIndexEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("task_id", entity.getTaskId())
                .set("module_name", entity.getModuleName())
                .set("package_name", entity.getPackageName())
                .set("class_name", entity.getClassName())
                .set("full_class_name", entity.getFullClassName())
                .set("method_name", entity.getMethodName())
                .set("method_signature", entity.getMethodSignature())
                .set("method_key", entity.getMethodKey())
                .set("graph_type", entity.getGraphType())
                .set("is_entry_method", entity.getIsEntryMethod())
                .set("entry_http_method", entity.getEntryHttpMethod())
                .set("entry_url", entity.getEntryUrl())
                .set("file_path", entity.getFilePath())
                .set("start_line", entity.getStartLine())
                .set("end_line", entity.getEndLine())
                .set("parse_status", entity.getParseStatus())
                .set("method_javadoc", entity.getMethodJavadoc())
                .set("paradigm_level", entity.getParadigmLevel())
                .set("code_layer", entity.getCodeLayer())
                .set("component_types", entity.getComponentTypes())
                .set("endpoint_graph_ids", entity.getEndpointGraphIds())
                .set("create_user", entity.getCreateUser())
                .set("gmt_create", entity.getGmtCreate())
                .set("modified_user", entity.getModifiedUser())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
