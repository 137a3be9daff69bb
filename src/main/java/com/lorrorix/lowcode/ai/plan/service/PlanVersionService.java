/*
 * Writes plan versions and keeps each template row's plan content in step with them. createVersion
 * inserts a version row, then stores that version number and its JSON on the template row.
 * updateVersion rewrites an existing version row and copies the JSON to the template only if the
 * template currently holds that same version. Each method runs in its own Spring transaction, and
 * any exception is logged, wrapped in a RuntimeException and rethrown, which marks the transaction
 * for rollback.
 */
package com.lorrorix.lowcode.ai.plan.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrorix.lowcodedb.newdb.DbClient;
import com.lorrorix.lowcodedb.newdb.DbEntity;
import com.lorrorix.lowcodedb.newdb.handler.LorrorixEntityHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 方案版本管理服务
 * 负责方案版本的创建和更新
 */
@Service
public class PlanVersionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanVersionService.class);

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 创建新版本
     *
     * @param planTemplateCode 方案模板代码
     * @param version 版本号
     * @param planJson 方案JSON内容
     * @param createUser 创建人
     * @return 版本表ID
     */
    @Transactional(rollbackFor = Exception.class)
    public Long createVersion(String planTemplateCode, Long version, String planJson, Long createUser) {
        LOGGER.info("Creating new version for template: {}, version: {}", planTemplateCode, version);

        try {
            // 1. 插入版本表
            DbEntity versionEntity = DbEntity.create("lowcode_ai_plan_version");
            // These columns are written with snake_case names.
            versionEntity.set("plan_template_code", planTemplateCode);
            versionEntity.set("version", version);
            versionEntity.set("plan_json", planJson);
            versionEntity.set("create_user", createUser);
            versionEntity.set("modified_user", createUser);
            // valid is set to 0, the value the config caches query for as valid.
            versionEntity.set("valid", 0);
            DbClient.use().insert(versionEntity);
            // The returned id is whatever versionEntity holds under id after the insert, read back
            // from the same object.
            Long versionId = versionEntity.getLong("id");

            // 2. 更新模板表的方案内容
            DbEntity templateWhere = DbEntity.create("lowcode_ai_plan_template");
            // The match is on plan_template_code alone, so every template row with this code gets
            // the new JSON and version.
            templateWhere.set("plan_template_code", planTemplateCode);
            DbEntity templateUpdate = DbEntity.create("lowcode_ai_plan_template");
            templateUpdate.set("plan_json", planJson);
            templateUpdate.set("version", version);
            templateUpdate.set("modified_user", createUser);
            int updated = DbClient.use().update(templateUpdate, templateWhere);

            // If no template matches, this throws. The catch below wraps it again, so the caller
            // gets it as the cause of "Error creating plan version", and the inserted version row
            // is rolled back with it.
            if (updated == 0) {
                throw new RuntimeException("Failed to update template table for: " + planTemplateCode);
            }

            LOGGER.info("Successfully created version {} for template: {}", version, planTemplateCode);
            return versionId;

        } catch (Exception e) {
            LOGGER.error("Error creating version for template: {}", planTemplateCode, e);
            // Rethrowing instead of returning makes @Transactional(rollbackFor = Exception.class)
            // see the failure.
            throw new RuntimeException("Error creating plan version", e);
        }
    }

    /**
     * 更新版本
     *
     * @param planTemplateCode 方案模板代码
     * @param version 版本号
     * @param planJson 方案JSON内容
     * @param modifiedUser 修改人
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateVersion(String planTemplateCode, Long version, String planJson, Long modifiedUser) {
        LOGGER.info("Updating version for template: {}, version: {}", planTemplateCode, version);

        try {
            // 1. 更新版本表
            DbEntity versionWhere = DbEntity.create("lowcode_ai_plan_version");
            versionWhere.set("plan_template_code", planTemplateCode);
            // The row is found by code plus version number, so updating version 2 leaves versions
            // 1 and 3 of the same template as they were.
            versionWhere.set("version", version);
            DbEntity versionUpdate = DbEntity.create("lowcode_ai_plan_version");
            versionUpdate.set("plan_json", planJson);
            versionUpdate.set("modified_user", modifiedUser);
            int updated = DbClient.use().update(versionUpdate, versionWhere);
            // A missing version stops here, before the template is read.
            if (updated == 0) {
                throw new RuntimeException("Version not found: " + planTemplateCode + " v" + version);
            }

            // 2. 同步更新模板表（确保是同一版本才更新）
            DbEntity templateEntity = DbEntity.create("lowcode_ai_plan_template");
            templateEntity.set("plan_template_code", planTemplateCode);
            // Asks only for the template's version field.
            templateEntity.setFieldNames("version");
            // The result is a single DbEntity, which is null when no template has this code.
            DbEntity result = DbClient.use().find(templateEntity, LorrorixEntityHandler.create(), null, null);

            // Suppose the template is at version 3. Updating version 3 copies the JSON across,
            // while updating version 2 changes only the version row, so the template always shows
            // its current version's content.
            if (result != null && version.equals(result.getLong("version"))) {
                DbEntity templateUpdate = DbEntity.create("lowcode_ai_plan_template");
                templateUpdate.set("plan_json", planJson);
                templateUpdate.set("modified_user", modifiedUser);
                // templateEntity is reused as the where clause, matching by plan_template_code.
                DbClient.use().update(templateUpdate, templateEntity);
                LOGGER.info("Synced updated version to template table");
            }

            LOGGER.info("Successfully updated version {} for template: {}", version, planTemplateCode);
        } catch (Exception e) {
            LOGGER.error("Error updating version for template: {}", planTemplateCode, e);
            // Any failure, including the missing-version throw above, is wrapped and rethrown so
            // the version-row update is rolled back.
            throw new RuntimeException("Error updating plan version", e);
        }
    }
}
