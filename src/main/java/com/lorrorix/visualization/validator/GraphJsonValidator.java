/*
 * Checks a graph document, a JSON object whose "cells" array mixes nodes and edges, and collects
 * every rule violation as a message instead of stopping at the first one. Each public entry point
 * parses the text if needed and rejects a missing cells array. It then runs the graph-level,
 * node-field and connectivity passes, and the formConfig pass in the full variant only, all
 * appending to one shared error list. Each pass splits cells into nodes and edges again and reads
 * a node's type code from attrs.text.textWrap.code. The result is success when the list stays
 * empty, otherwise a failure carrying all messages.
 */
package com.lorrorix.visualization.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图编排 graphJson 校验器。
 * 数据源唯一为 graphJson，从中直接提取 code、position、size、formConfig 等字段，
 * 叠加图结构规则校验。
 */
public class GraphJsonValidator {

	/**
	 * 完整校验入口，校验范围 G1-G8、N1-N6、C、FC。
	 */
	public ValidationResult validate(String graphJson) {
		JSONObject graphObj;
		// A malformed document makes the parse throw. The exception message is folded into a
		// single-error failure, so callers get a result and never the exception.
		try {
			graphObj = JSON.parseObject(graphJson);
		} catch (Exception e) {
			return ValidationResult.failure(Collections.singletonList("JSON 解析失败: " + e.getMessage()));
		}
		// A null parse result is reported here, so the JSONObject overload never receives null.
		if (graphObj == null) {
			return ValidationResult.failure(Collections.singletonList("JSON 解析失败: 内容为空"));
		}
		return validate(graphObj);
	}

	/**
	 * 完整校验入口，校验范围 G1-G8、N1-N6、C、FC。
	 */
	public ValidationResult validate(JSONObject graphObj) {
		// Every pass appends to this list and none returns early, so one call reports all
		// independent problems together.
		List<String> errors = new ArrayList<>();
		// A missing cells array is the only condition that stops validation before any pass runs.
		JSONArray cells = graphObj.getJSONArray("cells");
		if (cells == null) {
			return ValidationResult.failure(Collections.singletonList("缺少 cells 字段"));
		}

		// The passes do not depend on each other, because each rebuilds its own node and edge
		// lists. This order only fixes the order of messages: G first, then N, C and FC.
		validateGraphLevel(cells, errors);
		validateNodeFields(cells, errors);
		validateConnectivity(cells, errors);
		validateFormConfigValues(cells, errors);

		// The full error list is handed over at once; an empty list means no pass found anything.
		return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
	}

	/**
	 * 轻量校验入口，只校验图结构和连接性，不校验 FC 必填值。
	 */
	public ValidationResult validateStructureAndConnectivity(String graphJson) {
		// Mirrors validate(String), including both parse-failure messages, but routes to the
		// lightweight overload.
		JSONObject graphObj;
		try {
			graphObj = JSON.parseObject(graphJson);
		} catch (Exception e) {
			return ValidationResult.failure(Collections.singletonList("JSON 解析失败: " + e.getMessage()));
		}
		if (graphObj == null) {
			return ValidationResult.failure(Collections.singletonList("JSON 解析失败: 内容为空"));
		}
		return validateStructureAndConnectivity(graphObj);
	}

	/**
	 * 轻量校验入口，只校验图结构和连接性，不校验 FC 必填值。
	 */
	public ValidationResult validateStructureAndConnectivity(JSONObject graphObj) {
		// Same accumulation as the full check; only the formConfig pass is left out.
		List<String> errors = new ArrayList<>();
		JSONArray cells = graphObj.getJSONArray("cells");
		if (cells == null) {
			return ValidationResult.failure(Collections.singletonList("缺少 cells 字段"));
		}

		validateGraphLevel(cells, errors);
		validateNodeFields(cells, errors);
		// Leaving out FC lets a graph whose node forms are still unfilled be checked for shape and
		// wiring alone.
		validateConnectivity(cells, errors);

		return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
	}

	// ===== 图级校验（G1-G8）=====

	void validateGraphLevel(JSONArray cells, List<String> errors) {
		// Returning here keeps G2 and G3 from adding "0 begin" and "no end" messages for an empty
		// graph. The N and C passes still run but find no nodes.
		if (cells.isEmpty()) {
			errors.add("[G1] cells 数组为空");
			return;
		}

		List<JSONObject> nodes = getNodes(cells);
		List<JSONObject> edges = getEdges(cells);
		// Nodes without an id are left out of this index. The port index maps each port id to its
		// owning node id, and a later node wins when a port id repeats.
		Map<String, JSONObject> nodeById = buildNodeIndex(nodes);
		Map<String, String> portToNodeId = buildPortIndex(nodes);

		// G2：begin 节点必须且只能有 1 个
		long beginCount = nodes.stream()
			.filter(n -> "begin".equals(getNodeCode(n)))
			.count();
		// Zero begin nodes and two begin nodes both fail; for example, two report "实际: 2".
		if (beginCount != 1) {
			errors.add("[G2] begin 节点数量必须为 1，实际: " + beginCount);
		}

		// G3：end 节点至少 1 个
		long endCount = nodes.stream()
			.filter(n -> "end".equals(getNodeCode(n)))
			.count();
		if (endCount < 1) {
			errors.add("[G3] 至少需要 1 个 end 节点");
		}

		// G4/G5/G6/G7：边引用完整性
		for (int i = 0; i < edges.size(); i++) {
			JSONObject edge = edges.get(i);
			String edgeId = edge.getString("id");
			JSONObject source = edge.getJSONObject("source");
			JSONObject target = edge.getJSONObject("target");

			// An edge missing either end object is reported once and skipped, so it produces no
			// G4–G7 messages.
			if (source == null || target == null) {
				errors.add("[G4/G5] 边 " + edgeId + " 缺少 source 或 target");
				continue;
			}

			String sourceCellId = source.getString("cell");
			String targetCellId = target.getString("cell");
			String sourcePortId = source.getString("port");
			String targetPortId = target.getString("port");

			// A null or unknown cell id fails here, because buildNodeIndex never stores null ids.
			if (!nodeById.containsKey(sourceCellId)) {
				errors.add("[G4] 边 " + edgeId + " 的 source.cell=" + sourceCellId + " 不存在");
			}
			if (!nodeById.containsKey(targetCellId)) {
				errors.add("[G5] 边 " + edgeId + " 的 target.cell=" + targetCellId + " 不存在");
			}
			// The port is optional: an absent port passes, and only a port that is given must
			// exist on some node.
			if (sourcePortId != null && !portToNodeId.containsKey(sourcePortId)) {
				errors.add("[G6] 边 " + edgeId + " 的 source.port=" + sourcePortId + " 在节点中不存在");
			}
			if (targetPortId != null && !portToNodeId.containsKey(targetPortId)) {
				errors.add("[G7] 边 " + edgeId + " 的 target.port=" + targetPortId + " 在节点中不存在");
			}
		}


		// G8：配对节点数量一致
		for (NodeTypeCode startType : new NodeTypeCode[] {
				NodeTypeCode.TRY_CATCH,
				NodeTypeCode.LOOP,
				NodeTypeCode.IF_PROCESS,
				NodeTypeCode.SWITCH
		}) {
			// Each opening type supplies its closing type through getPairedEnd.
			NodeTypeCode endType = startType.getPairedEnd();
			String endCode = endType.getCode();
			// 同时兼容 "-end" 和 " end" 两种写法
			String endCodeSpace = endCode.replace("-end", " end");
			long startCount = nodes.stream()
				.filter(n -> startType.getCode().equals(getNodeCode(n)))
				.count();
			long endCnt = nodes.stream()
				.filter(n -> {
					String code = getNodeCode(n);
					return endCode.equals(code) || endCodeSpace.equals(code);
				})
				.count();
			// Only totals are compared, not nesting or which end closes which start. Two loops
			// with one loop end report "2 vs 1".
			if (startCount != endCnt) {
				errors.add("[G8] " + startType.getCode() + " 与 " + endType.getCode()
					+ " 数量不对等: " + startCount + " vs " + endCnt);
			}
		}
	}

	// ===== 节点字段校验（N1-N6）=====

	void validateNodeFields(JSONArray cells, List<String> errors) {
		List<JSONObject> nodes = getNodes(cells);
		List<JSONObject> edges = getEdges(cells);
		// Holds every cell id that appears as source.cell or target.cell of any edge, whether or
		// not that node exists.
		Set<String> connectedNodeIds = buildConnectedNodeIds(edges);

		for (JSONObject node : nodes) {
			String nodeId = node.getString("id");
			String code = getNodeCode(node);
			// The code is null when the attrs path is missing, and then prints as "null" in
			// messages.
			String label = "[" + code + " id=" + nodeId + "]";

			// N1：id 非空
			if (nodeId == null || nodeId.isBlank()) {
				errors.add("[N1] 节点缺少 id");
			}

			// N2：position 非空
			JSONObject pos = node.getJSONObject("position");
			// Only presence is tested: x = 0 counts as given, while a missing position object or
			// coordinate fails.
			if (pos == null || pos.get("x") == null || pos.get("y") == null) {
				errors.add("[N2] " + label + " position.x/y 缺失");
			}

			// N3：size 非空且 > 0
			JSONObject size = node.getJSONObject("size");
			if (size == null) {
				errors.add("[N3] " + label + " size 缺失");
			} else {
				// A missing width or height reads as 0 through getDoubleValue, so it fails the
				// positive-size rule just as a zero or negative value does.
				double w = size.getDoubleValue("width");
				double h = size.getDoubleValue("height");
				if (w <= 0 || h <= 0) {
					errors.add("[N3] " + label + " size.width/height 必须 > 0");
				}
			}

			// N4：code 属于已知枚举值
			NodeTypeCode typeCode = NodeTypeCode.fromCode(code);
			// Unknown codes, including a missing code, skip N5 and N6, because both need the
			// resolved type.
			if (typeCode == null) {
				errors.add("[N4] " + label + " code='" + code + "' 不是已知节点类型");
				continue;
			}

			// N5：needConfig 与枚举预期值一致
			Integer needConfig = node.getInteger("needConfig");
			// An absent needConfig always fails. For example, a type expecting 1 with no field
			// reports "实际: null".
			if (needConfig == null || needConfig.intValue() != typeCode.getExpectedNeedConfig()) {
				errors.add("[N5] " + label + " needConfig 应为 " + typeCode.getExpectedNeedConfig()
					+ "，实际: " + needConfig);
			}

			// N6：isThisNodeIgnored=true 的节点不得有连接边
			Boolean isIgnored = node.getJSONObject("data") != null
				&& Boolean.TRUE.equals(node.getJSONObject("data").getBoolean("isThisNodeIgnored"));
			// A node counts as ignored only when data exists and isThisNodeIgnored is exactly
			// true. Such a node must not appear as an endpoint of any edge.
			if (isIgnored && connectedNodeIds.contains(nodeId)) {
				errors.add("[N6] isThisNodeIgnored=true 的节点 " + label + " 不得有连接边");
			}
		}
	}

	// ===== 连接入度/出度校验（C）=====

	void validateConnectivity(JSONArray cells, List<String> errors) {
		List<JSONObject> nodes = getNodes(cells);
		List<JSONObject> edges = getEdges(cells);

		// 统计入度、出度
		Map<String, Integer> inDegree = new HashMap<>();
		// Every node is seeded with 0. Edges pointing at unknown cells still create entries, but
		// those entries are never read below.
		Map<String, Integer> outDegree = new HashMap<>();
		for (JSONObject node : nodes) {
			inDegree.put(node.getString("id"), 0);
			outDegree.put(node.getString("id"), 0);
		}
		// Each edge adds one to its source cell's out-degree and one to its target cell's
		// in-degree. If one end is missing, the other end still counts. Two identical edges A→B
		// give A out=2 and B in=2.
		for (JSONObject edge : edges) {
			JSONObject src = edge.getJSONObject("source");
			JSONObject tgt = edge.getJSONObject("target");
			if (src != null && src.getString("cell") != null) {
				outDegree.merge(src.getString("cell"), 1, Integer::sum);
			}
			if (tgt != null && tgt.getString("cell") != null) {
				inDegree.merge(tgt.getString("cell"), 1, Integer::sum);
			}
		}

		for (JSONObject node : nodes) {
			String nodeId = node.getString("id");
			String code = getNodeCode(node);
			NodeTypeCode typeCode = NodeTypeCode.fromCode(code);
			// Unknown codes are already reported by N4, so they get no degree rules.
			if (typeCode == null) continue;

			// 跳过 isThisNodeIgnored=true 的节点
			Boolean isIgnored = node.getJSONObject("data") != null
				&& Boolean.TRUE.equals(node.getJSONObject("data").getBoolean("isThisNodeIgnored"));
			// Ignored nodes are exempt from degree rules; N6 separately requires them to have no
			// edges at all.
			if (isIgnored) continue;

			int in = inDegree.getOrDefault(nodeId, 0);
			int out = outDegree.getOrDefault(nodeId, 0);
			String label = "[" + code + " id=" + nodeId + "]";

			// Any type not named in a case below gets no degree check.
			switch (typeCode) {
				case BEGIN -> {
					// A begin node with one outgoing edge and no incoming edge passes.
					if (in != 0) errors.add("[C] " + label + " 入度必须=0，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
				case END -> {
					// An end node may be reached from several branches, so its in-degree is at
					// least one.
					if (in < 1) errors.add("[C] " + label + " 入度必须≥1，实际=" + in);
					if (out != 0) errors.add("[C] " + label + " 出度必须=0，实际=" + out);
				}
				// 普通过程节点：入=1，出=1
				case CODE_BLOCK, FUNCTION -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
				// 异常捕获、循环的配对节点：入=1，出=1
				case TRY_CATCH, TRY_CATCH_END, TRY_CATCH_END_SPACE,
					 LOOP, LOOP_END, LOOP_END_SPACE -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
				// 条件流程节点：入=1，出=1或2（else可省略）
				case IF_PROCESS -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					// An if with only its true branch gives out=1, an if with an else branch gives
					// 2, and a third edge fails.
					if (out < 1 || out > 2)
						errors.add("[C] " + label + " 出度必须=1或2（else可省略），实际=" + out);
				}
				case IF_PROCESS_END, IF_PROCESS_END_SPACE -> {
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
					// The closing node gathers the branches, so its in-degree mirrors the 1 or 2
					// out-edges of the opening node.
					if (in < 1 || in > 2) errors.add("[C] " + label + " 入度必须=1或2，实际=" + in);
				}
				case IF_CONDITION, ELSE_CONDITION -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
				case SWITCH -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					// A switch needs at least one outgoing edge, and it has no upper bound.
					if (out < 1) errors.add("[C] " + label + " 出度必须≥1，实际=" + out);
				}
				case SWITCH_END, SWITCH_END_SPACE -> {
					// The switch end collects any number of branches but leaves through exactly
					// one edge.
					if (in < 1) errors.add("[C] " + label + " 入度必须≥1，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
				// case/break/continue/throw：入=1，出=1
				case CASE_CONDITION, BREAK, CONTINUE, THROWS_EXCEPTION -> {
					if (in != 1) errors.add("[C] " + label + " 入度必须=1，实际=" + in);
					if (out != 1) errors.add("[C] " + label + " 出度必须=1，实际=" + out);
				}
			}
		}
	}

	// ===== formConfig 值校验（FC）=====

	void validateFormConfigValues(JSONArray cells, List<String> errors) {
		List<JSONObject> nodes = getNodes(cells);

		for (JSONObject node : nodes) {
			String code = getNodeCode(node);
			NodeTypeCode typeCode = NodeTypeCode.fromCode(code);
			// Types whose expected needConfig is 0 carry no form and are skipped, as are unknown
			// types.
			if (typeCode == null || typeCode.getExpectedNeedConfig() == 0) continue;

			// 跳过 isThisNodeIgnored=true 的节点
			Boolean isIgnored = node.getJSONObject("data") != null
				&& Boolean.TRUE.equals(node.getJSONObject("data").getBoolean("isThisNodeIgnored"));
			// Ignored nodes need no filled form, matching the connectivity pass.
			if (isIgnored) continue;

			JSONArray formConfig = node.getJSONArray("formConfig");
			// A missing formConfig is reported once, and the type-specific check is skipped.
			if (formConfig == null) {
				errors.add("[FC] 节点 code=" + code + " id=" + node.getString("id") + " 缺少 formConfig");
				continue;
			}

			String label = "[" + code + " id=" + node.getString("id") + "]";

			// A type with a nonzero expected needConfig but no case here is checked only for
			// having a formConfig.
			switch (typeCode) {
				case CODE_BLOCK -> validateJavaCode(formConfig, label, errors);
				case FUNCTION -> validateFunctionNode(formConfig, label, errors);
				case TRY_CATCH -> validateTryCatch(formConfig, label, errors);
				case LOOP -> validateLoop(formConfig, label, errors);
				case IF_CONDITION -> validateIfCondition(formConfig, label, errors);
				case SWITCH -> validateSwitchKey(formConfig, label, errors);
				case CASE_CONDITION -> validateCaseExpression(formConfig, label, errors);
				case BREAK -> validateBreak(formConfig, label, errors);
			}
		}
	}

	// java语句：javaCode.value 必须非空
	private void validateJavaCode(JSONArray formConfig, String label, List<String> errors) {
		// findByName returns the first entry with this name; any later duplicates are never read.
		JSONObject field = findByName(formConfig, "javaCode");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 javaCode 字段");
			return;
		}
		String value = field.getString("value");
		// A value made only of whitespace counts as empty.
		if (value == null || value.trim().isEmpty()) {
			errors.add("[FC] " + label + " javaCode.value 不能为空");
		}
	}

	// 功能节点：methodName/className + javaCode + fullClassName + retrunObj 必须非空
	private void validateFunctionNode(JSONArray formConfig, String label, List<String> errors) {
		JSONObject methodField = findByName(formConfig, "methodName");
		// className is consulted only when no methodName entry exists. A methodName entry that is
		// present but empty fails without falling back.
		if (methodField == null) methodField = findByName(formConfig, "className");
		if (methodField == null) {
			errors.add("[FC] " + label + " formConfig 缺少 methodName/className 字段");
		} else {
			String val = methodField.getString("value");
			if (val == null || val.trim().isEmpty()) {
				errors.add("[FC] " + label + " methodName/className.value 不能为空（未选择方法）");
			}
		}

		// Function nodes also need javaCode, and they report it with the same messages as code
		// blocks.
		validateJavaCode(formConfig, label, errors);

		JSONObject fullClass = findByName(formConfig, "fullClassName");
		if (fullClass == null) {
			errors.add("[FC] " + label + " formConfig 缺少 fullClassName 字段");
		} else if (isBlank(fullClass.getString("value"))) {
			errors.add("[FC] " + label + " fullClassName.value 不能为空");
		}

		// The field name "retrunObj" is matched exactly as written.
		JSONObject retrunObj = findByName(formConfig, "retrunObj");
		if (retrunObj == null) {
			errors.add("[FC] " + label + " formConfig 缺少 retrunObj 字段");
		} else if (isBlank(retrunObj.getString("value"))) {
			errors.add("[FC] " + label + " retrunObj.value 不能为空");
		}
	}

	// 异常捕获：catch.value 至少 1 个条目，每个 catchCode 非空
	private void validateTryCatch(JSONArray formConfig, String label, List<String> errors) {
		JSONObject catchField = findByName(formConfig, "catch");
		if (catchField == null) {
			errors.add("[FC] " + label + " formConfig 缺少 catch 字段");
			return;
		}
		// catch.value is an array of entries, and each entry is itself a name/value array searched
		// like formConfig.
		JSONArray catchValue = catchField.getJSONArray("value");
		if (catchValue == null || catchValue.isEmpty()) {
			errors.add("[FC] " + label + " catch.value 至少需要 1 个异常捕获条目");
			return;
		}
		for (int i = 0; i < catchValue.size(); i++) {
			JSONArray entry = catchValue.getJSONArray(i);
			// Null entries are skipped without a message.
			if (entry == null) continue;
			JSONObject catchCodeField = findByName(entry, "catchCode");
			// The index in the message is zero-based, so the second entry prints as "[1]".
			if (catchCodeField == null || isBlank(catchCodeField.getString("value"))) {
				errors.add("[FC] " + label + " catch 条目[" + i + "].catchCode 不能为空");
			}
		}
	}

	// 循环：forCirculation.ctlValue 必须为 foreach 或 for
	// for 模式：for 表达式（value.for 或 ctlOptions.optConfig.for）必须非空
	// foreach 模式：paramsKey 必须非空
	private void validateLoop(JSONArray formConfig, String label, List<String> errors) {
		JSONObject field = findByName(formConfig, "forCirculation");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 forCirculation 字段");
			return;
		}
		String ctlValue = field.getString("ctlValue");
		// The match is exact and case-sensitive. A missing ctlValue fails and prints "null", and
		// the mode-specific checks are skipped.
		if (!"foreach".equals(ctlValue) && !"for".equals(ctlValue)) {
			errors.add("[FC] " + label + " forCirculation.ctlValue 必须是 'foreach' 或 'for'，实际: " + ctlValue);
			return;
		}
		JSONObject value = field.getJSONObject("value");
		// Both loop modes need the value object.
		if (value == null) {
			errors.add("[FC] " + label + " forCirculation.value 缺失");
			return;
		}
		if ("foreach".equals(ctlValue)) {
			if (isBlank(value.getString("paramsKey"))) {
				errors.add("[FC] " + label + " forCirculation foreach 模式下 value.paramsKey 不能为空");
			}
		} else {
			// for 模式：for 表达式可能在 value.for 或 ctlOptions.optConfig 中
			String forExpr = value.getString("for");
			// The ctlOptions default is used only when value.for is blank, so a filled value.for
			// takes precedence.
			if (isBlank(forExpr)) {
				forExpr = getForDefaultFromCtlOptions(field);
			}
			if (isBlank(forExpr)) {
				errors.add("[FC] " + label + " forCirculation for 模式下 for 表达式不能为空");
			}
		}
	}

	// 从 forCirculation.ctlOptions 数组中找到 optName="for" 的选项，读取其 optConfig.for 的 value
	private String getForDefaultFromCtlOptions(JSONObject forCirculationField) {
		// Returns null whenever the option chain is incomplete, and the caller then reports an
		// empty for expression.
		JSONArray ctlOptions = forCirculationField.getJSONArray("ctlOptions");
		if (ctlOptions == null) return null;
		for (int i = 0; i < ctlOptions.size(); i++) {
			JSONObject opt = ctlOptions.getJSONObject(i);
			// Only the first option named "for" decides the result; later options with the same
			// name are never consulted.
			if (!"for".equals(opt.getString("optName"))) continue;
			JSONArray optConfig = opt.getJSONArray("optConfig");
			if (optConfig == null) return null;
			JSONObject forField = findByName(optConfig, "for");
			// The value is read from the optConfig entry named "for", using the same first-match
			// lookup as formConfig.
			return forField != null ? forField.getString("value") : null;
		}
		return null;
	}

	// 条件流程：expressionControlled.ctlValue 必须为 select 或 input
	// select 模式：expression 数组（value.expression）必须非空
	// input 模式：expression（value.expression）必须非空
	private void validateIfCondition(JSONArray formConfig, String label, List<String> errors) {
		JSONObject field = findByName(formConfig, "expressionControlled");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 expressionControlled 字段");
			return;
		}
		String ctlValue = field.getString("ctlValue");
		// Only "select" or "input" is accepted; any other value stops the check before value is
		// read.
		if (!"select".equals(ctlValue) && !"input".equals(ctlValue)) {
			errors.add("[FC] " + label + " expressionControlled.ctlValue 必须是 'select' 或 'input'，实际: " + ctlValue);
			return;
		}
		JSONObject value = field.getJSONObject("value");
		if (value == null) {
			errors.add("[FC] " + label + " expressionControlled.value 缺失");
			return;
		}
		if ("select".equals(ctlValue)) {
			// Select mode expects a non-empty array under expression, while input mode expects a
			// non-blank string under the same key.
			JSONArray expr = value.getJSONArray("expression");
			if (expr == null || expr.isEmpty()) {
				errors.add("[FC] " + label + " expressionControlled select 模式下 value.expression 数组不能为空");
			}
		} else {
			String expr = value.getString("expression");
			if (isBlank(expr)) {
				errors.add("[FC] " + label + " expressionControlled input 模式下 value.expression 不能为空");
			}
		}
	}

	// switch：switchKey.value（对应 switch 变量名）必须非空
	private void validateSwitchKey(JSONArray formConfig, String label, List<String> errors) {
		// A missing switchKey entry and a blank value produce different messages.
		JSONObject field = findByName(formConfig, "switchKey");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 switchKey 字段");
		} else if (isBlank(field.getString("value"))) {
			errors.add("[FC] " + label + " switchKey.value 不能为空（switch 变量名）");
		}
	}

	// case：expression.value（case 匹配值）必须非空
	private void validateCaseExpression(JSONArray formConfig, String label, List<String> errors) {
		// The case match value must contain a non-whitespace character.
		JSONObject field = findByName(formConfig, "expression");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 expression 字段");
		} else if (isBlank(field.getString("value"))) {
			errors.add("[FC] " + label + " expression.value 不能为空（case 匹配值）");
		}
	}

	// break：switchOrLoopBreak.ctlValue 必须是 switch 或 loop
	private void validateBreak(JSONArray formConfig, String label, List<String> errors) {
		JSONObject field = findByName(formConfig, "switchOrLoopBreak");
		if (field == null) {
			errors.add("[FC] " + label + " formConfig 缺少 switchOrLoopBreak 字段");
			return;
		}
		String ctlValue = field.getString("ctlValue");
		// Only the mode is checked; a break node has no other required field here.
		if (!"switch".equals(ctlValue) && !"loop".equals(ctlValue)) {
			errors.add("[FC] " + label + " switchOrLoopBreak.ctlValue 必须是 'switch' 或 'loop'，实际: " + ctlValue);
		}
	}

	// ===== 工具方法 =====

	private List<JSONObject> getNodes(JSONArray cells) {
		List<JSONObject> nodes = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			JSONObject cell = cells.getJSONObject(i);
			// Any cell whose shape is not "edge", including a cell with no shape, counts as a
			// node. getNodes and getEdges therefore split cells between them with no overlap.
			if (!"edge".equals(cell.getString("shape"))) {
				nodes.add(cell);
			}
		}
		return nodes;
	}

	private List<JSONObject> getEdges(JSONArray cells) {
		List<JSONObject> edges = new ArrayList<>();
		for (int i = 0; i < cells.size(); i++) {
			JSONObject cell = cells.getJSONObject(i);
			// Only cells whose shape is exactly "edge" count as edges.
			if ("edge".equals(cell.getString("shape"))) {
				edges.add(cell);
			}
		}
		return edges;
	}

	private Map<String, JSONObject> buildNodeIndex(List<JSONObject> nodes) {
		Map<String, JSONObject> index = new HashMap<>();
		for (JSONObject node : nodes) {
			// When ids repeat, the later node replaces the earlier one; G4/G5 only test for
			// presence, so this does not change their outcome.
			String id = node.getString("id");
			if (id != null) {
				index.put(id, node);
			}
		}
		return index;
	}

	private Map<String, String> buildPortIndex(List<JSONObject> nodes) {
		Map<String, String> index = new HashMap<>();
		for (JSONObject node : nodes) {
			String nodeId = node.getString("id");
			JSONObject ports = node.getJSONObject("ports");
			// Nodes without ports or port items add nothing, so edges naming a port on such a node
			// fail G6 or G7.
			if (ports == null) continue;
			JSONArray items = ports.getJSONArray("items");
			if (items == null) continue;
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String portId = item.getString("id");
				if (portId != null) {
					index.put(portId, nodeId);
				}
			}
		}
		return index;
	}

	/**
	 * Collects both endpoints of every edge without checking that the referenced nodes exist.
	 */
	private Set<String> buildConnectedNodeIds(List<JSONObject> edges) {
		Set<String> ids = new HashSet<>();
		for (JSONObject edge : edges) {
			JSONObject src = edge.getJSONObject("source");
			JSONObject tgt = edge.getJSONObject("target");
			if (src != null && src.getString("cell") != null) {
				ids.add(src.getString("cell"));
			}
			if (tgt != null && tgt.getString("cell") != null) {
				ids.add(tgt.getString("cell"));
			}
		}
		return ids;
	}

	public static String getNodeCode(JSONObject node) {
		// A missing attrs, text or textWrap level throws, and the exception is caught and turned
		// into null. Callers treat null as an unknown type.
		try {
			return node.getJSONObject("attrs").getJSONObject("text")
				.getJSONObject("textWrap").getString("code");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null for a null array. Non-object items are skipped, and the first object whose name
	 * matches is returned.
	 */
	JSONObject findByName(JSONArray formConfig, String name) {
		if (formConfig == null) return null;
		for (int i = 0; i < formConfig.size(); i++) {
			Object item = formConfig.get(i);
			// name must be non-null, because it is the receiver of equals.
			if (item instanceof JSONObject obj && name.equals(obj.getString("name"))) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Uses the same blank rule as the inline checks: null or whitespace only.
	 */
	private boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
