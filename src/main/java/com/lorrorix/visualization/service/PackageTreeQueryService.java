/*
 * Queries a project's package tree: the current tree, one node by package id, the graph summaries
 * of one fully qualified class, and a page of flattened nodes.
 */
package com.lorrorix.visualization.service;

import com.lorrorix.visualization.vo.ClassGraphSummaryVO;
import com.lorrorix.visualization.vo.PackageFlatNodePageVO;
import com.lorrorix.visualization.vo.PackageNodeVO;
import com.lorrorix.visualization.vo.PackageTreeVO;

import java.util.List;

public interface PackageTreeQueryService {

    PackageTreeVO getCurrentTree(Long projectId);

    PackageNodeVO getNode(Long projectId, Long packageId);

    List<ClassGraphSummaryVO> getClassGraphs(Long projectId, String fullClassName);

    PackageFlatNodePageVO pageNodes(Long projectId, int pageNo, int pageSize);

}
