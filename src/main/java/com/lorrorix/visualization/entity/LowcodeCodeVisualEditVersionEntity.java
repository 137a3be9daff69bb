/*
 * Holds one record's fields as a mutable bean with no logic of its own; Lombok generates its
 * accessors and value methods.
 */
package com.lorrorix.visualization.entity;

import java.util.Date;

import lombok.Data;

@Data
public class LowcodeCodeVisualEditVersionEntity {
    private Long id;
    private Long projectId;
    private String methodKey;
    private String graphType;
    private String baseGraphId;
    private String baseParseVersion;
    private String editedVersion;
    private String editStatus;
    private String publishStatus;
    /**
     * Integer, not int, so an unset flag stays null, and unboxing it to int throws
     * NullPointerException.
     */
    private Integer enabledFlag;
    /**
     * Held as a raw string; nothing here parses or checks it as JSON.
     */
    private String editedGraphJson;
    private String diffJson;
    private String versionDesc;
    private String paradigmLevel;
    private String writeBackStatus;
    private String writeBackFilePath;
    private Date writeBackTime;
    private Long editor;
    private Long publishUser;
    private Date publishTime;
    private Long createUser;
    private Date gmtCreate;
    private Long modifiedUser;
    private Date gmtModified;
    private Integer valid;
}
