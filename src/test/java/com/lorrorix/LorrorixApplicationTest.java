/*
 * Starts the full Spring Boot context and uses PostgreSQL's current_database() to assert that the
 * datasource points at the lorrorix_test database.
 */
package com.lorrorix;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest
class LorrorixApplicationTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void contextStartsOnTestDatabase() {
        assertEquals("lorrorix_test", jdbcTemplate.queryForObject("select current_database()", String.class));
    }
}
