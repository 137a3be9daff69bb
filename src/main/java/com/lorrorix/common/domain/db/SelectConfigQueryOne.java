/*
 * Single-row query options: the same fields as SelectConfig, plus a returnDataShow string that
 * sits beside sort, cascade, join and returnKey.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询单条配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectConfigQueryOne {
    private JSONObject sort;
    private List<CascadeItem> cascade;
    private List<JoinItem> join;
    private String returnDataShow;
    private String returnKey;
}
