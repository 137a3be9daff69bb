/*
 * Settings for a throw-exception component: an expression switch, check conditions, the result
 * code, message, status and sub-code to report, and an interrupt level.
 */
package com.lorrorix.common.domain.flow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 抛出异常组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThrowsExceptionComponentConf {
    private String expressionControlled;
    private List<CheckConditionItem> checkConditionArray;
    private String resultCode;
    private String resultMsg;
    private String resultStatus;
    private String resultSubCode;
    private Integer interruptLevel;
}
