/*
 * Checks how SqlCommandHelper and SqlFilterHelper compose SQL from QueryProperties: filters,
 * sorting, paging and count queries. Each test asserts both the generated text and the parameter
 * values appended to the values list. That list starts as [7], which takes the place of $1, so new
 * placeholders begin at $2.
 */
package org.cyreto.genesis.vertx.common.helper;

import static org.cyreto.common.query.filter.BooleanOperator.*;
import static org.cyreto.common.query.filter.FilterOperator.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.sqlclient.Tuple;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.common.query.filter.FilterCombination;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.common.query.filter.FilterOperator;
import org.cyreto.common.query.filter.FilterValueCategory;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.common.persistence.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.junit.jupiter.api.Test;

class SqlHelperTest {

    static final String NL = System.lineSeparator();
    static final SqlCommandHelper helper = new Injector().getInstance(SqlCommandHelper.class);
    /**
     * JUnit creates a new instance per test method, so each test starts from [7], and the value
     * assertions expect the helper's additions to land in this list.
     */
    final List<Object> values = new ArrayList<>(List.of(7));

    static FilterCriteria c(String field, FilterOperator op, Object value) {
        // Builds a TEXT criterion with its last flag false; when that flag is true, both the
        // column and the parameter are wrapped in LOWER.
        return new FilterCriteria(field, op, value, FilterValueCategory.TEXT, false);
    }

    String apply(String sql, QueryProperties qp, boolean wrap) {
        // With wrap true, the original query becomes a subquery aliased a before the WHERE is
        // added; with wrap false, the WHERE goes directly onto the query.
        return helper.applyQueryProperties(new SqlCommand(sql), sql, qp, Tuple.wrap(values), true, true, wrap);
    }

    static QueryProperties filtered(Filter filter) {
        QueryProperties qp = new QueryProperties();
        qp.setFilter(filter);
        return qp;
    }

    @Test
    void appendsFilterSortAndPagingNumberedAfterExistingParameters() {
        QueryProperties qp = filtered(new FilterCombination(AND).add(c("name", EQ, "a")).add(c("age", GT, 3)))
                .addSortBy("name", true).addSortBy("age", false);
        qp.setPage(3);
        qp.setPageSize(20);
        String sql = "SELECT id, name, age FROM t WHERE id > $1";
        // A true sort flag maps to DESC. Page 3 of size 20 gives LIMIT 20 OFFSET 40, since (3 - 1)
        // * 20 = 40, so pages count from 1.
        assertEquals("SELECT * FROM (" + sql + ") AS a WHERE (name = $2 AND age > $3)" + NL + "ORDER BY name DESC, age ASC"
                + NL + "LIMIT $4 OFFSET $5", apply(sql, qp, true));
        // 7 holds $1, so the filter values take $2 and $3, and the paging values take $4 and $5,
        // with the offset as a Long.
        assertEquals(List.of(7, "a", 3, 20, 40L), values);
    }

    @Test
    void bracketsWhereOperatorChangesNegationsMatchNullLikeOnNumberCasts() {
        Filter filter = new FilterCombination(AND).add(c("a", EQ, 1))
                .add(new FilterCombination(OR).add(c("b", NE, 2))
                        .add(new FilterCombination(OR).add(c("c", NOTLIKE, "x%")).add(c("d", NULL, null))))
                .add(new FilterCombination(AND).add(new FilterCriteria("e", LIKE, "5%", FilterValueCategory.NUMBER, false))
                        .add(new FilterCriteria("f", LIKE, "Ab%", FilterValueCategory.TEXT, true)));
        // An OR nested in AND gets brackets, while OR inside OR and AND inside AND are flattened.
        // NE and NOT LIKE also match NULL. LIKE on a NUMBER casts the column to TEXT. IS NULL uses
        // no parameter, which is why the values list has no entry for d.
        assertEquals("S WHERE (a = $2 AND (( b <> $3 or b IS NULL ) OR ( c NOT LIKE $4 or c IS NULL ) OR d IS NULL)"
                + " AND CAST(e AS TEXT) LIKE $5 AND LOWER(f) LIKE LOWER($6))", apply("S", filtered(filter), false));
        assertEquals(List.of(7, 1, 2, "x%", "5%", "Ab%"), values);
        SqlFilterHelper filters = new Injector().getInstance(SqlFilterHelper.class);
        StringBuilder joined = new StringBuilder();
        // When the query already contains a WHERE, the filter is joined with AND; otherwise WHERE
        // is added. Both forms begin with a space.
        filters.appendFilters(joined, true, "SELECT a FROM t WHERE b = 1", "c = $2");
        filters.appendFilters(joined, true, "SELECT a FROM t", "c = $2");
        assertEquals(" AND c = $2 WHERE c = $2", joined.toString());
    }

    @Test
    void columnDefinitionsOfIndentedStatementWithFunctions() {
        SqlCommand command = new SqlCommand();
        // The leading newline and indentation are skipped, commas inside function parentheses do
        // not split columns, and valid_from is not taken for FROM.
        helper.analyzeQuery(command, "\n  SELECT coalesce(name, 'x') AS n, CAST(qty AS TEXT) AS q, valid_from AS f FROM item");
        assertEquals(Map.of("n", "coalesce(name, 'x')", "q", "CAST(qty AS TEXT)", "f", "valid_from"), command.getQueryInfo().getColumnDefinitions());
    }

    @Test
    void countSqlOfPlainDistinctWithAndFilteredQueries() {
        // The select list is replaced by count(*) and the rest of the query is kept. DISTINCT
        // queries are wrapped as a subquery aliased d, and in a WITH query only the final select
        // list is replaced.
        for (String[] pair : new String[][] {
                { "SELECT a, b FROM t WHERE x = $1", "SELECT count(*) FROM t WHERE x = $1" },
                { "\n  SELECT a FROM t", "SELECT count(*) FROM t" },
                { "SELECT DISTINCT a FROM t", "SELECT count(*) FROM (SELECT DISTINCT a FROM t) AS d" },
                { "SELECT valid_from FROM t", "SELECT count(*) FROM t" },
                { "WITH c AS (SELECT id FROM t) SELECT c.id, c.x FROM c", "WITH c AS (SELECT id FROM t) SELECT count(*) FROM c" } }) {
            assertEquals(pair[1], helper.getOrComposeTotalCountSql(new SqlCommand(pair[0]), pair[0]));
        }
        SqlCommand command = new SqlCommand("S");
        // Both filter values on the same command give identical count text, while each call still
        // appends its value, so the list ends as 7, 1, 9.
        for (int v : new int[] { 1, 9 }) {
            assertEquals("SELECT count(*)" + NL + "FROM (" + NL + "S" + NL + " ) AS a" + NL + "WHERE n = $2",
                    helper.getOrComposeTotalCountFilteredSql(command, "S", filtered(c("n", EQ, v)), Tuple.wrap(values)));
        }
        assertEquals(List.of(7, 1, 9), values);
    }
}
