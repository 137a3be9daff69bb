/*
 * Drives DbClient against a core_test_plan table that is dropped and recreated inside the test:
 * three inserts, a find with an OR group joined by AND, a page, and an update. Read values are
 * checked under both the snake_case column name and its camelCase form.
 */
package com.lorrorix.lowcodedb.newdb;

import com.lorrorix.lowcodedb.newdb.handler.LorrorixListHandler;
import com.lorrorix.lowcodedb.newdb.sql.Condition;
import com.lorrorix.lowcodedb.newdb.sql.ConditionGroup;
import com.lorrorix.lowcodedb.newdb.sql.Direction;
import com.lorrorix.lowcodedb.newdb.sql.LogicalOperator;
import com.lorrorix.lowcodedb.newdb.sql.Order;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

@SpringBootTest
class DbClientTest {

    private static final String TABLE = "core_test_plan";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void insertFindPageUpdateWithBothKeySpellings() throws Exception {
        // Recreating the table gives fresh ids and counts; valid defaults to 0 and gmt_create to
        // now().
        jdbcTemplate.execute("drop table if exists " + TABLE);
        jdbcTemplate.execute("create table " + TABLE + " (id bigserial primary key, project_id bigint, plan_code varchar(32),"
                + " package_id int, valid int not null default 0, gmt_create timestamp not null default now())");
        DbClient db = DbClient.use();
        String[] codes = {"a", "b", "c"};
        // package_id takes 0, 1 and 2, which the descending sort below relies on.
        for (int i = 0; i < codes.length; i++) {
            // null 值字段不插入，使用默认值
            assertEquals(1, db.insert(DbEntity.create(TABLE).set("project_id", 7L).set("plan_code", codes[i])
                    .set("package_id", i).set("valid", null)));
        }

        // The where entity holds (plan_code = 'a' OR plan_code = 'c') AND valid = 0, keyed by
        // qualified column names.
        DbEntity where = DbEntity.create(TABLE);
        Condition a = new Condition(TABLE + ".plan_code", "=", "a");
        Condition c = new Condition(TABLE + ".plan_code", "=", "c");
        // OR on both members joins them inside the group; the group's own AND links it to the
        // valid condition.
        a.setLinkOperator(LogicalOperator.OR);
        c.setLinkOperator(LogicalOperator.OR);
        ConditionGroup group = new ConditionGroup();
        group.addConditions(a, c);
        group.setLinkOperator(LogicalOperator.AND);
        Condition valid = new Condition(TABLE + ".valid", "=", 0);
        valid.setLinkOperator(LogicalOperator.AND);
        where.set(TABLE + ".plan_code", group).set(TABLE + ".valid", valid);
        // Sorting by package_id descending puts 'c' (2) before 'a' (0); the final argument is
        // null.
        List<DbEntity> rows = db.find(where, LorrorixListHandler.create(), new Order[]{new Order(TABLE + ".package_id", Direction.DESC)}, null);
        assertEquals(2, rows.size());
        assertEquals("c", rows.get(0).getStr("planCode"));
        assertEquals("a", rows.get(1).getStr("plan_code"));
        assertEquals(7L, rows.get(0).getLong("projectId"));
        assertEquals(7L, rows.get(0).getLong("project_id"));
        assertInstanceOf(Date.class, rows.get(0).getDate("gmtCreate"));

        // Three rows have valid 0; at two per page that gives total 3 and two pages, and the page
        // returned holds one row.
        PageResult<DbEntity> page = db.page(DbEntity.create(TABLE).set("valid", 0), 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getTotalPage());
        assertEquals(1, page.size());

        // The first entity holds the new values and the second the match, so only row 'b' changes
        // and 1 is returned.
        assertEquals(1, db.update(DbEntity.create(TABLE).set("valid", 1), DbEntity.create(TABLE).set("plan_code", "b")));
        // After 'b' moved to valid 1, only 'a' and 'c' still match.
        assertEquals(2, db.find(null, DbEntity.create(TABLE).set("valid", 0)).size());
    }
}
