/*
 * Settings for a transaction component: the data source named by optName and db, and an isolation
 * level given as a string.
 */
package com.lorrorix.common.domain.flow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 事务组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransactionComponentConf {
    private String optName;
    private String db;
    private String transactionIsolationLevel;
}
