/*
 * One check condition: the field, the operator op, the compared fieldValue and a global flag, all
 * of them nullable.
 */
package com.lorrorix.common.domain.flow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 校验条件项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckConditionItem {
    private String field;
    private String op;
    private String fieldValue;
    private Boolean global;
}
