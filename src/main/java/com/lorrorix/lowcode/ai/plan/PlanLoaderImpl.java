/*
 * Loads execution plans from the lowcode_ai_plan_template table through DbClient and turns a row's
 * stored plan JSON into a Plan with Jackson. Three single-row lookups (by numeric id or template
 * code, by tool name, and by code) each build a where entity. Each passes the row it finds to
 * parsePlanFromDbEntity, which rejects disabled rows and fills unset plan fields from the row.
 * selectAllPublished instead maps every matching row to a PlanTemplateEntity. Conditions use
 * snake_case column names, while row values are read back with camelCase keys such as planJson.
 */
package com.lorrorix.lowcode.ai.plan;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.common.domain.ResultCode;
import com.lorrorix.common.exception.BizException;
import com.lorrorix.lowcode.ai.enums.PublishStatus;
import com.lorrorix.lowcode.ai.model.Plan;
import com.lorrorix.lowcode.ai.plan.entity.PlanTemplateEntity;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixEntityHandler;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixListHandler;
import com.lorrorix.lowcodedb.newdb.sql.Condition;
import com.lorrorix.lowcodedb.newdb.sql.ConditionGroup;
import com.lorrorix.lowcodedb.newdb.sql.Direction;
import com.lorrorix.lowcodedb.newdb.sql.LogicalOperator;
import com.lorrorix.lowcodedb.newdb.sql.Order;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlanLoaderImpl implements PlanLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanLoaderImpl.class);

    /**
     * Jackson mapper, used only to read planJson into a Plan.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public Plan loadLatestPlan(String planTemplateCode) {
        LOGGER.debug("Loading latest plan for template code: {}", planTemplateCode);

        // The input may be either a numeric id or a template code. Only strings of 1 to 18 digits
        // are compared with id; these always fit in a long, so Long.valueOf cannot overflow.
        // Anything else becomes -1L, so only the code test can match. For "12345", both id 12345
        // and code "12345" are tried; for "tpl_a", only the code is tried. A null input fails at
        // matches with a NullPointerException, which the last catch wraps.
        try {
            // 查询 id 或 plan_template_code 与 planTemplateCode 相同且有效的记录
            DbEntity where = DbEntity.create("lowcode_ai_plan_template");
            // id 为 bigint：只有数字才与 id 比较（PostgreSQL 不能将 bigint 与字符串比较）
            Condition idCondition = new Condition("lowcode_ai_plan_template.id","=",
                    planTemplateCode.matches("\\d{1,18}") ? Long.valueOf(planTemplateCode) : -1L);
            Condition codeCondition = new Condition("lowcode_ai_plan_template.plan_template_code","=",planTemplateCode);
            Condition validCondition = new Condition("lowcode_ai_plan_template.valid","=",0);

            // The OR links join the id and code tests inside the group, and the AND links attach
            // the group and the valid = 0 filter. So a row matches when either key fits and valid
            // is 0, whatever its publish status.
            idCondition.setLinkOperator(LogicalOperator.OR);
            codeCondition.setLinkOperator(LogicalOperator.OR);
            ConditionGroup conditionGroup = new ConditionGroup();
            conditionGroup.addConditions(idCondition, codeCondition);
            conditionGroup.setLinkOperator(LogicalOperator.AND);
            validCondition.setLinkOperator(LogicalOperator.AND);
            where.set("lowcode_ai_plan_template.id",conditionGroup);
            where.set("lowcode_ai_plan_template.valid",validCondition);
            DbEntity result = DbClient.use().find(where, LorrorixEntityHandler.create(), null, null);

            // An empty entity is treated like a missing row, so callers get null rather than an
            // exception.
            if (result == null || result.isEmpty()) {
                LOGGER.warn("No plan template found for code: {}", planTemplateCode);
                return null;
            }
            // The caller's input, not the row's stored code, becomes the plan's template id. A
            // lookup by "12345" therefore yields a plan whose template id is "12345".
            return parsePlanFromDbEntity(result, planTemplateCode);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error parsing plan JSON for template code: {}", planTemplateCode, e);
            throw new RuntimeException("Error parsing plan JSON", e);
        } catch (BizException | SQLException e) {
            // This branch also catches the BizException that parsePlanFromDbEntity throws for a
            // disabled template. Callers therefore see a RuntimeException whose cause carries the
            // disabled message.
            LOGGER.error("Database error loading plan for template code: {}", planTemplateCode, e);
            throw new RuntimeException("Database error loading plan", e);
        } catch (RuntimeException e) {
            // Runtime failures are rewrapped too, so every exception leaving this method is a
            // RuntimeException with the original failure as its cause.
            LOGGER.error("Error loading plan for template code: {}", planTemplateCode, e);
            throw new RuntimeException("Error loading plan", e);
        }
    }

    @Override
    public Plan loadPlanByToolName(String toolName) {
        LOGGER.debug("Loading plan for tool name: {}", toolName);

        try {
            // Filters on published status, tool name and valid = 0 without a table prefix, so
            // unpublished rows are excluded here.
            DbEntity where = DbEntity.create("lowcode_ai_plan_template");
            where.set("publish_status",PublishStatus.PUBLISHED.getCode());
            where.set("tool_name",toolName);
            where.set("valid",0);
            // 使用 LorrorixEntityHandler 查询
            DbEntity result = DbClient.use().find(where, LorrorixEntityHandler.create(), null, null);

            if (result == null || result.isEmpty()) {
                LOGGER.warn("No plan template found for tool name: {}", toolName);
                return null;
            }

            // Here the row's stored plan_template_code becomes the plan's template id, read
            // through its camelCase key.
            String planTemplateCode = result.getStr("planTemplateCode");
            return parsePlanFromDbEntity(result, planTemplateCode);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error parsing plan JSON for tool name: {}", toolName, e);
            throw new RuntimeException("Error parsing plan JSON", e);
        } catch (BizException | SQLException e) {
            LOGGER.error("Database error loading plan for tool name: {}", toolName, e);
            throw new RuntimeException("Database error loading plan", e);
        } catch (RuntimeException e) {
            LOGGER.error("Error loading plan for tool name: {}", toolName, e);
            throw new RuntimeException("Error loading plan by tool name", e);
        }

    }
    @Override
    public Plan loadPlanByCode(String code) {
        LOGGER.debug("Loading plan for tool code: {}", code);

        try {
            // Uses the same code filter as loadLatestPlan plus publish status, but with no id
            // fallback. A numeric id string finds nothing unless it is also a stored code.
            DbEntity where = DbEntity.create("lowcode_ai_plan_template");
            where.set("publish_status",PublishStatus.PUBLISHED.getCode());
            where.set("plan_template_code",code);
            where.set("valid",0);
            DbEntity result = DbClient.use().find(where, LorrorixEntityHandler.create(), null, null);

            if (result == null || result.isEmpty()) {
                LOGGER.warn("No plan template found for tool code: {}", code);
                return null;
            }

            String planTemplateCode = result.getStr("planTemplateCode");
            return parsePlanFromDbEntity(result, planTemplateCode);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error parsing plan JSON for tool code: {}", code, e);
            throw new RuntimeException("Error parsing plan JSON", e);
        } catch (BizException | SQLException e) {
            LOGGER.error("Database error loading plan for tool code: {}", code, e);
            throw new RuntimeException("Database error loading plan", e);
        } catch (RuntimeException e) {
            LOGGER.error("Error loading plan for tool code: {}", code, e);
            throw new RuntimeException("Error loading plan by tool name", e);
        }

    }

    /**
     * 从数据库结果中解析 Plan 对象
     */
    private Plan parsePlanFromDbEntity(DbEntity result, String planTemplateCode) throws BizException, JsonProcessingException {
        // 检查是否禁用
        Integer isEnabled = result.getInt("isEnabled");
        // Only an explicit 0 counts as disabled; a null isEnabled lets the plan load. The thrown
        // BizException is wrapped by the callers' catch blocks.
        if (isEnabled != null && isEnabled == 0) {
            LOGGER.warn("Plan template {} is disabled", planTemplateCode);
            throw new BizException(ResultCode.CONF_ERROR, "Customize Toolbar\u2026" + 
                planTemplateCode + " is disabled", planTemplateCode);
        }

        // 获取 planJson
        String planJson = result.getStr("planJson");
        // Blank or missing JSON returns null instead of throwing, so a row that exists but has no
        // plan reaches callers as null.
        if (planJson == null || planJson.trim().isEmpty()) {
            LOGGER.warn("Plan JSON is empty for template code: {}", planTemplateCode);
            return null;
        }

        // 解析为 Plan 对象
        Plan plan = objectMapper.readValue(planJson, Plan.class);

        // 设置 planTemplateId（用于后续使用）
        plan.setPlanTemplateId(planTemplateCode);
        // The template id is always overwritten. Title, service group, version and model id keep
        // their JSON values and fall back to the row only when they are null.
        if (plan.getTitle() == null) {
            plan.setTitle(result.getStr("title"));
        }
        if (plan.getServiceGroup() == null) {
            plan.setServiceGroup(result.getStr("serviceGroup"));
        }
        if (plan.getVersion() == null) {
            // The numeric version column is turned into a string, so 3 becomes "3"; a null column
            // leaves the version null.
            Long version = result.getLong("version");
            plan.setVersion(version != null ? String.valueOf(version) : null);
        }
        if (plan.getModelId() == null) {
            plan.setModelId(result.getLong("modelId"));
        }
        // The project id always comes from the row, replacing any value read from the JSON.
        plan.setProjectId(result.getLong("projectId"));

        LOGGER.debug("Successfully loaded plan for template code: {} (version: {})", 
            planTemplateCode, result.getLong("version"));

        return plan;
    }

    @Override
    public List<PlanTemplateEntity> selectAllPublished(Long projectId) {
        LOGGER.debug("Loading all published plan templates");

        try {
            DbEntity where = DbEntity.create("lowcode_ai_plan_template");
            where.set("publish_status",PublishStatus.PUBLISHED.getCode());
            where.set("project_id",projectId);
            where.set("valid",0);
            // Rows are sorted by package id, then by tool name, both descending, in the order the
            // Order array lists them.
            Order packageIdOrder = new Order("lowcode_ai_plan_template.package_id", Direction.DESC);
            Order toolNameOrder = new Order("lowcode_ai_plan_template.tool_name", Direction.DESC);
            List<DbEntity> results = DbClient.use().find(where, LorrorixListHandler.create(), new Order[]{packageIdOrder,toolNameOrder}, null);
            if (results == null || results.isEmpty()) {
                LOGGER.debug("No published plan templates found");
                // List.of gives an immutable empty list, so callers must not add to the result.
                return List.of();
            }
            // 将 DbEntity 转换为 PlanTemplateEntity
            return results.stream()
                    .map(this::entityToPlanTemplate)
                    .collect(Collectors.toList());
        } catch (BizException | SQLException e) {
            // No JSON is parsed here, so only database and runtime failures are caught; planJson
            // is copied as raw text.
            LOGGER.error("Database error loading published plan templates", e);
            throw new RuntimeException("Database error loading published plan templates", e);
        } catch (RuntimeException e) {
            LOGGER.error("Error loading published plan templates", e);
            throw new RuntimeException("Error loading published plan templates", e);
        }
    }

    /**
     * DbEntity 转换为 PlanTemplateEntity
     */
    private PlanTemplateEntity entityToPlanTemplate(DbEntity entity) {
        // Copies each column through its camelCase key. publishStatus is read as a string, and
        // planJson stays unparsed.
        PlanTemplateEntity template = new PlanTemplateEntity();
        template.setId(entity.getLong("id"));
        template.setPlanTemplateCode(entity.getStr("planTemplateCode"));
        template.setTitle(entity.getStr("title"));
        template.setPackageId(entity.getLong("packageId"));
        template.setToolName(entity.getStr("toolName"));
        template.setPublishStatus(entity.getStr("publishStatus"));
        template.setPlanJson(entity.getStr("planJson"));
        template.setVersion(entity.getLong("version"));
        template.setModelId(entity.getLong("modelId"));
        template.setIsEnabled(entity.getInt("isEnabled"));

        // 处理创建时间和更新时间
        Date createdAt = entity.getDate("createdAt");
        // Dates are converted with the JVM default time zone, so the same instant can give a
        // different LocalDateTime on hosts in other zones. A null date leaves the field unset.
        if (createdAt != null) {
            LocalDateTime localDateTime = createdAt.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            template.setCreatedAt(localDateTime);
        }

        Date updatedAt = entity.getDate("updatedAt");
        if (updatedAt != null) {
            LocalDateTime localDateTime = updatedAt.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            template.setUpdatedAt(localDateTime);
        }

        return template;
    }
}
