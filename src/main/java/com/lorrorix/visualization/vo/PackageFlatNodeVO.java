/*
 * Describes one package as a flat row that links to its parent by id instead of nesting.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

@Data
public class PackageFlatNodeVO {
    private Long packageId;
    private String packageName;
    private Long parentPackageId;
    private String packageType;
    private String moduleName;
    private String fullPath;
    private Integer sortNo;
}
