/*
 * Settings for a parameter check component: the params key to check, the CheckItem rules, a result
 * status and an interrupt level.
 */
package com.lorrorix.common.domain.flow;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 参数校验组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParamCheckComponentConf {
    private String paramsKey;
    private List<CheckItem> check;
    private String resultStatus;
    private Integer interruptLevel;
}
