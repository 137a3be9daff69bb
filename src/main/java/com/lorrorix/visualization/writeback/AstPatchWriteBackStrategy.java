/*
 * Rewrites Java source from an edited method flow graph using JavaParser, with
 * LexicalPreservingPrinter set up on every parsed unit so that untouched code prints in its
 * original layout. applyPatch reads a file and hands its text to applyPatchToSource. That method
 * finds the target method by name, flattens the graph's node tree into editable nodes, and
 * replaces each component node's call with a rebuilt braced conf/component block.
 * replaceMethodBody instead swaps the whole body for generated text and adds atomic methods to the
 * class. It also writes DAO atomic methods into an existing or newly generated DAO class, and
 * reports those extra files through the caller's otherSources map rather than writing them to
 * disk.
 */
package com.lorrorix.visualization.writeback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.lorrorix.visualization.model.FlowNode;
import com.lorrorix.visualization.model.MethodFlowGraph;
import com.lorrorix.visualization.model.ProcessNodeMeta;
import com.lorrorix.visualization.process.ComponentReturnType;
import com.lorrorix.visualization.process.ComponentServiceImpl;
import com.lorrorix.visualization.registry.ComponentRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * AST Patch 回写策略：
 * 读取原始 patch 化源码，仅替换组件类型节点对应的语句，
 * 其他代码一律不动，确保回写前后结构稳定。
 */
@Slf4j
@Component
public class AstPatchWriteBackStrategy {

    public String applyPatch(MethodFlowGraph editedGraph, String originalSourcePath) {
        try {
            Path sourcePath = Paths.get(originalSourcePath);
            // The whole file is decoded as UTF-8; a read failure surfaces as a RuntimeException
            // naming the path.
            String originalSource = new String(Files.readAllBytes(sourcePath), StandardCharsets.UTF_8);
            return applyPatchToSource(editedGraph, originalSource);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read original source file: " + originalSourcePath, e);
        }
    }

    public String applyPatchToSource(MethodFlowGraph editedGraph, String originalSource) {
        try {
            CompilationUnit cu = StaticJavaParser.parse(originalSource);
            // setup must run right after parsing and before any edit, or print would not keep the
            // original formatting of unchanged code.
            LexicalPreservingPrinter.setup(cu);

            // A null or empty method key yields "", which matches no method and ends in "Target
            // method not found".
            String methodName = extractMethodName(editedGraph.getMethodKey());
            // Only the simple name is compared, so among overloads or same-named methods in nested
            // classes the first in document order is edited.
            Optional<MethodDeclaration> targetMethod = cu.findAll(MethodDeclaration.class).stream()
                    .filter(md -> md.getNameAsString().equals(methodName))
                    .findFirst();

            if (targetMethod.isEmpty()) {
                throw new RuntimeException("Target method not found: " + methodName);
            }

            MethodDeclaration method = targetMethod.get();
            Optional<BlockStmt> bodyOpt = method.getBody();
            if (bodyOpt.isEmpty()) {
                throw new RuntimeException("Target method has no body: " + methodName);
            }
            BlockStmt body = bodyOpt.get();

            // Edits mutate the body in place, so printing cu afterwards reflects them.
            applyNodeEdits(body, editedGraph.getNodes());

            return LexicalPreservingPrinter.print(cu);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("AST patch failed: " + e.getMessage(), e);
        }
    }

    /**
     * PARADIGM_FULL 回写：用模板生成的方法（或方法体）替换原文件中目标方法的方法体，返回整个文件。
     * 新方法体调用的原子方法写入本类，DAO 原子方法写入它所指的 DAO 类（otherSources：DAO 文件路径 → 源码）。
     */
    public String replaceMethodBody(MethodFlowGraph editedGraph, String originalSourcePath, String generated,
                                    TemplateWriteBackStrategy.GenerationResult atomics, Map<String, String> otherSources) {
        try {
            CompilationUnit cu = StaticJavaParser.parse(Paths.get(originalSourcePath));
            LexicalPreservingPrinter.setup(cu);
            String methodName = extractMethodName(editedGraph.getMethodKey());
            MethodDeclaration method = cu.findFirst(MethodDeclaration.class, md -> md.getNameAsString().equals(methodName))
                    .orElseThrow(() -> new RuntimeException("Target method not found: " + methodName));
            String text = generated.trim();
            // Text starting with "public " is parsed as a whole method and only its body kept;
            // anything else is treated as bare statements, e.g. "return x;" becomes the block
            // "{\nreturn x;\n}".
            method.setBody(text.startsWith("public ") ? StaticJavaParser.parseMethodDeclaration(text).getBody().get()
                    : StaticJavaParser.parseBlock("{\n" + text + "\n}"));
            // get() assumes the method sits inside a class or interface declaration; otherwise
            // NoSuchElementException is thrown.
            ClassOrInterfaceDeclaration cls = method.findAncestor(ClassOrInterfaceDeclaration.class).get();
            addAtomicMethods(cu, cls, atomics.getServiceAtomicMethods());
            // DAO lookup and field injection happen only when there is at least one DAO atomic
            // method.
            if (!atomics.getDaoAtomicMethods().isEmpty()) {
                addDaoAtomicMethods(cu, cls, originalSourcePath, atomics.getDaoAtomicMethods(), otherSources);
            }
            return LexicalPreservingPrinter.print(cu);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read original source file: " + originalSourcePath, e);
        }
    }

    /**
     * 原子方法按名称写入类中（替换同名旧方法），类型用全限定名，泛型参数中的 Map/List 补上导入。
     */
    private void addAtomicMethods(CompilationUnit cu, ClassOrInterfaceDeclaration cls, List<AtomicMethodDef> methods) {
        for (AtomicMethodDef am : methods) {
            // Every existing method with the same name, including overloads, is removed first, so
            // re-running the write-back replaces methods instead of duplicating them.
            cls.getMethodsByName(am.getMethodName()).forEach(MethodDeclaration::remove);
            // The method is rendered with JavaPoet, then re-parsed into a JavaParser node so it
            // can join this AST.
            cls.addMember(StaticJavaParser.parseMethodDeclaration(JavaPoetServiceImplGenerator.buildAtomicMethod(am).toString()));
            for (String type : new String[]{"List", "Map"}) {
                // A plain substring test: a return type of "Map<String, List<Long>>" adds both the
                // java.util.Map and java.util.List imports.
                if (am.getReturnType().contains(type + "<")) {
                    cu.addImport("java.util." + type);
                }
            }
        }
    }

    /**
     * DAO 原子方法写入方法体所指的 DAO 类：源码目录中已有同名类则加入其中，否则如批量生成一样在 dao 包中生成；
     * 本类缺少该 DAO 字段时补上。
     */
    private void addDaoAtomicMethods(CompilationUnit cu, ClassOrInterfaceDeclaration cls, String originalSourcePath,
                                     List<AtomicMethodDef> methods, Map<String, String> otherSources) throws IOException {
        // The DAO name is derived from the class name with "Impl" appended, then made a valid
        // identifier.
        String daoClassName = ClassFileGenerator.sanitizeJavaIdentifier(
                ClassFileGenerator.deriveDaoClassName(cls.getNameAsString() + "Impl"));
        String packageName = cu.getPackageDeclaration().map(p -> p.getNameAsString()).orElse("");
        // The loop climbs from the file's directory once per package segment to reach the source
        // root; e.g. package com.a.service.impl (4 segments) in src/main/java/com/a/service/impl
        // climbs to src/main/java.
        Path root = Paths.get(originalSourcePath).toAbsolutePath().getParent();
        for (int i = packageName.isEmpty() ? 0 : packageName.split("\\.").length; i > 0; i--) {
            root = root.getParent();
        }
        Optional<Path> daoPath;
        // Files.walk is closed by try-with-resources; the first file with the matching name
        // anywhere under the root is used, in whatever order the walk yields.
        try (Stream<Path> files = Files.walk(root)) {
            daoPath = files.filter(f -> f.getFileName().toString().equals(daoClassName + ".java")).findFirst();
        }
        String daoFullName;
        if (daoPath.isPresent()) {
            CompilationUnit daoCu = StaticJavaParser.parse(daoPath.get());
            LexicalPreservingPrinter.setup(daoCu);
            // get() assumes the found file declares a class with exactly that name.
            addAtomicMethods(daoCu, daoCu.getClassByName(daoClassName).get(), methods);
            otherSources.put(daoPath.get().toString(), LexicalPreservingPrinter.print(daoCu));
            daoFullName = daoCu.getPackageDeclaration().map(p -> p.getNameAsString() + ".").orElse("") + daoClassName;
        } else {
            // A trailing ".service" or ".service.impl" is stripped, so com.a.service.impl gives
            // com.a and the DAO becomes com.a.dao.<name>; other packages stay unchanged.
            String basePackage = packageName.replaceFirst("\\.service(\\.impl)?$", "");
            ClassFileData daoData = new ClassFileData();
            daoData.setDaoClassName(daoClassName);
            daoData.setAtomicDaoMethods(methods);
            daoFullName = basePackage + ".dao." + daoClassName;
            // The new DAO's path mirrors its package under the root, e.g.
            // root/com/a/dao/<name>.java; only its source text is stored in the map.
            otherSources.put(root.resolve(daoFullName.replace('.', '/') + ".java").toString(),
                    JavaPoetDaoGenerator.generate(daoData, basePackage));
        }
        String daoFieldName = ClassFileGenerator.deriveDaoFieldName(daoClassName);
        // The field is added only if none with that name exists; its type is fully qualified, so
        // no import is needed.
        if (cls.getFieldByName(daoFieldName).isEmpty()) {
            cls.addField(daoFullName, daoFieldName, Modifier.Keyword.PRIVATE)
                    .addAnnotation("org.springframework.beans.factory.annotation.Autowired");
        }
    }

    /**
     * Nodes are first flattened, then only component-type nodes are rewritten; other editable
     * nodes are collected but left unchanged.
     */
    private void applyNodeEdits(BlockStmt body, List<FlowNode> nodes) {
        List<FlowNode> editableNodes = new ArrayList<>();
        collectEditableNodes(nodes, editableNodes);

        for (FlowNode node : editableNodes) {
            if (node.getNodeType().isComponentType()) {
                applyProcessCallEdit(body, node);
            }
            // 非组件类型节点暂不做代码块回写，原有语句保持不变。
        }
    }

    /**
     * Depth-first, parent before children; null entries are skipped, and children are visited even
     * when their parent is not editable.
     */
    private void collectEditableNodes(List<FlowNode> nodes, List<FlowNode> result) {
        for (FlowNode node : nodes) {
            if (node == null) {
                continue;
            }
            if (node.isEditable()) {
                result.add(node);
            }
            if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                collectEditableNodes(node.getChildren(), result);
            }
        }
    }

    private void applyProcessCallEdit(BlockStmt body, FlowNode node) {
        ProcessNodeMeta meta = node.getProcessNodeMeta();
        if (meta == null) {
            return;
        }

        // The bean name prefers springBeanName over the component type; with neither present, the
        // node is left unchanged.
        String beanName = node.getSpringBeanName() != null ? node.getSpringBeanName() : meta.getComponentType();
        if (beanName == null || beanName.isEmpty()) {
            return;
        }

        // 组件调用可能嵌在 if、try、循环中：在方法体内所有不含子语句的语句中查找
        List<Statement> statements = body.findAll(Statement.class, s -> s.findAll(Statement.class).size() == 1);
        // Line numbers refer to the original parsed source; the first leaf statement beginning on
        // that line is the one replaced.
        int targetLine = node.getStartLine();
        if (targetLine > 0) {
            for (Statement stmt : statements) {
                if (stmt.getBegin().isPresent() && stmt.getBegin().get().line == targetLine) {
                    String newStmt = buildProcessCallStatement(node);
                    // 已写回过的组件调用块 { ... } 整块替换，不嵌套同名变量
                    Statement target = stmt.getParentNode().filter(p -> p instanceof BlockStmt
                            && p.getParentNode().orElse(null) instanceof BlockStmt).map(Statement.class::cast).orElse(stmt);
                    try {
                        Statement replacement = StaticJavaParser.parseStatement(newStmt);
                        target.replace(replacement);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to replace process call at line " + targetLine + ": " + e.getMessage(), e);
                    }
                    // Returning after the first match means each node replaces at most one
                    // statement.
                    return;
                }
            }
        }

        // 若行号无法精确定位，退化为遍历查找同名 componentService.get 调用
        String componentName = ComponentServiceImpl.toComponentName(beanName);
        for (Statement stmt : statements) {
            String stmtStr = stmt.toString();
            if (stmtStr.contains("componentService.get") && stmtStr.contains(componentName)) {
                String newStmt = buildProcessCallStatement(node);
                // 已写回过的组件调用块同样整块替换
                Statement target = stmt.getParentNode().filter(p -> p instanceof BlockStmt
                        && p.getParentNode().orElse(null) instanceof BlockStmt).map(Statement.class::cast).orElse(stmt);
                try {
                    Statement replacement = StaticJavaParser.parseStatement(newStmt);
                    target.replace(replacement);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to replace component call for " + componentName + ": " + e.getMessage(), e);
                }
                return;
            }
        }
    }

    /**
     * Unlike the component edit, only the body's top-level statements are searched, and a null or
     * empty snippet leaves the matched statement as it is.
     */
    private void applyInterpretBlockEdit(BlockStmt body, FlowNode node) {
        int targetLine = node.getStartLine();
        if (targetLine <= 0) {
            return;
        }

        for (Statement stmt : body.getStatements()) {
            if (stmt.getBegin().isPresent() && stmt.getBegin().get().line == targetLine) {
                String codeSnippet = node.getCodeSnippet();
                if (codeSnippet != null && !codeSnippet.isEmpty()) {
                    try {
                        Statement replacement = StaticJavaParser.parseStatement(codeSnippet);
                        stmt.replace(replacement);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to replace code block at line " + targetLine + ": " + e.getMessage(), e);
                    }
                }
                return;
            }
        }
    }

    private String buildProcessCallStatement(FlowNode node) {
        ProcessNodeMeta meta = node.getProcessNodeMeta();
        // The order here is component type first, then springBeanName, then "UNKNOWN", the reverse
        // of the bean-name choice in applyProcessCallEdit.
        String processName = (meta != null && meta.getComponentType() != null)
                ? meta.getComponentType()
                : (node.getSpringBeanName() != null ? node.getSpringBeanName() : "UNKNOWN");
        String componentName = ComponentServiceImpl.toComponentName(processName);
        Class<?> confClass = ComponentRegistry.getConfClass(processName);
        String confClassName = confClass.getSimpleName();
        ComponentReturnType returnType = ComponentRegistry.getReturnType(processName);

        StringBuilder sb = new StringBuilder();
        // The output is one braced block so that its conf and component locals stay scoped, and so
        // the nested-block check in applyProcessCallEdit can replace it whole on the next
        // write-back.
        sb.append("{ ");
        sb.append(confClassName).append(" conf = new ").append(confClassName).append("(); ");

        // Setters are emitted only for a non-null conf marked as resolved; otherwise the conf
        // keeps its defaults.
        if (meta != null && meta.getStepConf() != null && meta.isConfResolved()) {
            // Serializing and re-parsing turns the conf object into key/value pairs to iterate.
            JSONObject json = JSON.parseObject(JSON.toJSONString(meta.getStepConf()));
            for (String key : json.keySet()) {
                Object value = json.get(key);
                // Null values and the name and rawJson keys produce no setter.
                if (value == null || "name".equals(key) || "rawJson".equals(key)) {
                    continue;
                }
                // Key "timeout" gives "setTimeout".
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                if (value instanceof String) {
                    sb.append("conf.").append(setter).append("(")
                            .append(TemplateWriteBackStrategy.toLiteral(value)).append("); ");
                } else if (value instanceof JSON) {
                    // 嵌套对象、列表：按 setter 的参数类型由 JSON 文本还原
                    sb.append("conf.").append(setter).append("(")
                            .append(TemplateWriteBackStrategy.toJsonLiteral(confClass, setter, value)).append("); ");
                } else {
                    // Other values, such as numbers and booleans, are printed with toString, e.g.
                    // 30 gives conf.setTimeout(30).
                    sb.append("conf.").append(setter).append("(").append(value).append("); ");
                }
            }
        }

        // The built statement expects a componentService field and a content variable in scope in
        // the target method; execute's result is not kept. Example: { XConf conf = new XConf();
        // conf.setTimeout(30); Component<T> component = componentService.get("n");
        // component.execute(conf, content); }.
        sb.append("Component<").append(returnType.getGeneric())
                .append("> component = componentService.get(\"")
                .append(componentName).append("\"); ");
        sb.append("component.execute(conf, content); }");
        return sb.toString();
    }

    private String extractMethodName(String methodKey) {
        if (methodKey == null || methodKey.isEmpty()) {
            return "";
        }
        // "com.a.FooImpl#save(java.lang.String)" gives "save", and "save" stays "save"; a
        // parenthesis at index 0 is kept, since only a positive index cuts.
        String afterHash = methodKey.contains("#")
                ? methodKey.substring(methodKey.indexOf('#') + 1)
                : methodKey;
        int parenIdx = afterHash.indexOf('(');
        return parenIdx > 0 ? afterHash.substring(0, parenIdx) : afterHash;
    }
}
