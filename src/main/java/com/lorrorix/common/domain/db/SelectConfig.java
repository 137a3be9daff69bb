/*
 * List query options: sort order as JSON, cascade items, join items and a returnKey string.
 */
package com.lorrorix.common.domain.db;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询列表配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SelectConfig {
    private JSONObject sort;
    private List<CascadeItem> cascade;
    private List<JoinItem> join;
    private String returnKey;
}
