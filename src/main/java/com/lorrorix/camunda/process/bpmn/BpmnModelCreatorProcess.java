/*
 * Turns a JSON tree of process nodes, read from the content's configuration, into a Camunda BPMN
 * model and deploys it together with the source JSON and a picture, then records the deployment id
 * as output. process creates the start event and an optional initiator task, then passes the
 * "childNode" chain to createBpmnModel. createBpmnModel picks createUserTask, createGateway or
 * createServiceTask by nodeType; each recurses on its own childNode and returns the builder of the
 * last node it added, so nodes are appended in chain order. Two maps are shared through the whole
 * recursion: raw XML attributes keyed by element id, and process-level property lists. getBpmnJson
 * reads the stored JSON back from a deployment, or from the latest definition for a key.
 */
package com.lorrorix.camunda.process.bpmn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.common.util.tool.core.io.IoUtil;
import com.lorrorix.common.util.tool.core.util.StrUtil;
import com.lorrorix.common.util.tool.crypto.SecureUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.engine.ParseException;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.repository.ProcessDefinitionQuery;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.builder.AbstractFlowNodeBuilder;
import org.camunda.bpm.model.bpmn.builder.EndEventBuilder;
import org.camunda.bpm.model.bpmn.builder.ServiceTaskBuilder;
import org.camunda.bpm.model.bpmn.builder.StartEventBuilder;
import org.camunda.bpm.model.bpmn.builder.UserTaskBuilder;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaProperties;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaProperty;
import org.camunda.bpm.model.xml.ModelInstance;
import org.springframework.stereotype.Service;

/**
 * Registered as an IProcess under the name returned by getName.
 */
@Service
@Slf4j
public class BpmnModelCreatorProcess implements IProcess {

	/**
	 * Resolves the configured values (processBpmn, processBpmnName, processBpmnPic, prcesssKey)
	 * from the process content.
	 */
	@Resource
	private VariableUtil variableUtil;
	/**
	 * Used both to deploy the generated model and, in getBpmnJson, to look deployments up again.
	 */
	@Resource
	private RepositoryService repositoryService;
	@Resource
	private IOutputUtil outputUtil;

	/**
	 * Expects processBpmn to hold a JSON object whose "id" becomes the start event id, whose
	 * optional "config" names the initiator variable, and whose "childNode" begins the node chain.
	 */
	public void process(ProcessContent content) throws BizException {
		String bpmnJsonString = variableUtil.calVarInConf(content, "processBpmn");

		JSONObject bpmnJson = JSONObject.parseObject(bpmnJsonString);
		String bpmnName = variableUtil.calVarInConf(content, "processBpmnName");
		String bpmnPic = variableUtil.calVarInConf(content, "processBpmnPic");
		String prcesssKey = variableUtil.calVarInConf(content, "prcesssKey");

		org.camunda.bpm.model.bpmn.builder.ProcessBuilder processBuilder;
		// With a blank key the builder is created without an explicit process id, so the
		// definition key is not chosen by the caller.
		if (StringUtils.isNotBlank(prcesssKey)) {
			processBuilder = Bpmn.createExecutableProcess(prcesssKey);
		} else {
			processBuilder = Bpmn.createExecutableProcess();
		}

		// Filled by the recursive builders: process-level property lists keyed by property name,
		// and per-element attributes that are injected into the XML text after serialization.
		Map<String, Object> globalExtensionElementsMap = new HashMap<>();
		Map<String, JSONObject> attributeValueMap = new HashMap<>();
		processBuilder.name(bpmnName);
		// Camunda reads history time to live in days, so history of finished instances of this
		// process is kept for 180 days.
		processBuilder.camundaHistoryTimeToLive(180);

		// Unlike the other nodes, the start event id is taken from the JSON as is, without the
		// "node_" prefix.
		StartEventBuilder start = processBuilder.startEvent(bpmnJson.getString("id"));
		AbstractFlowNodeBuilder currentBuilder = start;

		// 申请人
		JSONObject config = bpmnJson.getJSONObject("config");
		// When config is present, the starter's user id is stored in the variable named by
		// "initiator". A first user task gets a random id and is assigned through that variable.
		// Example: initiator "starter" gives assignee "${starter}", so the person who starts the
		// process receives the first task.
		if (config != null) {
			String initiator = config.getString("initiator");
			// 流程发起人
			start.camundaInitiator(initiator);
			UserTaskBuilder userTaskBuilder = start.userTask("node_" + UUID.randomUUID());
			userTaskBuilder.name("发起人");
			userTaskBuilder.camundaAssignee("${" + initiator + "}");
			currentBuilder = userTaskBuilder;
		}

		JSONObject childNode = bpmnJson.getJSONObject("childNode");
		// The returned builder is the tail of the whole chain; the end event is attached to it
		// below.
		AbstractFlowNodeBuilder lastBuilder = createBpmnModel(childNode, currentBuilder, attributeValueMap, globalExtensionElementsMap);

		// 全局扩展属性
		if (globalExtensionElementsMap.size() > 0) {
			// Each collected key becomes one camunda property on the process element, and its
			// value is the JSON text of the whole list. Example: two role countersign tasks give
			// one property "lorrorix_countersign_extended_attribute" whose value is a two-element
			// array.
			ModelInstance modelInstance = processBuilder.getElement().getModelInstance();
			CamundaProperties camundaProperties = modelInstance.newInstance(CamundaProperties.class);
			for (String globalKey : globalExtensionElementsMap.keySet()) {
				CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
				property.setCamundaName(globalKey);
				property.setCamundaValue(JSONObject.toJSONString(globalExtensionElementsMap.get(globalKey)));
				camundaProperties.addChildElement(property);
			}
			processBuilder.addExtensionElement(camundaProperties);
		}
		// 已以结束节点收尾时不再追加结束节点
		BpmnModelInstance bpmnModelInstance = (lastBuilder instanceof EndEventBuilder ? lastBuilder : lastBuilder.endEvent()).done();
		String bpmnXml = Bpmn.convertToString(bpmnModelInstance);

		//属性填充
		for (String id : attributeValueMap.keySet()) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("id=\"").append(id).append("\" ");
			JSONObject attributeJson = attributeValueMap.get(id);
			for (String key : attributeJson.keySet()) {
				stringBuilder.append(key).append("=\"").append(attributeJson.getString(key)).append("\" ");
			}
			bpmnXml = bpmnXml.replace("id=\"" + id + "\"", stringBuilder.toString());
		}

		try {
			// The three fixed resource names are part of the contract: getBpmnJson reads
			// "lorrorix.json" back by that exact name.
			Deployment deploy = repositoryService.createDeployment()
					.addString("lorrorix.bpmn", bpmnXml)
					.addString("lorrorix.json", bpmnJsonString)
					.addString("lorrorix.png", bpmnPic)
					.name(bpmnName)
					.deploy();
			// The new deployment id is the output of this process step.
			outputUtil.putData(content, deploy.getId());
		} catch (ParseException e) {
			throw new BizException(ResultCode.CONF_ERROR, "解析流程图失败" + e.getMessage());
		}
	}


	/**
	 * Recursion step for one node. A null node ends the chain and returns the incoming builder
	 * unchanged. Element ids are "node_" plus the JSON id. An "endEvent" node returns an
	 * EndEventBuilder, which callers detect with instanceof to stop merging or appending. Any
	 * unknown nodeType fails with CONF_ERROR.
	 */
	private static AbstractFlowNodeBuilder createBpmnModel(JSONObject nodeJson, AbstractFlowNodeBuilder builder, Map<String, JSONObject> attributeValueMap, Map<String, Object> globalExtensionElementsMap) throws BizException {
		if (nodeJson == null) {
			return builder;
		}

		String nodeType = nodeJson.getString("nodeType");
		String id = "node_" + nodeJson.getString("id");

		String name = nodeJson.getString("name");
		switch (nodeType) {
			// A "start" node adds nothing and its childNode is not followed, so the incoming
			// builder is returned as is.
			case "start":
				break;
			case "approver":
			case "notifier":
			case "message":
				return createUserTask(nodeJson, builder, attributeValueMap, globalExtensionElementsMap, id, name);
			case "exclusive":
			case "parallel":
			case "inclusive":
				return createGateway(nodeJson, builder, attributeValueMap, globalExtensionElementsMap, id, nodeType);
			case "service":
				return createServiceTask(nodeJson, builder, attributeValueMap, globalExtensionElementsMap, id, name);
			case "endEvent":
				builder = builder.endEvent();
				break;
			default:
				throw new BizException(ResultCode.CONF_ERROR, "升级引擎版本");
		}
		return builder;
	}

	/**
	 * Opens a split gateway of the given type, then builds each branch from conditionNodeList as a
	 * conditional sequence flow followed by its recursive child chain. The first branch that does
	 * not end in an end event creates the merge gateway "end_" + id of the same type, and later
	 * branches connect to it. After all branches, building continues from the merge gateway, or
	 * from the last branch's tail when no merge gateway exists, and then follows the gateway's own
	 * childNode. Example: branches A, B ending in an end event, and C give a merge gateway created
	 * by A, joined by C, and skipped by B.
	 */
	private static AbstractFlowNodeBuilder createGateway(JSONObject nodeJson, AbstractFlowNodeBuilder builder, Map<String, JSONObject> attributeValueMap, Map<String, Object> globalExtensionElementsMap, String id, String nodeType) throws BizException {
		AbstractFlowNodeBuilder currentBuilder = builder;
		JSONArray conditionNodeList = nodeJson.getJSONArray("conditionNodeList");
		if (StrUtil.equals(nodeType, "exclusive")) {
			currentBuilder = currentBuilder.exclusiveGateway(id);
		} else if (StrUtil.equals(nodeType, "parallel")) {
			currentBuilder = currentBuilder.parallelGateway(id);
		} else if (StrUtil.equals(nodeType, "inclusive")) {
			currentBuilder = currentBuilder.inclusiveGateway(id);
		}
		ModelInstance modelInstance = currentBuilder.getElement().getModelInstance();
		// conditionNodeList must be present, and each entry needs a "config" object, since both
		// are read without null checks.
		for (int i = 0; i < conditionNodeList.size(); i++) {
			JSONObject conditionNode = conditionNodeList.getJSONObject(i);
			String condition = conditionNode.getJSONObject("config").getString("condition");
			String conditionName = conditionNode.getString("name");
			// The branch name and condition expression are set on the sequence flow that leaves
			// the split gateway.
			AbstractFlowNodeBuilder conditionNodeBuilder = currentBuilder.condition(conditionName, condition);
			JSONObject conditionChildNode = conditionNode.getJSONObject("childNode");

			AbstractFlowNodeBuilder conditionEndBuilder = createBpmnModel(conditionChildNode, conditionNodeBuilder, attributeValueMap, globalExtensionElementsMap);
			if (conditionEndBuilder instanceof EndEventBuilder) {
				// 以结束节点收尾的分支不汇入合并网关
			} else if (modelInstance.getModelElementById("end_" + id) == null) {
				if (StrUtil.equals(nodeType, "exclusive")) {
					conditionEndBuilder = conditionEndBuilder.exclusiveGateway("end_" + id);
				} else if (StrUtil.equals(nodeType, "parallel")) {
					conditionEndBuilder = conditionEndBuilder.parallelGateway("end_" + id);
				} else if (StrUtil.equals(nodeType, "inclusive")) {
					conditionEndBuilder = conditionEndBuilder.inclusiveGateway("end_" + id);
				}
			} else {
				conditionEndBuilder.connectTo("end_" + id);
			}
			// On the last branch the builder moves to the merge gateway so the gateway's childNode
			// follows it; on earlier branches it returns to the split gateway so the next
			// condition leaves from there.
			if (i == conditionNodeList.size() - 1) {
				// 各分支都以结束节点收尾时没有合并网关
				currentBuilder = modelInstance.getModelElementById("end_" + id) == null ? conditionEndBuilder : conditionEndBuilder.moveToNode("end_" + id);
			} else {
				currentBuilder = conditionEndBuilder.moveToNode(id);
			}
		}

		JSONObject nextChildNode = nodeJson.getJSONObject("childNode");
		if (nextChildNode != null) {
			currentBuilder = createBpmnModel(nextChildNode, currentBuilder, attributeValueMap, globalExtensionElementsMap);
		}
		return currentBuilder;
	}

	/**
	 * Builds one user task for approver, notifier and message nodes; config.assignee must be
	 * non-null. Input is normalised first: a comma in assignee (unless groupType is "role")
	 * switches to candidateUsers, and "userId" always forces orSign. Example: assignee "u1,u2", no
	 * groupType, approverType countersign gives a parallel multi-instance task over
	 * md5("u1,u2")+"_collection", assignee "${assignee}", and a global candidateUsers entry
	 * holding "u1,u2".
	 */
	private static AbstractFlowNodeBuilder createUserTask(JSONObject nodeJson, AbstractFlowNodeBuilder builder, Map<String, JSONObject> attributeValueMap, Map<String, Object> globalExtensionElementsMap, String id, String name) throws BizException {
		String nodeType = nodeJson.getString("nodeType");
		JSONObject configJson = nodeJson.getJSONObject("config");
		String assignee = configJson.getString("assignee");
		String approverType = configJson.getString("approverType");
		String groupType = configJson.getString("groupType");
		UserTaskBuilder approver = builder.userTask(id);
		approver.name(name);
		// The collection variable name is derived from the assignee string, so tasks with the same
		// assignee text share one collection name.
		String md5Assignee = SecureUtil.md5(assignee);
		if (assignee.contains(",") && !StringUtils.equals(groupType, "role")) {
			groupType = "candidateUsers";
		}
		if (StringUtils.equals(groupType, "userId")) {
			approverType = "orSign";
		}
		// countersign makes a parallel multi-instance and sequence a sequential one, both
		// iterating the collection with element variable "assignee"; any other approverType leaves
		// the task single-instance.
		if (StringUtils.equals(approverType, "countersign")) {
			approver.multiInstance().camundaCollection(md5Assignee + "_collection")
					.camundaElementVariable("assignee");
		} else if (StringUtils.equals(approverType, "orSign")) {
			// or-sign needs no multi-instance
		} else if (StringUtils.equals(approverType, "sequence")) {
			approver.multiInstance().camundaCollection(md5Assignee + "_collection")
					.camundaElementVariable("assignee").sequential();
		}
		// userId assigns directly. role plus orSign uses candidate groups and queues a
		// camunda:groupType attribute for XML injection. Multi-instance role or candidateUsers
		// tasks use "${assignee}" and record a global entry that gives the collection variable,
		// its type and its source value.
		if (StringUtils.equals(groupType, "userId")) {
			approver.camundaAssignee(assignee);
		} else if (StringUtils.equals(groupType, "role")) {
			if (StringUtils.equals(approverType, "orSign")) {
				approver.camundaCandidateGroups(assignee);
				JSONObject attributeJson = new JSONObject();
				attributeJson.put("camunda:groupType", "role");
				attributeValueMap.put(id, attributeJson);
			} else {
				approver.camundaAssignee("${assignee}");
				JSONObject globalExtensionElementsJson = new JSONObject();
				globalExtensionElementsJson.put("processVariableKey", md5Assignee + "_collection");
				globalExtensionElementsJson.put("processVariableType", "role");
				globalExtensionElementsJson.put("processVariableValue", assignee);
				putMap(globalExtensionElementsMap, "lorrorix_countersign_extended_attribute", globalExtensionElementsJson);
			}
		} else if (StringUtils.equals(groupType, "candidateUsers")) {
			if (StringUtils.equals(approverType, "orSign")) {
				approver.camundaCandidateUsers(assignee);
			} else {
				approver.camundaAssignee("${assignee}");
				JSONObject globalExtensionElementsJson = new JSONObject();
				globalExtensionElementsJson.put("processVariableKey", md5Assignee + "_collection");
				globalExtensionElementsJson.put("processVariableType", "candidateUsers");
				globalExtensionElementsJson.put("processVariableValue", assignee);
				putMap(globalExtensionElementsMap, "lorrorix_countersign_extended_attribute", globalExtensionElementsJson);
			}
		}
		// Properties are added in a fixed order: refuse strategy, page urls, form config, actions,
		// extended entries, then notifier data. The container is attached even when none of these
		// add a property.
		ModelInstance modelInstance = approver.getElement().getModelInstance();
		CamundaProperties camundaProperties = modelInstance.newInstance(CamundaProperties.class);

		/*******************************************************扩展属性***********************************************************/
		refuseStrategyExtensionElement(configJson, modelInstance, camundaProperties);
		pageUrlExtensionElement(configJson, modelInstance, camundaProperties);
		formConfigExtensionElement(configJson, modelInstance, camundaProperties);
		// 审批操作
		actionExtensionElement(configJson, modelInstance, camundaProperties);
		extendedExtensionElement(configJson, modelInstance, camundaProperties);
		// 消息通知节点
		notifierExtensionElement(nodeType, configJson, modelInstance, camundaProperties);
		/*******************************************************扩展属性***********************************************************/
		approver.addExtensionElement(camundaProperties);
		builder = approver;
		JSONObject childNode = nodeJson.getJSONObject("childNode");
		if (childNode != null) {
			builder = createBpmnModel(childNode, builder, attributeValueMap, globalExtensionElementsMap);
		}
		return builder;
	}

	/**
	 * Builds a service task. "class" uses executingValue as the delegate class. "flowChart" uses a
	 * fixed delegate class and queues project id and module code as raw XML attributes. Any other
	 * executingType sets no implementation. Only page url properties are attached before the chain
	 * continues with childNode.
	 */
	private static AbstractFlowNodeBuilder createServiceTask(JSONObject nodeJson, AbstractFlowNodeBuilder builder, Map<String, JSONObject> attributeValueMap, Map<String, Object> globalExtensionElementsMap, String id, String name) throws BizException {
		JSONObject configJson = nodeJson.getJSONObject("config");
		String executingType = configJson.getString("executingType");
		String executingValue = configJson.getString("executingValue");

		ServiceTaskBuilder serviceTaskBuilder = builder.serviceTask(id);
		serviceTaskBuilder.name(name);
		if (StringUtils.equals(executingType, "class")) {
			serviceTaskBuilder.camundaClass(executingValue);
		} else if (StringUtils.equals(executingType, "flowChart")) {
			serviceTaskBuilder.camundaClass("com.lorrorix.camunda.listener.LorrorixJavaDelegate");
			String projectId = configJson.getString("projectId");
			String moduleCode = configJson.getString("moduleCode");

			JSONObject attributeJson = new JSONObject();
			attributeJson.put("camunda:LORRORIX_PROJECT_ID", projectId);
			attributeJson.put("camunda:LORRORIX_MODULE_CODE", moduleCode);
			attributeValueMap.put(id, attributeJson);
		}
		ModelInstance modelInstance = serviceTaskBuilder.getElement().getModelInstance();
		CamundaProperties camundaProperties = modelInstance.newInstance(CamundaProperties.class);

		/*******************************************************扩展属性***********************************************************/
		pageUrlExtensionElement(configJson, modelInstance, camundaProperties);
		/*******************************************************扩展属性***********************************************************/
		serviceTaskBuilder.addExtensionElement(camundaProperties);
		builder = serviceTaskBuilder;
		JSONObject childNode = nodeJson.getJSONObject("childNode");
		if (childNode != null) {
			builder = createBpmnModel(childNode, builder, attributeValueMap, globalExtensionElementsMap);
		}
		return builder;
	}

	/**
	 * Each url becomes a property only when it is not blank, so a node may get none, one or both.
	 */
	private static void pageUrlExtensionElement(JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		String lorrorix_pc_page_url = configJson.getString("lorrorix_pc_page_url");
		String lorrorix_h5_page_url = configJson.getString("lorrorix_h5_page_url");
		if (StringUtils.isNotBlank(lorrorix_pc_page_url)) {
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("lorrorix_pc_page_url");
			property.setCamundaValue(lorrorix_pc_page_url);
			camundaProperties.addChildElement(property);
		}
		if (StringUtils.isNotBlank(lorrorix_h5_page_url)) {
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("lorrorix_h5_page_url");
			property.setCamundaValue(lorrorix_h5_page_url);
			camundaProperties.addChildElement(property);
		}
	}

	private static void formConfigExtensionElement(JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		String formConfig = configJson.getString("formConfig");
		if (StringUtils.isNotBlank(formConfig)) {
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("formConfig");
			property.setCamundaValue(formConfig);
			camundaProperties.addChildElement(property);
		}
	}

	/**
	 * The "actions" config is a JSON array string of objects, and each one adds "code:label;" to a
	 * single property value, with label taken from "button" when not blank, else from "name".
	 * Example: [{"code":"ok","name":"Approve","button":"Yes"}] gives "ok:Yes;".
	 */
	private static void actionExtensionElement(JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		String actions = configJson.getString("actions");
		if (StringUtils.isNotBlank(actions)) {
			JSONArray actionArr = JSONArray.parseArray(actions);
			StringBuffer actionStr = new StringBuffer();
			for (Object action : actionArr) {
				JSONObject actionJson = (JSONObject) action;
				String name = actionJson.getString("name");
				String button = actionJson.getString("button");
				if (StringUtils.isNotBlank(button)) {
					name = button;
				}
				actionStr.append(actionJson.getString("code")).append(":").append(name).append(";");
			}
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("actions");
			property.setCamundaValue(actionStr.toString());
			camundaProperties.addChildElement(property);
		}
	}

	/**
	 * Each entry of the "extended" JSON array becomes its own property, named by the entry's
	 * "name" and valued by its "code".
	 */
	private static void extendedExtensionElement(JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		String extended = configJson.getString("extended");
		if (StringUtils.isNotBlank(extended)) {
			JSONArray extendedArr = JSONArray.parseArray(extended);
			for (Object extendedObj : extendedArr) {
				JSONObject extendedJson = (JSONObject) extendedObj;
				CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
				property.setCamundaName(extendedJson.getString("name"));
				property.setCamundaValue(extendedJson.getString("code"));
				camundaProperties.addChildElement(property);
			}
		}
	}

	/**
	 * Copied only when not blank.
	 */
	private static void refuseStrategyExtensionElement(JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		String refuseStrategyValue = configJson.getString("refuseStrategy");
		if (StringUtils.isNotBlank(refuseStrategyValue)) {
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("refuseStrategy");
			property.setCamundaValue(refuseStrategyValue);
			camundaProperties.addChildElement(property);
		}
	}

	/**
	 * Notifier and message nodes are marked with a "nodeType" property of "2". Message nodes also
	 * copy type, title and content, each only when not blank, as messageType, messageTitle and
	 * messageContent.
	 */
	private static void notifierExtensionElement(String nodeType, JSONObject configJson, ModelInstance modelInstance, CamundaProperties camundaProperties) {
		// 消息通知节点
		if (StringUtils.equals(nodeType, "notifier") || StringUtils.equals(nodeType, "message")) {
			CamundaProperty property = modelInstance.newInstance(CamundaProperty.class);
			property.setCamundaName("nodeType");
			property.setCamundaValue("2");
			camundaProperties.addChildElement(property);

			if (StringUtils.equals(nodeType, "message")) {
				String type = configJson.getString("type");
				String title = configJson.getString("title");
				String content = configJson.getString("content");
				if (StringUtils.isNotBlank(type)) {
					CamundaProperty messageProperty = modelInstance.newInstance(CamundaProperty.class);
					messageProperty.setCamundaName("messageType");
					messageProperty.setCamundaValue(type);
					camundaProperties.addChildElement(messageProperty);
				}
				if (StringUtils.isNotBlank(title)) {
					CamundaProperty messageProperty = modelInstance.newInstance(CamundaProperty.class);
					messageProperty.setCamundaName("messageTitle");
					messageProperty.setCamundaValue(title);
					camundaProperties.addChildElement(messageProperty);
				}
				if (StringUtils.isNotBlank(content)) {
					CamundaProperty messageProperty = modelInstance.newInstance(CamundaProperty.class);
					messageProperty.setCamundaName("messageContent");
					messageProperty.setCamundaValue(content);
					camundaProperties.addChildElement(messageProperty);
				}
			}
		}
	}

	/**
	 * Groups entries per key into a list, creating the list on the first put and appending
	 * afterwards. process later writes each list as one JSON property value.
	 */
	private static void putMap(Map<String, Object> globalExtensionElementsMap, String key, JSONObject json) {
		if (globalExtensionElementsMap.containsKey(key)) {
			List orgList = (List) globalExtensionElementsMap.get(key);
			orgList.add(json);
		} else {
			List list = new ArrayList();
			list.add(json);
			globalExtensionElementsMap.put(key, list);
		}
	}

	@Override
	public String getName() {
		return "bpmnModelCreatorProcess";
	}

	/**
	 * Returns "{}" when both arguments are blank or no definition matches. A deployment id takes
	 * precedence; otherwise the latest version for the key is used. singleResult expects at most
	 * one match. The stored "lorrorix.json" is read with the platform default charset.
	 */
	public String getBpmnJson(String deploymentId, String prcesssKey) {
		if (StrUtil.isBlank(deploymentId) && StrUtil.isBlank(prcesssKey)) {
			return "{}";
		}
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
		if (StrUtil.isNotBlank(deploymentId)) {
			processDefinitionQuery.deploymentId(deploymentId);
		} else if (StrUtil.isNotBlank(prcesssKey)) {
			processDefinitionQuery.processDefinitionKey(prcesssKey).latestVersion();
		}
		ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
		if (processDefinition == null) {
			return "{}";
		}
		InputStream bpmnJson = repositoryService.getResourceAsStream(processDefinition.getDeploymentId(), "lorrorix.json");
		return IoUtil.read(bpmnJson, Charset.defaultCharset());
	}
}
