package com.lorrorix.visualization.model;

import com.lorrorix.visualization.enums.PackageNodeType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 包树节点，支持项目 → 模块 → 包 → 类 的树形结构。
 * <ul>
 *   <li>PROJECT: 项目根节点</li>
 *   <li>MODULE: 模块</li>
 *   <li>PACKAGE: Java 包</li>
 *   <li>CLASS: Java 类</li>
 * </ul>
 *
 * <p>使用 Lombok 注解简化样板代码：</p>
 * <ul>
 *   <li>{@code @Data}          — 生成 getter/setter、equals、hashCode、toString</li>
 *   <li>{@code @NoArgsConstructor} — 生成无参构造函数</li>
 * </ul>
 *
 * <p>提供静态工厂方法 {@link #project}、{@link #module}、{@link #javaPackage}、
 * {@link #clazz}。</p>
 */
@Data
@NoArgsConstructor
public class PackageTreeNode {

    /** 节点ID */
    private Long packageId;

    /** 节点名称（项目名/模块名/包段名/类名） */
    private String packageName;

    /** 父节点ID */
    private Long parentPackageId;

    /** 节点类型 */
    private PackageNodeType packageType;

    /** 所属项目ID */
    private Long projectId;

    /** 所属模块名（模块级数据为模块名, 包/类为父模块名, 项目级为 null） */
    private String moduleName;

    /** 完整路径（项目名 / 模块名 / 完整包名 / 完整类名） */
    private String fullPath;

    /** 排序序号 */
    private Integer sortNo;

    /** 子节点列表 */
    private List<PackageTreeNode> children = new ArrayList<>();

    // ========== 静态工厂方法 ==========

    /**
     * 构建项目根节点。
     *
     * @param packageId   项目包ID
     * @param projectId   项目ID
     * @param projectName 项目名称
     * @return 项目根节点
     */
    public static PackageTreeNode project(Long packageId, Long projectId, String projectName) {
        // Factories never set parentPackageId; only addChild fills it. Every kind starts with
        // sortNo 0, and a project node keeps moduleName null.
        PackageTreeNode node = new PackageTreeNode();
        node.setPackageId(packageId);
        node.setProjectId(projectId);
        node.setPackageName(projectName);
        node.setPackageType(PackageNodeType.PROJECT);
        node.setFullPath(projectName);
        node.setSortNo(0);
        return node;
    }

    /**
     * 构建模块节点。
     *
     * @param packageId  模块包ID
     * @param projectId  项目ID
     * @param moduleName 模块名称
     * @return 模块节点
     */
    public static PackageTreeNode module(Long packageId, Long projectId, String moduleName) {
        PackageTreeNode node = new PackageTreeNode();
        node.setPackageId(packageId);
        node.setProjectId(projectId);
        node.setPackageName(moduleName);
        node.setPackageType(PackageNodeType.MODULE);
        // A module names itself as its own module, and its fullPath is the bare module name
        // without the project in front.
        node.setModuleName(moduleName);
        node.setFullPath(moduleName);
        node.setSortNo(0);
        return node;
    }

    /**
     * 构建包节点。
     *
     * @param packageId       包ID
     * @param projectId       项目ID
     * @param moduleName      所属模块名
     * @param packageSegment  当前包段名
     * @param fullPackageName 完整包名
     * @return 包节点
     */
    public static PackageTreeNode javaPackage(Long packageId, Long projectId, String moduleName,
                                               String packageSegment, String fullPackageName) {
        PackageTreeNode node = new PackageTreeNode();
        node.setPackageId(packageId);
        node.setProjectId(projectId);
        node.setPackageName(packageSegment);
        node.setPackageType(PackageNodeType.PACKAGE);
        node.setModuleName(moduleName);
        // fullPath holds the whole dotted package name, while packageName holds one segment, e.g.
        // "service" under "com.example.service".
        node.setFullPath(fullPackageName);
        node.setSortNo(0);
        return node;
    }

    /**
     * 构建类节点。
     *
     * @param packageId     类ID
     * @param projectId     项目ID
     * @param moduleName    所属模块名
     * @param className     类简名
     * @param fullClassName 完整类名
     * @return 类节点
     */
    public static PackageTreeNode clazz(Long packageId, Long projectId, String moduleName,
                                         String className, String fullClassName) {
        PackageTreeNode node = new PackageTreeNode();
        node.setPackageId(packageId);
        node.setProjectId(projectId);
        node.setPackageName(className);
        node.setPackageType(PackageNodeType.CLASS);
        node.setModuleName(moduleName);
        node.setFullPath(fullClassName);
        node.setSortNo(0);
        return node;
    }

    /** 添加子节点并自动设置父ID */
    public void addChild(PackageTreeNode child) {
        // This copies the parent's current packageId, so set that id before attaching children.
        // Later changes do not reach children already added.
        child.setParentPackageId(this.packageId);
        // @Data equals and hashCode include this list recursively, so adding a child changes the
        // node's hash.
        this.children.add(child);
    }
}
