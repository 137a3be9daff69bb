/*
 * Paging request: pageNum counts from 1, pageSize is rows per page, and either may be null.
 */
package com.lorrorix.common.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页，pageNum 从 1 开始
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page {
    private Integer pageNum;
    private Integer pageSize;
}
