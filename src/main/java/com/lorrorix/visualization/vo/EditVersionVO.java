/*
 * Describes one edited version of a graph. It points at the baseline graph and that graph's parse
 * version. It stores both the full edited graph JSON and a diff against the baseline JSON, along
 * with edit and publish status and audit fields. Lombok @Data generates the accessors.
 */
package com.lorrorix.visualization.vo;

import java.util.Date;

import lombok.Data;

/*
 * 图更新版本表 （原图版本 + 差异补丁）
 */
@Data
public class EditVersionVO {
    
    /**
     * Boxed Long, so it reads null until assigned.
     */
    private Long id;
    
    /**
     * Owning project id; also boxed, so it is null when unset.
     */
    private Long projectId;
    
    /**
     * 工程方法键
     */
    private String methodKey;
    
    /**
     * 图类型
     */
    private String graphType;
    
    /**
     * 被编辑基线图id
     */
    private String baseGraphId;
    
    /**
     * 基线图解析版本（parse_version）
     */
    private String baseParseVersion;
    
    /**
     * 当前编辑版本
     */
    private String editedVersion;
    
    /**
     * 编辑状态
     */
    private String editStatus;
    
    /**
     * 发布状态
     */
    private String publishStatus;
    
    /**
     * 是否生效
     */
    private Integer enabledFlag;
    
    /**
     * 编辑后图json
     */
    private String editedGraphJson;
    
    /**
     * 以基线图json为基础的差异json
     */
    private String diffJson;
    
    /**
     * 编辑说明
     */
    private String versionDesc;
    
    /**
     * 编辑人
     */
    private Long editor;
    
    /**
     * 发布人
     */
    private Long publishUser;
    
    /**
     * 发布时间
     */
    private Date publishTime;
    
    /**
     * 创建时间
     */
    private Date gmtCreate;
    
    /**
     * 最后修改时间
     */
    private Date gmtModified;
    
}
