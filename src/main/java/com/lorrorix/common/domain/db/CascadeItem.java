/*
 * One cascade lookup: cascadeKey is linked to beCascadeedKey in another table, with the columns to
 * take, a cascadeVal string and condition items.
 */
package com.lorrorix.common.domain.db;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 级联配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CascadeItem {
    private String cascadeKey;
    private String table;
    private String beCascadeedKey;
    private String columns;
    private String cascadeVal;
    private List<ConditionItem> conditions;
}
