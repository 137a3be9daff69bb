/*
 * Defines task statuses, each with a number, display name and string prefix, and resolves a status
 * from a string by matching its prefix, returning RUN when none matches.
 */
package com.lorrorix.camunda.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 任务状态枚举
 */
@Getter
@AllArgsConstructor
public enum TaskStatusEnum {
	
	RUN(1,"运行中",""),
	TASK_RETURN(2,"已退回","return@@:"),
	TASK_WITHDRAW(3,"已取回","withdraw@@:"),
	/**
	 * TASK_WITHDRAW and TASK_FORWARD share the number 3, so only the prefix tells them apart.
	 */
	TASK_FORWARD(3,"已转交","forward@@:"),
	TASK_REFUSE(10,"已拒绝","refuse@@:"),
	TASK_REVOKE(11,"已撤销","revoke@@:");
	
	/**
	 * 流程状态
	 */
	public int processStatus;
	/**
	 * 状态名称
	 */
	public String statusName;
	/**
	 * 状态码(前缀)
	 */
	public String statusCode;
	
	/**
	 * 根据状态码前缀，获取对应的枚举值，找不到时返回RUN
	 * @param statusCode
	 */
	public static TaskStatusEnum getProcessStatusEnum(String statusCode) {
		for (TaskStatusEnum taskStatusEnum : TaskStatusEnum.values()) {
			// RUN is skipped because its empty prefix matches everything; "forward@@:note"
			// resolves to TASK_FORWARD.
			if(!taskStatusEnum.getStatusCode().equals("") && statusCode.startsWith(taskStatusEnum.getStatusCode())) {
				return taskStatusEnum;
			}
		}
		return TaskStatusEnum.RUN;
	}
	
	/**
	 * 获取所有状态码值
	 */
	public static String[] getProcessStatusCodes() {
		String[] codes = new String[TaskStatusEnum.values().length];
		for (int i = 0; i < TaskStatusEnum.values().length; i++) {
			codes[i] = TaskStatusEnum.values()[i].getStatusCode();
		}
		return codes;
	}
	
}
