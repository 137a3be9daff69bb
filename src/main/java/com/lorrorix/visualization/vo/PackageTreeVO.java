/*
 * Holds a project's package hierarchy as a list of root nodes.
 */
package com.lorrorix.visualization.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PackageTreeVO {
    private Long projectId;
    private String projectName;
    /**
     * Starts as an empty list, not null, until a setter replaces it.
     */
    private List<PackageNodeVO> roots = new ArrayList<>();
}
