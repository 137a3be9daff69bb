package com.lorrorix.visualization.parser;

import java.util.List;

import lombok.Data;

/**
 * 待回填的 Controller → Service 链接：扫描 Controller 时 Service 方法尚未登记，
 * 全部扫描完成后由 SourceIndexContext.resolvePendingControllerLinks 解析为 ControllerServiceLink。
 */
@Data
public class PendingControllerLink {
    /**
     * Key of the calling controller method; copied unchanged into the ControllerServiceLink once
     * the service method resolves.
     */
    private String controllerMethodKey;
    /** 被调用字段的类型（如 TestService） */
    private String fieldType;
    /** 被调用的 Service 方法名 */
    private String serviceMethodName;
    private String httpMethod;
    private String url;
    private List<String> inputParams;
    private List<String> outputParams;
    private String controllerJavadoc;
    private String controllerClassName;
}
