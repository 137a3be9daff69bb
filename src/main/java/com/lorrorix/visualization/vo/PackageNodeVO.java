/*
 * Node of a package tree that refers to its parent by id; children starts as an empty mutable
 * list, so builders can append without a null check.
 */
package com.lorrorix.visualization.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PackageNodeVO {
    private Long packageId;
    private String packageName;
    private Long parentPackageId;
    private String packageType;
    private String moduleName;
    private String fullPath;
    private Integer sortNo;
    private List<PackageNodeVO> children = new ArrayList<>();
}
