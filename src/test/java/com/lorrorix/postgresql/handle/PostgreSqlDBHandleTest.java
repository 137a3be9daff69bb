/*
 * Checks the SQL built by PostgreSqlDBHandle against two small tables rebuilt before each test:
 * handle_user with four users (three in dept 1, one in dept 2) and handle_dept with 'dev' and
 * 'ops'. It covers select with conditions, IN lists, sort, paging and joins, count, inserts in
 * plain, ignore, replace and batch form, and the schema, table and column listings. Each test
 * opens a connection from DbClient.use() in try-with-resources and passes it to every handle call.
 */
package com.lorrorix.postgresql.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrorix.common.domain.DBInsert;
import com.lorrorix.common.domain.DBQuery;
import com.lorrorix.common.domain.In;
import com.lorrorix.common.domain.Page;
import com.lorrorix.lowcodedb.newdb.DbClient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest
class PostgreSqlDBHandleTest {

    @Autowired
    private PostgreSqlDBHandle handle;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void tables() {
        // Rebuilt per test so the bigserial ids restart: a=1, b=2, c=3, d=4, and rows inserted by
        // one test don't reach another.
        jdbcTemplate.execute("drop table if exists handle_user, handle_dept");
        jdbcTemplate.execute("create table handle_dept (id bigint primary key, dept_name varchar(32))");
        jdbcTemplate.execute("create table handle_user (id bigserial primary key, name varchar(32), age int, dept_id bigint)");
        jdbcTemplate.execute("insert into handle_dept values (1, 'dev'), (2, 'ops')");
        jdbcTemplate.execute("insert into handle_user (name, age, dept_id) values ('a', 20, 1), ('b', 30, 1), ('c', 40, 1), ('d', 50, 2)");
    }

    @Test
    void selectWithConditionInSortPageAndJoin() throws Exception {
        // dept_id 1 keeps a, b and c; the IN list names every age, so it narrows nothing.
        DBQuery query = new DBQuery();
        query.setTable("handle_user");
        query.setColumns("name,age");
        query.setConditionMap(new LinkedHashMap<>(Map.of("dept_id", 1)));
        query.setIn(new ArrayList<>(List.of(new In("age", Arrays.asList(20, 30, 40, 50), false))));
        // Ages sorted descending are c(40), b(30), a(20); page 1 with size 2 keeps c and b.
        query.setSort(new LinkedHashMap<>(Map.of("age", "desc")));
        query.setPage(new Page(1, 2));
        // An ordered JSONObject keeps the join keys in the order they are put.
        JSONObject join = new JSONObject(true);
        join.put("table", "handle_dept");
        join.put("joinKey", "dept_id");
        join.put("beJoinedKey", "id");
        join.put("columns", "dept_name");
        // Filters the joined table to dept_name 'dev', which every dept 1 user has.
        join.put("queryParams", new JSONObject(Map.of("dept_name", "dev")));
        query.setJoin(new JSONArray(List.of(join)));
        try (Connection con = DbClient.use().getConnection()) {
            List<JSONObject> rows = handle.select(con, query);
            assertEquals(2, rows.size());
            assertEquals("c", rows.get(0).getString("name"));
            // Joined columns are returned under the joined table name, an underscore, then the
            // column name.
            assertEquals("dev", rows.get(0).getString("handle_dept_dept_name"));
            assertEquals("b", rows.get(1).getString("name"));
        }
    }

    @Test
    void emptyInListMatchesNothingUnlessFiltered() throws Exception {
        try (Connection con = DbClient.use().getConnection()) {
            DBQuery query = new DBQuery();
            query.setTable("handle_user");
            query.setConditionMap(new LinkedHashMap<>(Map.of("dept_id", 1)));
            // An unfiltered empty list for id matches nothing, so the whole query returns 0 even
            // though ages 20 and 30 match a and b.
            query.setIn(List.of(new In("id", Collections.emptyList(), false), new In("age", List.of(20, 30), false)));
            assertEquals(0, handle.select(con, query).size());
            query = new DBQuery();
            query.setTable("handle_user");
            query.setIn(List.of(new In("age", List.of(20, 30), false)));
            // Ages 20 and 30 give a and b, so the count is 2.
            assertEquals(2, handle.count(con, query));
            // 过滤空列表：空或 null 的 in 条件被跳过
            query = new DBQuery();
            query.setTable("handle_user");
            // With the third argument true, both the null and the empty list are skipped, leaving
            // the age list alone.
            query.setIn(List.of(new In("id", null, true), new In("id", Collections.emptyList(), true), new In("age", List.of(20, 30), false)));
            assertEquals(2, handle.count(con, query));
        }
    }

    @Test
    void leftJoinKeepsInListInWhereAndTrimsJoinColumns() throws Exception {
        DBQuery query = new DBQuery();
        query.setTable("handle_user");
        query.setColumns("name");
        // Ages 20 and 50 select a (dept 1) and d (dept 2).
        query.setIn(new ArrayList<>(List.of(new In("age", Arrays.asList(20, 50), false))));
        query.setSort(new LinkedHashMap<>(Map.of("age", "asc")));
        JSONObject join = new JSONObject(true);
        join.put("table", "handle_dept");
        join.put("joinKey", "dept_id");
        join.put("beJoinedKey", "id");
        // With LEFT JOIN, d stays in the result even though its dept, 'ops', fails the join
        // filter; its joined columns come back null.
        join.put("joinType", "LEFT JOIN");
        // The space after the comma must not reach the alias, or the key would not be
        // handle_dept_id.
        join.put("columns", "dept_name, id");
        JSONObject queryParams = new JSONObject(true);
        // The free-form condition has a comma inside a quoted literal and sits next to a plain key
        // filter.
        queryParams.put("condition", "id > 0 and dept_name in ('dev', 'x,y')");
        queryParams.put("dept_name", "dev");
        join.put("queryParams", queryParams);
        query.setJoin(new JSONArray(List.of(join)));
        try (Connection con = DbClient.use().getConnection()) {
            List<JSONObject> rows = handle.select(con, query);
            assertEquals(2, rows.size());
            // Ascending age puts a (20) before d (50); a joins dept 1, so handle_dept_id is 1.
            assertEquals("a", rows.get(0).getString("name"));
            assertEquals(1L, rows.get(0).getLongValue("handle_dept_id"));
            assertEquals("d", rows.get(1).getString("name"));
            assertNull(rows.get(1).get("handle_dept_dept_name"));
        }
    }

    @Test
    void insertAnswersKeyAndHonoursIgnoreReplaceAndOneRowBatch() throws Exception {
        try (Connection con = DbClient.use().getConnection()) {
            // The null id leaves the key to the sequence, which yields 5 after the four seeded
            // rows; it is returned under pkNum.
            assertEquals(5L, ((Number) handle.insert(con, insert(null, "id", row(null, "e", 60))).get("pkNum")).longValue());
            // ignore：主键冲突时不插入
            handle.insert(con, insert("ignore", "id", row(1L, "x", 1)));
            // replace：主键冲突时覆盖
            handle.insert(con, insert("replace", "id", row(2L, "y", 2)));
            // Row 1 still reads 'a' after the ignore insert, and row 2 reads 'y' after the
            // replace.
            assertEquals("a", jdbcTemplate.queryForObject("select name from handle_user where id = 1", String.class));
            assertEquals("y", jdbcTemplate.queryForObject("select name from handle_user where id = 2", String.class));

            // A batch holding a single row map must still insert it and report count 1.
            DBInsert batch = new DBInsert();
            batch.setTable("handle_user");
            batch.setBatch(true);
            batch.setInsertColumnsBatch(List.of(Map.of("name", "f", "age", 70)));
            assertEquals(1, handle.insert(con, batch).get("count"));
            assertEquals(70, jdbcTemplate.queryForObject("select age from handle_user where name = 'f'", Integer.class));
        }
    }

    @Test
    void schemaTableAndColumnListingsNameRealTables() throws Exception {
        try (Connection con = DbClient.use().getConnection(); Statement st = con.createStatement()) {
            assertTrue(handle.getSchemas(con).contains("public"));
            // A null schema with an exact table name returns only that table.
            assertEquals(List.of("handle_user"), handle.getTablesBySchema(con, null, "handle_user"));
            // Columns come back in table definition order.
            assertEquals(List.of("id", "name", "age", "dept_id"), handle.getColumnNamesBySchemaAndTable(con, "public", "handle_user"));
            List<String> columns = new ArrayList<>();
            // initTablesSql appends its query to the builder. With "handle_u" it lists only
            // handle_user's columns, in order, as table_name and column_name rows.
            try (ResultSet rs = st.executeQuery(handle.initTablesSql(con, new StringBuilder(), "handle_u", "public").toString())) {
                while (rs.next()) {
                    columns.add(rs.getString("table_name") + "." + rs.getString("column_name"));
                }
            }
            assertEquals(List.of("handle_user.id", "handle_user.name", "handle_user.age", "handle_user.dept_id"), columns);
            // The partial name "publ" is expected to return public in its first row.
            try (ResultSet rs = st.executeQuery(handle.initSchemaSql(con, new StringBuilder(), "publ").toString())) {
                assertTrue(rs.next());
                assertEquals("public", rs.getString("table_schema"));
            }
        }
    }

    /**
     * Builds a single-row insert into handle_user; type is null, "ignore" or "replace" in these
     * tests.
     */
    private static DBInsert insert(String type, String pkName, Map<String, Object> columns) {
        DBInsert insert = new DBInsert();
        insert.setTable("handle_user");
        insert.setInsertType(type);
        insert.setPkName(pkName);
        insert.setInsertColumns(columns);
        return insert;
    }

    /**
     * A LinkedHashMap keeps column order and, unlike Map.of, accepts the null id.
     */
    private static Map<String, Object> row(Long id, String name, int age) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("age", age);
        return row;
    }
}
