/*
 * Checks that the Spring startup created the core module table and the test table and registered
 * the built-in module coreTestGreet. It then calls initCoreTable and afterSingletonsInstantiated
 * by hand and confirms that the row counts in both tables stay the same, so a second run neither
 * recreates the tables nor drops rows.
 */
package com.lorrorix.lowcode.baseModule;

import com.lorrorix.lowcode.baseModule.manager.BaseModuleUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class BaseModuleUtilTest {

    @Autowired
    private BaseModuleUtil baseModuleUtil;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void startupCreatesTablesOnceRunsInitBaseAndCollectsModules() {
        // 启动时已建表（core_test_item 由测试的 InitBase 建）并收集内置模块
        assertTrue(baseModuleUtil.isExistTable("lowcode_base_module"));
        assertTrue(baseModuleUtil.isExistTable("core_test_item"));
        assertNotNull(baseModuleUtil.getBaseModule("coreTestGreet"));
        // These marker rows make a recreated table visible, because the counts taken next would
        // fall if either table were dropped and built again.
        jdbcTemplate.update("insert into core_test_item (name) values ('kept')");
        jdbcTemplate.update("insert into lowcode_base_module (project_id, module_code) values (9002, 'kept')");
        Integer items = jdbcTemplate.queryForObject("select count(*) from core_test_item", Integer.class);
        Integer modules = jdbcTemplate.queryForObject("select count(*) from lowcode_base_module", Integer.class);

        // 再次启动：不重建表，已有数据不变
        baseModuleUtil.initCoreTable();
        baseModuleUtil.afterSingletonsInstantiated();
        assertEquals(items, jdbcTemplate.queryForObject("select count(*) from core_test_item", Integer.class));
        assertEquals(modules, jdbcTemplate.queryForObject("select count(*) from lowcode_base_module", Integer.class));
        // Only the module marker under project 9002 is removed, so later tests that read
        // lowcode_base_module see no extra row for that project; the core_test_item row stays.
        jdbcTemplate.update("delete from lowcode_base_module where project_id = 9002");
    }
}
