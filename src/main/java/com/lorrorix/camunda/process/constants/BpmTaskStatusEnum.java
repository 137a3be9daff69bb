/*
 * Status codes for added-signer tasks, each pairing a numeric status with a display name; WAIT is
 * the only one.
 */
package com.lorrorix.camunda.process.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 加签任务状态枚举
 */
@Getter
@AllArgsConstructor
public enum BpmTaskStatusEnum {

	WAIT(0, "待处理");

	/**
	 * 状态
	 */
	private Integer status;
	/**
	 * 状态名称
	 */
	private String name;
}
