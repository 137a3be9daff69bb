package com.lorrorix.visualization.enums;

/**
 * 父图类型枚举
 */
public enum GraphType {

    /**
     * [Legacy] 入口级调用链（已弃用）
     * @deprecated 请使用 WEB_ENDPOINT_FLOW
     */
    @Deprecated
    ENTRY_FLOW,

    /**
     * Web 端点流程图（入口为 Controller 页面加载接口）
     */
    WEB_ENDPOINT_FLOW
}
