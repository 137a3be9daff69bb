package com.lorrorix.visualization.writeback;

import com.lorrorix.visualization.registry.ComponentRegistry;
import com.lorrorix.visualization.writeback.codegen.CodeStatement;
import com.lorrorix.visualization.writeback.codegen.JavaPoetCodeBlockBuilder;
import com.lorrorix.visualization.writeback.codegen.TypeNameParser;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.lang.reflect.Method;
import java.util.List;

import javax.lang.model.element.Modifier;

/**
 * Generates Service implementation classes ({@code @Service} + {@code @Override} methods of the service interface)
 * using JavaPoet.
 */
public final class JavaPoetServiceImplGenerator {

    private JavaPoetServiceImplGenerator() {}

    private static final ClassName SERVICE = ClassName.get("org.springframework.stereotype", "Service");
    private static final ClassName AUTOWIRED = ClassName.get("org.springframework.beans.factory.annotation", "Autowired");
    private static final ClassName LOGGER = ClassName.get("org.slf4j", "Logger");
    private static final ClassName LOGGER_FACTORY = ClassName.get("org.slf4j", "LoggerFactory");
    private static final ClassName COMPONENT_SERVICE = ClassName.get("com.lorrorix.visualization.process", "ComponentService");
    private static final ClassName COMPONENT = ClassName.get("com.lorrorix.visualization.process", "Component");
    private static final ClassName PROCESS_CONTENT = ClassName.get("com.lorrorix.process.domain", "ProcessContent");

    /**
     * Generate a complete Service implementation class.
     *
     * @param classData class metadata with methods and atomicServiceMethods
     * @param basePackage base package name
     * @return generated Java source code
     */
    public static String generate(ClassFileData classData, String basePackage) {
        // The sanitized name is used for the class declaration, the logger literal and the Impl
        // suffix check, so all three agree.
        String implClassName = ClassFileGenerator.sanitizeJavaIdentifier(classData.getClassName());
        ClassName implClass = ClassName.get(basePackage + ".service.impl", implClassName);

        TypeSpec.Builder classBuilder = TypeSpec.classBuilder(implClassName)
                .addModifiers(Modifier.PUBLIC)
                .addAnnotation(SERVICE);

        // Implements interface if ends with "Impl"
        if (implClassName.endsWith("Impl")) {
            // Example: OrderServiceImpl gives the interface OrderService in basePackage plus
            // ".service". A name without the Impl suffix gets no superinterface, and its entry
            // methods get no @Override.
            String serviceName = implClassName.substring(0, implClassName.length() - "Impl".length());
            ClassName serviceInterface = ClassName.get(basePackage + ".service", serviceName);
            classBuilder.addSuperinterface(serviceInterface);
        }

        // Log field
        FieldSpec logField = FieldSpec.builder(LOGGER, "log", Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL)
                .initializer("$T.getLogger($T.class)", LOGGER_FACTORY, implClass)
                .build();
        classBuilder.addField(logField);

        // ComponentService field
        FieldSpec componentServiceField = FieldSpec.builder(COMPONENT_SERVICE, "componentService", Modifier.PRIVATE)
                .addAnnotation(AUTOWIRED)
                .build();
        classBuilder.addField(componentServiceField);

        // DAO field if present
        if (classData.getDaoClassName() != null && !classData.getDaoClassName().isEmpty()) {
            // The DAO type uses the raw daoClassName, while JavaPoetDaoGenerator sanitizes it. The
            // field resolves to that generated class only when sanitizing leaves the name
            // unchanged.
            ClassName daoClass = ClassName.get(basePackage + ".dao", classData.getDaoClassName());
            // An explicit field name wins; only a null one is derived from the DAO class name.
            String daoFieldName = classData.getDaoFieldName() != null
                    ? classData.getDaoFieldName()
                    : ClassFileGenerator.deriveDaoFieldName(classData.getDaoClassName());
            FieldSpec daoField = FieldSpec.builder(daoClass, daoFieldName, Modifier.PRIVATE)
                    .addAnnotation(AUTOWIRED)
                    .build();
            classBuilder.addField(daoField);
        }

        // Entry methods
        if (classData.getMethods() != null) {
            for (ClassFileData.MethodData methodData : classData.getMethods()) {
                // All entry methods come before the atomic methods in the output, each group in
                // its list order.
                classBuilder.addMethod(buildEntryMethod(methodData, implClassName.endsWith("Impl")));
            }
        }

        // Atomic service methods
        if (classData.getAtomicServiceMethods() != null) {
            for (AtomicMethodDef am : classData.getAtomicServiceMethods()) {
                classBuilder.addMethod(buildAtomicMethod(am));
            }
        }

        TypeSpec typeSpec = classBuilder.build();
        JavaFile javaFile = JavaFile.builder(basePackage + ".service.impl", typeSpec)
                .indent("    ")
                .build();
        return javaFile.toString();
    }

    private static MethodSpec buildEntryMethod(ClassFileData.MethodData methodData, boolean implementsInterface) {
        // The name is sanitized before it reaches methodBuilder, which needs a valid Java
        // identifier.
        String methodName = ClassFileGenerator.sanitizeJavaIdentifier(methodData.getMethodName());
        MethodSpec.Builder method = MethodSpec.methodBuilder(methodName)
                .addModifiers(Modifier.PUBLIC)
                .addParameter(PROCESS_CONTENT, "content")
                .addException(Exception.class);
        // @Override only where the class implements the service interface
        if (implementsInterface) {
            // @Override without the interface would not compile, because the method would override
            // nothing.
            method.addAnnotation(Override.class);
        }

        // The reflective getter returns null on any failure, so the check below treats a missing
        // list like an empty one.
        List<CodeStatement> statements = getStatementsSafe(methodData);
        if (statements != null && !statements.isEmpty()) {
            CodeBlock body = JavaPoetCodeBlockBuilder.build(statements);
            method.addCode(body);
        } else if (methodData.getMethodBody() != null && !methodData.getMethodBody().trim().isEmpty()) {
            // Fallback: raw method body — strip the 8-space base indentation
            // from the extracted body so JavaPoet can re-indent correctly at 8.
            String strippedBody = stripBaseIndent(methodData.getMethodBody(), 8);
            // $L inserts the text as is, and JavaPoet adds the method's own indentation at each
            // new line. That is why the extracted 8-space base is removed first; otherwise lines
            // would end up doubly indented.
            method.addCode("$L", strippedBody);
        } else {
            // With neither statements nor a non-blank body, the method is still valid: no
            // returns() was set, so it is void with only a comment.
            method.addComment("TODO: implement business logic");
        }
        return method.build();
    }

    /**
     * Safely get statements from MethodData via reflection; returns null on any failure.
     */
    @SuppressWarnings("unchecked")
    private static List<CodeStatement> getStatementsSafe(ClassFileData.MethodData methodData) {
        try {
            // getMethod finds only public methods, and the Lombok getter on MethodData is public.
            Method getter = methodData.getClass().getMethod("getStatements");
            Object result = getter.invoke(methodData);
            // instanceof also rejects null, so an unset statements field reaches the final return
            // null.
            if (result instanceof List) {
                return (List<CodeStatement>) result;
            }
        } catch (NoSuchMethodException e) {
            // Getter missing, fall back
        } catch (Exception e) {
            // Other errors, fall back
        }
        return null;
    }

    /**
     * Package-private, unlike the private copy in the DAO generator, so code in this package can
     * call it directly.
     */
    static MethodSpec buildAtomicMethod(AtomicMethodDef am) {
        TypeName returnType = TypeNameParser.parse(am.getReturnType());
        String methodName = ClassFileGenerator.sanitizeJavaIdentifier(am.getMethodName());

        MethodSpec.Builder method = MethodSpec.methodBuilder(methodName)
                .addModifiers(Modifier.PUBLIC)
                .returns(returnType)
                .addParameter(PROCESS_CONTENT, "content")
                .addException(Exception.class);

        ClassName confClass = resolveConfClass(am);
        CodeBlock.Builder body = CodeBlock.builder();
        body.addStatement("$T conf = new $T()", confClass, confClass);
        if (am.getSetters() != null) {
            for (AtomicMethodDef.SetterCall setter : am.getSetters()) {
                body.addStatement("conf.$L($L)", setter.getMethod(), setter.getValue());
            }
        }
        // $L inserts the raw return type as the type argument, e.g. List<String> yields
        // Component<List<String>>, and types written there get no import. $S turns the component
        // name into a quoted literal.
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
        try {
            String processName = am.getProcessName();
            if (processName != null) {
                // Registry lookup comes first; any exception from it, or a null result, moves on
                // to the explicit class name.
                Class<?> confClazz = ComponentRegistry.getConfClass(processName);
                if (confClazz != null) {
                    return ClassName.get(confClazz.getPackage().getName(), confClazz.getSimpleName());
                }
            }
        } catch (Exception e) {
            // Fall through to other strategies
        }
        String confClassName = am.getConfClassName();
        if (confClassName != null && !confClassName.isEmpty()) {
            try {
                // A name bestGuess cannot parse, such as one with no capitalized segment, throws
                // and falls through to the JSONObject default.
                return ClassName.bestGuess(confClassName);
            } catch (Exception e) {
                // Fall through
            }
        }
        // The final default, used when neither the registry nor an explicit class name gives a
        // type.
        return ClassName.get("com.alibaba.fastjson", "JSONObject");
    }

    /**
     * Strips the base indentation (first N spaces) from each line of a method body.
     * This normalizes the body extracted from source (8-space indent) so JavaPoet
     * can re-indent it consistently.
     */
    static String stripBaseIndent(String text, int indent) {
        // Null or empty text, or an indent of zero or less, returns the input unchanged.
        if (text == null || text.isEmpty() || indent <= 0) return text;
        String prefix = " ".repeat(indent);
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so a body ending in a newline keeps it.
        // Newlines are re-added only between elements, which preserves the original line count.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Only a line starting with the full prefix loses it. With indent 8, "        int x =
            // 1;" becomes "int x = 1;", a 12-space line keeps 4 spaces, and "    }" or a
            // tab-indented line stays unchanged.
            if (line.startsWith(prefix)) {
                sb.append(line.substring(indent));
            } else {
                sb.append(line);
            }
            // Skipping the separator after the last element stops an extra newline from being
            // appended.
            if (i < lines.length - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
