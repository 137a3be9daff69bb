/*
 * Paged result extending Hutool's PageResult; page numbers count from zero.
 */
package com.lorrorix.lowcodedb.newdb;

/**
 * 分页结果，页码从 0 开始
 */
public class PageResult<T> extends cn.hutool.db.PageResult<T> {

    public PageResult(int page, int pageSize, int total) {
        super(page, pageSize, total);
    }
}
