/*
 * Holds the shared indexes that source parsing fills and later stages query. Per-method metadata
 * is keyed by a "class#signature" method key, alongside class facts such as layer, parent and
 * field types, and the translation state of each method. Methods are registered with only file
 * path, class name, start line and signature, and getMethodDecl re-reads and re-parses the file on
 * each call to rebuild the declaration. Controller links can be queued before their service
 * methods are known and are matched later by resolvePendingControllerLinks against the registered
 * keys, so that call belongs after method indexing. The indexes are concurrent maps and sets plus
 * one synchronized pending list, and clear() empties all of them.
 */
package com.lorrorix.visualization.parser;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.lorrorix.visualization.enums.CodeLayer;
import com.lorrorix.visualization.enums.ParadigmLevel;
import com.lorrorix.visualization.enums.TranslateState;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 源码索引上下文
 *
 * 包含方法索引、文件路径索引、翻译锁等源码解析相关状态。
 *
 * ★ 内存优化：
 * - 不持有 MethodDeclaration AST，需要时按需 re-parse（零缓存）
 * - 仅保留 registeredMethods（轻量 Set）判断方法是否已注册
 */
public class SourceIndexContext {
    private static final Logger log = LoggerFactory.getLogger(SourceIndexContext.class);

    /**
     * 方法索引关系（实际存储） — 仅保留轻量索引，不存 MethodDeclaration AST
     * methodKey(fullClassName#methodSignature) → sourceFilePath
     */
    private final ConcurrentHashMap<String, String> methodFileIndex = new ConcurrentHashMap<>();
    /** method key → full class name */
    private final ConcurrentHashMap<String, String> methodClassIndex = new ConcurrentHashMap<>();
    /** method key → start line number, for re-parse locating */
    private final ConcurrentHashMap<String, Integer> methodStartLineIndex = new ConcurrentHashMap<>();
    /** method key → method signature string (e.g. "test(String)"), for re-parse locating */
    private final ConcurrentHashMap<String, String> methodSigIndex = new ConcurrentHashMap<>();

    /**
     * 已注册的方法键集合（轻量索引，避免为判断 containsMethod 而持有完整 MethodDeclaration）
     * methodKey 集合
     */
    private final Set<String> registeredMethods = ConcurrentHashMap.newKeySet();

    /** methodKey → 翻译状态（并发状态机） — 核心并发锁 */
    private final ConcurrentHashMap<String, TranslateState> translateStateMap = new ConcurrentHashMap<>();

    /** 已知 DAO 类名集合 */
    private final Set<String> daoClassNames = ConcurrentHashMap.newKeySet();

    /** 可展开的方法集合（methodKey） */
    private final Set<String> expandableMethods = ConcurrentHashMap.newKeySet();

    // ==================== 扩展索引 ====================

    /** IProcess 实现类集合（类全名） */
    private final Set<String> iProcessImplClasses = ConcurrentHashMap.newKeySet();
    /** 字段类型索引：className → fieldName → fieldType */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> fieldTypeIndex = new ConcurrentHashMap<>();
    /** 类分层索引：className → CodeLayer */
    private final ConcurrentHashMap<String, CodeLayer> classLayerIndex = new ConcurrentHashMap<>();
    /** 方法范式层级索引：methodKey → ParadigmLevel */
    private final ConcurrentHashMap<String, ParadigmLevel> methodParadigmLevel = new ConcurrentHashMap<>();
    /** 父类索引：className → parentClassName */
    private final ConcurrentHashMap<String, String> parentClassIndex = new ConcurrentHashMap<>();
    /** Atomic 分身方法索引：methodKey → AtomicMethodInfo */
    private final ConcurrentHashMap<String, AtomicMethodInfo> atomicMethodIndex = new ConcurrentHashMap<>();
    /** 入口方法集合 */
    private final Set<String> entryMethods = ConcurrentHashMap.newKeySet();
    /** serviceMethodKey → ControllerServiceLink（工作流向反链索引） */
    private final ConcurrentHashMap<String, ControllerServiceLink> serviceToControllerLink = new ConcurrentHashMap<>();
    /** 待回填 serviceMethodKey 的 Controller 链接 */
    private final List<PendingControllerLink> pendingControllerLinks = Collections.synchronizedList(new ArrayList<>());
    // ==================== 扩展索引结束 ====================

    /** Lightweight parser config (RAW language level) used for re-parsing */
    private static final ParserConfiguration LIGHTWEIGHT_CONFIG = new ParserConfiguration();
    static { LIGHTWEIGHT_CONFIG.setLanguageLevel(ParserConfiguration.LanguageLevel.RAW); }

    /** Lightweight index registration — only metadata, no MethodDeclaration AST */
    public void indexMethodLightweight(String methodKey, String filePath, String fullClassName, int startLine, String methodSig) {
        // registeredMethods backs containsMethod, while the four maps below give getMethodDecl the
        // file, class, line and signature it needs to find the method again. Registering the same
        // key a second time overwrites all four values.
        registeredMethods.add(methodKey);
        methodFileIndex.put(methodKey, filePath);
        methodClassIndex.put(methodKey, fullClassName);
        methodStartLineIndex.put(methodKey, startLine);
        methodSigIndex.put(methodKey, methodSig);
    }

    /**
     * 注册方法索引（轻量模式）— 从 MethodDeclaration 提取元数据，避免持有完整 AST
     */
    public void indexMethod(String methodKey, String filePath, String fullClassName, MethodDeclaration decl) {
        int startLine = (decl != null) ? decl.getBegin().map(p -> p.line).orElse(0) : 0;
        // The signature is the part of the key after the first '#', so "com.a.Foo#test(String)"
        // gives "test(String)". A key with no '#' gives an empty signature, and then only the
        // start line can locate the method later.
        String sig = methodKey.contains("#") ? methodKey.substring(methodKey.indexOf('#') + 1) : "";
        indexMethodLightweight(methodKey, filePath, fullClassName, startLine, sig);
    }

    /** 检查方法是否已注册 */
    public boolean containsMethod(String methodKey) {
        return registeredMethods.contains(methodKey);
    }

    /** 获取所有已注册的方法键 */
    public Set<String> getRegisteredMethodKeys() {
        // Returns the live concurrent set rather than a copy, so callers see later registrations,
        // and any removal made through it also changes containsMethod.
        return registeredMethods;
    }

    /**
     * 获取方法声明索引（兼容旧代码）— 从轻量索引重建空 MethodDeclaration 映射
     */
    public ConcurrentHashMap<String, MethodDeclaration> getMethodDeclIndex() {
        // Each registered key is mapped to a new, empty MethodDeclaration, so the map answers key
        // lookups and size but holds none of the real method content; getMethodDecl supplies that.
        // The map is built fresh on every call, and edits to it never reach the index.
        ConcurrentHashMap<String, MethodDeclaration> facade = new ConcurrentHashMap<>();
        for (String key : registeredMethods) {
            facade.put(key, new MethodDeclaration());
        }
        return facade;
    }

    /** 获取方法 AST（从源文件 re-parse，按起始行或签名定位，不做缓存） */
    public MethodDeclaration getMethodDecl(String methodKey) {
        // A key that was never indexed has no file path and yields null without touching the disk.
        String filePath = methodFileIndex.get(methodKey);
        if (filePath == null) return null;
        Integer startLine = methodStartLineIndex.get(methodKey);
        String methodSig = methodSigIndex.get(methodKey);
        String fullClassName = methodClassIndex.get(methodKey);
        try {
            File file = new File(filePath);
            // A new parser is created on every call, while the static RAW-level configuration is
            // shared.
            JavaParser parser = new JavaParser(LIGHTWEIGHT_CONFIG);
            CompilationUnit cu;
            try (FileInputStream fis = new FileInputStream(file)) {
                ParseResult<CompilationUnit> pr = parser.parse(fis);
                // Parse problems or a missing result give null with a warning instead of an
                // exception.
                if (!pr.isSuccessful() || pr.getResult().isEmpty()) {
                    log.warn("Re-parse failed for file: {}", filePath);
                    return null;
                }
                cu = pr.getResult().get();
            }
            // Classes are matched by simple name, so "com.a.Foo" becomes "Foo". If no class name
            // was indexed the value stays null, and every class in the file is searched.
            String simpleClassName = (fullClassName != null && fullClassName.contains("."))
                    ? fullClassName.substring(fullClassName.lastIndexOf('.') + 1) : fullClassName;
            // findAll also returns nested classes, so an inner class with the indexed simple name
            // is searched too. The first class and method that match are returned.
            for (ClassOrInterfaceDeclaration clazz : cu.findAll(ClassOrInterfaceDeclaration.class)) {
                if (simpleClassName != null && !clazz.getNameAsString().equals(simpleClassName)) continue;
                for (MethodDeclaration md : clazz.getMethods()) {
                    // For each method the start line is tried first and then the normalized
                    // signature. A method therefore still matches by signature after edits to the
                    // file have shifted its line.
                    if (startLine != null && startLine > 0) {
                        int mdStart = md.getBegin().map(p -> p.line).orElse(-1);
                        if (mdStart == startLine) return md;
                    }
                    if (methodSig != null && !methodSig.isEmpty()) {
                        String normalizedSig = MethodSignatureUtil.normalize(md);
                        if (methodSig.equals(normalizedSig)) return md;
                    }
                }
            }
            // Reached when neither the line nor the signature fits any method of a matching class,
            // for example after the file has changed.
            log.warn("Method not found after re-parse: {} in {}", methodKey, filePath);
            return null;
        } catch (Exception e) {
            log.error("Failed to re-parse for method: {} in {}", methodKey, filePath, e);
            return null;
        }
    }

    /** 获取方法声明所在文件路径 */
    public String getFilePath(String methodKey) { return methodFileIndex.get(methodKey); }

    /** 获取方法所属类的全限定名 */
    public String getFullClassName(String methodKey) { return methodClassIndex.get(methodKey); }

    /** 标记方法为可展开 */
    public void markExpandable(String methodKey) { expandableMethods.add(methodKey); }

    /** 判断方法是否可展开 */
    public boolean isExpandableMethod(String methodKey) { return expandableMethods.contains(methodKey); }

    /** 注册 DAO 类名 */
    public void registerDaoClass(String className) { daoClassNames.add(className); }

    /** 判断是否为 DAO 类 */
    public boolean isDaoClass(String simpleOrFullName) {
        // An exact registered name wins first. Otherwise the name is matched by case-insensitive
        // substring, so "UserMapper", "OrderRepository" or "BaseDaoImpl" count as DAO classes even
        // if they were never registered.
        if (daoClassNames.contains(simpleOrFullName)) return true;
        String lower = simpleOrFullName.toLowerCase();
        return lower.contains("mapper") || lower.contains("repository") || lower.contains("dao")
                || lower.contains("dbclient") || lower.contains("jdbctemplate");
    }

    // ==================== 翻译状态机（并发锁核心） ====================

    /** 获取方法翻译状态 */
    public TranslateState getTranslateState(String methodKey) {
        // A key with no entry reports INIT, but no INIT entry is ever stored for it.
        return translateStateMap.getOrDefault(methodKey, TranslateState.INIT);
    }

    /** 尝试获取翻译锁（INIT→PARSING），返回是否成功 */
    public boolean tryStartTranslating(String methodKey) {
        // putIfAbsent makes the claim atomic, so only the first caller for a key gets true and
        // stores PARSING. Any stored state, including one written through setTranslateState, makes
        // later calls return false until clear() runs.
        return translateStateMap.putIfAbsent(methodKey, TranslateState.PARSING) == null;
    }

    /** 设置方法翻译状态（通用 setter） */
    public void setTranslateState(String methodKey, TranslateState state) {
        // Overwrites the state without checking the previous one, so keeping the states in a valid
        // order is left to the callers.
        translateStateMap.put(methodKey, state);
    }

    // ==================== IProcess 实现类索引 ====================

    /** 注册 IProcess 实现类 */
    public void registerIProcessImpl(String classFqn) {
        if (classFqn != null) iProcessImplClasses.add(classFqn);
    }

    /** 判断类是否为 IProcess 实现（类名为简名时同时匹配全名） */
    public boolean isIProcessImpl(String classNameOrFqn) {
        if (classNameOrFqn == null) return false;
        if (iProcessImplClasses.contains(classNameOrFqn)) return true;
        // Falls back to a linear scan that compares the argument with the part after the last dot
        // of each registered name, so "FooProcess" matches "com.a.FooProcess". Two registered
        // classes with the same simple name both match.
        for (String fqn : iProcessImplClasses) {
            String simpleName = fqn.contains(".") ? fqn.substring(fqn.lastIndexOf('.') + 1) : fqn;
            if (simpleName.equals(classNameOrFqn)) return true;
        }
        return false;
    }

    /** 获取所有 IProcess 实现类 */
    public Set<String> getIProcessImplClasses() { return iProcessImplClasses; }

    // ==================== 字段类型索引 ====================

    /** 注册字段类型 */
    public void registerFieldType(String classFqn, String fieldName, String fieldType) {
        if (classFqn == null || fieldName == null || fieldType == null) return;
        // The inner map for a class is created on first use, and registering the same field again
        // replaces its type.
        fieldTypeIndex.computeIfAbsent(classFqn, k -> new ConcurrentHashMap<>()).put(fieldName, fieldType);
    }

    /** 获取字段类型 */
    public String getFieldType(String classFqn, String fieldName) {
        if (classFqn == null || fieldName == null) return null;
        ConcurrentHashMap<String, String> fields = fieldTypeIndex.get(classFqn);
        // Null is returned both for an unknown class and for an unknown field.
        return fields != null ? fields.get(fieldName) : null;
    }

    // ==================== 父类索引 ====================

    /** 注册父类关系 */
    public void registerParentClass(String childFqn, String parentFqn) {
        // Each class keeps a single parent, so a later registration for the same child replaces
        // the earlier parent.
        if (childFqn != null && parentFqn != null) parentClassIndex.put(childFqn, parentFqn);
    }

    /** 获取父类 */
    public String getParentClass(String classFqn) {
        return classFqn != null ? parentClassIndex.get(classFqn) : null;
    }

    // ==================== 类分层索引 ====================
    /** 注册类层 */
    public void registerClassLayer(String classFqn, CodeLayer layer) {
        if (classFqn != null && layer != null) classLayerIndex.put(classFqn, layer);
    }

    public CodeLayer getClassLayer(String classFqn) {
        return classFqn != null ? classLayerIndex.get(classFqn) : null;
    }

    // ==================== 方法范式层级索引 ====================

    /** 注册方法范式层级 */
    public void registerMethodParadigmLevel(String methodKey, ParadigmLevel level) {
        if (methodKey != null && level != null) methodParadigmLevel.put(methodKey, level);
    }

    /** 获取方法范式层级 */
    public ParadigmLevel getMethodParadigmLevel(String methodKey) {
        return methodKey != null ? methodParadigmLevel.get(methodKey) : null;
    }

    // ==================== 入口方法集合 ====================

    /** 注册入口方法 */
    public void registerEntryMethod(String methodKey) {
        if (methodKey != null) entryMethods.add(methodKey);
    }

    /** 判断是否为入口方法 */
    public boolean isEntryMethod(String methodKey) {
        return methodKey != null && entryMethods.contains(methodKey);
    }

    // ==================== Atomic 分身方法索引 ====================

    /** 注册 Atomic 分身方法 */
    public void registerAtomicMethod(String methodKey, AtomicMethodInfo info) {
        // Unlike the other register methods, this one has no null check, and ConcurrentHashMap
        // throws NullPointerException for a null key or value.
        atomicMethodIndex.put(methodKey, info);
    }

    /** 获取 Atomic 分身方法信息 */
    public AtomicMethodInfo getAtomicMethodInfo(String methodKey) {
        return atomicMethodIndex.get(methodKey);
    }

    /** 判断是否为 Atomic 分身方法 */
    public boolean isAtomicMethod(String methodKey) {
        return atomicMethodIndex.containsKey(methodKey);
    }

    // ==================== ControllerServiceLink ====================

    /** 注册 service 方法 → controller 反链 */
    public void registerControllerServiceLink(ControllerServiceLink link) {
        if (link != null && link.getServiceMethodKey() != null) {
            // Links are keyed by service method key, so a later link for the same service method
            // replaces the earlier one.
            serviceToControllerLink.put(link.getServiceMethodKey(), link);
        }
    }

    /** 注册待回填的 ControllerServiceLink */
    public void registerPendingControllerLink(PendingControllerLink pending) {
        if (pending != null) {
            pendingControllerLinks.add(pending);
        }
    }

    /** 回填 pending 的 serviceMethodKey，返回成功回填的数量 */
    public int resolvePendingControllerLinks() {
        // Matching sees only the keys registered at the time of the call, so this should run after
        // all methods are indexed.
        int resolved = 0;
        // Each resolved pending entry becomes a full ControllerServiceLink that copies its
        // controller-side fields. It is stored under the resolved service key, replacing any link
        // already there.
        for (PendingControllerLink pending : pendingControllerLinks) {
            // 通过字段类型 + 方法名从已注册方法键中解析 service 方法
            String serviceMethodKey = resolveServiceMethodKeyFromCtx(pending.getFieldType(), pending.getServiceMethodName());
            if (serviceMethodKey != null) {
                ControllerServiceLink link = new ControllerServiceLink();
                link.setControllerMethodKey(pending.getControllerMethodKey());
                link.setServiceMethodKey(serviceMethodKey);
                link.setHttpMethod(pending.getHttpMethod());
                link.setUrl(pending.getUrl());
                link.setInputParams(pending.getInputParams());
                link.setOutputParams(pending.getOutputParams());
                link.setControllerJavadoc(pending.getControllerJavadoc());
                link.setControllerClassName(pending.getControllerClassName());
                serviceToControllerLink.put(serviceMethodKey, link);
                resolved++;
            }
        }
        // The whole list is emptied, including entries that found no service method, so those
        // entries are not retried by a later call.
        pendingControllerLinks.clear();
        return resolved;
    }

    /** 从已注册方法键中查找 service 方法的 methodKey（轻量版，不依赖 MethodDeclaration） */
    private String resolveServiceMethodKeyFromCtx(String fieldType, String methodName) {
        if (fieldType == null || methodName == null) return null;
        // The open parenthesis makes the prefix exact on the method name, so "save" matches
        // "save(User)" but not "saveAll(List)".
        String prefix = methodName + "(";
        String simpleFieldType = fieldType.contains(".")
                ? fieldType.substring(fieldType.lastIndexOf('.') + 1) : fieldType;
        for (String k : getRegisteredMethodKeys()) {
            // Keys without '#' cannot be split into class and signature, so they are skipped.
            int hash = k.indexOf('#');
            if (hash < 0) continue;
            String fullClass = k.substring(0, hash);
            String sig = k.substring(hash + 1);
            if (!sig.startsWith(prefix)) continue;
            // 验证类名匹配：字段类型匹配类名（考虑 Impl 后缀）
            String simpleClass = fullClass.contains(".")
                    ? fullClass.substring(fullClass.lastIndexOf('.') + 1) : fullClass;
            // Field type and class are compared by simple name, ignoring case, either directly or
            // with an "Impl" suffix. For example, "com.x.UserService" and "save" match
            // "com.x.impl.UserServiceImpl#save(User)". The first match in the set's undefined
            // iteration order is returned, so with overloads or several matching classes the
            // chosen key can vary.
            if (simpleClass.equalsIgnoreCase(simpleFieldType) ||
                simpleClass.equalsIgnoreCase(simpleFieldType + "Impl")) {
                return k;
            }
        }
        return null;
    }

    /** 获取 workflow 视图反链 */
    public ControllerServiceLink getControllerLink(String serviceMethodKey) {
        return serviceMethodKey != null ? serviceToControllerLink.get(serviceMethodKey) : null;
    }

    /** 获取所有反链 */
    public Collection<ControllerServiceLink> getAllControllerServiceLinks() {
        // Returns the map's live values view rather than a copy.
        return serviceToControllerLink.values();
    }

    // ==================== 内存优化释放 ====================

    /** 释放 AST 缓存 */
    public void releaseAstCache() {
        // 当前零缓存，调用为空操作
    }

    public void releaseMethodDeclIndex() {
        // 已废弃：使用轻量 registeredMethods 替代，调用为空操作
    }

    // ==================== 旧方法兼容层 ====================

    /** 旧 AST 缓存写入接口，已不再缓存 */
    @Deprecated
    public void putAst(String filePath, CompilationUnit cu) {
        // 已废弃：改为按需 re-parse，不做持久 AST 缓存
    }

    /** 旧 AST 缓存读取接口，已不再缓存 */
    @Deprecated
    public CompilationUnit getAst(String filePath) {
        return null; // 不再做持久缓存，始终返回 null
    }

    /** 清空索引数据 */
    public void clear() {
        // The translation states are cleared as well, so afterwards tryStartTranslating succeeds
        // again for every key.
        registeredMethods.clear();
        methodFileIndex.clear();
        methodClassIndex.clear();
        methodStartLineIndex.clear();
        methodSigIndex.clear();
        translateStateMap.clear();
        daoClassNames.clear();
        expandableMethods.clear();
        iProcessImplClasses.clear();
        fieldTypeIndex.clear();
        classLayerIndex.clear();
        methodParadigmLevel.clear();
        parentClassIndex.clear();
        atomicMethodIndex.clear();
        entryMethods.clear();
        serviceToControllerLink.clear();
        pendingControllerLinks.clear();
    }
}
