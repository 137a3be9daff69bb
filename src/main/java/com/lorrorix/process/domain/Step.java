package com.lorrorix.process.domain;

import com.alibaba.fastjson.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 模块步骤：组件名称及其配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Step {
    /** 组件名称（IProcess.getName()） */
    private String name;
    /** 组件配置 */
    private JSONObject conf;
}
