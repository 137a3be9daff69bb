/*
 * Carries the inputs of a task operation, such as the task, acting user, process instance,
 * variables, recipient, add-signer details and attachments; Lombok generates its accessors,
 * equals, hashCode, toString and both constructors.
 */
package com.lorrorix.camunda.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.camunda.bpm.engine.task.Task;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaskDTO {
    private String taskId;

    /**
     * 任务执行人id
     */
    private String userId;

    /**
     * 流程实例id
     */
    private String processInstanceId;

    private String message;

    /**
     * Holds a Camunda engine Task object directly, beside the plain taskId string.
     */
    private Task task;

    /**
     * 流程变量
     */
    private Map variables;
    /**
     * 接收人
     */
    private String recipient;

	/**
	 * 加签人员id
	 */
	private List<String> userIdsAddSigner;
	
	/**
	 * 加签类型
	 */
	private String addSignerType;
	/**
	 * 加签节点id
	 */
	private String addSignerNodeId;

	private String nodeName;
	private String processorType;
	private String targetTaskId;

	/**
	 * 附件集合
	 */
	private List<Object> attachments;

	private Map<String,Object> allVariables;
}
