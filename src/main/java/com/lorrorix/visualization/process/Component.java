package com.lorrorix.visualization.process;

import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.domain.ProcessContent;

/**
 * 组件执行接口
 *
 * <p>每个组件实现此接口，按组件名获取后执行。
 * 泛型 {@code <T>} 表示该组件返回值的类型。
 *
 * @param <T> 组件返回值类型（如 {@code Map<String, Object>} 或 {@code List<Map<String, Object>>}）
 */
public interface Component<T> {

    /**
     * 执行组件逻辑
     *
     * @param conf    组件配置对象
     * @param content 流程上下文
     * @return 组件执行结果
     * @throws BizException 业务异常
     */
    T execute(Object conf, ProcessContent content) throws BizException;

    /**
     * 返回组件名称
     *
     * @return 组件名称
     */
    String getName();
}
