package com.lorrorix.visualization.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.domain.Step;

/**
 * IProcess -> Component 适配器
 *
 * <p>将 IProcess 流程包装为 Component 接口。
 * execute 方法将 conf（组件配置对象）转为 JSON 写入 ProcessContent.Step，
 * 然后委托 IProcess.process 执行并通过 ProcessContent.getResponse() 获取返回值。
 */
public class IProcessComponentAdapter<T> implements Component<T> {

    private final IProcess process;
    private final String componentName;

    public IProcessComponentAdapter(IProcess process, String componentName) {
        this.process = process;
        this.componentName = componentName;
    }

    /**
     * The cast of the response to T is unchecked. A wrong type only fails where the caller uses
     * the value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T execute(Object conf, ProcessContent content) throws BizException {
        // 将 conf 对象转为 JSONObject 写入 Step
        JSONObject confJson = JSON.parseObject(JSON.toJSONString(conf));
        // Conf is round-tripped through JSON text so beans and maps both end up as a JSONObject.
        // This Step replaces any step already held by the shared content.
        Step step = new Step();
        step.setName(process.getName());
        step.setConf(confJson);
        content.setStep(step);

        // 执行流程
        process.process(content);

        // 返回响应数据
        return (T) content.getResponse();
    }

    @Override
    public String getName() {
        return componentName;
    }
}
