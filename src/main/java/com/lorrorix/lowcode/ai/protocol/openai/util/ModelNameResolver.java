/*
 * Picks the model name for a request by trying three sources in turn: a step's own model name, the
 * plan's model ID, and the service's default model, each looked up through AiModelConfigService.
 * When a lookup finds nothing, it logs a warning and falls through to the next source. It throws
 * IllegalStateException only when the default lookup also returns null. A name is returned only
 * when a config entity was found, and it is the entity's name. The two-argument overload passes a
 * null step, and resolveModelNameById runs the ID and default steps from a bare ID.
 */
package com.lorrorix.lowcode.ai.protocol.openai.util;

import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.model.Step;
import com.lorrorix.lowcode.ai.plan.entity.AiModelConfigEntity;
import com.lorrorix.lowcode.ai.plan.service.AiModelConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模型名称解析工具类
 * 
 * 职责：
 * - 从 Step 配置中解析模型名称
 * - 从 Plan 配置中解析模型名称
 * - 回退到默认模型配置
 * - 统一的错误处理
 */
public class ModelNameResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelNameResolver.class);

    /**
     * 解析模型名称
     * 
     * 优先级：
     * 1. Step.modelName（如果存在）
     * 2. Plan.modelId（如果存在）
     * 3. DefaultModelConfig（默认模型配置）
     * 4. 抛出异常
     * 
     * @param step 当前执行的步骤（可能为 null）
     * @param plan Plan 对象（可能为 null）
     * @param aiModelConfigService 模型配置服务
     * @return 模型名称
     * @throws IllegalStateException 如果找不到任何模型配置
     */
    public static String resolveModelName(Step step, Plan plan, AiModelConfigService aiModelConfigService) {
        // 优先使用 Step 中直接配置的模型（可选）
        if (step != null && step.getModelName() != null && !step.getModelName().trim().isEmpty()) {
            // The name is trimmed before the lookup, so " gpt " is looked up as "gpt". Because of
            // the blank check above, a name made only of spaces skips this step.
            String stepModelName = step.getModelName().trim();
            LOGGER.debug("Using model from step configuration: {}", stepModelName);
            
            // 验证模型是否存在
            AiModelConfigEntity modelConfig = aiModelConfigService.getModelConfigByName(stepModelName);
            if (modelConfig != null) {
                // Returns the name stored in the found entity, not the trimmed step input.
                return modelConfig.getModelName();
            }
            LOGGER.warn("Step model name '{}' not found in database, falling back to plan/default model", stepModelName);
        }

        // 回退到 Plan 中配置的模型
        if (plan != null && plan.getModelId() != null) {
            // A null plan or null modelId skips this lookup. A non-null ID with no matching record
            // only warns and falls through.
            AiModelConfigEntity modelConfig = aiModelConfigService.getModelConfigById(plan.getModelId());
            if (modelConfig != null) {
                LOGGER.debug("Using model from plan configuration: {} (id: {})", 
                        modelConfig.getModelName(), plan.getModelId());
                return modelConfig.getModelName();
            }
            LOGGER.warn("Plan modelId {} not found in database, falling back to default model", plan.getModelId());
        }

        // 最后使用默认模型配置
        AiModelConfigEntity defaultModel = aiModelConfigService.getDefaultModelConfig();
        // The default is reached on every path that has not returned yet, including when both step
        // and plan are null.
        if (defaultModel != null) {
            LOGGER.debug("Using default model: {}", defaultModel.getModelName());
            return defaultModel.getModelName();
        }

        // 如果仍然找不到模型配置，抛出异常
        String errorMsg = "No model configuration found. Please configure at least one model with is_default=1 in lowcode_ai_models table.";
        LOGGER.error(errorMsg);
        // Nothing here catches this, so callers get the exception when no model is found.
        throw new IllegalStateException(errorMsg);
    }

    /**
     * 解析模型名称（简化版，不依赖 Step）
     * 
     * 优先级：
     * 1. Plan.modelId（如果存在）
     * 2. DefaultModelConfig（默认模型配置）
     * 3. 抛出异常
     * 
     * @param plan Plan 对象（可能为 null）
     * @param aiModelConfigService 模型配置服务
     * @return 模型名称
     * @throws IllegalStateException 如果找不到任何模型配置
     */
    public static String resolveModelName(Plan plan, AiModelConfigService aiModelConfigService) {
        // With a null step the first branch is skipped, so resolution goes plan ID, then default.
        return resolveModelName(null, plan, aiModelConfigService);
    }

    /**
     * 根据模型ID解析模型名称
     * 
     * @param modelId 模型ID（可能为 null）
     * @param aiModelConfigService 模型配置服务
     * @return 模型名称
     * @throws IllegalStateException 如果找不到默认模型配置
     */
    public static String resolveModelNameById(Long modelId, AiModelConfigService aiModelConfigService) {
        // 优先使用指定的模型ID
        if (modelId != null) {
            // Same as the plan branch of resolveModelName, but it starts from an explicit ID and
            // has no step stage.
            AiModelConfigEntity modelConfig = aiModelConfigService.getModelConfigById(modelId);
            if (modelConfig != null) {
                LOGGER.debug("Using model by id: {} (name: {})", modelId, modelConfig.getModelName());
                return modelConfig.getModelName();
            }
            LOGGER.warn("Model id {} not found in database, falling back to default model", modelId);
        }

        // 使用默认模型
        AiModelConfigEntity defaultModel = aiModelConfigService.getDefaultModelConfig();
        if (defaultModel != null) {
            LOGGER.debug("Using default model: {}", defaultModel.getModelName());
            return defaultModel.getModelName();
        }

        // 如果仍然找不到模型配置，抛出异常
        String errorMsg = "No model configuration found. Please configure at least one model with is_default=1 in lowcode_ai_models table.";
        LOGGER.error(errorMsg);
        throw new IllegalStateException(errorMsg);
    }
}
