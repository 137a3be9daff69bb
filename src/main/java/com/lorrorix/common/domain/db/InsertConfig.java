/*
 * Insert behaviour: insertType, a batch switch with insertBatchNumber, the params key, a
 * paramsIsNull flag, the primary key name and a returnPkNum flag.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 插入配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InsertConfig {
    private String insertType;
    private Boolean isBatch;
    private String paramsKey;
    private Boolean paramsIsNull;
    private Integer insertBatchNumber;
    private String pkName;
    private Boolean returnPkNum;
}
