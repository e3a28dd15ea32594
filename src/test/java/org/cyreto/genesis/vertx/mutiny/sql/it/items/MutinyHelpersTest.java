/*
 * Checks the SQL helper pieces without a database. It covers how QueryPropertiesBuilder turns
 * paging, sort and filter expressions into properties and filter trees, and how SqlCommandHelper
 * derives count queries and column definitions from SELECT text. It also covers how
 * SqlFilterHelper joins a filter onto an existing WHERE clause, how an AbstractFactory subclass
 * looks up suppliers, and which id types IdGenerator produces. only() and describe() reduce a
 * built filter to one line of text, so expectations compare as strings.
 */
package org.cyreto.genesis.vertx.mutiny.sql.it.items;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import org.cyreto.common.query.filter.BooleanOperator;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.common.query.filter.FilterCombination;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.vertx.mutiny.sql.IdGenerator;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.genesis.vertx.mutiny.sql.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.builder.QueryPropertiesBuilder;
import org.cyreto.genesis.vertx.mutiny.sql.factory.AbstractFactory;
import org.cyreto.genesis.vertx.mutiny.sql.helper.SqlCommandHelper;
import org.cyreto.genesis.vertx.mutiny.sql.helper.SqlFilterHelper;
import org.junit.jupiter.api.Test;

class MutinyHelpersTest {

    public static class Factory extends AbstractFactory {
        /**
         * The test expects getSupplier(StringBuilder.class) to yield "made" from this method, and
         * a type with no such method to throw.
         */
        public StringBuilder createStringBuilder() {
            return new StringBuilder("made");
        }
    }

    static Filter only(String expression, Function<String, ?> parser) {
        // Maps the field "name" to the alias "n" and filters on the alias. The built filter is a
        // combination that must hold exactly one entry.
        FilterCombination all = (FilterCombination) new QueryPropertiesBuilder().map("name", "n").filter("n", expression, parser).build().getFilter();
        assertEquals(1, all.getFilters().size());
        return all.getFilters().get(0);
    }

    static String describe(Filter filter) {
        FilterCriteria c = (FilterCriteria) filter;
        // Gives field, operator, value, value category and case-insensitivity, separated by
        // spaces.
        return c.getFieldName() + " " + c.getOperator() + " " + c.getValue() + " " + c.getFilterValueCategory() + " " + c.isCaseInSensitive();
    }

    @Test
    void queryPropertiesBuilder() {
        // The sort refers to the alias n, which resolves to name, while b has no mapping and is
        // kept as it is.
        QueryProperties p = new QueryPropertiesBuilder().paging(2, 10).map("name", "n").sort("DESC:n,ASC:b").build();
        assertTrue(p.isPaged());
        assertEquals(2, p.getPage());
        assertEquals(10, p.getPageSize());
        assertEquals(List.of("name", "b"), List.copyOf(p.getSortByFields()));
        assertTrue(p.isDescending("name"));
        assertFalse(p.isDescending("b"));
        // The second sort term has no direction, so the build throws.
        assertThrows(IllegalStateException.class, () -> new QueryPropertiesBuilder().sort("DESC:a,b").build());

        // A comma between two comparisons yields an AND combination, and the Integer parser gives
        // the NUMBER category.
        FilterCombination range = (FilterCombination) only("gt:5,lt:10", Integer::valueOf);
        assertEquals(BooleanOperator.AND, range.getOperator());
        assertEquals(List.of("name GT 5 NUMBER false", "name LT 10 NUMBER false"), range.getFilters().stream().map(MutinyHelpersTest::describe).toList());
        // like wraps the value in % and is the only case shown to be case-insensitive.
        assertEquals("name LIKE %abc% TEXT true", describe(only("like:abc", null)));
        assertEquals("name IN 'a','b' TEXT false", describe(only("in:a,b", null)));
        // Without a parser the category stays TEXT, yet the numbers 1 and 2 are not quoted, while
        // a and b are.
        assertEquals("name IN 1,2 TEXT false", describe(only("in:1,2", null)));
        assertEquals("name NULL null null false", describe(only("null", null)));
    }

    @Test
    void countSql() {
        SqlCommandHelper helper = new SqlCommandHelper();
        // For a CTE, the WITH part is kept and only the final select list is replaced.
        assertEquals("WITH t AS (SELECT a FROM x) SELECT count(*) FROM t",
                helper.getOrComposeTotalCountSql(new SqlCommand(), "WITH t AS (SELECT a FROM x) SELECT b AS _b FROM t"));
        // For DISTINCT, the whole query becomes a subquery, because counting the FROM clause
        // directly would count duplicates.
        assertEquals("SELECT count(*) FROM (SELECT DISTINCT name AS _name FROM item) AS d",
                helper.getOrComposeTotalCountSql(new SqlCommand(), "SELECT DISTINCT name AS _name FROM item"));
        // The FROM inside a subselect in the select list is skipped, and the outer FROM is used.
        assertEquals("SELECT count(*) FROM item",
                helper.getOrComposeTotalCountSql(new SqlCommand(), "SELECT (SELECT max(qty) FROM item) AS _m, name AS _name FROM item"));
        assertEquals("SELECT count(*) FROM item", helper.getOrComposeTotalCountSql(new SqlCommand(), "\n  SELECT name AS _name FROM item"));
        // The alias _from contains the word FROM without being taken as the FROM clause.
        assertEquals("SELECT count(*) FROM item", helper.getOrComposeTotalCountSql(new SqlCommand(), "SELECT valid_from AS _from FROM item"));
    }

    @Test
    void filtersJoinAnOpenWhereClause() {
        StringBuilder joined = new StringBuilder();
        // The base query already has a WHERE clause, so the filter is joined with AND rather than
        // opening a new WHERE.
        new SqlFilterHelper().appendFilters(joined, true, "SELECT a FROM t WHERE b = 1", "_c = $2");
        assertEquals(" AND _c = $2", joined.toString());
    }

    @Test
    void columnDefinitions() {
        SqlCommand command = new SqlCommand();
        new Injector().getInstance(SqlCommandHelper.class).analyzeQuery(command,
                "\n  SELECT coalesce(name, 'x') AS _n, CAST(qty AS TEXT) AS _q, valid_from AS _f FROM item");
        // Definitions are keyed by alias with its leading underscore removed. Expressions with
        // commas or AS inside parentheses are kept whole.
        assertEquals(Map.of("n", "coalesce(name, 'x')", "q", "CAST(qty AS TEXT)", "f", "valid_from"), command.getQueryInfo().getColumnDefinitions());
    }

    @Test
    void factoryAndIds() {
        Factory factory = new Factory();
        assertEquals("made", factory.getSupplier(StringBuilder.class).get().toString());
        assertThrows(RuntimeException.class, () -> factory.getSupplier(Integer.class));

        IdGenerator ids = new IdGenerator();
        assertInstanceOf(UUID.class, ids.generateId(UUID.class));
        // A String id is canonical UUID text of 36 characters.
        assertEquals(36, UUID.fromString(ids.generateId(String.class)).toString().length());
        assertThrows(RuntimeException.class, () -> ids.generateId(Long.class));
    }
}
