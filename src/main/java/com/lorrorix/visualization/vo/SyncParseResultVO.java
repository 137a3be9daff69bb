/*
 * Result of a synchronous parse: task id, status and statistics.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

@Data
public class SyncParseResultVO {

    private Long taskId;

    private String taskStatus;

    private SyncParseStatisticsVO statistics;
}
