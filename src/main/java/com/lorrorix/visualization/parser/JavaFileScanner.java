/*
 * Parses one Java source file with JavaParser and turns each method of its classes into a
 * method-index entity, while registering class facts into the shared SourceIndexContext. scan
 * drives all of it. Interfaces judged to be DAOs get DEGRADED DAO rows. Each class is classified
 * into a code layer and an expandability flag from its annotations, name and package, and its
 * parents and injected fields are recorded before one row per method is built. For controller
 * methods a link to the called service method is resolved against keys already in the context, or
 * stored as pending. Problems go into the caller's warnings list instead of being thrown.
 */
package com.lorrorix.visualization.parser;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lorrorix.visualization.entity.LowcodeCodeVisualMethodIndexEntity;
import com.lorrorix.visualization.entity.LowcodeCodeVisualWarningLogEntity;
import com.lorrorix.visualization.enums.CodeLayer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds the project, task and module ids stamped on every row and warning it creates;
 * it can scan many files, and each scan call builds its own parser.
 */
public class JavaFileScanner {

    private static final Logger log = LoggerFactory.getLogger(JavaFileScanner.class);

    /**
     * All these sets are matched against an annotation's name as written in source, so they hold
     * simple names such as "RestController".
     */
    private static final Set<String> CONTROLLER_ANNOTATIONS = Set.of("RestController", "Controller");

    /**
     * Classes with these annotations get their parent class recorded, but then produce no rows,
     * field types, layer or links.
     */
    private static final Set<String> ADVICE_ANNOTATIONS = Set.of("RestControllerAdvice", "ControllerAdvice");

    private static final Set<String> HTTP_METHOD_ANNOTATIONS = Set.of(
            "GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping", "RequestMapping");

    /**
     * Only used to compute isService, one of the fallbacks for a row's code layer.
     */
    private static final Set<String> SERVICE_ANNOTATIONS = Set.of("Service", "Repository");

    /**
     * Every method in a class carrying one of these is kept but marked DEGRADED, with an
     * EXTERNAL_CALL warning.
     */
    private static final Set<String> EXTERNAL_ANNOTATIONS = Set.of("FeignClient", "DubboReference", "Reference");

    private static final Set<String> NON_EXPANDABLE_ANNOTATIONS = Set.of(
            "Async", "Scheduled", "EventListener", "TransactionalEventListener",
            "ExceptionHandler");

    private static final Set<String> COMPONENT_ANNOTATIONS = Set.of(
            "Controller", "RestController", "Service", "Repository", "Component");

    /**
     * Only fields carrying one of these have their type registered; constructor parameters are
     * handled separately with no annotation check.
     */
    private static final Set<String> INJECTION_ANNOTATIONS = Set.of("Autowired", "Resource");

    /**
     * Case-sensitive endsWith on the simple name: "UserMapper" and "OrderRepository" match,
     * "MapperConfig" does not.
     */
    private static final Set<String> DAO_CLASS_SUFFIXES = Set.of("Dao", "Mapper", "Repository");

    /**
     * The dots on both sides require a whole package segment: "com.a.dao.UserStore" matches, while
     * "com.a.daoimpl.UserStore" does not.
     */
    private static final Set<String> DAO_PACKAGE_SEGMENTS = Set.of(".dao.", ".mapper.");

    /**
     * Blacklist checked in determineExpandable only after the component whitelist.
     */
    private static final Set<String> CONFIG_ANNOTATIONS = Set.of("Configuration", "ConfigurationProperties");

    /**
     * Case-sensitive suffixes, so "OrderVO" and "UserDO" are non-expandable, while "OrderVo" is
     * not caught here.
     */
    private static final Set<String> JAVABEAN_SUFFIXES = Set.of("VO", "DTO", "Entity", "PO", "DO", "Request", "Response", "Conf", "Config");

    /**
     * Segment match against the full class name, e.g. "com.a.dto.Order" is treated as a bean class
     * whatever its own name.
     */
    private static final Set<String> JAVABEAN_PACKAGE_SEGMENTS = Set.of(".entity.", ".vo.", ".dto.", ".model.", ".conf.");

    /**
     * Suffixes of helper classes whose methods are not expanded unless the class carries a
     * component annotation.
     */
    private static final Set<String> UTILITY_SUFFIXES = Set.of("Util", "Utils", "Helper", "Constants");

    /**
     * Shared context that scan both queries and registers into. resolveServiceMethodKey searches
     * its registered keys, so a controller link is completed at once only if the target method was
     * registered earlier; otherwise it is stored as pending.
     */
    private final SourceIndexContext ctx;
    private final Long projectId;
    private final Long taskId;
    private final String moduleName;

    /**
     * Fields are only stored here; no parsing happens until scan is called.
     */
    public JavaFileScanner(SourceIndexContext ctx, Long projectId, Long taskId, String moduleName) {
        this.ctx = ctx;
        this.projectId = projectId;
        this.taskId = taskId;
        this.moduleName = moduleName;
    }

    /**
     * RAW turns off JavaParser's language-level validation, so syntax the parser can read is
     * accepted without version checks. No symbol resolver is set, so all type names stay as
     * written in source.
     */
    private static ParserConfiguration createLightweightConfig() {
        ParserConfiguration config = new ParserConfiguration();
        config.setLanguageLevel(ParserConfiguration.LanguageLevel.RAW);
        return config;
    }

    /**
     * Returns one entity per indexed method of the file and appends problems to warnings. Parse
     * failure or an exception yields at most what was built so far, never a thrown error.
     */
    public List<LowcodeCodeVisualMethodIndexEntity> scan(File javaFile, List<LowcodeCodeVisualWarningLogEntity> warnings) {
        List<LowcodeCodeVisualMethodIndexEntity> result = new ArrayList<>();
        JavaParser parser = new JavaParser(createLightweightConfig());

        try (FileInputStream fis = new FileInputStream(javaFile)) {
            ParseResult<CompilationUnit> pr = parser.parse(fis);
            if (!pr.isSuccessful() || pr.getResult().isEmpty()) {
                addWarning(warnings, "", "SCAN", "PARSE_FAILED", "JavaParser failed: " + pr.getProblems(),
                        javaFile.getAbsolutePath(), 0, 0);
                return result;
            }
            CompilationUnit cu = pr.getResult().get();
            // A file in the default package gets "" here, and then every full class name below is
            // just the simple name.
            String packageName = cu.getPackageDeclaration().map(pd -> pd.getNameAsString()).orElse("");

            // findAll also returns nested and local classes, each handled on its own; their full
            // name is built as package plus simple name, without the outer class.
            for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
                // DAO 接口收录：接口中所有方法标记 codeLayer=DAO, isExpandable=false
                if (clazz.isInterface()) {
                    String interfaceName = clazz.getNameAsString();
                    String interfaceFullName = packageName.isEmpty() ? interfaceName : packageName + "." + interfaceName;
                    // An interface counts as a DAO if ctx already knows its simple name, if its
                    // name ends with a DAO suffix, or if its package has a dao/mapper segment. For
                    // example, "com.a.repo.UserMapper" qualifies by suffix.
                    boolean isDaoInterface = ctx.isDaoClass(interfaceName)
                            || DAO_CLASS_SUFFIXES.stream().anyMatch(interfaceName::endsWith)
                            || DAO_PACKAGE_SEGMENTS.stream().anyMatch(interfaceFullName::contains);
                    if (isDaoInterface) {
                        // The full name is registered so later classes and lookups see this
                        // interface as a DAO.
                        ctx.registerDaoClass(interfaceFullName);
                        for (MethodDeclaration method : clazz.getMethods()) {
                            String sig = MethodSignatureUtil.normalize(method);
                            String methodKey = interfaceFullName + "#" + sig;
                            int startLine = method.getBegin().map(p -> p.line).orElse(0);
                            // Every interface method is registered in ctx, so
                            // controller-to-service resolution can find DAO methods by key.
                            ctx.indexMethodLightweight(methodKey, javaFile.getAbsolutePath(), interfaceFullName,
                                    startLine, sig);
                            LowcodeCodeVisualMethodIndexEntity idx = new LowcodeCodeVisualMethodIndexEntity();
                            idx.setProjectId(projectId);
                            idx.setTaskId(taskId);
                            idx.setModuleName(moduleName);
                            idx.setPackageName(packageName);
                            idx.setClassName(interfaceName);
                            idx.setFullClassName(interfaceFullName);
                            idx.setMethodName(method.getNameAsString());
                            idx.setMethodSignature(sig);
                            idx.setMethodKey(methodKey);
                            idx.setGraphType("WEB_ENDPOINT_FLOW");
                            idx.setIsEntryMethod(0);
                            idx.setEntryHttpMethod("");
                            idx.setEntryUrl("");
                            idx.setFilePath(javaFile.getAbsolutePath());
                            idx.setStartLine(startLine);
                            idx.setEndLine(method.getEnd().map(p -> p.line).orElse(0));
                            // DAO interface rows are never entries: fixed WEB_ENDPOINT_FLOW graph,
                            // empty HTTP data, DEGRADED status and DAO layer.
                            idx.setParseStatus("DEGRADED");
                            idx.setCodeLayer("DAO");
                            idx.setGmtCreate(new java.util.Date());
                            idx.setGmtModified(new java.util.Date());
                            // Every row and warning built in this scanner gets valid set to 0.
                            idx.setValid(0);
                            result.add(idx);
                        }
                    }
                }
                // All interfaces stop here, whether or not they were indexed as DAOs above.
                if (clazz.isInterface()) continue;
                String className = clazz.getNameAsString();
                String fullClassName = packageName.isEmpty() ? className : packageName + "." + className;

                // 记录继承关系：fullClassName → parentFullClassName
                clazz.getExtendedTypes().forEach(ext -> {
                    String parentSimple = ext.getNameAsString();
                    // resolveClassFqn always returns a name, so each extends clause is recorded,
                    // possibly as a guessed same-package name.
                    String parentFqn = resolveClassFqn(parentSimple, cu, packageName);
                    if (parentFqn != null) {
                        ctx.registerParentClass(fullClassName, parentFqn);
                    }
                });

                // Advice 类跳过
                boolean isAdvice = clazz.getAnnotations().stream()
                        .anyMatch(a -> ADVICE_ANNOTATIONS.contains(a.getNameAsString()));
                // The skip comes after parent registration, so advice classes still take part in
                // the class hierarchy.
                if (isAdvice) {
                    log.debug("Skipping Advice class: {}", fullClassName);
                    continue;
                }

                boolean isController = clazz.getAnnotations().stream()
                        .anyMatch(a -> CONTROLLER_ANNOTATIONS.contains(a.getNameAsString()));
                boolean isService = clazz.getAnnotations().stream()
                        .anyMatch(a -> SERVICE_ANNOTATIONS.contains(a.getNameAsString()));
                // Unlike the interface check, a class is a DAO here only if ctx already knows its
                // simple name; suffix and package rules feed classifyCodeLayer instead.
                boolean isDao = ctx.isDaoClass(className);
                if (isDao) {
                    ctx.registerDaoClass(fullClassName);
                }

                // 扫描字段，收集注入字段（@Autowired / @Resource）的类型
                for (FieldDeclaration field : clazz.getFields()) {
                    // One declaration can name several variables, e.g. "@Autowired A a1, a2;", and
                    // each gets the same type.
                    boolean hasInjection = field.getAnnotations().stream()
                            .anyMatch(a -> INJECTION_ANNOTATIONS.contains(a.getNameAsString()));
                    if (hasInjection) {
                        // The element type drops array brackets but keeps generics as written,
                        // e.g. "List<OrderService>".
                        String fieldType = field.getElementType().asString();
                        field.getVariables().forEach(variable -> {
                            String fieldName = variable.getNameAsString();
                            if (fieldName != null && fieldType != null) {
                                ctx.registerFieldType(fullClassName, fieldName, fieldType);
                            }
                        });
                    }
                }

                // 扫描构造函数参数注入：参数名→参数类型
                for (ConstructorDeclaration ctor : clazz.getConstructors()) {
                    // This loop runs after the field loop on purpose: a name already registered by
                    // field injection is kept, and constructor parameters fill only the gaps, for
                    // all constructors.
                    ctor.getParameters().forEach(param -> {
                        String paramName = param.getNameAsString();
                        String paramType = param.getTypeAsString();
                        // 仅当字段注入没有记录此字段时才注册（字段注入优先）
                        if (ctx.getFieldType(fullClassName, paramName) == null) {
                            ctx.registerFieldType(fullClassName, paramName, paramType);
                        }
                    });
                }

                // 分类代码层级
                CodeLayer classLayer = classifyCodeLayer(clazz, className, fullClassName);
                // The layer is registered per full class name, before any method row is built.
                ctx.registerClassLayer(fullClassName, classLayer);

                // 检测 IProcess 实现
                boolean implementsIProcess = clazz.getImplementedTypes().stream()
                        .anyMatch(t -> "IProcess".equals(t.getNameAsString()));
                // Matched by the simple name as written, so any interface named IProcess counts
                // regardless of its package.
                if (implementsIProcess) {
                    ctx.registerIProcessImpl(fullClassName);
                }

                // 类级别 URL 前缀
                String classUrlPrefix = "";
                // Only the first class-level @RequestMapping is used, e.g.
                // @RequestMapping("/api/order") gives "/api/order"; without one the prefix stays
                // "".
                for (AnnotationExpr ann : clazz.getAnnotations()) {
                    if ("RequestMapping".equals(ann.getNameAsString())) {
                        classUrlPrefix = extractAnnotationValue(ann);
                        break;
                    }
                }

                // 基于命名约定快速判断可展开性
                boolean classExpandable = determineExpandable(clazz, className, fullClassName);
                // DAO 层无逻辑可分析，强制不可展开
                if (classLayer == CodeLayer.DAO) {
                    // This override comes after determineExpandable, so even a DAO class with a
                    // component annotation is not expandable.
                    classExpandable = false;
                }
                // Support/Base/Abstract 类：缺少组件注解则不可展开
                boolean isSupportClass = false;
                // Abstract classes, or classes whose name contains Support, Base or Abstract
                // (case-sensitive), are non-expandable unless annotated Controller,
                // RestController, Service or Repository. Component alone does not count here,
                // unlike in determineExpandable.
                if (clazz.isAbstract() || className.contains("Support")
                        || className.contains("Base") || className.contains("Abstract")) {
                    boolean hasBusinessAnnotation = clazz.getAnnotations().stream()
                            .anyMatch(a -> {
                                String name = a.getNameAsString();
                                return "Controller".equals(name) || "RestController".equals(name)
                                        || "Service".equals(name) || "Repository".equals(name);
                            });
                    if (!hasBusinessAnnotation) {
                        classExpandable = false;
                        isSupportClass = true;
                    }
                }
                // Drives graph type, code layer, expandable marking and controller link extraction
                // for every method below.
                CodeLayer effectiveLayer = classLayer;

                for (MethodDeclaration method : clazz.getMethods()) {
                    String sig = MethodSignatureUtil.normalize(method);
                    String methodKey = fullClassName + "#" + sig;
                    int startLine = method.getBegin().map(p -> p.line).orElse(0);
                    // Method keys are the full class name, '#', then the normalized signature; the
                    // same form is parsed back in resolveServiceMethodKey.
                    ctx.indexMethodLightweight(methodKey, javaFile.getAbsolutePath(), fullClassName, startLine, sig);

                    // 可展开标记（注册到 ctx）
                    if (classExpandable && effectiveLayer != CodeLayer.CONTROLLER) {
                        // Controller methods are never marked expandable, even in an expandable
                        // class.
                        ctx.markExpandable(methodKey);
                    }

                    // 原子方法检测
                    boolean isAtomic = false;
                    // Atomic detection runs only for expandable classes that ctx does not list as
                    // DAOs; an atomic method is later downgraded to DEGRADED.
                    if (classExpandable && !isDao) {
                        AtomicMethodInfo atomicInfo =
                                AtomicMethodDetector.detect(method, methodKey);
                        if (atomicInfo != null) {
                            ctx.registerAtomicMethod(methodKey, atomicInfo);
                            isAtomic = true;
                        }
                    }

                    LowcodeCodeVisualMethodIndexEntity idx = new LowcodeCodeVisualMethodIndexEntity();
                    idx.setProjectId(projectId);
                    idx.setTaskId(taskId);
                    idx.setModuleName(moduleName);
                    idx.setPackageName(packageName);
                    idx.setClassName(className);
                    idx.setFullClassName(fullClassName);
                    idx.setMethodName(method.getNameAsString());
                    idx.setMethodSignature(sig);
                    idx.setMethodKey(methodKey);
                    // 用分类后的 effectiveLayer 覆盖 graphType
                    if (effectiveLayer != null) {
                        // Every controller-layer method becomes an ENTRY_FLOW entry and is
                        // registered as such, unless it carries @ExceptionHandler.
                        if (effectiveLayer == CodeLayer.CONTROLLER) {
                            // @ExceptionHandler 方法不应成为 ENTRY_FLOW 入口
                            boolean isExceptionHandler = method.getAnnotations().stream()
                                    .anyMatch(a -> "ExceptionHandler".equals(a.getNameAsString()));
                            if (!isExceptionHandler) {
                                idx.setGraphType("ENTRY_FLOW");
                                idx.setIsEntryMethod(1);
                                ctx.registerEntryMethod(methodKey);
                            } else {
                                idx.setGraphType("WEB_ENDPOINT_FLOW");
                                idx.setIsEntryMethod(0);
                            }
                        } else {
                            idx.setGraphType("WEB_ENDPOINT_FLOW");
                            idx.setIsEntryMethod(0);
                        }
                    }
                    // Defaults that the mapping-annotation switch below overwrites; a method with
                    // no mapping annotation keeps empty HTTP method and URL.
                    idx.setEntryHttpMethod("");
                    idx.setEntryUrl("");
                    idx.setFilePath(javaFile.getAbsolutePath());
                    idx.setStartLine(method.getBegin().map(p -> p.line).orElse(0));
                    idx.setEndLine(method.getEnd().map(p -> p.line).orElse(0));
                    // Rows start as PARSED; each check below can only downgrade to DEGRADED, never
                    // back.
                    idx.setParseStatus("PARSED");
                    // effectiveLayer comes from classifyCodeLayer; the annotation-based fallbacks
                    // apply only when it is null.
                    if (effectiveLayer != null) {
                        idx.setCodeLayer(effectiveLayer.name());
                    } else if (isController) {
                        idx.setCodeLayer("CONTROLLER");
                    } else if (isDao) {
                        idx.setCodeLayer("DAO");
                    } else if (isService) {
                        idx.setCodeLayer("SERVICE");
                    }

                    idx.setGmtCreate(new java.util.Date());
                    idx.setGmtModified(new java.util.Date());
                    idx.setValid(0);

                    // 提取 Javadoc 描述（原始 Javadoc 不入库，仅提取摘要文本）
                    method.getJavadoc().ifPresent(javadoc -> {
                        String desc = javadoc.getDescription().toText().trim();
                        if (!desc.isEmpty()) {
                            // The summary is cut to its first 200 characters.
                            idx.setMethodJavadoc(desc.length() > 200 ? desc.substring(0, 200) : desc);
                        }
                    });

                    // 检查方法注解
                    final String finalClassUrlPrefix = classUrlPrefix;
                    // The prefix is joined without adding a slash: "/api" plus "/list" gives
                    // "/api/list", but "/api" plus "list" gives "/apilist". With several mapping
                    // annotations, the last in declaration order wins.
                    method.getAnnotations().forEach(annotation -> {
                        String name = annotation.getNameAsString();
                        switch (name) {
                            case "GetMapping" -> {
                                idx.setEntryHttpMethod("GET");
                                idx.setEntryUrl(finalClassUrlPrefix + extractAnnotationValue(annotation));
                            }
                            case "PostMapping" -> {
                                idx.setEntryHttpMethod("POST");
                                idx.setEntryUrl(finalClassUrlPrefix + extractAnnotationValue(annotation));
                            }
                            case "PutMapping" -> {
                                idx.setEntryHttpMethod("PUT");
                                idx.setEntryUrl(finalClassUrlPrefix + extractAnnotationValue(annotation));
                            }
                            case "DeleteMapping" -> {
                                idx.setEntryHttpMethod("DELETE");
                                idx.setEntryUrl(finalClassUrlPrefix + extractAnnotationValue(annotation));
                            }
                            case "PatchMapping" -> {
                                idx.setEntryHttpMethod("PATCH");
                                idx.setEntryUrl(finalClassUrlPrefix + extractAnnotationValue(annotation));
                            }
                            case "RequestMapping" -> {
                                // Unlike the specific mappings, this reads the method attribute,
                                // so a bare @RequestMapping gets "ALL".
                                String httpMethod = extractRequestMappingMethod(annotation);
                                idx.setEntryHttpMethod(httpMethod);
                                idx.setEntryUrl(finalClassUrlPrefix
                                        + extractAnnotationValue(annotation));
                            }
                            default -> {
                            }
                        }
                    });

                    // 检查是否标注@Transactional / @LogRecord
                    boolean isTransactional = method.getAnnotations().stream()
                            .anyMatch(a -> "Transactional".equals(a.getNameAsString()));
                    boolean isLogged = method.getAnnotations().stream()
                            .anyMatch(a -> "LogRecord".equals(a.getNameAsString()));

                    // 检查非可展开注解（仍入库，但标记为 DEGRADED）
                    boolean hasNonExpandableAnnotation = method.getAnnotations().stream()
                            .anyMatch(a -> NON_EXPANDABLE_ANNOTATIONS.contains(a.getNameAsString()));
                    // The status change is kept by the later checks because they only act on rows
                    // that are not yet DEGRADED.
                    if (hasNonExpandableAnnotation) {
                        // 标记为 DEGRADED 但保留入库（作为非展开节点）
                        idx.setParseStatus("DEGRADED");
                        // Picks the first matching annotation in declaration order for the warning
                        // type and message.
                        String nonExpandableAnnotation = method.getAnnotations().stream()
                                .filter(a -> NON_EXPANDABLE_ANNOTATIONS.contains(a.getNameAsString()))
                                .findFirst().map(a -> a.getNameAsString()).orElse("Async");
                        addWarning(warnings, methodKey, "SCAN", nonExpandableAnnotation.toUpperCase() + "_NOT_EXPANDED",
                                "Method annotated with @" + nonExpandableAnnotation + ", not expanded in phase 1", javaFile.getAbsolutePath(),
                                idx.getStartLine(), idx.getEndLine());
                    }

                    // 检查是否外部调用方法（FeignClient/Dubbo 注解类中的方法标记为外部调用）
                    boolean isExternalClass = clazz.getAnnotations().stream()
                            .anyMatch(a -> EXTERNAL_ANNOTATIONS.contains(a.getNameAsString()));
                    // Re-evaluated for every method of the class, so each method of an external
                    // class gets its own warning.
                    if (isExternalClass) {
                        idx.setParseStatus("DEGRADED");
                        addWarning(warnings, methodKey, "SCAN", "EXTERNAL_CALL",
                                "Method in external class (FeignClient/Dubbo), treated as external call boundary",
                                javaFile.getAbsolutePath(), idx.getStartLine(), idx.getEndLine());
                    }

                    // 不可展开方法标记为 DEGRADED（但仍入库）
                    if (!classExpandable && !"DEGRADED".equals(idx.getParseStatus())) {
                        // After these checks a row stays PARSED only if its class is expandable,
                        // it is not atomic, not controller-layer and has no non-expandable or
                        // external annotation.
                        idx.setParseStatus("DEGRADED");
                    }

                    // 原子方法同样标记为 DEGRADED
                    if (isAtomic && !"DEGRADED".equals(idx.getParseStatus())) {
                        idx.setParseStatus("DEGRADED");
                    }

                    // CONTROLLER 层方法：降级但仍入库
                    if (effectiveLayer == CodeLayer.CONTROLLER
                            && !"DEGRADED".equals(idx.getParseStatus())) {
                        idx.setParseStatus("DEGRADED");
                    }

                    // Controller 方法提取 Service 链接
                    if (effectiveLayer == CodeLayer.CONTROLLER) {
                        // Runs after the mapping switch, because the link copies the HTTP method
                        // and URL already set on idx.
                        extractControllerServiceLink(method, methodKey, idx, fullClassName);
                    }

                    // Rows are added one by one, so if a later method throws, the earlier rows are
                    // still returned after the catch.
                    result.add(idx);
                }
            }
        } catch (Exception e) {
            log.error("Failed to scan file: {}", javaFile.getAbsolutePath(), e);
            addWarning(warnings, "", "SCAN", "EXCEPTION", e.getMessage(), javaFile.getAbsolutePath(), 0, 0);
        }
        return result;
    }

    /**
     * 基于命名约定快速判断类是否可展开（白名单 + 黑名单）
     * <p>白名单（@Service/@Repository/@Controller/@Component）→ 优先判定可展开
     * <p>黑名单（VO/DTO/Entity/Config/Utils 等）→ 不可展开
     */
    private boolean determineExpandable(ClassOrInterfaceDeclaration clazz, String className, String fullClassName) {
        // Step 1: 白名单 — 有核心组件注解 → 可展开
        boolean hasComponentAnnotation = clazz.getAnnotations().stream()
                .anyMatch(a -> COMPONENT_ANNOTATIONS.contains(a.getNameAsString()));
        // Step order decides conflicts: "@Service class OrderDTO" returns true here before the DTO
        // suffix is checked.
        if (hasComponentAnnotation) {
            return true;
        }

        // Step 2: 黑名单 — 有配置类注解 → 不可展开
        boolean hasConfigAnnotation = clazz.getAnnotations().stream()
                .anyMatch(a -> CONFIG_ANNOTATIONS.contains(a.getNameAsString()));
        // For example, a plain "@Configuration class AppSetup" returns false, although no name
        // rule matches it.
        if (hasConfigAnnotation) {
            return false;
        }

        // Step 3: 黑名单 — 类名约定
        for (String suffix : JAVABEAN_SUFFIXES) {
            // "OrderResponse" or "RedisConfig" ends here with false.
            if (className.endsWith(suffix)) {
                return false;
            }
        }
        // A class in a ".model." package is non-expandable whatever its name, unless annotated as
        // a component.
        for (String segment : JAVABEAN_PACKAGE_SEGMENTS) {
            if (fullClassName.contains(segment)) {
                return false;
            }
        }
        for (String suffix : UTILITY_SUFFIXES) {
            if (className.endsWith(suffix)) {
                return false;
            }
        }
        // Application classes are excluded by name only, e.g. "OrderApplication".
        if (className.endsWith("Application")) {
            return false;
        }

        // 默认可展开
        return true;
    }

    /**
     * 分类代码层级
     */
    private CodeLayer classifyCodeLayer(ClassOrInterfaceDeclaration clazz, String className, String fullClassName) {
        // Controller wins first, by annotation or by name alone, so an unannotated
        // "HealthController" is CONTROLLER.
        boolean hasControllerAnnotation = clazz.getAnnotations().stream()
                .anyMatch(a -> CONTROLLER_ANNOTATIONS.contains(a.getNameAsString()));
        if (hasControllerAnnotation || className.endsWith("Controller")) {
            return CodeLayer.CONTROLLER;
        }
        boolean hasServiceAnnotation = clazz.getAnnotations().stream()
                .anyMatch(a -> "Service".equals(a.getNameAsString()));
        // Both conditions are needed: "@Service class OrderService" is not SERVICE here and falls
        // through to the DAO checks, usually ending as OTHER.
        if (hasServiceAnnotation && className.endsWith("ServiceImpl")) {
            return CodeLayer.SERVICE;
        }
        // Reached only by classes that are neither controllers nor @Service ServiceImpl classes;
        // "UserRepository" becomes DAO.
        for (String suffix : DAO_CLASS_SUFFIXES) {
            if (className.endsWith(suffix)) {
                return CodeLayer.DAO;
            }
        }
        for (String segment : DAO_PACKAGE_SEGMENTS) {
            if (fullClassName.contains(segment)) {
                return CodeLayer.DAO;
            }
        }
        // Default layer, so this method never returns null.
        return CodeLayer.OTHER;
    }

    /**
     * 提取 Controller→Service 链接
     */
    private void extractControllerServiceLink(MethodDeclaration method,
                                               String controllerMethodKey,
                                               LowcodeCodeVisualMethodIndexEntity idx,
                                               String controllerClassFqn) {
        // Methods without a body, such as abstract ones, produce no link.
        if (method.getBody().isEmpty()) return;

        // 1. 找到 ProcessContent 局部变量名
        NameExpr contentVar = null;
        // Takes the first ProcessContent-typed variable found anywhere in the method, nested
        // blocks and lambdas included; it stays null when there is none.
        for (com.github.javaparser.ast.body.VariableDeclarator vd : method.findAll(
                com.github.javaparser.ast.body.VariableDeclarator.class)) {
            String typeName = vd.getType().asString();
            // Accepts both the simple name and a qualified name ending in ".ProcessContent".
            if ("ProcessContent".equals(typeName) || typeName.endsWith(".ProcessContent")) {
                contentVar = new NameExpr(vd.getNameAsString());
                break;
            }
        }

        // 2. 收集 Controller 方法中所有 content.put("x", ...) 和 content.get("x")
        List<String> inputParams = new ArrayList<>();
        List<String> outputParams = new ArrayList<>();

        // 3. 找到 service.xxx() 调用
        String serviceCallMethodName = null;
        String serviceFieldName = null;

        // Calls are visited in tree order; put and export keys accumulate over all calls, while
        // the service call is overwritten on each match, so the last one found wins.
        for (MethodCallExpr call : method.findAll(MethodCallExpr.class)) {
            // 检测 put() 调用（输入参数）
            ProcessContextKeyExtractor.tryExtractPutKey(call, contentVar)
                    .ifPresent(inputParams::add);

            // 检测导出 key（输出参数）
            outputParams.addAll(ProcessContextKeyExtractor.collectExportKeys(call, contentVar));

            // 检测 service 调用（字段类型为 Service 后缀）
            if (call.getScope().isPresent() && call.getScope().get() instanceof NameExpr) {
                NameExpr scopeName = (NameExpr) call.getScope().get();
                String fieldName = scopeName.getNameAsString();
                // 通过字段类型判断是否为 Service 调用
                String fieldType = ctx.getFieldType(controllerClassFqn, fieldName);
                // The field type comes from ctx, filled above from injected fields or constructor
                // parameters; only types ending in Service or ServiceImpl count.
                if (fieldType != null && (fieldType.endsWith("Service") || fieldType.endsWith("ServiceImpl"))) {
                    serviceCallMethodName = call.getNameAsString();
                    serviceFieldName = fieldName;
                }
            }
        }

        // 4. 解析 serviceMethodKey 并注册链接
        if (serviceCallMethodName != null) {
            // 字段类型为简单类名（如 "TestServiceImpl"），需匹配到已注册的 methodKey
            String fieldType = ctx.getFieldType(controllerClassFqn, serviceFieldName);
            // Re-reads the field type, since only the field name and the called method name were
            // kept in the loop.
            String serviceMethodKey = resolveServiceMethodKey(fieldType, serviceCallMethodName);
            if (serviceMethodKey != null) {
                ControllerServiceLink link = new ControllerServiceLink();
                link.setControllerMethodKey(controllerMethodKey);
                link.setServiceMethodKey(serviceMethodKey);
                link.setHttpMethod(idx.getEntryHttpMethod());
                link.setUrl(idx.getEntryUrl());
                link.setInputParams(inputParams);
                link.setOutputParams(outputParams);
                link.setControllerClassName(controllerClassFqn);
                // 提取 Controller 方法 Javadoc 描述（原始 Javadoc 不入库，仅提取摘要文本）
                method.getJavadoc().ifPresent(javadoc -> {
                    String desc = javadoc.getDescription().toText().trim();
                    if (!desc.isEmpty()) {
                        link.setControllerJavadoc(desc.length() > 200 ? desc.substring(0, 200) : desc);
                    }
                });
                // A resolved link carries the URL, HTTP method, collected keys and a Javadoc
                // summary cut to 200 characters.
                ctx.registerControllerServiceLink(link);
            } else if (fieldType != null) {
                // Service 方法尚未扫描到，登记为待解析链接
                PendingControllerLink pending = new PendingControllerLink();
                pending.setControllerMethodKey(controllerMethodKey);
                pending.setFieldType(fieldType);
                pending.setServiceMethodName(serviceCallMethodName);
                pending.setHttpMethod(idx.getEntryHttpMethod());
                pending.setUrl(idx.getEntryUrl());
                pending.setInputParams(inputParams);
                pending.setOutputParams(outputParams);
                pending.setControllerClassName(controllerClassFqn);
                method.getJavadoc().ifPresent(javadoc -> {
                    String desc = javadoc.getDescription().toText().trim();
                    if (!desc.isEmpty()) {
                        pending.setControllerJavadoc(desc.length() > 200 ? desc.substring(0, 200) : desc);
                    }
                });
                ctx.registerPendingControllerLink(pending);
            }
        }
    }

    /**
     * 将 fieldType（如 "TestServiceImpl"）+ 方法名 → 查找 ctx 中已注册的
     * methodKey（如 "com.xxx.TestServiceImpl#execute(ProcessContext)"）
     */
    private String resolveServiceMethodKey(String fieldType, String methodName) {
        // Returns the first registered key whose class matches the field type and whose signature
        // starts with the method name.
        if (fieldType == null || methodName == null) return null;
        // The "(" keeps names apart: "execute(" matches "execute(ProcessContext)" but not
        // "executeAll(...)".
        String prefix = methodName + "(";
        // With overloads or several matching classes, the result depends on the iteration order of
        // ctx's key collection.
        for (String key : ctx.getRegisteredMethodKeys()) {
            int hash = key.indexOf('#');
            if (hash < 0) continue;
            String fullClass = key.substring(0, hash);
            String sig = key.substring(hash + 1);
            if (!sig.startsWith(prefix)) continue;
            // 匹配 fieldType 与 fullClass 的尾部：
            // 精确匹配 fullClass 的尾部单词，或 fullClass 尾部 + "Impl"
            String simpleClass = fullClass.contains(".")
                    ? fullClass.substring(fullClass.lastIndexOf('.') + 1) : fullClass;
            String simpleFieldType = fieldType.contains(".")
                    ? fieldType.substring(fieldType.lastIndexOf('.') + 1) : fieldType;
            // Case-insensitive; field type "OrderService" matches a class named "OrderService" or
            // "OrderServiceImpl", while a package on either side is ignored.
            if (simpleClass.equalsIgnoreCase(simpleFieldType)
                    || simpleClass.equalsIgnoreCase(simpleFieldType + "Impl")) {
                return key;
            }
        }
        return null;
    }

    /**
     * 从 CompilationUnit 的 import 语句中解析简单类名对应的全限定名
     */
    private String resolveClassFqn(String simpleName, CompilationUnit cu, String packageName) {
        // 先从 import 中查找
        for (ImportDeclaration imp : cu.getImports()) {
            // Wildcard imports cannot name a specific class, so they are skipped.
            if (imp.isAsterisk()) continue;
            String importName = imp.getNameAsString();
            // The leading dot keeps "Base" from matching "com.a.MyBase"; "com.a.Base" matches.
            if (importName.endsWith("." + simpleName)) {
                return importName;
            }
        }
        // 同包类
        if (packageName != null && !packageName.isEmpty()) {
            // With no matching import, the class is assumed to be in the same package.
            return packageName + "." + simpleName;
        }
        // Default-package files with no matching import get the bare simple name.
        return simpleName;
    }

    private String extractAnnotationValue(AnnotationExpr ann) {
        // Handles @GetMapping("/x"), whose member value text is cleaned below.
        if (ann.isSingleMemberAnnotationExpr()) {
            var value = ann.asSingleMemberAnnotationExpr().getMemberValue();
            return cleanAnnotationValue(value.toString());
        }
        // For named attributes, the first pair named value or path is used, e.g. @PostMapping(path
        // = "/save") gives "/save".
        if (ann.isNormalAnnotationExpr()) {
            for (var pair : ann.asNormalAnnotationExpr().getPairs()) {
                String pairName = pair.getNameAsString();
                if ("value".equals(pairName) || "path".equals(pairName)) {
                    return cleanAnnotationValue(pair.getValue().toString());
                }
            }
        }
        // A marker such as @GetMapping, or one with no value/path pair, yields "", so the URL is
        // just the class prefix.
        return "";
    }

    private String extractRequestMappingMethod(AnnotationExpr ann) {
        if (ann.isNormalAnnotationExpr()) {
            for (var pair : ann.asNormalAnnotationExpr().getPairs()) {
                if ("method".equals(pair.getNameAsString())) {
                    // The attribute's source text, e.g. "RequestMethod.POST" or
                    // "{RequestMethod.GET, RequestMethod.POST}", is searched in GET, POST, PUT,
                    // DELETE, PATCH order; the array example gives GET.
                    String val = pair.getValue().toString();
                    if (val.contains("GET")) return "GET";
                    if (val.contains("POST")) return "POST";
                    if (val.contains("PUT")) return "PUT";
                    if (val.contains("DELETE")) return "DELETE";
                    if (val.contains("PATCH")) return "PATCH";
                }
            }
        }
        // Used for single-member or marker forms and for a method attribute with none of the five
        // names.
        return "ALL";
    }

    private String cleanAnnotationValue(String value) {
        // Quotes and braces are dropped, and for arrays only the first element is kept: {"/a",
        // "/b"} becomes "/a, /b" and then "/a".
        value = value.replace("\"", "").replace("{", "").replace("}", "").trim();
        if (value.contains(",")) value = value.split(",")[0].trim();
        return value;
    }

    private void addWarning(List<LowcodeCodeVisualWarningLogEntity> warnings,
                             String methodKey, String stage, String type, String message,
                             String filePath, int start, int end) {
        LowcodeCodeVisualWarningLogEntity w = new LowcodeCodeVisualWarningLogEntity();
        w.setProjectId(projectId);
        w.setTaskId(taskId);
        w.setMethodKey(methodKey);
        w.setGraphId("");
        w.setWarningStage(stage);
        w.setWarningType(type);
        // Messages are cut to at most 1000 characters; a null message, as from some exceptions, is
        // stored as "".
        w.setWarningMessage(message != null ? message.substring(0, Math.min(message.length(), 1000)) : "");
        w.setFilePath(filePath);
        w.setStartLine(start);
        w.setEndLine(end);
        w.setGmtCreate(new java.util.Date());
        w.setGmtModified(new java.util.Date());
        w.setValid(0);
        // Appended to the caller's list; nothing is persisted here.
        warnings.add(w);
    }
}
