/*
 * Update behaviour shaped like InsertConfig but without insertType or pkName: a batch switch and
 * size, the params key, and the paramsIsNull and returnPkNum flags.
 */
package com.lorrorix.common.domain.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 修改配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateConfig {
    private Boolean isBatch;
    private String paramsKey;
    private Boolean paramsIsNull;
    private Integer updateBatchNumber;
    private Boolean returnPkNum;
}
