/*
 * Checks how ExpressionRowParser.parse turns a condition string into ConditionRow objects. Each
 * comparison becomes one row holding its field, operator, value, the connector that follows it and
 * its bracket depth, and input that cannot be split becomes a single raw row.
 */
package com.lorrorix.common.domain.flow;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExpressionRowParserTest {

    @Test
    void splitsNestedConditionsWithConnectorsAndLevels() {
        // Trace: the bracket group puts b and c at level 1, the quoted 'y z' and the list (1, 2)
        // stay whole as values, && comes back as "and", and the last row has an empty connector.
        List<ConditionRow> rows = ExpressionRowParser.parse("a = x and (b > 1 or c like 'y z') && d in (1, 2)", 2);
        assertEquals(4, rows.size());
        assertRow(rows.get(0), "a", "=", "x", "and", 0);
        assertRow(rows.get(1), "b", ">", "1", "or", 1);
        assertRow(rows.get(2), "c", "like", "'y z'", "and", 1);
        assertRow(rows.get(3), "d", "in", "(1, 2)", "", 0);
        assertEquals(2, rows.get(0).getFilterType());
        assertFalse(rows.get(0).isRawFallback());
    }

    @Test
    void javaStyleConditionsAreSplitToo() {
        List<ConditionRow> rows = ExpressionRowParser.parse("user.getId() != null || count >= ${min}");
        assertRow(rows.get(0), "user.getId()", "!=", "null", "or", 0);
        assertRow(rows.get(1), "count", ">=", "${min}", "", 0);
        // With no second argument, the parse still yields rows with filter type 1.
        assertEquals(1, rows.get(1).getFilterType());
    }

    @Test
    void unsplittableInputFallsBackToOneRawRowAndBlankGivesNone() {
        // Four inputs that cannot be split: a bare call with no operator, an unclosed bracket, a
        // trailing connector, and two comparisons with no connector between them.
        for (String expr : new String[]{"list.isEmpty()", "(a = 1", "a = 1 and", "a = 1 b = 2"}) {
            List<ConditionRow> rows = ExpressionRowParser.parse(expr);
            assertEquals(1, rows.size(), expr);
            assertTrue(rows.get(0).isRawFallback(), expr);
            assertEquals(expr, rows.get(0).getFieldName());
        }
        assertTrue(ExpressionRowParser.parse("  ").isEmpty());
        assertTrue(ExpressionRowParser.parse(null).isEmpty());
    }

    private static void assertRow(ConditionRow row, String field, String symbol, String value, String condition, int level) {
        assertEquals(field, row.getFieldName());
        assertEquals(symbol, row.getSymbol());
        assertEquals(value, row.getFieldValue());
        assertEquals(condition, row.getCondition());
        assertEquals(level, row.getLevel());
    }
}
