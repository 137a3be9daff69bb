/*
 * Spring AOP around-advice that, once the context has refreshed and a project id is configured,
 * looks up an enabled edited version for each matched public method and runs that version through
 * the modularity manager instead of the original body. The method key is the concrete target class
 * name, then '#', then a signature built from the method name and parameter types. The runtime
 * binding service resolves that key to an edit-version entity or null. On null, a missing project
 * id, or before startup, the call goes on to the original method. Otherwise the edited version
 * receives the call's arguments keyed by parameter name plus three underscore-prefixed metadata
 * entries, and its data becomes the return value.
 */
package com.lorrorix.visualization.aop;

import com.lorrorix.lowcode.domain.ModularityResult;
import com.lorrorix.lowcode.iutil.IModularityManager;
import com.lorrorix.visualization.entity.LowcodeCodeVisualEditVersionEntity;
import com.lorrorix.visualization.parser.MethodSignatureUtil;
import com.lorrorix.visualization.service.LowcodeCodeVisualRuntimeBindingService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 方法级低代码执行引擎 — 核心 AOP 切面。
 * <p>
 * 执行逻辑：
 * <ul>
 *   <li>未开启拦截配置：不切面 → 原始方法</li>
 *   <li>开启拦截配置：查 runtime_binding 是否启用，
 *       有则执行修改版本，无则降级执行原始方法</li>
 * </ul>
 */
@Aspect
@Component
@ConditionalOnProperty(prefix = "lorrorix.visualization.intercept", name = "enabled", havingValue = "true")
public class MethodReplaceInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MethodReplaceInterceptor.class);

    @Autowired
    private LowcodeCodeVisualRuntimeBindingService runtimeBindingService;

    @Autowired
    @Lazy
    private IModularityManager modularityManager;

    @Autowired
    private VisualizationInterceptProperties properties;

    /** 容器启动完成前不拦截：其间的调用（如 @Bean 方法）不能查还未建好的表 */
    private volatile boolean started;

    /**
     * Only ever sets the flag to true, so once the first refresh has fired, interception stays on.
     */
    @EventListener(ContextRefreshedEvent.class)
    public void onStarted() {
        started = true;
    }

    /**
     * Matches public methods in com.lorrorix packages except this module's own packages, Spring
     * and MyBatis classes; excluding the visualization packages keeps calls to the binding service
     * itself out of this advice.
     */
    @Around("execution(public * *(..)) && !within(com.lorrorix.visualization..*) && !within(org.springframework..*) && !within(org.mybatis..*) && within(com.lorrorix..*)")
    public Object intercept(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature ms = (MethodSignature) pjp.getSignature();
        Method method = ms.getMethod();
        // Uses the runtime target class, not the declaring class, so an inherited method is keyed
        // under the subclass name.
        String fullClassName = pjp.getTarget().getClass().getName();
        String methodSig = MethodSignatureUtil.buildSignature(
                method.getName(), method.getParameterTypes());
        String methodKey = fullClassName + "#" + methodSig;

        Long projectId = properties.getProjectId();
        // The key is built before this check, but it is only used after it; both conditions fall
        // back to the original method.
        if (projectId == null || !started) {
            return pjp.proceed();
        }

        LowcodeCodeVisualEditVersionEntity enabled = runtimeBindingService.getEnabled(projectId, methodKey);
        if (enabled == null) {
            return pjp.proceed();
        }

        log.debug("Intercepting method {} → editVersion={}", methodKey, enabled.getEditedVersion());

        Map<String, Object> params = buildParams(pjp, ms, enabled);

        ModularityResult result = modularityManager.executionModule(
                projectId, enabled.getEditedVersion(), params);

        // A failed execution is thrown as an error; it does not fall back to the original method.
        if (!result.isSuccess()) {
            throw new RuntimeException("Edit version execution failed for "
                    + methodKey + ": " + result.getMsg());
        }

        return result.getData();
    }

    private Map<String, Object> buildParams(ProceedingJoinPoint pjp, MethodSignature ms,
                                            LowcodeCodeVisualEditVersionEntity version) {
        Map<String, Object> params = new HashMap<>();
        String[] names = ms.getParameterNames();
        Object[] args = pjp.getArgs();
        // If the signature yields no parameter names, only the three metadata entries are passed.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                params.put(names[i], args[i]);
            }
        }
        // Metadata is put after the arguments, so it overwrites any parameter with the same name.
        params.put("_methodKey", version.getMethodKey());
        params.put("_editedVersion", version.getEditedVersion());
        params.put("_projectId", properties.getProjectId());
        return params;
    }
}
