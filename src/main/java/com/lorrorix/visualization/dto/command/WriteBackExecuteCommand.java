/*
 * Lombok @Data request with project id, method key, edited graph JSON and user id.
 */
package com.lorrorix.visualization.dto.command;

import lombok.Data;

@Data
public class WriteBackExecuteCommand {

    private Long projectId;

    private String methodKey;

    private String editedGraphJson;

    private Long userId;
}
