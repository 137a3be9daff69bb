/*
 * Lookups over stored method graphs of a project: entry graphs, one graph by graph id or by method
 * key, and the graphs of one parse task as simple items, full details or a page of details;
 * project-wide paging also exists.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.vo.GraphDetailPageVO;
import com.lorrorix.visualization.vo.GraphDetailVO;
import com.lorrorix.visualization.vo.GraphSimpleVO;

import java.util.List;

public interface LowcodeCodeVisualGraphStoreService {

    List<GraphSimpleVO> listEntryGraphs(Long projectId);

    GraphDetailVO getByGraphId(Long projectId, String graphId);

    GraphDetailVO getByMethodKey(Long projectId, String methodKey);

    List<GraphSimpleVO> listByTaskId(Long projectId, Long taskId);

    List<GraphDetailVO> listDetailByTaskId(Long projectId, Long taskId);

    /**
     * Page number and size are plain ints, so callers must supply both; nothing here gives them
     * defaults.
     */
    GraphDetailPageVO pageDetailByTaskId(Long projectId, Long taskId, int pageNo, int pageSize);

    /**
     * Paginated list of graph details for a project.
     */
    GraphDetailPageVO pageDetailByProjectId(Long projectId, int pageNo, int pageSize);

}
