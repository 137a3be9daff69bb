/*
 * Holds the structured form of one atomic method, with Lombok-generated accessors. renderBody
 * builds its body text: it creates the conf, emits one setter call per SetterCall in list order,
 * looks up the component by name and returns its execute result on conf and content. getBody
 * simply delegates to renderBody.
 */
package com.lorrorix.visualization.writeback;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 原子方法定义：描述一个原子方法的结构数据。
 * <p>方法体内部为标准 setter 链 + Component 调用。</p>
 */
@Data
public class AtomicMethodDef {
    /** 方法名 */
    private String methodName;
    /** 返回类型（Component 的泛型参数） */
    private String returnType;
    /** Conf 实体类名 */
    private String confClassName;
    /** setter 调用列表 */
    private List<SetterCall> setters = new ArrayList<>();
    /** 组件名 */
    private String componentName;
    /** 步骤类型 */
    private String processName;
    /** 步骤配置 JSON */
    private String stepConfJson;
    /** 该方法在原始方法中的序号 */
    private transient int sourceMethodIndex = -1;

    /**
     * 渲染为 Java 源码方法体（8 空格缩进）。
     */
    public String renderBody() {
        StringBuilder sb = new StringBuilder();
        String indent = "        ";
        sb.append(indent).append(confClassName).append(" conf = new ").append(confClassName).append("();\n");
        // Values are appended verbatim, so each must already be a Java expression: method setName
        // with value "\"abc\"" gives conf.setName("abc");.
        for (SetterCall setter : setters) {
            sb.append(indent).append("conf.").append(setter.getMethod())
                    .append("(").append(setter.getValue()).append(");\n");
        }
        sb.append(indent).append("Component<").append(returnType)
                .append("> component = componentService.get(\"").append(componentName).append("\");\n");
        // The body relies on a content parameter and a componentService field existing in the
        // class it is placed in.
        sb.append(indent).append("return component.execute(conf, content);");
        return sb.toString();
    }

    /**
     * 获取方法体内容（同 renderBody）。
     */
    public String getBody() {
        return renderBody();
    }

    /**
     * setter 调用描述。
     */
    @Data
    public static class SetterCall {
        private String method;
        private String value;

        public SetterCall() {
        }

        public SetterCall(String method, String value) {
            this.method = method;
            this.value = value;
        }
    }
}
