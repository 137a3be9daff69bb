/*
 * Runs one process step as a Dubbo generic call. process reads the version, interface, method and
 * protocol from the step configuration. getGenericService then builds a generic reference with the
 * injected application config and registry address, and returns a cached proxy. Arguments come
 * either in the low-code form or from the configured argument and type maps; they are flattened to
 * arrays in insertion order, passed to $invoke, and the result is written back through outputUtil.
 * Attachments go on the thread's RpcContext inside getGenericService, so that call must come
 * before $invoke on the same thread.
 */
package com.lorrorix.dubbox.process;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.utils.ReferenceConfigCache;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.dubbox.constant.DubboConsumerConstant;
import com.lorrorix.lowcode.iutil.IInputUtil;
import com.lorrorix.lowcode.iutil.IOutputUtil;
import com.lorrorix.lowcode.util.ProcessConfUtil;
import com.lorrorix.lowcode.util.VariableUtil;
import com.lorrorix.process.IProcess;
import com.lorrorix.process.domain.ProcessContent;
import com.lorrorix.process.util.ProcessCheckUtil;
import com.lorrorix.process.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DubboXConsumerProcess implements IProcess {

    @Resource
    private ProcessConfUtil processConfUtil;

    @Resource
    private IInputUtil inputUtil;

    @Resource
    protected IOutputUtil outputUtil;

    @Resource
    private ApplicationConfig lorrorixDubboConsumerConfig;

    @Resource
    private VariableUtil variableUtil;

    /**
     * Empty string when the property is not set; the value is passed unchanged to every
     * RegistryConfig built below.
     */
    @Value("${dubbo.registry.address:}")
    private String registryAddress;

    @Override
    public void process(ProcessContent content) throws BizException {
        // 检查配置是否正确
        processConfUtil.checkConf(content, new String[]{DubboConsumerConstant.Conf.INTERFACENAME});
        // 接口版本
        Object versionObj = content.getStepConf().get(DubboConsumerConstant.Conf.VERSION);
        // Stays null when the version entry is absent or blank, so getGenericService leaves the
        // reference without a version.
        String version = null;
        // 判断version是否合法
        if(versionObj != null && StringUtil.isNotBlank(versionObj.toString())) {
            // 读取版本参数
            version = ProcessCheckUtil.getParam(content, DubboConsumerConstant.Conf.VERSION);
        }
        // 接口名
        String interfaceName = ProcessCheckUtil.getParam(content, DubboConsumerConstant.Conf.INTERFACENAME);
        // 方法名
        String method = ProcessCheckUtil.getParam(content, DubboConsumerConstant.Conf.METHOD);
        // 协议
        String protocol = ProcessCheckUtil.getParam(content, DubboConsumerConstant.Conf.PROTOCOL);
        // 附加信息
        Object additionalInformation = content.getStepConf().get(DubboConsumerConstant.Conf.ADDITIONAL_INFORMATION);
        // 根据配置 创建service
        GenericService genericService= getGenericService(version, interfaceName, additionalInformation, content, protocol);
        // 方法参数
        Object[] argsArr = null;
        // 参数类型
        String[] parameterTypesArr = null;
        // 获取低代码配置
        String lowcodeProjectId = variableUtil.calVarInConf(content, "lowcodeProjectId");
        String lowcodeModule = variableUtil.calVarInConf(content, "lowcodeModule");
        Map args = new LinkedHashMap<>();
        Map parameterTypes = new LinkedHashMap<>();

        // Low-code mode needs both values. It sends exactly three arguments: projectId, code, and
        // the configured args serialized as one JSON string. It leaves parameterTypes empty, so
        // the type array stays null. A non-numeric project id makes Long.valueOf throw
        // NumberFormatException. For example, id 12 and module order give argsArr [12L, "order",
        // "{...}"].
        if(StringUtil.isNotBlank(lowcodeProjectId) && StringUtil.isNotBlank(lowcodeModule)) {
            args.put("projectId", Long.valueOf(lowcodeProjectId));
            args.put("code", lowcodeModule);
            args.put("params", JSONObject.toJSONString(inputUtil.getHandleObject(content,DubboConsumerConstant.Conf.ARGS)));
        }else {
            // 方法参数
            args.putAll(inputUtil.getHandleObject(content,DubboConsumerConstant.Conf.ARGS));
            // 参数类型
            parameterTypes.putAll(inputUtil.getHandleObject(content,DubboConsumerConstant.Conf.PARAMETERTYPES));
        }

        // Empty maps leave the arrays null. LinkedHashMap keeps configuration order, so the n-th
        // value of args pairs with the n-th parameter type.
        if(args.size() > 0) {
            argsArr = args.values().toArray();
        }
        if(parameterTypes.size() > 0) {
            // Every parameter type value must be a String; any other type makes toArray throw
            // ArrayStoreException.
            parameterTypesArr = (String[])parameterTypes.values().toArray(new String[parameterTypes.size()]);
        }
        // 调用dubbox的接口
        Object result = genericService.$invoke(method, parameterTypesArr, argsArr);
        // 向流程上下文种写回数据
        outputUtil.putData(content, result);
    }

    @Override
    public String getName() {
        // 当前process名称
        return "dubboxConsumer";
    }

    /**
     * 根据配置 构建GenericService
     */
    private GenericService getGenericService(String version, String interfaceName, Object additionalInformations,
                                             ProcessContent content, String protocol) {
        // A fresh ReferenceConfig is built on each call. When the cache already holds an entry for
        // its key, the cached proxy is returned and this timeout, registry and protocol setup has
        // no effect.
        ReferenceConfig<GenericService> reference = new ReferenceConfig<GenericService>();
        // 设置 application  配置
        reference.setApplication(lorrorixDubboConsumerConfig);
        // 设置版本信息
        if(StringUtil.isNotBlank(version)) {
            reference.setVersion(version);
        }
        // 设置接口名
        reference.setInterface(interfaceName);
        // 设置注册中心地址
        RegistryConfig registry = new RegistryConfig();
        registry.setAddress(registryAddress);
        if(additionalInformations != null) {
            // Serializing and reparsing turns whatever object the configuration holds into a
            // JSONArray. Each element must be an object with key and val fields, or the cast below
            // throws ClassCastException.
            JSONArray additionalInformationArr= JSONArray.parseArray(JSON.toJSONString(additionalInformations));
            if(CollectionUtils.isNotEmpty(additionalInformationArr)) {
                for(Object obj : additionalInformationArr) {
                    JSONObject object = (JSONObject) obj;
                    String key = object.getString("key");
                    String val = object.getString("val");
                    // Both key and value are resolved against the process content before being
                    // attached. The attachments sit on the current thread's RpcContext, which is
                    // how they reach the $invoke made afterwards in process.
                    key=variableUtil.calVar(content, key);
                    val=variableUtil.calVar(content, val);
                    // 附加信息 放入RPC上下文中
                    RpcContext.getContext().setAttachment(key, val);
                }
            }
        }
        // 设置调用超时
        reference.setTimeout(3000);
        // 设置泛化调用
        reference.setGeneric(true);
        // 设置协议
        reference.setProtocol(protocol);
        // 设置注册中心
        reference.setRegistry(registry);
        // 获取缓存（按协议分开，同一接口与版本的不同协议不共用引用）
        ReferenceConfigCache cache = ReferenceConfigCache.getCache(ReferenceConfigCache.DEFAULT_NAME + protocol);
        // 获取GenericService
        return cache.get(reference);
    }

}
