/*
 * Reads stored call graphs for a project through two DAOs and turns them into view objects.
 * Listing entry graphs goes through the method index first: each entry method's key is used to
 * fetch that method's latest graph, and methods without a graph are left out. Single lookups
 * return null when nothing matches. List lookups turn a null DAO result into an empty list. Typed
 * entities are mapped by toSimpleVO or toDetailVO, while paged queries return generic DbEntity
 * rows that dbEntityToDetailVO reads field by field under string keys.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.PageResult;
import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.service.LowcodeCodeVisualGraphStoreService;
import com.lorrorix.visualization.vo.GraphDetailPageVO;
import com.lorrorix.visualization.vo.GraphDetailVO;
import com.lorrorix.visualization.vo.GraphSimpleVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 图存储 业务实现类
 */
@Service
public class LowcodeCodeVisualGraphStoreServiceImpl implements LowcodeCodeVisualGraphStoreService {

    private static final Logger log = LoggerFactory.getLogger(LowcodeCodeVisualGraphStoreServiceImpl.class);

    @Autowired
    private LowcodeCodeVisualGraphStoreDao lowcodeCodeVisualGraphStoreDao;
    @Autowired
    private LowcodeCodeVisualMethodIndexDao lowcodeCodeVisualMethodIndexDao;

    /**
     * Costs one index query plus one graph query per entry method, so 5 entry methods mean 6 DAO
     * calls. Results keep the order in which findEntryMethods returned the methods.
     */
    @Override
    public List<GraphSimpleVO> listEntryGraphs(Long projectId) {
        // 通过方法索引找入口方法，再取每个入口方法的最新图
        List<LowcodeCodeVisualMethodIndexEntity> entryMethods =
                lowcodeCodeVisualMethodIndexDao.findEntryMethods(projectId);
        // Returns a fresh, mutable empty list without touching the graph store, whether the index
        // gave null or nothing.
        if (entryMethods == null || entryMethods.isEmpty()) {
            return new ArrayList<>();
        }
        List<GraphSimpleVO> result = new ArrayList<>();
        for (LowcodeCodeVisualMethodIndexEntity method : entryMethods) {
            LowcodeCodeVisualGraphStoreEntity graph =
                    lowcodeCodeVisualGraphStoreDao.findLatestByMethodKey(projectId, method.getMethodKey());
            // Entry methods that have never been graphed are dropped rather than added as nulls.
            // With 3 entry methods and 1 missing graph, the list has 2 items.
            if (graph != null) {
                result.add(toSimpleVO(graph));
            }
        }
        return result;
    }

    /**
     * The lookup is scoped by projectId, so a graphId that belongs to another project yields null
     * here.
     */
    @Override
    public GraphDetailVO getByGraphId(Long projectId, String graphId) {
        LowcodeCodeVisualGraphStoreEntity entity = lowcodeCodeVisualGraphStoreDao.findByGraphId(projectId, graphId);
        if (entity == null) {
            return null;
        }
        return toDetailVO(entity);
    }

    /**
     * Returns the single graph that findLatestByMethodKey picks for the key, or null when the key
     * has no stored graph.
     */
    @Override
    public GraphDetailVO getByMethodKey(Long projectId, String methodKey) {
        LowcodeCodeVisualGraphStoreEntity entity =
                lowcodeCodeVisualGraphStoreDao.findLatestByMethodKey(projectId, methodKey);
        if (entity == null) {
            return null;
        }
        return toDetailVO(entity);
    }

    /**
     * Gives summary views without JSON payloads for every graph of the task. A null DAO result
     * becomes an empty list.
     */
    @Override
    public List<GraphSimpleVO> listByTaskId(Long projectId, Long taskId) {
        List<LowcodeCodeVisualGraphStoreEntity> entities =
                lowcodeCodeVisualGraphStoreDao.findByTaskId(projectId, taskId);
        if (entities == null) {
            return new ArrayList<>();
        }
        return entities.stream()
                .map(this::toSimpleVO)
                .collect(Collectors.toList());
    }

    /**
     * Runs the same query as listByTaskId but builds full detail views, including both JSON
     * bodies, for every graph of the task.
     */
    @Override
    public List<GraphDetailVO> listDetailByTaskId(Long projectId, Long taskId) {
        List<LowcodeCodeVisualGraphStoreEntity> entities =
                lowcodeCodeVisualGraphStoreDao.findByTaskId(projectId, taskId);
        if (entities == null) {
            return new ArrayList<>();
        }
        return entities.stream()
                .map(this::toDetailVO)
                .collect(Collectors.toList());
    }

    /**
     * Copies only summary fields. Id, projectId, both JSON bodies and the creation time are not
     * carried over.
     */
    private GraphSimpleVO toSimpleVO(LowcodeCodeVisualGraphStoreEntity entity) {
        GraphSimpleVO vo = new GraphSimpleVO();
        vo.setGraphId(entity.getGraphId());
        vo.setMethodKey(entity.getMethodKey());
        vo.setGraphType(entity.getGraphType());
        vo.setGraphName(entity.getGraphName());
        vo.setSourceGraphVersion(entity.getSourceGraphVersion());
        vo.setLayoutStatus(entity.getLayoutStatus());
        vo.setNodeCount(entity.getNodeCount());
        vo.setEdgeCount(entity.getEdgeCount());
        vo.setRecursiveRefCount(entity.getRecursiveRefCount());
        return vo;
    }

    /**
     * Page number and size are passed through unchecked. Their range and base (0 or 1) are
     * whatever pageByTaskId accepts.
     */
    @Override
    public GraphDetailPageVO pageDetailByTaskId(Long projectId, Long taskId, int pageNumber, int pageSize) {
        PageResult<DbEntity> pageResult = lowcodeCodeVisualGraphStoreDao.pageByTaskId(projectId, taskId, pageNumber, pageSize);
        return toPageVO(pageResult);
    }

    @Override
    public GraphDetailPageVO pageDetailByProjectId(Long projectId, int pageNumber, int pageSize) {
        PageResult<DbEntity> pageResult = lowcodeCodeVisualGraphStoreDao.pageByProjectId(projectId, pageNumber, pageSize);
        return toPageVO(pageResult);
    }

    /**
     * 将 PageResult<DbEntity> 转换为 GraphDetailPageVO
     */
    private GraphDetailPageVO toPageVO(PageResult<DbEntity> pageResult) {
        // Page metadata is copied exactly as the DAO reported it. Only the records are converted.
        GraphDetailPageVO pageVO = new GraphDetailPageVO();
        pageVO.setPage(pageResult.getPage());
        pageVO.setPageSize(pageResult.getPageSize());
        pageVO.setTotal(pageResult.getTotal());
        pageVO.setTotalPage(pageResult.getTotalPage());
        // Records keep the order of the page, each converted by dbEntityToDetailVO.
        List<GraphDetailVO> records = pageResult.stream()
                .map(this::dbEntityToDetailVO)
                .collect(Collectors.toList());
        pageVO.setRecords(records);
        return pageVO;
    }

    /**
     * 将 DbEntity 转换为 GraphDetailVO
     */
    private GraphDetailVO dbEntityToDetailVO(DbEntity de) {
        // Keys such as "graphId" must match the names the DAO puts into each row; a key that does
        // not match leaves the field empty. Unlike toDetailVO, this mapping never sets
        // graphModelJson, so paged details lack it.
        GraphDetailVO vo = new GraphDetailVO();
        vo.setId(de.getLong("id"));
        vo.setProjectId(de.getLong("projectId"));
        vo.setGraphId(de.getStr("graphId"));
        vo.setMethodKey(de.getStr("methodKey"));
        vo.setGraphType(de.getStr("graphType"));
        vo.setGraphName(de.getStr("graphName"));
        vo.setSourceGraphVersion(de.getStr("sourceGraphVersion"));
        vo.setGraphJson(de.getStr("graphJson"));
        vo.setLayoutStatus(de.getStr("layoutStatus"));
        // Count fields are read with getInt, so their stored values must be readable as integers.
        vo.setRecursiveRefCount(de.getInt("recursiveRefCount"));
        vo.setNodeCount(de.getInt("nodeCount"));
        vo.setEdgeCount(de.getInt("edgeCount"));
        // The value under "gmtCreate" must be a java.util.Date or null, otherwise the cast throws
        // ClassCastException.
        vo.setGmtCreate((Date) de.get("gmtCreate"));
        return vo;
    }

    /**
     * Full copy of the typed entity, including graphModelJson and graphJson, used by every
     * non-paged detail lookup.
     */
    private GraphDetailVO toDetailVO(LowcodeCodeVisualGraphStoreEntity entity) {
        GraphDetailVO vo = new GraphDetailVO();
        vo.setId(entity.getId());
        vo.setProjectId(entity.getProjectId());
        vo.setGraphId(entity.getGraphId());
        vo.setMethodKey(entity.getMethodKey());
        vo.setGraphType(entity.getGraphType());
        vo.setGraphName(entity.getGraphName());
        vo.setSourceGraphVersion(entity.getSourceGraphVersion());
        vo.setGraphModelJson(entity.getGraphModelJson());
        vo.setGraphJson(entity.getGraphJson());
        vo.setLayoutStatus(entity.getLayoutStatus());
        vo.setRecursiveRefCount(entity.getRecursiveRefCount());
        vo.setNodeCount(entity.getNodeCount());
        vo.setEdgeCount(entity.getEdgeCount());
        vo.setGmtCreate(entity.getGmtCreate());
        return vo;
    }

}
