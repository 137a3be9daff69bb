/*
 * Paging settings: a switch, the page number and size as strings, a total-count switch, and the
 * keys for the returned total count and total pages.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageConfig {
    private Boolean controlled;
    private String pageNum;
    private String pageSize;
    private Boolean totalControlled;
    private String totalCountReturnKey;
    private String totalPageReturnKey;
}
