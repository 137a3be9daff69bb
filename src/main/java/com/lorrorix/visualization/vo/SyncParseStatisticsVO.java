/*
 * Bundles parse totals and elapsed milliseconds as a Lombok @Data bean whose boxed fields stay
 * null until set.
 */
package com.lorrorix.visualization.vo;

import lombok.Data;

@Data
public class SyncParseStatisticsVO {

    private Integer totalMethods;

    private Integer totalGraphs;

    private Integer totalWarnings;

    private Long elapsedMs;
}
