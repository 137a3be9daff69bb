package com.lorrorix.visualization.process;

/**
 * 组件返回值泛型标识
 * <p>指示每个组件执行后返回值的 Java 泛型类型
 */
public enum ComponentReturnType {

    /**
     * 返回 {@code Map<String, Object>}（默认）
     */
    MAP("Map<String, Object>"),

    /**
     * 返回 {@code List<Map<String, Object>>}
     */
    LIST("List<Map<String, Object>>");

    /**
     * Text form of the Java generic type the component returns, for example "List<Map<String,
     * Object>>".
     */
    private final String generic;

    ComponentReturnType(String generic) {
        this.generic = generic;
    }

    public String getGeneric() {
        return generic;
    }
}
