/*
 * Answers package tree queries by passing each call unchanged to the package tree query manager.
 * It covers the whole tree for a project, a single package node, the graph summaries of a class,
 * and a page of flattened nodes. No checks, caching or result mapping happen here, so argument
 * rules and the results for missing data come from the manager.
 */
package com.lorrorix.visualization.service.impl;

import com.lorrorix.visualization.manager.PackageTreeQueryManager;
import com.lorrorix.visualization.service.PackageTreeQueryService;
import com.lorrorix.visualization.vo.ClassGraphSummaryVO;
import com.lorrorix.visualization.vo.PackageFlatNodePageVO;
import com.lorrorix.visualization.vo.PackageNodeVO;
import com.lorrorix.visualization.vo.PackageTreeVO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Package tree query service implementation.
 * Delegates to {@link PackageTreeQueryManager}.
 */
@Service
public class PackageTreeQueryServiceImpl implements PackageTreeQueryService {

    private static final Logger log = LoggerFactory.getLogger(PackageTreeQueryServiceImpl.class);

    @Autowired
    private PackageTreeQueryManager packageTreeQueryManager;

    @Override
    public PackageTreeVO getCurrentTree(Long projectId) {
        return packageTreeQueryManager.queryTree(projectId);
    }

    @Override
    public PackageNodeVO getNode(Long projectId, Long packageId) {
        return packageTreeQueryManager.queryNode(projectId, packageId);
    }

    @Override
    public List<ClassGraphSummaryVO> getClassGraphs(Long projectId, String fullClassName) {
        return packageTreeQueryManager.queryClassGraphs(projectId, fullClassName);
    }

    @Override
    public PackageFlatNodePageVO pageNodes(Long projectId, int pageNumber, int pageSize) {
        return packageTreeQueryManager.pageNodes(projectId, pageNumber, pageSize);
    }
}
