package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

/**
 * 代码可视化回写记录表
 */
@Data
public class LowcodeCodeVisualWriteBackRecordEntity {

    /**
     * 主键ID
     */
    private Long id;

    /**
     * 项目ID
     */
    private Long projectId;

    /**
     * 方法Key
     */
    private String methodKey;

    /**
     * 关联编辑版本ID
     */
    private Long editVersionId;

    /**
     * 回写类型
     */
    private String writeBackType;

    /**
     * 源文件路径
     */
    private String sourceFilePath;

    /**
     * 回写后的完整源代码
     */
    private String generatedSource;

    /**
     * Diff内容
     */
    private String diffContent;

    /**
     * 回写状态
     */
    private String writeBackStatus;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 回写操作人
     */
    private Long operator;

    /**
     * 创建时间
     */
    private Date gmtCreate;

    /**
     * 修改时间
     */
    private Date gmtModified;

    /**
     * 是否有效
     */
    private Integer valid;
}
