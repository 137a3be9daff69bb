/*
 * Stores generated code graphs for a project, each tied to a task, a graph id and a method key.
 * Rows count as live while valid is 0: every finder and pager matches valid 0, and the two
 * soft-delete methods set valid to 1 instead of removing rows. insert assigns a new id and writes
 * every field; updateLayout rewrites the layout status and graph JSON of one row. The pagers
 * return raw DbEntity pages, while the other readers convert rows through toEntity. Every public
 * method logs a failure and rethrows it wrapped in RuntimeException.
 */
package com.lorrorix.visualization.dao;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.PageResult;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.util.IdUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LowcodeCodeVisualGraphStoreDao {

    private static final Logger logger = LoggerFactory.getLogger(LowcodeCodeVisualGraphStoreDao.class);
    /**
     * Table name used for inserted rows, match conditions and updates.
     */
    private static final String TABLE_NAME = "lowcode_code_visual_graph_store";

    /**
     * The generated id is placed on the caller's entity before the write and returned afterwards.
     */
    public Long insert(LowcodeCodeVisualGraphStoreEntity entity) {
        try {
            // Setting the id first means toDbEntity writes it as the id column.
            Long id = IdUtil.nextId();
            entity.setId(id);
            DbClient db = DbClient.use();
            db.insert(toDbEntity(entity));
            return id;
        } catch (Exception e) {
            logger.error("insert graph store error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 projectId + graphId 查询图谱
     */
    public LowcodeCodeVisualGraphStoreEntity findByGraphId(Long projectId, String graphId) {
        try {
            DbClient db = DbClient.use();
            // Matches on project, graph id and valid 0.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("graph_id", graphId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            // If several live rows share the graph id, only the first one returned by find is
            // used; no match gives null.
            return toEntity(list != null && !list.isEmpty() ? list.get(0) : null);
        } catch (Exception e) {
            logger.error("findByGraphId graph store error, projectId={}, graphId={}", projectId, graphId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按 projectId + methodKey 查询最新图谱
     */
    public LowcodeCodeVisualGraphStoreEntity findLatestByMethodKey(Long projectId, String methodKey) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("method_key", methodKey).set("valid", 0);
            // All live rows for the pair are loaded and the newest is chosen in memory.
            List<DbEntity> list = db.find(null, where);
            if (list == null || list.isEmpty()) return null;
            // Picks the row with the greatest gmtCreate: of rows created at 09:00 and 10:30, the
            // 10:30 row is returned. A single row is returned without comparison.
            DbEntity latest = list.stream()
                    .max(Comparator.comparing(de -> (Date) de.get("gmtCreate")))
                    .orElse(null);
            return toEntity(latest);
        } catch (Exception e) {
            logger.error("findLatestByMethodKey graph store error, projectId={}, methodKey={}", projectId, methodKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every live row for the task, converted through toEntity, in the order find returns
     * them.
     */
    public List<LowcodeCodeVisualGraphStoreEntity> findByTaskId(Long projectId, Long taskId) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("task_id", taskId).set("valid", 0);
            List<DbEntity> list = db.find(null, where);
            return list.stream().map(this::toEntity).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("findByTaskId graph store error, projectId={}, taskId={}", projectId, taskId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike findByTaskId, rows come back as raw DbEntity inside the PageResult; pageNumber and
     * pageSize are passed to DbClient.page unchanged.
     */
    public PageResult<DbEntity> pageByTaskId(Long projectId, Long taskId, int pageNumber, int pageSize) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("task_id", taskId)
                    .set("valid", 0);
            // The same conditions as findByTaskId, so both views cover the same live rows.
            return db.page(where, pageNumber, pageSize);
        } catch (Exception e) {
            logger.error("pageByTaskId graph store error, projectId={}, taskId={}, page={}", projectId, taskId, pageNumber, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages over every live row of the project across all tasks.
     */
    public PageResult<DbEntity> pageByProjectId(Long projectId, int pageNumber, int pageSize) {
        try {
            DbClient db = DbClient.use();
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("valid", 0);
            return db.page(where, pageNumber, pageSize);
        } catch (Exception e) {
            logger.error("pageByProjectId graph store error, projectId={}, page={}", projectId, pageNumber, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks every live row of the project as deleted; rows stay in the table.
     */
    public void softDeleteByProjectId(Long projectId) {
        try {
            DbClient db = DbClient.use();
            // Only the valid column is rewritten, so the graph content is kept for rows flagged 1.
            DbEntity updateEntity = DbEntity.create(TABLE_NAME).set("valid", 1);
            // Including valid 0 in the condition limits the update to rows that are still live.
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("valid", 0);
            db.update(updateEntity, where);
        } catch (Exception e) {
            logger.error("softDeleteByProjectId graph store error, projectId={}", projectId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as softDeleteByProjectId but limited to one task, so other tasks of the project stay
     * live.
     */
    public void softDeleteByTaskId(Long projectId, Long taskId) {
        try {
            DbClient db = DbClient.use();
            DbEntity updateEntity = DbEntity.create(TABLE_NAME).set("valid", 1);
            DbEntity where = DbEntity.create(TABLE_NAME)
                    .set("project_id", projectId)
                    .set("task_id", taskId)
                    .set("valid", 0);
            db.update(updateEntity, where);
        } catch (Exception e) {
            logger.error("softDeleteByTaskId graph store error, projectId={}, taskId={}", projectId, taskId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches by id alone, so the row is updated whether or not it is soft-deleted.
     */
    public void updateLayout(Long id, String layoutStatus, String graphJson) {
        try {
            DbClient db = DbClient.use();
            DbEntity updateEntity = DbEntity.create(TABLE_NAME)
                    .set("layout_status", layoutStatus)
                    .set("graph_json", graphJson);
            DbEntity where = DbEntity.create(TABLE_NAME).set("id", id);
            db.update(updateEntity, where);
        } catch (Exception e) {
            logger.error("updateLayout graph store error, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Null in, null out, so a missing row stays null for the caller.
     */
    private LowcodeCodeVisualGraphStoreEntity toEntity(DbEntity de) {
        if (de == null) return null;
        LowcodeCodeVisualGraphStoreEntity entity = new LowcodeCodeVisualGraphStoreEntity();
        entity.setId(de.getLong("id"));
        // Reads each field by its camelCase key, using getLong, getInt or getStr to match the
        // field type.
        entity.setProjectId(de.getLong("projectId"));
        entity.setTaskId(de.getLong("taskId"));
        entity.setGraphId(de.getStr("graphId"));
        entity.setMethodKey(de.getStr("methodKey"));
        entity.setGraphType(de.getStr("graphType"));
        entity.setGraphName(de.getStr("graphName"));
        entity.setSourceGraphVersion(de.getStr("sourceGraphVersion"));
        entity.setGraphModelJson(de.getStr("graphModelJson"));
        entity.setGraphJson(de.getStr("graphJson"));
        entity.setLayoutStatus(de.getStr("layoutStatus"));
        entity.setRecursiveRefCount(de.getInt("recursiveRefCount"));
        entity.setNodeCount(de.getInt("nodeCount"));
        entity.setEdgeCount(de.getInt("edgeCount"));
        entity.setParadigmLevel(de.getStr("paradigmLevel"));
        entity.setCodeLayer(de.getStr("codeLayer"));
        entity.setProcessConfJson(de.getStr("processConfJson"));
        entity.setComponentSummary(de.getStr("componentSummary"));
        entity.setServiceMethodKey(de.getStr("serviceMethodKey"));
        entity.setCreateUser(de.getLong("createUser"));
        // Date fields are cast from get, so the stored value must be a java.util.Date or null.
        entity.setGmtCreate((Date) de.get("gmtCreate"));
        entity.setModifiedUser(de.getLong("modifiedUser"));
        entity.setGmtModified((Date) de.get("gmtModified"));
        entity.setValid(de.getInt("valid"));
        return entity;
    }

    /**
     * Writes every field, including the id assigned by insert and the valid flag taken from the
     * entity.
     */
    private DbEntity toDbEntity(LowcodeCodeVisualGraphStoreEntity entity) throws BizException {
        return DbEntity.create(TABLE_NAME)
                .set("id", entity.getId())
                .set("project_id", entity.getProjectId())
                .set("task_id", entity.getTaskId())
                .set("graph_id", entity.getGraphId())
                .set("method_key", entity.getMethodKey())
                .set("graph_type", entity.getGraphType())
                .set("graph_name", entity.getGraphName())
                .set("source_graph_version", entity.getSourceGraphVersion())
                .set("graph_model_json", entity.getGraphModelJson())
                .set("graph_json", entity.getGraphJson())
                .set("layout_status", entity.getLayoutStatus())
                .set("recursive_ref_count", entity.getRecursiveRefCount())
                .set("node_count", entity.getNodeCount())
                .set("edge_count", entity.getEdgeCount())
                .set("paradigm_level", entity.getParadigmLevel())
                .set("code_layer", entity.getCodeLayer())
                .set("process_conf_json", entity.getProcessConfJson())
                .set("component_summary", entity.getComponentSummary())
                .set("service_method_key", entity.getServiceMethodKey())
                .set("create_user", entity.getCreateUser())
                .set("gmt_create", entity.getGmtCreate())
                .set("modified_user", entity.getModifiedUser())
                .set("gmt_modified", entity.getGmtModified())
                .set("valid", entity.getValid());
    }
}
