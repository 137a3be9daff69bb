/*
 * Holds only the id of the edit version to switch off.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

/**
 * 停用编辑版本请求
 */
@Data
public class EditVersionDisableCommand {

    private Long id;
}
