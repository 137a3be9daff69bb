/*
 * Turns a ClassFileData into the source text of a Spring repository class in the package
 * basePackage plus ".dao". generate adds a static SLF4J logger and an autowired ComponentService
 * field, then one public method per atomic DAO method, each built by buildAtomicMethod. Every such
 * method takes a ProcessContent named content and creates a configuration object whose type comes
 * from resolveConfClass. It then applies the listed setter calls, looks up a component by name and
 * returns the result of executing that component.
 */
package com.lorrorix.visualization.writeback;

import com.lorrorix.visualization.registry.ComponentRegistry;
import com.lorrorix.visualization.writeback.codegen.TypeNameParser;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import javax.lang.model.element.Modifier;

/**
 * Generates DAO {@code @Repository} classes using JavaPoet.
 */
public final class JavaPoetDaoGenerator {

    private JavaPoetDaoGenerator() {}

    private static final ClassName REPOSITORY = ClassName.get("org.springframework.stereotype", "Repository");
    private static final ClassName AUTOWIRED = ClassName.get("org.springframework.beans.factory.annotation", "Autowired");
    private static final ClassName LOGGER = ClassName.get("org.slf4j", "Logger");
    private static final ClassName LOGGER_FACTORY = ClassName.get("org.slf4j", "LoggerFactory");
    private static final ClassName COMPONENT_SERVICE = ClassName.get("com.lorrorix.visualization.process", "ComponentService");
    private static final ClassName COMPONENT = ClassName.get("com.lorrorix.visualization.process", "Component");
    private static final ClassName PROCESS_CONTENT = ClassName.get("com.lorrorix.process.domain", "ProcessContent");

    /**
     * Generate a complete DAO @Repository class for the given class data.
     *
     * @param classData class metadata with atomicDaoMethods
     * @param basePackage base package name
     * @return generated Java source code
     */
    public static String generate(ClassFileData classData, String basePackage) {
        // The DAO name is sanitized once, so the class declaration and the logger's class literal
        // both use the same identifier.
        String daoClassName = ClassFileGenerator.sanitizeJavaIdentifier(classData.getDaoClassName());
        ClassName daoClass = ClassName.get(basePackage + ".dao", daoClassName);

        TypeSpec.Builder classBuilder = TypeSpec.classBuilder(daoClassName)
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(REPOSITORY);

        // Log field
        FieldSpec logField = FieldSpec.builder(LOGGER, "log", Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL)
                .initializer("$T.getLogger($T.class)", LOGGER_FACTORY, daoClass)
                .build();
        classBuilder.addField(logField);

        // ComponentService field
        FieldSpec componentServiceField = FieldSpec.builder(COMPONENT_SERVICE, "componentService", Modifier.PRIVATE)
                .addAnnotation(AUTOWIRED)
                .build();
        classBuilder.addField(componentServiceField);

        // Atomic DAO methods
        if (classData.getAtomicDaoMethods() != null) {
            // Methods are added in list order; a null list yields a class with the two fields and
            // no methods.
            for (AtomicMethodDef am : classData.getAtomicDaoMethods()) {
                classBuilder.addMethod(buildAtomicMethod(am));
            }
        }

        TypeSpec typeSpec = classBuilder.build();
        // JavaFile emits the package declaration and imports for each referenced ClassName, and
        // indents with four spaces.
        JavaFile javaFile = JavaFile.builder(basePackage + ".dao", typeSpec)
                .indent("    ")
                .build();
        return javaFile.toString();
    }

    private static MethodSpec buildAtomicMethod(AtomicMethodDef am) {
        // The return type string is parsed here for the signature. The raw string is also inserted
        // as the Component type argument below, so it must be valid source as written.
        TypeName returnType = TypeNameParser.parse(am.getReturnType());
        String methodName = ClassFileGenerator.sanitizeJavaIdentifier(am.getMethodName());

        MethodSpec.Builder method = MethodSpec.methodBuilder(methodName)
                .addModifiers(Modifier.PUBLIC)
                .returns(returnType)
                .addParameter(PROCESS_CONTENT, "content")
                .addException(Exception.class);

        ClassName confClass = resolveConfClass(am);
        CodeBlock.Builder body = CodeBlock.builder();
        // Example: a resolved class com.example.FooConf yields "FooConf conf = new FooConf();"
        // plus an import of com.example.FooConf.
        body.addStatement("$T conf = new $T()", confClass, confClass);
        if (am.getSetters() != null) {
            for (AtomicMethodDef.SetterCall setter : am.getSetters()) {
                // Setter names and values go in verbatim through $L, with no quoting or escaping,
                // so a string value must already carry its own quotes.
                body.addStatement("conf.$L($L)", setter.getMethod(), setter.getValue());
            }
        }
        // $S quotes and escapes the component name, so it appears as a string literal inside
        // componentService.get(...).
        body.addStatement("$T<$L> component = componentService.get($S)",
                COMPONENT, am.getReturnType(), am.getComponentName());
        body.addStatement("return component.execute(conf, content)");
        method.addCode(body.build());
        return method.build();
    }

    /**
     * Resolves the configuration class for an atomic method.
     * First tries the component registry, then the explicit type,
     * then falls back to JSONObject.
     */
    private static ClassName resolveConfClass(AtomicMethodDef am) {
        // Priority 1: Use component registry to find the actual conf class
        try {
            String processName = am.getProcessName();
            if (processName != null) {
                // Any exception thrown while looking up or converting the registered class drops
                // through to the next strategy instead of failing generation.
                Class<?> confClazz = ComponentRegistry.getConfClass(processName);
                if (confClazz != null) {
                    // Only the class's package and simple name are used; the generated source
                    // refers to it through an import.
                    return ClassName.get(confClazz.getPackage().getName(), confClazz.getSimpleName());
                }
            }
        } catch (Exception e) {
            // Fall through to other strategies
        }
        // Priority 2: Use the explicit confClassName from AtomicMethodDef
        String confClassName = am.getConfClassName();
        // An empty name is treated like null.
        if (confClassName != null && !confClassName.isEmpty()) {
            try {
                // bestGuess splits a dotted name at its first capitalized segment, e.g.
                // com.example.FooConf gives package com.example and class FooConf. A name it
                // cannot parse throws, which leads to the JSONObject fallback.
                return ClassName.bestGuess(confClassName);
            } catch (Exception e) {
                // Fall through
            }
        }
        // Priority 3: Fallback
        return ClassName.get("com.alibaba.fastjson", "JSONObject");
    }
}
