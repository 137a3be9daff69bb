/*
 * Holds only the id of the edit version to switch on.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 启用编辑版本请求
 */
@Data
public class EditVersionEnableCommand {

    private Long id;
}
