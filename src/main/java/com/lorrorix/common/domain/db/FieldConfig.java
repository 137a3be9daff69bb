/*
 * Flags for returned fields: upper or lower case, camel case, camel case only for underscored
 * names, and filtering of null arrays.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回字段配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldConfig {
    private String upperOrLowerCase;
    private Boolean camelCase;
    private Boolean isFilterNullArray;
    private Boolean camelCaseWhenUnderline;
}
