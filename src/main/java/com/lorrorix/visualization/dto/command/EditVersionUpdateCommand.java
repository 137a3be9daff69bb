/*
 * Lombok @Data request: an edit version id plus graph JSON, diff JSON and description.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 更新编辑版本请求
 */
@Data
public class EditVersionUpdateCommand {

    private Long id;

    private String editedGraphJson;

    private String diffJson;

    private String versionDesc;
}
