/*
 * Holds only the id of the edit version to publish.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 发布编辑版本请求
 */
@Data
public class EditVersionPublishCommand {

    private Long id;
}
