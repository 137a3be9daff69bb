/*
 * Status shared by agent records and think-act rounds; only running and finished are defined.
 */
package com.lorrorix.lowcode.ai.core.model;

/**
 * 执行状态
 */
public enum ExecutionStatus {

    RUNNING,

    FINISHED
}
