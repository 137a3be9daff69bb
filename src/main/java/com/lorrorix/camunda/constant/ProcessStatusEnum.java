/*
 * Maps each process status to a number, a display name and a string prefix, and resolves a status
 * from a string by that prefix, falling back to RUN.
 */
package com.lorrorix.camunda.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 流程状态枚举
 */
@Getter
@AllArgsConstructor
public enum ProcessStatusEnum {
	
	RUN(1,"运行中",""),
	REFUS(10,"已拒绝","refuse@@:"),
	REVOKE(11,"已撤销","revoke@@:");
	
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
	 * 根据状态码前缀，获取对应的枚举值，为空或找不到时返回RUN
	 * @param statusCode
	 */
	public static ProcessStatusEnum getProcessStatusEnum(String statusCode) {
		// Null cannot be tested with startsWith, so it maps straight to RUN.
		if(null == statusCode) {
			return ProcessStatusEnum.RUN;
		}
		for (ProcessStatusEnum item : ProcessStatusEnum.values()) {
			// RUN's empty prefix would match any string, so it is skipped; "revoke@@:x" yields
			// REVOKE.
			if(!item.getStatusCode().equals("") && statusCode.startsWith(item.getStatusCode())) {
				return item;
			}
		}
		return ProcessStatusEnum.RUN;
	}
	
	/**
	 * 获取所有状态码值
	 */
	public static String[] getProcessStatusCodes() {
		String[] codes = new String[ProcessStatusEnum.values().length];
		for (int i = 0; i < ProcessStatusEnum.values().length; i++) {
			codes[i] = ProcessStatusEnum.values()[i].getStatusCode();
		}
		return codes;
	}
	
}
