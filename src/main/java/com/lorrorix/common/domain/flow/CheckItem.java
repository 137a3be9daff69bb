/*
 * One validation rule: a check-type switch, the message to report, a list of check conditions and
 * an expression string.
 */
package com.lorrorix.common.domain.flow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 校验项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckItem {
    private String checkTypeControlled;
    private String resultMsg;
    private List<CheckConditionItem> checkConditionArray;
    private String expression;
}
