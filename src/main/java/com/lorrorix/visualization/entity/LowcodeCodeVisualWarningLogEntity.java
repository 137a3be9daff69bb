package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

/**
 * 代码可视化告警日志表
 */
@Data
public class LowcodeCodeVisualWarningLogEntity {

    /**
     * 主键ID
     */
    private Long id;

    /**
     * 项目ID
     */
    private Long projectId;

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 方法Key
     */
    private String methodKey;

    /**
     * 图ID
     */
    private String graphId;

    /**
     * 告警阶段
     */
    private String warningStage;

    /**
     * 告警类型
     */
    private String warningType;

    /**
     * 告警内容
     */
    private String warningMessage;

    /**
     * 相关代码片段
     */
    private String codeSnippet;

    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 起始行号
     */
    private Integer startLine;

    /**
     * 结束行号
     */
    private Integer endLine;

    /**
     * 创建人
     */
    private Long createUser;

    /**
     * 创建时间
     */
    private Date gmtCreate;

    /**
     * 修改人
     */
    private Long modifiedUser;

    /**
     * 修改时间
     */
    private Date gmtModified;

    /**
     * 是否有效
     */
    private Integer valid;
}
