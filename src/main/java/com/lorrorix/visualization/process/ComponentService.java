package com.lorrorix.visualization.process;

/**
 * Component 组件服务接口
 *
 * <p>提供按组件名获取 Component 实例的查找能力。
 * 通过 IProcess 自动包装实现，无需逐个手动注册。
 */
public interface ComponentService {

    /**
     * 按组件名获取 Component 实例
     *
     * @param componentName 组件名称（如 "lorrorixQueryProcess"、"httpRequestComponent"）
     * @param <T>           返回值泛型
     * @return Component 实例
     */
    <T> Component<T> get(String componentName);
}
