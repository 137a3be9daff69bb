package com.lorrorix.visualization.process;

import com.lorrorix.process.IProcess;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Component 组件服务实现
 *
 * <p>注入 Spring context 中所有 {@link IProcess} bean（Map&lt;String, IProcess&gt;），
 * 按 processName 动态查找并包装为 {@link Component}，
 * 新增 IProcess bean 时 Spring 自动装配，无需手动注册。
 *
 * <p>组件名映射规则：
 * <ul>
 *   <li>组件名以 "Component" 结尾 -> 去掉后缀 + "Process" = Spring bean 名</li>
 *   <li>组件名以 "ComponentEnd" 结尾 -> 去掉后缀 + "Process-end" = Spring bean 名</li>
 * </ul>
 */
@Service
public class ComponentServiceImpl implements ComponentService {

    /**
     * Spring 自动注入所有 IProcess bean（key = beanName, value = IProcess 实例）。
     */
    @Autowired
    private Map<String, IProcess> processMap;

    @Override
    public <T> Component<T> get(String componentName) {
        // 组件名 -> Spring bean 名
        String processName = toProcessName(componentName);

        // Looks up by Spring bean name first. The getName() scan below runs only when this misses.
        IProcess process = processMap.get(processName);

        // 兼容：如果 bean 名找不到，尝试遍历所有 IProcess 的 getName() 精确匹配
        if (process == null) {
            // Takes the first IProcess whose getName() equals the mapped name. If several match,
            // the map's iteration order decides which one.
            for (IProcess p : processMap.values()) {
                if (processName.equals(p.getName())) {
                    process = p;
                    break;
                }
            }
        }

        if (process == null) {
            // Unknown names fail here instead of returning null, so callers never receive a null
            // Component.
            throw new IllegalArgumentException(
                    "Component not found: " + componentName
                    + " (mapped processName: " + processName + ")");
        }

        // A new adapter is built on every call. Its getName() reports the caller's componentName,
        // not the bean name.
        return new IProcessComponentAdapter<>(process, componentName);
    }

    // ---- 内部工具 ----

    /**
     * 组件名 -> Spring bean 名
     *
     * <p>示例：
     * <ul>
     *   <li>"lorrorixQueryComponent"    -> "lorrorixQueryProcess"</li>
     *   <li>"transactionComponentEnd"  -> "transactionProcess-end"</li>
     *   <li>"httpRequestComponent"     -> "httpRequestProcess"</li>
     * </ul>
     * 其他名称（如 "lorrorixQueryProcess"、"ifCondition shortcut"）原样返回。
     */
    public static String toProcessName(String componentName) {
        // Null is returned unchanged.
        if (componentName == null) return componentName;

        if (componentName.endsWith("ComponentEnd")) {
            // Example: "transactionComponentEnd" loses its 12-character suffix, leaving
            // "transaction", which becomes "transactionProcess-end".
            return componentName.substring(0, componentName.length() - "ComponentEnd".length())
                    + "Process-end";
        }
        if (componentName.endsWith("Component")) {
            return componentName.substring(0, componentName.length() - "Component".length())
                    + "Process";
        }
        // 已经是 bean 名（如 "lorrorixQueryProcess"、"ifCondition shortcut"），原样返回
        return componentName;
    }

    /**
     * Spring bean 名 -> 组件名（反向映射）
     */
    public static String toComponentName(String processName) {
        if (processName == null) return processName;
        // Not an exact inverse of toProcessName. "transactionProcess-end" does not end in
        // "Process" and comes back unchanged.
        if (processName.endsWith("Process")) {
            return processName.substring(0, processName.length() - "Process".length())
                    + "Component";
        }
        return processName;
    }
}
