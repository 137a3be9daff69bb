/*
 * One join: joinKey is matched to beJoinedKey in table, with the selected columns, a join type, a
 * return data type and a returned object name.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关联配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JoinItem {
    private String joinKey;
    private String table;
    private String beJoinedKey;
    private String columns;
    private String joinType;
    private String joinReturnDataType;
    private String returnObjName;
}
