package com.lorrorix.common.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * in 条件
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class In {
    /** 字段名 */
    private String key;
    /** 值列表 */
    private List value;
    /** 是否过滤空列表 */
    private boolean filterEmptyValue;
}
