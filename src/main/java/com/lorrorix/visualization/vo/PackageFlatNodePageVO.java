/*
 * Holds one page of flat package records plus paging totals, with Lombok-generated accessors.
 */
package com.lorrorix.visualization.vo;

import java.util.List;

import lombok.Data;

@Data
public class PackageFlatNodePageVO {
    private int page;
    private int pageSize;
    private int total;
    private int totalPage;
    private List<PackageFlatNodeVO> records;
}
