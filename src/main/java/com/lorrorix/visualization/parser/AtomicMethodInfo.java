package com.lorrorix.visualization.parser;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 原子方法信息。
 * 对于符合原子方法模式的方法，记录其组件名和 setter 参数。
 */
@Data
public class AtomicMethodInfo {

    /** 方法签名键 */
    private String methodKey;
    /** 组件名（来自 componentService.get）或方法名（来自 jsProcess/logProcess） */
    private String componentName;
    /** 配置类名或 null（直接流程调用无 conf） */
    private String confClassName;
    /** setXxx() 调用中提取的参数键值或直接流程调用参数 */
    private Map<String, Object> setterValues = new LinkedHashMap<>();
    /** 对应的流程节点名 */
    private String processName;
    /** 方法名 */
    private String methodName;
    /** 方法 Javadoc 首行描述 */
    private String methodJavadoc;
}
