/*
 * Settings for a JavaScript processing component: the script plus the handle type, params key,
 * foreach key, target key and excluded keys, all as strings.
 */
package com.lorrorix.common.domain.flow;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JS 脚本组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JsProcessComponentConf {
    private String jsCode;
    private String handleType;
    private String paramsKey;
    private String foreachKey;
    private String valueTo;
    private String excludeKeys;
}
