/*
 * Answers package-tree and class-graph queries for a project. Every tree query reloads the tree
 * from PackageTreeStoreManager's JSON file and converts it into view objects. The result is either
 * the whole nested tree, one subtree found by depth-first search, or a page of a flat pre-order
 * list. Class-graph queries read rows from the method index for a class and pair each one with the
 * latest stored graph for its method key. Nothing is cached between calls, so every result
 * reflects the file and tables as they are at that moment.
 */
package com.lorrorix.visualization.manager;

import com.lorrorix.visualization.dao.LowcodeCodeVisualGraphStoreDao;
import com.lorrorix.visualization.dao.LowcodeCodeVisualMethodIndexDao;
import com.lorrorix.visualization.entity.LowcodeCodeVisualGraphStoreEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.model.PackageTreeNode;
import com.lorrorix.visualization.vo.ClassGraphSummaryVO;
import com.lorrorix.visualization.vo.PackageFlatNodePageVO;
import com.lorrorix.visualization.vo.PackageFlatNodeVO;
import com.lorrorix.visualization.vo.PackageNodeVO;
import com.lorrorix.visualization.vo.PackageTreeVO;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 包树查询管理器。
 * <p>负责将文件存储的内存树转换为 VO，提供树/节点/图查询。</p>
 * <p>查询链路：内存树 → VO。</p>
 *
 */
@Slf4j
@Component
public class PackageTreeQueryManager {

    /** 包树存储管理器，负责从文件取树 */
    @Autowired
    private PackageTreeStoreManager packageTreeStoreManager;

    /** 图存储 DAO */
    @Autowired
    private LowcodeCodeVisualGraphStoreDao graphStoreDao;

    /** 方法索引 DAO */
    @Autowired
    private LowcodeCodeVisualMethodIndexDao methodIndexDao;

    /**
     * 查询项目完整树（从文件取，转为 VO）。
     *
     * @param projectId 项目ID
     * @return 树VO，如果不存在返回null
     */
    public PackageTreeVO queryTree(Long projectId) {
        // 从文件取内存树
        PackageTreeNode root = packageTreeStoreManager.load(projectId);
        // load returns null both when no tree file exists and when reading or parsing it fails, so
        // both cases surface here as a null result rather than an empty tree.
        if (root == null) {
            return null;
        }

        // 转换为 VO
        PackageTreeVO vo = new PackageTreeVO();
        vo.setProjectId(projectId);
        // The loaded root stands for the project itself, so its package name is reported as the
        // project name.
        vo.setProjectName(root.getPackageName());

        // 将根节点的子节点转为 VO（根节点本身是项目，不作为包节点返回）
        vo.setRoots(convertChildren(root));
        return vo;
    }

    /**
     * 按树节点 ID 查询单个节点（从文件取树，遍历找到目标节点）。
     *
     * @param projectId 项目ID
     * @param packageId 包树节点ID
     * @return 包节点VO
     */
    public PackageNodeVO queryNode(Long projectId, Long packageId) {
        // 从文件取内存树
        PackageTreeNode root = packageTreeStoreManager.load(projectId);
        // A missing or unreadable tree file yields null, the same result as an unknown packageId.
        if (root == null) {
            return null;
        }

        // 遍历内存树找到目标节点
        PackageTreeNode target = findNodeById(root, packageId);
        // findNodeById searches the root as well, so a packageId equal to the root's id returns
        // the project node with the whole tree below it.
        if (target == null) {
            return null;
        }

        // 转换为 VO
        return toNodeVO(target);
    }

    /**
     * 按类名查询关联图（经方法索引查找）。
     *
     * @param projectId     项目ID
     * @param fullClassName 全限定类名
     * @return 关联图VO列表
     */
    public List<ClassGraphSummaryVO> queryClassGraphs(Long projectId, String fullClassName) {
        List<ClassGraphSummaryVO> result = new ArrayList<>();
        List<LowcodeCodeVisualMethodIndexEntity> methods = methodIndexDao.findByFullClassName(projectId, fullClassName);
        // A class with no indexed methods returns the empty list without touching the graph store.
        if (methods.isEmpty()) {
            return result;
        }
        for (LowcodeCodeVisualMethodIndexEntity idx : methods) {
            // Each indexed method contributes at most one entry, built from its latest graph.
            // Methods with no stored graph are skipped, so the result can be shorter than the
            // method list.
            LowcodeCodeVisualGraphStoreEntity graph = graphStoreDao.findLatestByMethodKey(projectId, idx.getMethodKey());
            if (graph == null) continue;
            ClassGraphSummaryVO vo = new ClassGraphSummaryVO();
            vo.setGraphId(graph.getGraphId());
            vo.setMethodKey(idx.getMethodKey());
            vo.setMethodName(idx.getMethodName());
            vo.setMethodSignature(idx.getMethodSignature());
            vo.setGraphType(graph.getGraphType());
            vo.setLayoutStatus(graph.getLayoutStatus());
            vo.setNodeCount(graph.getNodeCount());
            vo.setEdgeCount(graph.getEdgeCount());
            vo.setIsEntryMethod(idx.getIsEntryMethod());
            vo.setEntryHttpMethod(idx.getEntryHttpMethod());
            vo.setEntryUrl(idx.getEntryUrl());
            result.add(vo);
        }
        return result;
    }

    /**
     * 分页查询包树节点（从文件取树，内存分页）。
     *
     * @param projectId  项目ID
     * @param pageNumber 页码（0-based）
     * @param pageSize   每页数量
     * @return 分页结果
     */
    public PackageFlatNodePageVO pageNodes(Long projectId, int pageNumber, int pageSize) {
        // 从文件取内存树
        PackageTreeNode root = packageTreeStoreManager.load(projectId);
        // With no tree, the list stays empty, which gives a page with total 0 and no records.
        List<PackageFlatNodeVO> allNodes = new ArrayList<>();

        if (root != null) {
            // 扁平化内存树
            flattenTree(root, allNodes);
        }

        // 内存分页
        int total = allNodes.size();
        // Ceiling division for the page count, e.g. total 25 and pageSize 10 gives (25+9)/10 = 3.
        // pageSize must be greater than zero here.
        int totalPage = (total + pageSize - 1) / pageSize;
        // pageNumber is 0-based. Page 2 of size 10 over 25 nodes gives fromIndex 20 and toIndex
        // min(30, 25) = 25, so it holds 5 records.
        int fromIndex = pageNumber * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, total);

        PackageFlatNodePageVO pageVO = new PackageFlatNodePageVO();
        pageVO.setPage(pageNumber);
        pageVO.setPageSize(pageSize);
        pageVO.setTotal(total);
        pageVO.setTotalPage(totalPage);
        // A page past the end returns an empty list instead of letting subList throw. An in-range
        // page is a subList view over allNodes.
        pageVO.setRecords(fromIndex < total ? allNodes.subList(fromIndex, toIndex) : new ArrayList<>());

        return pageVO;
    }

    /**
     * 扁平化内存树，收集所有节点到列表。
     */
    private void flattenTree(PackageTreeNode node, List<PackageFlatNodeVO> result) {
        // 当前节点转为 FlatVO
        PackageFlatNodeVO vo = new PackageFlatNodeVO();
        // The walk is pre-order: each parent is added before its children, in getChildren order.
        // Unlike queryTree, the project root itself is included as the first flat node.
        vo.setPackageId(node.getPackageId());
        vo.setPackageName(node.getPackageName());
        vo.setParentPackageId(node.getParentPackageId());
        // The package type is exported by its enum constant name, or null when the node has no
        // type.
        vo.setPackageType(node.getPackageType() != null ? node.getPackageType().name() : null);
        vo.setModuleName(node.getModuleName());
        vo.setFullPath(node.getFullPath());
        vo.setSortNo(node.getSortNo());
        result.add(vo);

        // 递归遍历子节点
        for (PackageTreeNode child : node.getChildren()) {
            flattenTree(child, result);
        }
    }

    /**
     * 在内存树中按 packageId 查找节点。
     */
    private PackageTreeNode findNodeById(PackageTreeNode node, Long packageId) {
        // packageId must be non-null because equals is called on it. The search is depth-first,
        // and the first node whose id matches wins.
        if (packageId.equals(node.getPackageId())) {
            return node;
        }
        for (PackageTreeNode child : node.getChildren()) {
            PackageTreeNode found = findNodeById(child, packageId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 将内存树的子节点列表递归转为 VO。
     */
    private List<PackageNodeVO> convertChildren(PackageTreeNode parent) {
        // Returns an empty list when the parent has no children.
        List<PackageNodeVO> result = new ArrayList<>();
        for (PackageTreeNode child : parent.getChildren()) {
            result.add(toNodeVO(child));
        }
        return result;
    }

    /**
     * 将单个内存节点递归转为 VO（含所有子孙节点）。
     */
    private PackageNodeVO toNodeVO(PackageTreeNode node) {
        // Builds the node's entire subtree recursively, so the VO for a high node carries every
        // descendant. Recursion depth equals the tree depth.
        PackageNodeVO vo = new PackageNodeVO();
        vo.setPackageId(node.getPackageId());
        vo.setPackageName(node.getPackageName());
        vo.setParentPackageId(node.getParentPackageId());
        vo.setPackageType(node.getPackageType() != null ? node.getPackageType().name() : null);
        vo.setModuleName(node.getModuleName());
        vo.setFullPath(node.getFullPath());
        vo.setSortNo(node.getSortNo());

        // 递归转换子节点
        List<PackageNodeVO> children = new ArrayList<>();
        for (PackageTreeNode child : node.getChildren()) {
            children.add(toNodeVO(child));
        }
        vo.setChildren(children);

        return vo;
    }
}
