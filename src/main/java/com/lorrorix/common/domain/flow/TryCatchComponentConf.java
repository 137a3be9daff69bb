/*
 * Settings for a try-catch component: catch rules as a JSON array, and a switch plus text that
 * control how the exception is shown.
 */
package com.lorrorix.common.domain.flow;

import com.alibaba.fastjson.JSONArray;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 异常捕获组件配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TryCatchComponentConf {
    private JSONArray catchConfig;
    private Boolean exceptionShowCtl;
    private String exceptionShow;
}
