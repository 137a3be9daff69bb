package com.lorrorix.lowcode.ai.plan;

import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.plan.entity.PlanTemplateEntity;

import java.util.List;

/**
 * Plan加载器接口
 * 用于根据 planTemplateId 加载执行计划
 */
public interface PlanLoader {

    /**
     * 加载执行计划
     * 支持同时根据版本ID和计划模版code查询有效数据
     * 
     * @param planTemplateCode 计划模版code 或者 版本ID，不能为空
     * @return Plan对象，如果查询无结果返回null
     */
    Plan loadLatestPlan(String planTemplateCode);

    /**
     * 根据工具名称加载已发布的执行计划
     * 
     * @param toolName 工具名称，不能为空
     * @return Plan对象，如果查询无结果返回null
     */
    Plan loadPlanByToolName(String toolName);
    /**
     * 根据计划模版code加载已发布的执行计划
     *
     * @param code 计划模版code，不能为空
     * @return Plan对象，如果查询无结果返回null
     */
    Plan loadPlanByCode(String code);

    /**
     * Returns published templates for one project as entities, not as built Plan objects like the
     * loaders above.
     */
    List<PlanTemplateEntity> selectAllPublished(Long projectId);
}
