package com.lorrorix.visualization.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.visualization.enums.NodeType;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.process.ComponentReturnType;
import com.lorrorix.visualization.process.ComponentServiceImpl;
import com.lorrorix.visualization.registry.ComponentRegistry;
import com.lorrorix.visualization.writeback.codegen.CodeStatement;
import com.lorrorix.visualization.writeback.codegen.JavaPoetCodeBlockBuilder;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Template-based write-back strategy for PARADIGM_FULL methods.
 * <p>
 * Features:
 * <ul>
 *   <li>Loads FreeMarker templates from {@code resources/templates/writeback/}.</li>
 *   <li>For linear (non-control-flow) methods: generates a method skeleton
 *       with the ordered sequence of component call blocks.</li>
 *   <li>For methods with control-flow nodes: delegates to
 *       {@link RecursiveCodeGenerator}.</li>
 * </ul>
 */
@Slf4j
@Component
public class TemplateWriteBackStrategy {

    private Configuration freemarkerConfig;

    @PostConstruct
    public void init() {
        // RETHROW_HANDLER makes template errors propagate to the callers, which wrap them in
        // RuntimeException. Templates are read from the classpath folder below.
        freemarkerConfig = new Configuration(Configuration.VERSION_2_3_23);
        freemarkerConfig.setClassLoaderForTemplateLoading(
                getClass().getClassLoader(), "/templates/writeback/");
        freemarkerConfig.setDefaultEncoding("UTF-8");
        freemarkerConfig.setTemplateExceptionHandler(
                TemplateExceptionHandler.RETHROW_HANDLER);
    }

    /**
     * Generate Java method source code from a {@link MethodFlowGraph}.
     * <p>
     * For linear methods (all component nodes with no IF/SWITCH/LOOP/etc.),
     * the full method body is assembled from the ordered step blocks.
     * For control-flow methods, the statements are produced by a recursive
     * code generator and rendered with the JavaPoet code block builder.
     *
     * @param graph the edited flow graph
     * @return fully formatted Java method body text
     */
    public String generate(MethodFlowGraph graph) {
        try {
            // Check if the graph has control-flow nodes
            boolean hasControlFlow = hasControlFlowNodes(graph);

            if (hasControlFlow) {
                // Full recursive code generation with control-flow blocks
                RecursiveCodeGenerator generator =
                        new RecursiveCodeGenerator(graph, this);
                List<CodeStatement> statements =
                        generator.generate();
                return JavaPoetCodeBlockBuilder
                        .buildAsString(statements);
            }

            // Linear method: use the simple template path
            String methodName = extractMethodName(graph.getMethodKey());
            List<String> stepBlocks = buildStepBlocks(graph);
            String returnType = resolveReturnType(graph);

            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("methodName", methodName);
            dataModel.put("returnType", returnType);
            dataModel.put("stepBlocks", stepBlocks);

            Template template = freemarkerConfig.getTemplate("method-body-full.ftl");
            StringWriter writer = new StringWriter();
            template.process(dataModel, writer);
            return writer.toString();

        } catch (Exception e) {
            // Every failure, including recursive generation and template rendering, reaches the
            // caller as a RuntimeException.
            throw new RuntimeException("Template write-back generation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Check if the graph contains any control-flow nodes that need
     * recursive processing (IF, SWITCH, LOOP, etc.).
     */
    private boolean hasControlFlowNodes(MethodFlowGraph graph) {
        for (FlowNode node : graph.getNodes()) {
            NodeType type = node.getNodeType();
            // Any node other than BEGIN, END or a component counts as control flow and sends the
            // whole graph down the recursive path.
            if (type != NodeType.BEGIN && type != NodeType.END
                    && !type.isComponentType()) {
                return true;
            }
            if (type.isComponentType()
                    && node.getProcessNodeMeta() != null
                    && node.getProcessNodeMeta().getStepConfJson() != null) {
                // Any component node carrying raw stepConfJson also takes the recursive path
                return true;
            }
        }
        return false;
    }

    /**
     * Build component call blocks for each component node.
     */
    private List<String> buildStepBlocks(MethodFlowGraph graph) {
        List<String> blocks = new ArrayList<>();
        int varIdx = 0;

        for (FlowNode node : graph.getNodes()) {
            // BEGIN, END and other non-component nodes produce no block. Blocks follow the graph's
            // node order.
            if (node.getNodeType().isComponentType()) {
                String block = buildComponentCallBlock(node, varIdx++);
                blocks.add(block);
            }
        }
        return blocks;
    }

    /**
     * Build a single component call block using FreeMarker template.
     */
    String buildComponentCallBlock(FlowNode node, int idx) {
        try {
            ProcessNodeMeta meta = node.getProcessNodeMeta();
            String processName = resolveProcessName(node, meta);
            String componentName = ComponentServiceImpl.toComponentName(processName);
            Class<?> confClass = ComponentRegistry.getConfClass(processName);
            String confClassName = confClass.getSimpleName();
            ComponentReturnType returnType = ComponentRegistry.getReturnType(processName);
            String returnTypeGeneric = returnType.getGeneric();

            // Only component nodes advance the index. The first call uses "conf"/"component" and
            // later ones "conf1", "component1" and so on, so declarations in one method body do
            // not collide.
            String suffix = idx > 0 ? String.valueOf(idx) : "";
            String confVarName = "conf" + suffix;
            String componentVarName = "component" + suffix;

            List<Map<String, String>> setters = extractSetters(meta);

            Map<String, Object> dataModel = new HashMap<>();
            dataModel.put("confClassName", confClassName);
            dataModel.put("confVarName", confVarName);
            dataModel.put("setters", setters);
            dataModel.put("componentName", componentName);
            dataModel.put("componentVarName", componentVarName);
            dataModel.put("returnTypeGeneric", returnTypeGeneric);

            Template template = freemarkerConfig.getTemplate("component-call-block.ftl");
            StringWriter writer = new StringWriter();
            template.process(dataModel, writer);
            return writer.toString();

        } catch (Exception e) {
            log.warn("Failed to build component call block for node {}: {}", node.getLabel(), e.getMessage());
            return "            // ERROR: failed to generate component call for " + node.getLabel();
        }
    }

    /**
     * Extract setter invocations from a ProcessNodeMeta's step configuration.
     */
    List<Map<String, String>> extractSetters(ProcessNodeMeta meta) {
        List<Map<String, String>> setters = new ArrayList<>();
        if (meta == null) {
            return setters;
        }

        // Try to get conf fields from resolved stepConf object
        JSONObject json = null;

        // A resolved stepConf is preferred. Round-tripping it through a JSON string yields a
        // JSONObject of its properties. If that serialization fails, the raw stepConfJson is used
        // instead.
        if (meta.getStepConf() != null && meta.isConfResolved()) {
            try {
                json = JSON.parseObject(JSON.toJSONString(meta.getStepConf()));
            } catch (Exception e) {
                log.debug("Failed to serialize stepConf: {}", e.getMessage());
            }
        }

        // Fall back to raw stepConfJson
        if (json == null && meta.getStepConfJson() != null) {
            try {
                json = JSONObject.parseObject(meta.getStepConfJson());
            } catch (Exception e) {
                // Unlike a serialization failure above, malformed raw JSON is not skipped but
                // thrown.
                throw new IllegalArgumentException("Failed to parse stepConfJson: " + e.getMessage(), e);
            }
        }

        if (json == null) {
            return setters;
        }

        for (String key : json.keySet()) {
            Object value = json.get(key);
            // Null values and the "name" and "rawJson" keys produce no setter.
            if (value == null || "name".equals(key) || "rawJson".equals(key)) {
                continue;
            }
            // The setter name capitalises the first letter of the key, e.g. "timeout" gives
            // "setTimeout".
            String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            // Nested objects and arrays become a parse expression typed by the setter's parameter.
            // Scalars become plain literals.
            String literal = value instanceof JSON
                    ? toJsonLiteral(ComponentRegistry.getConfClass(meta.getComponentType()), setterName, value) : toLiteral(value);

            Map<String, String> setter = new HashMap<>();
            setter.put("method", setterName);
            setter.put("value", literal);
            setters.add(setter);
        }

        return setters;
    }

    static String toLiteral(Object value) {
        // Booleans and numbers are emitted bare. Anything else becomes a quoted Java string
        // literal. Backslashes are escaped first so the backslashes added for quotes and line
        // breaks are not doubled again, e.g. a"b becomes "a\"b".
        if (value instanceof Boolean || value instanceof Number) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * 嵌套对象、列表配置值：按 setter 的参数类型由 JSON 文本还原的表达式。
     */
    static String toJsonLiteral(Class<?> confClass, String setterName, Object value) {
        // The parameter type comes from the first public one-argument method with the setter's
        // name, or Object if there is none. '$' is turned into '.' so nested types compile, e.g.
        // java.util.List<p.Conf$Item> becomes java.util.List<p.Conf.Item>.
        Type type = Arrays.stream(confClass.getMethods())
                .filter(m -> m.getName().equals(setterName) && m.getParameterCount() == 1)
                .map(m -> m.getGenericParameterTypes()[0]).findFirst().orElse(Object.class);
        // The emitted expression uses fully qualified names so the generated code needs no extra
        // imports. The anonymous TypeReference subclass keeps the generic type at runtime.
        return "com.alibaba.fastjson.JSON.parseObject(" + toLiteral(JSON.toJSONString(value))
                + ", new com.alibaba.fastjson.TypeReference<" + type.getTypeName().replace('$', '.') + ">() {})";
    }

    /**
     * The precedence is meta component type, then Spring bean name, then node component type, then
     * the literal "UNKNOWN".
     */
    String resolveProcessName(FlowNode node, ProcessNodeMeta meta) {
        if (meta != null && meta.getComponentType() != null) {
            return meta.getComponentType();
        }
        if (node.getSpringBeanName() != null) {
            return node.getSpringBeanName();
        }
        if (node.getComponentType() != null) {
            return node.getComponentType();
        }
        return "UNKNOWN";
    }

    /**
     * The return type follows the last component node in graph order. With no component nodes it
     * is "Map<String, Object>".
     */
    private String resolveReturnType(MethodFlowGraph graph) {
        String lastProcessName = null;
        for (FlowNode node : graph.getNodes()) {
            if (node.getNodeType().isComponentType()) {
                ProcessNodeMeta meta = node.getProcessNodeMeta();
                lastProcessName = resolveProcessName(node, meta);
            }
        }
        if (lastProcessName != null) {
            return ComponentRegistry.getReturnType(lastProcessName).getGeneric();
        }
        return "Map<String, Object>";
    }

    /**
     * For example, "com.x.Foo#bar(java.lang.String)" gives "bar". A key without '#' is used whole.
     * A '(' at position 0 leaves the text untouched.
     */
    private String extractMethodName(String methodKey) {
        if (methodKey == null || methodKey.isEmpty()) {
            return "process";
        }
        String afterHash = methodKey.contains("#")
                ? methodKey.substring(methodKey.indexOf('#') + 1)
                : methodKey;
        int parenIdx = afterHash.indexOf('(');
        return parenIdx > 0 ? afterHash.substring(0, parenIdx) : afterHash;
    }

    /**
     * Result of generateWithResult(), containing both the main method body
     * and any atomic methods needed for component delegation.
     */
    public static class GenerationResult {
        private final String mainBody;
        private final List<CodeStatement> mainBodyStatements;
        private final List<AtomicMethodDef> serviceAtomicMethods;
        private final List<AtomicMethodDef> daoAtomicMethods;

        public GenerationResult(String mainBody,
                                List<CodeStatement> mainBodyStatements,
                                List<AtomicMethodDef> serviceAtomicMethods,
                                List<AtomicMethodDef> daoAtomicMethods) {
            this.mainBody = mainBody;
            this.mainBodyStatements = mainBodyStatements;
            // Null atomic-method lists are replaced with empty lists, so their getters never
            // return null. The statement list is kept as given.
            this.serviceAtomicMethods = serviceAtomicMethods != null
                    ? serviceAtomicMethods : Collections.emptyList();
            this.daoAtomicMethods = daoAtomicMethods != null
                    ? daoAtomicMethods : Collections.emptyList();
        }

        public String getMainBody() { return mainBody; }
        public List<CodeStatement> getMainBodyStatements() { return mainBodyStatements; }
        public List<AtomicMethodDef> getServiceAtomicMethods() { return serviceAtomicMethods; }
        public List<AtomicMethodDef> getDaoAtomicMethods() { return daoAtomicMethods; }
    }

    /**
     * Generate method body with full recursive code generation.
     *
     * <p>For graphs without control-flow nodes, the component call blocks are
     * concatenated and no atomic methods are returned.
     * For graphs with control-flow nodes (IF, SWITCH, LOOP, etc.), uses
     * {@link RecursiveCodeGenerator} to produce structured control-flow code
     * together with its service and DAO atomic methods.
     *
     * @param graph the edited flow graph
     * @return GenerationResult containing main body + optional atomic methods
     */
    public GenerationResult generateWithResult(MethodFlowGraph graph) {
        if (hasControlFlowNodes(graph)) {
            // Use recursive code generation for control-flow graphs
            RecursiveCodeGenerator generator =
                    new RecursiveCodeGenerator(graph, this);
            List<CodeStatement> statements =
                    generator.generate();
            String mainBody = JavaPoetCodeBlockBuilder
                    .buildAsString(statements);
            return new GenerationResult(mainBody, statements,
                    generator.getServiceAtomicMethods(), generator.getDaoAtomicMethods());
        }

        // Linear graph: join the component call blocks, one per line
        List<String> stepBlocks = buildLinearStepBlocks(graph);
        // Unlike generate(), this linear path does not render method-body-full.ftl. The body is
        // only the call blocks, each followed by a newline, with no method name or return type.
        StringBuilder sb = new StringBuilder();
        for (String block : stepBlocks) {
            sb.append(block).append("\n");
        }
        // Linear results carry null statements, so getMainBodyStatements can return null. The
        // atomic-method lists are always empty here.
        return new GenerationResult(sb.toString(), null,
                Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Generate method body string.
     *
     * <p>Delegates to {@link #generateWithResult(MethodFlowGraph)} and returns
     * the main body text.
     *
     * @param graph the edited flow graph
     * @return the generated method body source code
     */
    public String generateMethodBody(MethodFlowGraph graph) {
        GenerationResult result = generateWithResult(graph);
        return result.getMainBody();
    }

    /**
     * Build step blocks for a linear graph, one per component node.
     */
    private List<String> buildLinearStepBlocks(MethodFlowGraph graph) {
        List<String> blocks = new ArrayList<>();
        int varIdx = 0;
        for (FlowNode node : graph.getNodes()) {
            if (node.getNodeType().isComponentType()) {
                String block = buildComponentCallBlock(node, varIdx++);
                blocks.add(block);
            }
        }
        return blocks;
    }

    /**
     * Render a control-flow block using the FreeMarker template engine.
     *
     * @param templateName the .ftl template file name
     * @param model the data model for the template
     * @return the rendered Java code string
     */
    String renderControlBlock(String templateName, Map<String, Object> model) {
        // Unlike buildComponentCallBlock, a rendering failure here is rethrown, not replaced by an
        // error comment.
        try {
            Template template = freemarkerConfig.getTemplate(templateName);
            StringWriter writer = new StringWriter();
            template.process(model, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to render control block template "
                    + templateName + ": " + e.getMessage(), e);
        }
    }
}
