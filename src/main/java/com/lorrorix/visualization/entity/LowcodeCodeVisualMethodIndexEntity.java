/*
 * Flat record of one parsed Java method. It holds where the method sits (project, task, module,
 * package, class, file and line range), its signature and key, and its parse status. It also holds
 * HTTP entry data, Javadoc, classification fields, and audit and validity columns. Lombok @Data
 * supplies accessors, plus equals and hashCode over every field, including the five trailing ones
 * that are not stored.
 */
package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

@Data
public class LowcodeCodeVisualMethodIndexEntity {
    private Long id;
    private Long projectId;
    private Long taskId;
    private String moduleName;
    private String packageName;
    private String className;
    private String fullClassName;
    private String methodName;
    private String methodSignature;
    private String methodKey;
    private String graphType;
    private Integer isEntryMethod;
    private String entryHttpMethod;
    private String entryUrl;
    private String filePath;
    private Integer startLine;
    private Integer endLine;
    private String parseStatus;
    private String methodJavadoc;
    private String paradigmLevel;
    private String codeLayer;
    private String componentTypes;
    private String endpointGraphIds;
    private Long createUser;
    private Date gmtCreate;
    private Long modifiedUser;
    private Date gmtModified;
    private Integer valid;

    // 以下字段不入库：解析过程中由 Controller 链接回填，供模块创建使用
    private String inputParams;
    private String outputParams;
    private String controllerMethodKey;
    private String controllerJavadoc;
    private String controllerClassName;
}
