/*
 * Runs once when Spring has finished injecting this bean, as an InitializingBean. It first makes
 * sure each of the six code-visualization tables exists, then adds newer columns by running a
 * fixed list of ALTER TABLE statements. Table creation goes through BaseModuleUtil, which checks
 * for the table and creates it only when it is absent. A failure on one table is logged, and the
 * loop moves on to the next. Each ALTER runs on a freshly obtained connection, and any exception
 * counts as skipped, so a column that already exists stops neither the remaining statements nor
 * startup.
 */
package com.lorrorix.visualization.config;

import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;
import com.lorrorix.lowcodedb.newdb.DbClient;

import java.sql.Connection;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 代码可视化数据库初始化器。
 * <p>
 * Spring 容器启动时自动检查并创建 6 张代码可视化表 + 新增字段，已存在则跳过。
 */
@Component
public class CodeVisualizationDatabaseInitializer implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(CodeVisualizationDatabaseInitializer.class);

    /**
     * Tables are created in this array order; the ALTER statements below touch only graph_store,
     * edit_version and method_index.
     */
    private static final String[] TABLE_NAMES = {
            "lowcode_code_visual_parse_task",
            "lowcode_code_visual_method_index",
            "lowcode_code_visual_graph_store",
            "lowcode_code_visual_edit_version",
            "lowcode_code_visual_warning_log",
            "lowcode_code_visual_write_back_record"
    };

    /** 每个 ALTER 独立执行，已存在的列会抛异常被跳过 */
    private static final String[] ALTER_STATEMENTS = {
            "ALTER TABLE lowcode_code_visual_graph_store ADD COLUMN paradigm_level varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_graph_store ADD COLUMN code_layer varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_graph_store ADD COLUMN process_conf_json text NULL",
            "ALTER TABLE lowcode_code_visual_graph_store ADD COLUMN component_summary varchar(512) NULL",
            "ALTER TABLE lowcode_code_visual_graph_store ADD COLUMN service_method_key text NULL",
            "ALTER TABLE lowcode_code_visual_edit_version ADD COLUMN paradigm_level varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_edit_version ADD COLUMN write_back_status varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_edit_version ADD COLUMN write_back_file_path varchar(1024) NULL",
            "ALTER TABLE lowcode_code_visual_edit_version ADD COLUMN write_back_time datetime NULL",
            "ALTER TABLE lowcode_code_visual_method_index ADD COLUMN paradigm_level varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_method_index ADD COLUMN code_layer varchar(32) NULL",
            "ALTER TABLE lowcode_code_visual_method_index ADD COLUMN component_types varchar(512) NULL",
            "ALTER TABLE lowcode_code_visual_method_index ADD COLUMN method_javadoc varchar(1024) NULL"
    };

    @Autowired
    private BaseModuleUtil baseModuleUtil;

    @Override
    public void afterPropertiesSet() {
        log.info("[CodeVisualization] Starting database initialization...");
        // Order matters: the ALTER statements reference these tables, so running them first on an
        // empty schema would make every statement fail and be counted as skipped.
        initTables();
        applyAlterStatements();
        log.info("[CodeVisualization] Database initialization completed");
    }

    private void initTables() {
        int created = 0;
        int skipped = 0;
        for (String tableName : TABLE_NAMES) {
            try {
                // An existing table is never recreated, so running this again against a complete
                // schema only increments skipped.
                if (!baseModuleUtil.isExistTable(tableName)) {
                    baseModuleUtil.initBaseTable(tableName);
                    created++;
                    log.info("[CodeVisualization] Table {} created successfully", tableName);
                } else {
                    skipped++;
                    log.debug("[CodeVisualization] Table {} already exists, skipped", tableName);
                }
            } catch (Exception e) {
                // The exception is swallowed so that one table cannot abort startup or the rest of
                // the loop; in that case created plus skipped adds up to fewer than six.
                log.error("[CodeVisualization] Failed to initialize table {}, please create manually", tableName, e);
            }
        }
        log.info("[CodeVisualization] Table creation: {} created, {} skipped", created, skipped);
    }

    private void applyAlterStatements() {
        int applied = 0;
        int skipped = 0;
        for (String sql : ALTER_STATEMENTS) {
            try {
                // Each statement gets its own DbClient connection, which is closed in the finally
                // block even when executeUpdate throws.
                DbClient db = DbClient.use();
                Connection conn = db.getConnection();
                try {
                    try (Statement stmt = conn.createStatement()) {
                        stmt.executeUpdate(sql);
                    }
                    applied++;
                    log.debug("[CodeVisualization] ALTER applied: {}", sql);
                } finally {
                    conn.close();
                }
            } catch (Exception e) {
                // Every failure lands here, not only a duplicate column: a missing table or a
                // connection error is also counted as skipped and logged only at debug level.
                skipped++;
                log.debug("[CodeVisualization] ALTER skipped (column may already exist): {}", sql);
            }
        }
        log.info("[CodeVisualization] Schema migration: {} applied, {} skipped", applied, skipped);
    }
}
