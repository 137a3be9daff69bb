/*
 * Mutable holder, with Lombok-generated getters and setters, for one generated class. The service
 * implementation generator reads its class name, methods, DAO names and atomic service methods.
 * The DAO generator reads the DAO class name and atomic DAO methods.
 */
package com.lorrorix.visualization.writeback;

import com.lorrorix.visualization.writeback.codegen.CodeStatement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Class data used by the writeback generators.
 */
@Data
public class ClassFileData {
    private String packageName;
    private String className;
    private List<MethodData> methods = new ArrayList<>();
    /**
     * An insertion-ordered set: a duplicate bean name is kept once, in its first position.
     */
    private Set<String> processBeans = new LinkedHashSet<>();
    private String daoClassName;
    private String daoFieldName;
    private List<AtomicMethodDef> atomicServiceMethods = new ArrayList<>();
    private List<AtomicMethodDef> atomicDaoMethods = new ArrayList<>();

    /**
     * Holds the name, raw body and optional statement list of a single method.
     */
    @Data
    public static class MethodData {
        private String methodName;
        private String methodBody;
        /**
         * The two-argument constructor leaves this null, and the service generator then falls back
         * to methodBody.
         */
        private List<CodeStatement> statements;

        public MethodData() {}

        public MethodData(String methodName, String methodBody) {
            this.methodName = methodName;
            this.methodBody = methodBody;
        }

        public MethodData(String methodName, String methodBody, List<CodeStatement> statements) {
            this.methodName = methodName;
            this.methodBody = methodBody;
            this.statements = statements;
        }
    }
}
