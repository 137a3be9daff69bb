/*
 * Builds the drawable JSON cell for one flow-chart node from a parsed FlowNode. It picks a style
 * record for the node's NodeType, renders a form-config FreeMarker template, then renders
 * node-cell.ftl, and wraps the parsed cell with four fresh port ids in a GraphNode. init, called
 * by the container after construction, must finish before any createNode call, because it builds
 * the FreeMarker configuration and fills styleCache from classpath JSON files that later calls
 * only read. The form model is gathered from the node, from the MethodFlowGraph's entry and
 * parameter data, and from the component's step configuration. Nested values are read the same way
 * whether they are JSONObject, Map or getter-based objects, and condition data is normalised into
 * ordered row arrays. Package-level helpers parse step configuration and merge saved values into a
 * copy of a form template.
 */
package com.lorrorix.visualization.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.flow.ConditionRow;
import com.lorrorix.common.domain.flow.ExpressionRowParser;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.manager.VersionManager;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.GraphNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.registry.ComponentRegistry;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 节点工厂 - 统一管理节点的创建入口。
 *
 * <p>通过 NodeType 枚举进行样式映射，从 JSON 样式文件加载配置，
 * 通过 FreeMarker 模板生成 GraphNode（X6 节点 JSON）。</p>
 */
@Component
public class NodeFactory {

    private static final Logger log = LoggerFactory.getLogger(NodeFactory.class);

    /**
     * Assigned only in initFreeMarker; until init has run it is null, so every template lookup in
     * this class depends on init having completed.
     */
    private Configuration freemarkerConfig;

    /** 样式名称 → 样式属性 (JSONObject) */
    private final Map<String, JSONObject> styleCache = new HashMap<>();

    // ======================== NodeType → 样式名称映射 ========================

    private static final Map<NodeType, String> NODE_TYPE_TO_STYLE = new EnumMap<>(NodeType.class);

    static {
        // 所有节点使用自身 componentType 作为样式名称
        for (NodeType nt : NodeType.values()) {
            // The style name for each type is its componentType, so a type's style is read from
            // <componentType>.json in the styles directory.
            NODE_TYPE_TO_STYLE.put(nt, nt.getComponentType());
        }
    }

    // 用于表单配置模板映射（节点 → 表单模板名称）
    private static final Map<NodeType, String> NODE_TYPE_TO_FORM_TEMPLATE = new EnumMap<>(NodeType.class);

    static {
        // 表单模板名称与 componentType 一致
        for (NodeType nt : NodeType.values()) {
            // Form templates share the componentType name, so renderFormConfig looks for
            // form-config/<componentType>.ftl for each type.
            NODE_TYPE_TO_FORM_TEMPLATE.put(nt, nt.getComponentType());
        }
    }

    // ======================== NodeType → 原始名称映射 ========================

    private static final Map<NodeType, String> NODE_TYPE_TO_ORIGIN_NAME = new EnumMap<>(NodeType.class);

    static {
        // These names apply only to control-flow types. Component types take their name from
        // getChineseName in resolveOriginName, and any type missing here gets 代码块. FOR, WHILE and
        // DO_WHILE share one label, and RETURN shows the same text as END.
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.BEGIN, "开始");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.END, "结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.IF, "if else");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.IF_END, "if else结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.ELSE_IF, "if条件");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.ELSE, "else条件");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.SWITCH, "switch case");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.SWITCH_END, "switch case 结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.CASE, "case");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.FOR, "循环");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.WHILE, "循环");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.DO_WHILE, "循环");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.LOOP_END, "循环结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.TRY, "try catch");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.TRY_END, "try catch结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.RETURN, "结束");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.THROW, "异常");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.BREAK, "break");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.CONTINUE, "continue");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.IF_SHORTCUT, "if条件集合");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.CASE_SHORTCUT, "case集合");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.RETRY, "重试");
        NODE_TYPE_TO_ORIGIN_NAME.put(NodeType.RETRY_END, "重试结束");
    }

    // ======================== 初始化 ========================

    @PostConstruct
    public void init() {
        // Both steps fill state that createNode reads, and neither step uses the other's result.
        initFreeMarker();
        loadStyleFiles();
    }

    /**
     * Template names resolve under the classpath folder /visualization/node-templates, so
     * node-cell.ftl and form-config/<name>.ftl are both read from there.
     */
    private void initFreeMarker() {
        freemarkerConfig = new Configuration(Configuration.VERSION_2_3_32);
        freemarkerConfig.setTemplateLoader(
                new ClassTemplateLoader(getClass(), "/visualization/node-templates"));
        freemarkerConfig.setDefaultEncoding("UTF-8");
        // FreeMarker does not log template errors itself here. Failures surface as exceptions that
        // the render methods below wrap with the node type and template name.
        freemarkerConfig.setLogTemplateExceptions(false);
        // The "c" format prints booleans as true/false, so flags such as isRhombus or
        // hasInputParams can be placed straight into JSON text by the templates.
        freemarkerConfig.setBooleanFormat("c");
    }

    /**
     * 加载样式JSON文件。
     * 样式文件路径: /visualization/node-templates/styles/<styleName>.json
     * 扫描所有需要的样式名称并加载到缓存。
     */
    private void loadStyleFiles() {
        // 收集所有需要的样式名称
        Set<String> neededStyles = new LinkedHashSet<>(NODE_TYPE_TO_STYLE.values());

        // 逐个加载
        for (String styleName : neededStyles) {
            // A name without a matching file is skipped silently, so some types may have no cached
            // style; resolveStyle covers that with its fallbacks.
            loadSingleStyle(styleName);
        }

        // 尝试加载额外的样式文件（ComponentType 等在枚举中未列出的）
        try (InputStream dirStream = getClass().getResourceAsStream("/visualization/node-templates/styles")) {
            if (dirStream != null) {
                // The stream is read as text and each line is treated as one entry name. If the
                // resource is absent the stream is null and this block does nothing.
                String listing = new String(dirStream.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : listing.split("\\R")) {
                    String name = line.trim();
                    if (name.endsWith(".json")) {
                        // For example, the entry CodeVisualizationFunction.json becomes the style
                        // name CodeVisualizationFunction; entries not ending in .json are ignored.
                        String styleName = name.substring(0, name.length() - ".json".length());
                        if (!styleCache.containsKey(styleName)) {
                            loadSingleStyle(styleName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 忽略列举错误，不影响正常运行
            log.debug("Cannot list styles directory, falling back to classpath scan: {}", e.getMessage());
        }

        // 加载注册表中组件尚未缓存的样式
        loadComponentStylesFromRegistry();

        // The count covers all three sources: the NodeType style names, the listed directory
        // entries and the registry codes.
        log.info("NodeFactory loaded {} style files", styleCache.size());
    }

    /**
     * A name already cached returns at once, so the three loading passes in loadStyleFiles never
     * read a file twice. A read or parse error is logged and leaves the name uncached.
     */
    private void loadSingleStyle(String styleName) {
        if (styleCache.containsKey(styleName)) {
            return;
        }
        String resourcePath = "/visualization/node-templates/styles/" + styleName + ".json";
        try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
            if (is == null) {
                return;
            }
            String json = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject style = JSONObject.parseObject(json);
            styleCache.put(styleName, style);
        } catch (Exception e) {
            log.error("Failed to load style JSON {}: {}", resourcePath, e.getMessage());
        }
    }

    /**
     * 为注册表中的组件加载样式文件。
     * 样式文件以组件 code 命名，即 {@code <code>.json}。
     */
    private void loadComponentStylesFromRegistry() {
        // Each registry code is tried as a style name, so a component file named <code>.json is
        // loaded even if no NodeType uses that name.
        for (String code : ComponentRegistry.allCodes()) {
            if (!styleCache.containsKey(code)) {
                loadSingleStyle(code);
            }
        }
    }

    // ======================== 核心创建方法 ========================

    /**
     * 创建流程节点。
     *
     * @param node  FlowNode AST 节点
     * @param graph 方法流程图（用于获取 inputParams/outputParams 等信息）
     * @return GraphNode 封装
     */
    @SuppressWarnings("unchecked")
    public GraphNode createNode(FlowNode node, MethodFlowGraph graph) throws BizException {
        // The null check comes first because every later step dereferences the node.
        if (node == null) {
            throw new IllegalArgumentException("createNode: node must not be null");
        }

        // ── 1. 生成端口 ID ──
        String topPortId = UUID.randomUUID().toString();
        // Fresh random ids are made on every call, so rendering the same FlowNode twice gives
        // different port ids. GraphNode keeps all four so callers can attach edges to the ports
        // that were rendered.
        String rightPortId = UUID.randomUUID().toString();
        String bottomPortId = UUID.randomUUID().toString();
        String leftPortId = UUID.randomUUID().toString();

        // ── 2. 获取样式 ──
        JSONObject style = resolveStyle(node);

        // ── 3. 提取样式属性 ──
        String code = style.getString("code");
        // buildDefaultStyle always sets a code, so this only fires for a loaded style file that
        // lacks a usable "code" entry.
        if (code == null || code.isBlank()) {
            throw new BizException("createNode: style code is null or blank for node id=" + node.getId()
                    + ", nodeType=" + node.getNodeType());
        }

        String varient = style.getString("varient");
        String shape = style.getString("shape");
        // FastJSON's getIntValue reads a missing key as 0. A style without needConfig therefore
        // counts as 0 and gets an empty "[]" form, unless it is an entry BEGIN node.
        int width = style.getIntValue("width");
        int height = style.getIntValue("height");
        int needConfig = style.getIntValue("needConfig");
        String fill = style.getString("fill");
        String stroke = style.getString("stroke");

        // ── 4. 解析原始名称和文本内容 ──
        String originName = resolveOriginName(node);
        String textContent;
        // usesFixedTextWrap returns true for every type, so the visible text is always originName
        // and the label branch is not taken.
        if (usesFixedTextWrap(node.getNodeType())) {
            // 文本内容固定使用 originName
            textContent = originName;
        } else {
            // 其余节点使用 label
            textContent = node.getLabel() != null ? node.getLabel() : "";
        }

        // ── 5. 解析文本填充色 ──
        String textFill = resolveTextFill(node, style);

        // ── 6. 渲染 formConfig ──
        String formConfigJson = renderFormConfig(node, graph, needConfig);

        // 如果 needConfig=1 但 formConfig 为空，抛出异常
        if (needConfig == 1 && ("[]".equals(formConfigJson) || formConfigJson == null || formConfigJson.isBlank())) {
            throw new RuntimeException("formConfig generation failed for node ["
                    + node.getId() + "] nodeType=" + node.getNodeType() + ", componentType=" + (code != null ? code : "null")
                    + ": needConfig=1 but formConfig is empty. "
                    + "Check if FTL template and style JSON exist for this component type.");
        }

        // ── 7. 构建 nodeOriginNameJson ──
        String nodeOriginNameJson = buildNodeOriginNameJson(node.getNodeType(), originName);

        // ── 8. 渲染 FreeMarker 模板 ──
        boolean isRhombus = "rhombus".equals(varient);
        boolean isRectangle = "rectangle".equals(varient);

        // Missing style keys get defaults here: shape "block", the same fill and stroke as
        // buildDefaultStyle, and "" for code or varient.
        Map<String, Object> model = new HashMap<>();
        model.put("id", node.getId());
        model.put("code", code != null ? code : "");
        model.put("varient", varient != null ? varient : "");
        model.put("shape", shape != null ? shape : "block");
        model.put("width", width);
        model.put("height", height);
        model.put("fill", fill != null ? fill : "#e8fefa");
        model.put("stroke", stroke != null ? stroke : "#70ded6");
        // rx/ry: 字符串值使用字符串模式，数值直接使用，缺省为 4
        Object rxVal = style.get("rx");
        Object ryVal = style.get("ry");
        if (rxVal instanceof String) {
            model.put("rxString", rxVal);
            model.put("rx", 0); // 占位，FTL 中使用 rxString
        } else {
            model.put("rx", rxVal != null ? ((Number) rxVal).intValue() : 4);
        }
        // The ry radius follows the same rule as rx; for example, a string "8px" sets ryString and
        // ry=0.
        if (ryVal instanceof String) {
            model.put("ryString", ryVal);
            model.put("ry", 0);
        } else {
            model.put("ry", ryVal != null ? ((Number) ryVal).intValue() : 4);
        }
        model.put("textContent", textContent);
        model.put("originName", originName);
        model.put("needConfig", needConfig);
        model.put("topPortId", topPortId);
        model.put("rightPortId", rightPortId);
        model.put("bottomPortId", bottomPortId);
        model.put("leftPortId", leftPortId);
        model.put("formConfigJson", formConfigJson);
        model.put("nodeOriginNameJson", nodeOriginNameJson);
        // The version string is taken from VersionManager at render time for each node, not cached
        // in this class.
        model.put("version", VersionManager.getmanateeVersion());

        // 模板条件所需的标记
        model.put("isRhombus", isRhombus);
        model.put("isRectangle", isRectangle);

        // 额外的样式属性
        if (textFill != null) {
            model.put("textFill", textFill);
        }

        String cellJson;
        try {
            // Both a missing template (IOException) and a render error are rethrown unchecked with
            // the node type in the message.
            Template template = freemarkerConfig.getTemplate("node-cell.ftl");
            StringWriter writer = new StringWriter();
            template.process(model, writer);
            cellJson = writer.toString();
        } catch (TemplateException | IOException e) {
            throw new RuntimeException("Failed to render node template for nodeType="
                    + node.getNodeType() + ": " + e.getMessage(), e);
        }

        // ── 9. 构建 GraphNode ──
        JSONObject jsonObject;
        try {
            // The rendered text must be valid JSON. On failure the full cell text is logged before
            // rethrowing, so a broken template can be traced.
            jsonObject = JSON.parseObject(cellJson);
        } catch (Exception e) {
            log.error("Failed to parse node template for nodeType={}, cellJson={}", node.getNodeType(), cellJson);
            throw new RuntimeException("Failed to render node template for nodeType="
                    + node.getNodeType() + ": " + e.getMessage(), e);
        }

        // GraphNode gets the same port ids that were written into the template, so the ids stored
        // and the ids drawn match.
        return new GraphNode(
                node.getId(),
                topPortId, rightPortId, bottomPortId, leftPortId,
                jsonObject
        );
    }

    // ======================== 样式解析 ========================

    /**
     * 解析节点的样式 JSONObject。
     * 优先使用 NODE_TYPE_TO_STYLE 映射的已缓存样式；
     * 未命中时组件类型节点回退到函数样式，其余节点回退到代码块样式，
     * 均缺失时使用默认样式。
     */
    JSONObject resolveStyle(FlowNode node) {
        // Lookup order: the type's own style, then CodeVisualizationFunction for component types
        // or CodeVisualizationCodeBlock for the rest, then a newly built default. For example, a
        // component type with no <componentType>.json and no function style gets
        // buildDefaultStyle.
        String styleName = NODE_TYPE_TO_STYLE.getOrDefault(node.getNodeType(), "CodeVisualizationCodeBlock");
        JSONObject cached = styleCache.get(styleName);
        if (cached != null) {
            return cached;
        }

        // ── 组件类型节点 ──
        if (node.getNodeType().isComponentType()) {
            // The fallback is taken only when the type's own style name is not in styleCache.
            JSONObject fallback = styleCache.get("CodeVisualizationFunction");
            return fallback != null ? fallback : buildDefaultStyle();
        }

        // ── 所有其余节点 ──
        JSONObject fallback = styleCache.get("CodeVisualizationCodeBlock");
        return fallback != null ? fallback : buildDefaultStyle();
    }

    /**
     * 构建默认样式（当样式JSON文件缺失时的后备方案）。
     */
    private JSONObject buildDefaultStyle() {
        // new JSONObject(true) keeps insertion order. A fresh object is built on every call, so
        // callers never share or change a cached default.
        JSONObject style = new JSONObject(true);
        style.put("code", "CodeVisualizationCodeBlock");
        style.put("varient", "rectangle");
        style.put("width", 68);
        style.put("height", 36);
        // The default has needConfig=1, so a node drawn with this fallback must still produce a
        // non-empty form config or createNode throws.
        style.put("needConfig", 1);
        style.put("fill", "#e8fefa");
        style.put("stroke", "#70ded6");
        style.put("rx", 4);
        style.put("ry", 4);
        return style;
    }

    /**
     * 解析文本填充色。
     */
    private String resolveTextFill(FlowNode node, JSONObject style) {
        // BEGIN / END / RETURN → 白色文字
        switch (node.getNodeType()) {
            // These three types always get white text and THROW a fixed colour, whatever their
            // style file says.
            case BEGIN:
            case END:
            case RETURN:
                return "#fff";
            case THROW:
                return "#000000d9";
            default:
                // 普通流程节点从样式 JSON 读取（通常为 null，由模板默认处理）
                String textFill = style.getString("textFill");
                // An empty value or the literal text "null" counts as absent. For example,
                // "textFill": "null" in a style file yields null, and the model gets no textFill
                // key.
                return (textFill != null && !textFill.isEmpty() && !"null".equals(textFill))
                        ? textFill : null;
        }
    }

    // ======================== 原始名称解析 ========================

    /**
     * 解析节点的原始名称。
     * 组件节点 → 中文名称；控制流节点 → 内置映射表。
     */
    String resolveOriginName(FlowNode node) {
        // ── 任意组件类型 ──
        if (node.getNodeType().isComponentType()) {
            // An empty Chinese name is treated like a missing one, so the label, or 组件调用 if the
            // label is null, is used instead.
            String chineseName = node.getNodeType().getChineseName();
            if (chineseName != null && !chineseName.isEmpty()) {
                return chineseName;
            }
            // 组件型节点无中文名称时回退到 label
            return node.getLabel() != null ? node.getLabel() : "组件调用";
        }

        // Non-component types not listed in NODE_TYPE_TO_ORIGIN_NAME fall back to 代码块.
        return NODE_TYPE_TO_ORIGIN_NAME.getOrDefault(node.getNodeType(), "代码块");
    }

    // ======================== 文本内容解析 ========================

    /**
     * 判断指定节点类型是否使用固定 originName 作为文本内容。
     */
    private boolean usesFixedTextWrap(NodeType nodeType) {
        // This returns true for every type regardless of the argument.
        return true;
    }

    // ======================== nodeOriginNameJson 构建 ========================

    /**
     * 构建 nodeOriginNameJson（通过 toJSONString() 保证字段顺序一致）。
     */
    private String buildNodeOriginNameJson(NodeType nodeType, String originName) {
        // The result is a JSON string passed to the template as nodeOriginNameJson. Ordered
        // objects keep key order fixed, so the same input always gives the same text.
        switch (nodeType) {
            case IF:
            case IF_END:
            // IF-family types get only the rotated style with no innerText, while the SWITCH pair
            // below adds innerText with the same rotation.
            case IF_SHORTCUT: {
                JSONObject obj = new JSONObject(true);
                JSONObject style = new JSONObject(true);
                style.put("transform", "translate(40%, 120%) rotate(-45deg)");  //横向 纵向 旋转角度(顺时针)
                obj.put("style", style);
                return obj.toJSONString();
            }
            case SWITCH:
            case SWITCH_END: {
                JSONObject obj = new JSONObject(true);
                JSONObject style = new JSONObject(true);
                style.put("transform", "translate(40%, 120%) rotate(-45deg)"); //横向 纵向 旋转角度(顺时针)
                obj.put("style", style);
                obj.put("innerText", originName);
                return obj.toJSONString();
            }
            case CASE:
            case CASE_SHORTCUT:
            case FOR:
            case WHILE:
            case DO_WHILE:
            case LOOP_END:
            case RETRY:
            case RETRY_END:
            // These types carry only their display name, e.g. FOR yields {"innerText":"循环"}.
            case BREAK: {
                JSONObject obj = new JSONObject(true);
                obj.put("innerText", originName);
                return obj.toJSONString();
            }
            case CONTINUE:
            // CONTINUE and THROW let text overflow the shape and also carry the display name.
            case THROW: {
                JSONObject obj = new JSONObject(true);
                JSONObject style = new JSONObject(true);
                style.put("overflow", "visible");
                obj.put("style", style);
                obj.put("innerText", originName);
                return obj.toJSONString();
            }
            default:
                // Every other type, including BEGIN, END, ELSE and all component types, gets an
                // empty string.
                return "";
        }
    }

    // ======================== formConfig 渲染 ========================

    /**
     * 渲染表单配置。
     *
     * <p>入口 HTTP 流程的开始节点使用 begin 模板；needConfig=0 时返回 {@code []}；
     * 其余节点通过 {@code form-config/<模板名>.ftl} FreeMarker 模板渲染，
     * 组件类型节点渲染失败时抛出异常。</p>
     */
    private String renderFormConfig(FlowNode node, MethodFlowGraph graph,
                                     int needConfig) {
        NodeType nodeType = node.getNodeType();

        // 入口 HTTP 流程的开始节点使用特殊的表单模板
        if (nodeType == NodeType.BEGIN
                && graph != null
                && graph.getEntryHttpMethod() != null
                && !graph.getEntryHttpMethod().isEmpty()) {
            // This test runs before the needConfig check, so the BEGIN node of an HTTP entry flow
            // gets the begin form even when its style says needConfig=0.
            return renderFormConfigTemplate(node, graph, "begin");
        }

        // Types without configuration return the literal "[]", the same text createNode treats as
        // empty.
        if (needConfig == 0) {
            return "[]";
        }

        // Every NodeType is put in the map, so the getComponentType fallback only matters if a
        // looked-up value is null.
        String templateName = NODE_TYPE_TO_FORM_TEMPLATE.get(nodeType);
        if (templateName == null) {
            templateName = nodeType.getComponentType();
        }

        // 组件类型节点：通过组件表单模板渲染
        if (nodeType.isComponentType()) {
            // Component types use a path that logs and throws on any failure. Other types use
            // renderFormConfigTemplate, which throws without logging.
            return renderComponentFormConfig(node, graph, templateName);
        }

        return renderFormConfigTemplate(node, graph, templateName);
    }

    /**
     * 使用 FreeMarker 模板 {@code form-config/<componentType>.ftl} 渲染组件节点的表单配置。
     *
     * <p>模板缺失或渲染出错时记录日志并抛出异常。</p>
     */
    private String renderComponentFormConfig(FlowNode node, MethodFlowGraph graph,
                                              String componentType) {
        try {
            // Any exception, whether a missing template, a render error or a failure while
            // building the model, is logged with the node id and rethrown.
            Template template = freemarkerConfig.getTemplate("form-config/" + componentType + ".ftl");

            Map<String, Object> model = buildFormConfigDataModel(node, graph);

            StringWriter writer = new StringWriter();
            template.process(model, writer);
            // Trimming lets createNode compare the result with "[]" even when the template adds
            // surrounding whitespace.
            return writer.toString().trim();

        } catch (Exception e) {
            log.error("formConfig generation failed for node [{}] nodeType={} componentType={}",
                    node.getId(), node.getNodeType(), componentType, e);
            throw new RuntimeException("formConfig generation failed for node ["
                    + node.getId() + "] nodeType=" + node.getNodeType() + ", componentType=" + componentType
                    + ": needConfig=1 but formConfig is empty. "
                    + "Check if FTL template and style JSON exist for this component type.", e);
        }
    }

    /**
     * 使用 FreeMarker 模板渲染非组件节点的表单配置。
     */
    private String renderFormConfigTemplate(FlowNode node, MethodFlowGraph graph,
                                             String templateName) {
        // The model is built before the template is looked up, so a failure while building it
        // escapes without the template-name message.
        Map<String, Object> model = buildFormConfigDataModel(node, graph);

        Template template;
        try {
            template = freemarkerConfig.getTemplate("form-config/" + templateName + ".ftl");
        } catch (IOException e) {
            throw new RuntimeException("Failed to render formConfig template for nodeType="
                    + node.getNodeType() + ", template=" + templateName + ".ftl: " + e.getMessage(), e);
        }

        StringWriter writer = new StringWriter();
        try {
            template.process(model, writer);
        } catch (TemplateException | IOException e) {
            throw new RuntimeException("Failed to render formConfig template for nodeType="
                    + node.getNodeType() + ", template=" + templateName + ".ftl: " + e.getMessage(), e);
        }
        // The output is trimmed here for the same "[]" comparison as in the component path.
        return writer.toString().trim();
    }

    /**
     * 构建 formConfig 模板变量集合。
     */
    private Map<String, Object> buildFormConfigDataModel(FlowNode node, MethodFlowGraph graph) {
        // Keys are filled in a fixed order. Step-config keys from populateProcessMetaModel can
        // overwrite the node fields set above, and the derived row lists are computed afterwards
        // from those keys. conditionRows is written last, so it replaces any same-named key from
        // the step config.
        Map<String, Object> model = new HashMap<>();

        // 直接使用 label，不添加任何前缀
        String nodeName = node.getLabel() != null ? node.getLabel() : "";
        model.put("label", nodeName);

        // 代码和条件
        model.put("codeSnippet", node.getCodeSnippet() != null ? node.getCodeSnippet() : "");
        model.put("conditionExpr", node.getConditionExpr() != null ? node.getConditionExpr() : "");
        model.put("loopExpr", node.getLoopExpr() != null ? node.getLoopExpr() : "");
        model.put("switchSelector", node.getSwitchSelector() != null ? node.getSwitchSelector() : "");
        model.put("caseLabel", node.getCaseLabel() != null ? node.getCaseLabel() : "");
        // catchInfo defaults to the text "[]" rather than "", unlike the other node fields.
        model.put("catchInfo", node.getCatchInfo() != null ? node.getCatchInfo() : "[]");
        model.put("assignVarName", node.getAssignVarName() != null ? node.getAssignVarName() : "");

        // 流程组件标识
        model.put("fullClassName", node.getFullClassName() != null ? node.getFullClassName() : "");

        // This is the same entry test renderFormConfig uses to choose the begin template.
        boolean isEntryFlow = graph != null
                && graph.getEntryHttpMethod() != null
                && !graph.getEntryHttpMethod().isEmpty();
        model.put("isEntryFlow", isEntryFlow);
        model.put("entryHttpMethod", isEntryFlow ? graph.getEntryHttpMethod() : "");
        model.put("entryUrl", isEntryFlow && graph.getEntryUrl() != null ? graph.getEntryUrl() : "");

        boolean hasInputParams = graph != null && graph.getInputParams() != null && !graph.getInputParams().isEmpty();
        boolean hasOutputParams = graph != null && graph.getOutputParams() != null && !graph.getOutputParams().isEmpty();
        model.put("hasInputParams", hasInputParams);
        model.put("hasOutputParams", hasOutputParams);
        // Parameter names are joined with a comma and space, e.g. ["id","name"] gives "id, name";
        // an empty or missing list gives "".
        model.put("inputParamsStr", hasInputParams ? String.join(", ", graph.getInputParams()) : "");
        model.put("outputParamsStr", hasOutputParams ? String.join(", ", graph.getOutputParams()) : "");

        // 组件类型节点 → 展开流程组件配置到 model
        if (node.getNodeType().isComponentType()
                && node.getProcessNodeMeta() != null) {
            // Only component types with metadata expand step configuration. For other nodes,
            // check, selectConfig and the like are absent, and the attach steps below add empty
            // row lists.
            populateProcessMetaModel(model, node.getProcessNodeMeta());
        }

        // 为 check 列表的每一项构建独立的 conditionRows
        attachPerCheckItemConditionRows(model);

        // 从 selectConfig / selectConfigQueryOne 构建级联和关联表格行数据
        attachCascadeRows(model);
        // Cascade and join rows both come from the same selectConfig or selectConfigQueryOne
        // source lookup.
        attachJoinRows(model);

        // 从 updateParamsConfig 构建修改参数表格行数据
        attachUpdateParamsRows(model);

        // 条件模式 (conditionRows)
        model.put("conditionRows", normalizeConditionRows(node, model));

        return model;
    }

    // ======================== 级联/关联表格行构建 ========================

    /**
     * 从 selectConfig.cascade 构建级联行数据（cascadeRows）。
     *
     * <p>每项取 cascadeKey、table、beCascadeedKey、columns、cascadeVal 字段，缺失时为空字符串。</p>
     */
    private void attachCascadeRows(Map<String, Object> model) {
        // The first source that holds a cascade list is used. If neither holds one, cascadeRows is
        // still set to an empty array.
        List<?> items = extractListFromSelectConfig(model, "cascade", "getCascade");
        JSONArray rows = new JSONArray();
        if (items != null) {
            for (Object item : items) {
                if (item == null) {
                    continue;
                }
                JSONObject row = new JSONObject(true);
                // Each value goes through toString, so a numeric columns value of 3 becomes "3",
                // and a missing field becomes "".
                row.put("cascadeKey", nullSafe(getStringField(item, "cascadeKey")));
                row.put("table", nullSafe(getStringField(item, "table")));
                row.put("beCascadeedKey", nullSafe(getStringField(item, "beCascadeedKey")));
                row.put("columns", nullSafe(getStringField(item, "columns")));
                row.put("cascadeVal", nullSafe(getStringField(item, "cascadeVal")));
                rows.add(row);
            }
        }
        // The key is always present, so templates can iterate over it without a null check.
        model.put("cascadeRows", rows);
    }

    /**
     * 从 selectConfig.join 构建关联行数据（joinRows）。
     *
     * <p>每项取 joinKey、table、beJoinedKey、columns、joinType、joinReturnDataType、
     * returnObjName 字段，缺失时为空字符串。</p>
     */
    private void attachJoinRows(Map<String, Object> model) {
        // The same two-source lookup as cascade, reading join or getJoin.
        List<?> items = extractListFromSelectConfig(model, "join", "getJoin");
        JSONArray rows = new JSONArray();
        if (items != null) {
            for (Object item : items) {
                if (item == null) {
                    continue;
                }
                JSONObject row = new JSONObject(true);
                row.put("joinKey", nullSafe(getStringField(item, "joinKey")));
                row.put("table", nullSafe(getStringField(item, "table")));
                row.put("beJoinedKey", nullSafe(getStringField(item, "beJoinedKey")));
                row.put("columns", nullSafe(getStringField(item, "columns")));
                row.put("joinType", nullSafe(getStringField(item, "joinType")));
                row.put("joinReturnDataType", nullSafe(getStringField(item, "joinReturnDataType")));
                row.put("returnObjName", nullSafe(getStringField(item, "returnObjName")));
                rows.add(row);
            }
        }
        // Like cascadeRows, joinRows is always set, even when it is empty.
        model.put("joinRows", rows);
    }

    // ======================== 修改参数表格行构建 ========================

    /**
     * 从 updateParamsConfig.updateParamsArray 构建修改参数行数据（updateParamsRows）。
     *
     * <p>每项取 params、fieldValue 字段，缺失时为空字符串。</p>
     */
    private void attachUpdateParamsRows(Map<String, Object> model) {
        JSONArray rows = new JSONArray();
        // Only updateParamsConfig is checked; there is no second source as there is for the select
        // lookups.
        Object parent = model.get("updateParamsConfig");
        if (parent != null) {
            Object listVal = null;
            if (parent instanceof JSONObject) {
                listVal = ((JSONObject) parent).get("updateParamsArray");
            } else if (parent instanceof Map) {
                listVal = ((Map<?, ?>) parent).get("updateParamsArray");
            } else {
                try {
                    // The getter is called by reflection for other objects. Any failure, such as a
                    // missing method, leaves listVal null and yields an empty row list.
                    listVal = parent.getClass().getMethod("getUpdateParamsArray").invoke(parent);
                } catch (Exception ignored) {
                }
            }
            // A value that is neither a List nor a JSONArray, such as a string, gives null here
            // and so no rows.
            List<?> items = asList(listVal);
            if (items != null) {
                for (Object item : items) {
                    if (item == null) continue;
                    JSONObject row = new JSONObject(true);
                    row.put("params", nullSafe(getStringField(item, "params")));
                    row.put("fieldValue", nullSafe(getStringField(item, "fieldValue")));
                    rows.add(row);
                }
            }
        }
        // The key is always set, possibly to an empty array.
        model.put("updateParamsRows", rows);
    }

    /**
     * 从 selectConfig 或 selectConfigQueryOne 中提取指定 listKey 的列表数据。
     *
     * <p>先找 selectConfig，再用 selectConfigQueryOne 兜底。支持 JSONObject、Map、POJO 三种来源。</p>
     *
     * @param model          FTL 模型
     * @param listKey        要读取的子字段名（如 "cascade" / "join"）
     * @param reflectionGetter 反射方法名（如 "getCascade" / "getJoin"），用于非 Map/JSONObject 对象
     * @return 非 null 返回列表（即使为空）；null 表示两个源都不存在或 listKey 不存在
     */
    private List<?> extractListFromSelectConfig(Map<String, Object> model, String listKey, String reflectionGetter) {
        // Sources are tried in this order, and the first that gives a list wins. For example,
        // selectConfig without join but selectConfigQueryOne with join returns the latter's list.
        for (String parentKey : new String[]{"selectConfig", "selectConfigQueryOne"}) {
            Object parent = model.get(parentKey);
            if (parent != null) {
                Object listVal = null;
                if (parent instanceof JSONObject) {
                    listVal = ((JSONObject) parent).get(listKey);
                } else if (parent instanceof Map) {
                    listVal = ((Map<?, ?>) parent).get(listKey);
                } else {
                    try {
                        // The getter name is supplied by the caller, not derived from listKey.
                        listVal = parent.getClass().getMethod(reflectionGetter).invoke(parent);
                    } catch (Exception ignored) {
                    }
                }
                // An empty list is still returned and ends the search, so an empty cascade in
                // selectConfig hides any cascade in selectConfigQueryOne.
                List<?> list = asList(listVal);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * 为每个 check 项独立构建 conditionRows。
     *
     * <p>每个 check 项的 checkConditionArray 字段单独转换为
     * ConditionRow 列表，存入该项的 "conditionRows" JSON 数组字段。
     * POJO 项转换为 JSONObject 后回写到列表中。</p>
     */
    @SuppressWarnings("unchecked")
    private void attachPerCheckItemConditionRows(Map<String, Object> model) {
        // A missing or non-list check value leaves the model unchanged.
        Object checkObj = model.get("check");
        List<?> check = asList(checkObj);
        if (check == null || check.isEmpty()) {
            return;
        }

        for (int i = 0; i < check.size(); i++) {
            Object item = check.get(i);
            if (item == null) {
                continue;
            }

            // Each check item is converted on its own, so one item's conditions never join
            // another's.
            Object condArr = extractCheckConditionArray(item);
            List<?> cond = asList(condArr);
            List<ConditionRow> rows = new ArrayList<>();
            if (cond != null) {
                for (int j = 0; j < cond.size(); j++) {
                    Object cItem = cond.get(j);
                    rows.add(ConditionRow.builder()
                            .fieldName(nullSafe(getStringField(cItem, "field")))
                            .symbol(nullSafe(getStringField(cItem, "op")))
                            .fieldValue(nullSafe(getStringField(cItem, "fieldValue")))
                            .condition(j < cond.size() - 1 ? "and" : "")
                            .level(0)
                            .id(UUID.randomUUID().toString())
                            .filterType(1)
                            .build());
                }
            }

            // The rows are attached in place to the item object, which is the same list object
            // placed in the model from the step configuration.
            JSONArray jsonRows = toJsonArray(rows);
            if (item instanceof JSONObject) {
                ((JSONObject) item).put("conditionRows", jsonRows);
            } else if (item instanceof Map) {
                ((Map<String, Object>) item).put("conditionRows", jsonRows);
            } else {
                // POJO 对象 — 转换为 JSONObject 并回写到列表中
                Object converted = JSON.toJSON(item);
                if (converted instanceof JSONObject) {
                    JSONObject replacement = (JSONObject) converted;
                    replacement.put("conditionRows", jsonRows);
                    if (check instanceof List) {
                        try {
                            ((List<Object>) check).set(i, replacement);
                        } catch (UnsupportedOperationException ignored) {
                        }
                    }
                } else {
                    // 无法转换为 JSONObject 时以空对象替换
                    if (check instanceof List) {
                        // An item that does not convert to a JSONObject is replaced with an empty
                        // object, if the list allows it.
                        try {
                            ((List<Object>) check).set(i, new JSONObject(true));
                        } catch (UnsupportedOperationException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 从 check 列表项中提取 checkConditionArray 字段。
     * 支持 JSONObject、Map 和 POJO 对象。
     */
    private Object extractCheckConditionArray(Object item) {
        if (item == null) {
            return null;
        }
        if (item instanceof JSONObject) {
            return ((JSONObject) item).get("checkConditionArray");
        }
        if (item instanceof Map) {
            return ((Map<?, ?>) item).get("checkConditionArray");
        }
        // POJO — 尝试 getter 方法
        try {
            // For getter-based items, any reflection failure returns null, which the caller treats
            // as no conditions.
            return item.getClass().getMethod("getCheckConditionArray").invoke(item);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 三种模式归一化为单一结构化 ConditionRow JSON 数组。
     *
     * <p>模式 A: {@code tableConfig.conditions[i].params} — 表达式字符串，由
     * {@link ExpressionRowParser#parse(String, int)} 解析为 {@link ConditionRow} 列表。
     * {@code tableConfig} 不存在或无条件时以 {@code queryConfig} 作为回退数据源。</p>
     *
     * <p>模式 B: {@code checkConditionArray[i].{field,op,fieldValue}} 直接映射。</p>
     *
     * <p>模式 C (表达式回退): {@code node.conditionExpr}
     * 通过 {@link ExpressionRowParser#parse(String)} 解析。</p>
     *
     * <p>优先级: tableConfig.conditions &gt; queryConfig.conditions &gt;
     * checkConditionArray &gt; conditionExpr。</p>
     *
     * <p>{@code conditionCtlValue} 同时写入: 任一行 rawFallback=true 时为 {@code "input"}，
     * 否则为 {@code "select"}。</p>
     */
    private JSONArray normalizeConditionRows(FlowNode node, Map<String, Object> model) {
        // Only the first source with data is used; later sources are not merged in.
        List<ConditionRow> rows = new ArrayList<>();

        // 模式 A: 来自 tableConfig 或 queryConfig 的 conditions[] （每项 parse 一次）
        List<?> patternAItems = extractConditionItems(model);
        // An empty or absent pattern-A source falls through to pattern B.
        if (patternAItems != null && !patternAItems.isEmpty()) {
            for (Object item : patternAItems) {
                String params = getStringField(item, "params");
                String itemCondition = getStringField(item, "condition");
                Integer itemFilterType = getIntField(item, "filterType");
                // A missing or non-numeric filterType on an item defaults to 1.
                int ft = itemFilterType != null ? itemFilterType : 1;

                // Each item's params string is parsed separately. An item giving no rows is
                // skipped, so its condition connector is dropped with it.
                List<ConditionRow> parsed = ExpressionRowParser.parse(params, ft);
                if (parsed.isEmpty()) {
                    log.debug("Pattern A item produced 0 rows; params=[{}]", params);
                    continue;
                }

                // 如果单项指定了 condition 值（多个表达式间的连接符），
                // 应用到该项产生的第一条 ConditionRow
                if (itemCondition != null && !itemCondition.isEmpty()) {
                    // The item's connector goes only on the first parsed row, and only if that row
                    // has none. For example, item condition "or" with parsed rows ("", "and")
                    // becomes ("or", "and").
                    ConditionRow first = parsed.get(0);
                    if (first.getCondition() == null || first.getCondition().isEmpty()) {
                        first.setCondition(itemCondition);
                    }
                }

                rows.addAll(parsed);
            }

            // 最终判定: 如果任何子行 rawFallback=true，则兜底 input 模式
            boolean hasRaw = rows.stream().anyMatch(ConditionRow::isRawFallback);
            // If any row could not be parsed into a structured form, the whole set falls back to
            // free-text input and no rows are returned.
            if (hasRaw) {
                model.put("conditionCtlValue", "input");
                return new JSONArray();
            }
            model.put("conditionCtlValue", "select");
            return toJsonArray(rows);
        }

        // 模式 B: checkConditionArray
        Object checkArr = model.get("checkConditionArray");
        // Pattern B reads checkConditionArray at the top level of the model, unlike the per-item
        // conversion in attachPerCheckItemConditionRows.
        List<?> checkItems = asList(checkArr);
        if (checkItems != null && !checkItems.isEmpty()) {
            for (int i = 0; i < checkItems.size(); i++) {
                Object item = checkItems.get(i);
                // The mapping matches the per-check-item conversion: field→fieldName, op→symbol,
                // "and" between rows, level 0 and filterType 1.
                ConditionRow r = ConditionRow.builder()
                        .fieldName(nullSafe(getStringField(item, "field")))
                        .symbol(nullSafe(getStringField(item, "op")))
                        .fieldValue(nullSafe(getStringField(item, "fieldValue")))
                        .condition(i < checkItems.size() - 1 ? "and" : "")
                        .level(0)
                        .id(UUID.randomUUID().toString())
                        .filterType(1)
                        .build();
                rows.add(r);
            }

            boolean hasRaw = rows.stream().anyMatch(ConditionRow::isRawFallback);
            if (hasRaw) {
                model.put("conditionCtlValue", "input");
                return new JSONArray();
            }
            model.put("conditionCtlValue", "select");
            return toJsonArray(rows);
        }

        // 模式 C: 来自 node.conditionExpr 的表达式字符串
        String expr = (node != null) ? node.getConditionExpr() : null;
        // An expression of only whitespace counts as empty and goes to the default.
        if (expr != null && !expr.trim().isEmpty()) {
            // The single-argument parse is used here, so no filterType is passed in as it is for
            // pattern A.
            rows.addAll(ExpressionRowParser.parse(expr));

            boolean hasRaw = rows.stream().anyMatch(ConditionRow::isRawFallback);
            if (hasRaw) {
                model.put("conditionCtlValue", "input");
                return new JSONArray();
            }
            model.put("conditionCtlValue", "select");
            return toJsonArray(rows);
        }

        // 默认: 空 select 模式
        model.put("conditionCtlValue", "select");
        // With no source at all, the form shows the structured select mode with no rows.
        return new JSONArray();
    }

    /**
     * 将 ConditionRow 列表转为 JSON 数组。
     *
     * <p>每个行对象使用有序 JSONObject 保障稳定的字段顺序。</p>
     */
    private JSONArray toJsonArray(List<ConditionRow> rows) {
        JSONArray arr = new JSONArray();
        for (ConditionRow r : rows) {
            // Ordered objects fix the key order; null strings become "" so templates never see
            // null.
            JSONObject o = new JSONObject(true);
            o.put("fieldName", nullSafe(r.getFieldName()));
            o.put("symbol", nullSafe(r.getSymbol()));
            o.put("fieldValue", nullSafe(r.getFieldValue()));
            o.put("condition", nullSafe(r.getCondition()));
            o.put("level", r.getLevel());
            o.put("id", nullSafe(r.getId()));
            o.put("filterType", r.getFilterType());
            arr.add(o);
        }
        return arr;
    }

    /**
     * 从 model 中提取模式 A 的 conditions 列表。
     *
     * <p>优先使用 {@code tableConfig.conditions}，
     * 回退到 {@code queryConfig.conditions}。</p>
     *
     * @return 条件项列表，或 {@code null} 如果没有可用的模式 A 数据源
     */
    private List<?> extractConditionItems(Map<String, Object> model) {
        // A source whose conditions are missing or empty does not end the search. For example,
        // tableConfig with conditions [] still lets queryConfig's conditions be used.
        for (String key : new String[]{"tableConfig", "queryConfig"}) {
            Object cfg = model.get(key);
            if (cfg == null) {
                continue;
            }
            Object conditions = null;
            if (cfg instanceof JSONObject) {
                conditions = ((JSONObject) cfg).get("conditions");
            } else if (cfg instanceof Map) {
                conditions = ((Map<?, ?>) cfg).get("conditions");
            } else {
                // 处理 POJO 对象
                try {
                    // For getter-based configs, getConditions is called by reflection, and any
                    // failure is treated as having no conditions.
                    conditions = cfg.getClass().getMethod("getConditions").invoke(cfg);
                } catch (Exception ignored) {
                }
            }
            List<?> list = asList(conditions);
            if (list != null && !list.isEmpty()) {
                return list;
            }
            // 如果 tableConfig 存在但 conditions 为空，仍尝试 queryConfig
            if (list != null) {
                // This is logged only when a list was found but empty, not when the source held no
                // list.
                log.debug("Source {} present but conditions empty", key);
            }
        }
        return null;
    }

    /**
     * 安全的类型转换：将 model 值转为 List。
     * 支持 JSONArray、Java List 和 null。
     *
     * @param obj model 中的值
     * @return List，或 {@code null} 值不存在或类型不匹配
     */
    @SuppressWarnings("unchecked")
    private List<?> asList(Object obj) {
        if (obj == null) {
            return null;
        }
        // FastJSON's JSONArray implements List, so it already returns here. Any other type, such
        // as a string or a single object, yields null.
        if (obj instanceof List) {
            return (List<?>) obj;
        }
        // FastJSON 的 JSONArray 实现了 List，此分支作为兜底
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        }
        return null;
    }

    /**
     * 安全地从对象取字符串字段。支持 Map（含 JSONObject）和 POJO（通过反射）。
     *
     * @param item 要提取字段的对象
     * @param name 字段名（小写开头，如 "params"）
     * @return 字符串值，对象为 null 时返回 null
     */
    @SuppressWarnings("unchecked")
    private String getStringField(Object item, String name) {
        if (item == null) {
            return null;
        }
        // JSONObject is a Map, so it takes this branch too. Non-string values are turned into
        // text, e.g. 2 becomes "2".
        if (item instanceof Map) {
            Object v = ((Map<String, Object>) item).get(name);
            return v != null ? v.toString() : null;
        }
        // POJO 对象通过反射
        try {
            // The getter name is built from the field name, e.g. "fieldValue" → getFieldValue. A
            // missing getter or a getter that throws gives null.
            String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Object v = item.getClass().getMethod(getter).invoke(item);
            return v != null ? v.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 item 安全取 int 字段，缺失或无法解析时返回 null。 */
    private Integer getIntField(Object item, String name) {
        // The value is read as text first, so numbers stored as strings also parse. For example,
        // "2" gives 2, while "x" or "" gives null.
        String s = getStringField(item, name);
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns null into "" so row fields and model values are never null in the templates.
     */
    private String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * 填充流程组件表单配置的模板变量。
     *
     * <p>以 {@link ProcessNodeMeta#getStepConf()} 为数据源，通过 FastJSON 转换为
     * {@link JSONObject} 后逐字段展开到 model 中，供 FTL 模板直接引用。</p>
     *
     * <p>若 {@code stepConf} 未就绪或转换失败则降级：尝试从 {@code stepConfJson}
     * 反序列化；再次失败则不填充，不影响主流程。</p>
     */
    private void populateProcessMetaModel(Map<String, Object> model, ProcessNodeMeta meta) {
        // ── 快速路径: stepConf 已由类型化对象承载 ──
        if (meta.isConfResolved() && meta.getStepConf() != null
                && !(meta.getStepConf() instanceof JSONObject)) {
            // The fast path is used only when the metadata reports a resolved config held as a
            // typed object. A JSONObject stepConf skips straight to the stepConfJson path.
            try {
                // The typed object is serialised and parsed back to get a plain key-value view.
                // Null values are skipped, so they do not overwrite the node fields already in the
                // model.
                String json = JSON.toJSONString(meta.getStepConf());
                JSONObject confObj = JSON.parseObject(json);
                if (confObj != null) {
                    confObj.forEach((key, value) -> {
                        if (value != null) {
                            model.put(key, value);
                        }
                    });
                }
                // Returning here means stepConfJson is not read when the fast path succeeds.
                return;
            } catch (Exception e) {
                // 序列化回退到 stepConfJson 路径
            }
        }

        // ── 回退路径: 直接解析 stepConfJson ──
        String stepConfJson = meta.getStepConfJson();
        if (stepConfJson != null && !stepConfJson.isEmpty()) {
            try {
                JSONObject confObj = JSON.parseObject(stepConfJson);
                if (confObj != null) {
                    confObj.forEach((key, value) -> {
                        if (value == null) {
                            return;
                        }
                        String strVal;
                        if (value instanceof String) {
                            strVal = (String) value;
                            // One layer of surrounding quotes is removed from string values, e.g.
                            // "\"abc\"" becomes abc. A lone quote of length 1 is kept as it is.
                            if (strVal.startsWith("\"") && strVal.endsWith("\"") && strVal.length() > 1) {
                                strVal = strVal.substring(1, strVal.length() - 1);
                            }
                            // A string equal to null after unquoting is not put, so such a value
                            // never reaches the templates.
                            if (!"null".equals(strVal)) {
                                model.put(key, strVal);
                            }
                        } else {
                            // Non-string values, such as nested objects and arrays, go into the
                            // model unchanged; the select, check and table lookups above read
                            // these.
                            model.put(key, value);
                        }
                    });
                }
            } catch (Exception e) {
                // 解析失败仅略过
            }
        }
    }

    // ======================== 工具方法 ========================

    /**
     * 解析流程组件的 componentCode。
     * 优先使用节点的 componentType，其次 springBeanName，最后 ProcessNodeMeta 的 componentType。
     */
    String resolveComponentCode(FlowNode node) {
        // An empty string at any step counts as missing. The last source is returned as is, even
        // if null or empty.
        String code = node.getComponentType();
        if (code != null && !code.isEmpty()) {
            return code;
        }
        if (node.getSpringBeanName() != null && !node.getSpringBeanName().isEmpty()) {
            return node.getSpringBeanName();
        }
        if (node.getProcessNodeMeta() != null) {
            return node.getProcessNodeMeta().getComponentType();
        }
        return null;
    }

    /**
     * 解析 stepConfJson 为 JSONObject。
     */
    JSONObject parseStepConfJson(FlowNode node) {
        // Without metadata or stepConfJson the result is null. A parse error is logged at debug
        // level and also gives null.
        if (node.getProcessNodeMeta() == null) {
            return null;
        }
        String stepConfJson = node.getProcessNodeMeta().getStepConfJson();
        if (stepConfJson == null || stepConfJson.isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(stepConfJson);
        } catch (Exception e) {
            log.debug("Failed to parse stepConfJson for node {}: {}", node.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * 将用户已填写值合并到模板字段副本中。
     *
     * <p>按字段 name 替换 value，返回新的数组，不修改原模板。</p>
     */
    JSONArray mergeFormConfValues(JSONArray template, JSONObject values) {
        // 深度复制模板
        JSONArray merged = JSON.parseArray(template.toJSONString());

        // The template is copied by serialising and parsing it again, so edits to merged never
        // reach the caller's template.
        for (int i = 0; i < merged.size(); i++) {
            JSONObject field = merged.getJSONObject(i);
            // Entries that are not objects come back as null here and are left untouched.
            if (field == null) {
                continue;
            }
            // The same values object is used at every level, so a nested field picks up a value by
            // name just like a top-level one.
            mergeFieldValue(field, values);
        }

        return merged;
    }

    /**
     * 合并单个字段的值，递归处理 controlled 类型的嵌套字段。
     */
    private void mergeFieldValue(JSONObject field, JSONObject values) {
        String fieldName = field.getString("name");
        String fieldType = field.getString("type");

        // 替换该字段的 value
        if (fieldName != null && values.containsKey(fieldName)) {
            Object val = values.get(fieldName);
            field.put("value", val);
        }

        // 对于 controlled 类型，递归处理 ctlOptions[].optConfig[]
        if ("controlled".equals(fieldType)) {
            JSONArray ctlOptions = field.getJSONArray("ctlOptions");
            if (ctlOptions != null) {
                for (int j = 0; j < ctlOptions.size(); j++) {
                    JSONObject opt = ctlOptions.getJSONObject(j);
                    if (opt != null) {
                        JSONArray optConfig = opt.getJSONArray("optConfig");
                        if (optConfig != null) {
                            for (int k = 0; k < optConfig.size(); k++) {
                                JSONObject nestedField = optConfig.getJSONObject(k);
                                if (nestedField != null) {
                                    // 递归合并嵌套字段（可能也包含 controlled）
                                    mergeFieldValue(nestedField, values);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
