/*
 * Rewrites a select statement for filtering, sorting, paging and counting, and records which
 * column definition stands behind each underscore alias. Filtered and paged variants wrap the
 * original query as a subquery and append clauses. Their $n placeholders continue after the
 * parameters already in the Vert.x Tuple, and the matching values are added to that tuple in the
 * same order. Filter text comes from SqlFilterHelper, and derived statements are cached on the
 * SqlCommand under string keys unless the filter asks to skip the cache. SELECT and FROM positions
 * are found by keyword search with bracket-depth tracking.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

import io.vertx.mutiny.sqlclient.Tuple;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.QueryResult;
import org.cyreto.common.query.converter.FieldConverter;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.genesis.vertx.mutiny.sql.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.SqlQueryInfo;

@Singleton
public class SqlCommandHelper {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Inject
    SqlFilterHelper sqlFilterHelper;

    @Inject
    AliasHelper aliasHelper;

    public void analyzeQuery(SqlCommand sqlCommand, String sql) {
        // Analysis runs once per command; afterwards the stored query info is kept even if a
        // different sql is passed.
        if(!sqlCommand.isQueryAnalyzed()) {
            SqlQueryInfo queryInfo = createQueryInfo(sql);
            if(queryInfo.columnsFound()) {
                // The indices were found in the trimmed, upper-cased text, so the original is
                // trimmed the same way before the column list is cut out.
                String columnsPart = sql.trim().substring(queryInfo.getColumnsStartIndex(), queryInfo.getColumnsEndIndex());
                List<String> columns = splitColumns(columnsPart);
                for(String column : columns) {
                    String columnUpper = column.toUpperCase();
                    // The last " AS " is used so that, in CAST(x AS TEXT) AS _x, the inner AS does
                    // not split the column; columns without AS are not recorded.
                    int asIndex = columnUpper.lastIndexOf(" AS ");
                    if (asIndex > -1) {
                        String definition = column.substring(0, asIndex).trim();
                        String alias = column.substring(asIndex + 4).trim();
                        // parseAlias throws when the alias lacks its leading underscore; for "t.id
                        // AS _id" the entry is id mapped to t.id.
                        queryInfo.addColumnDefinitions(aliasHelper.parseAlias(alias), definition);
                    }
                }
            }
            sqlCommand.setQueryInfo(queryInfo);
        }
    }

    /**
     * Splits at the commas outside brackets, so "coalesce(a, b) AS _x, c AS _c" gives two columns.
     */
    public static List<String> splitColumns(String columnsPart) {
        List<String> columns = new ArrayList<>();
        int level = 0;
        int start = 0;
        for(int i = 0; i < columnsPart.length(); i++) {
            char c = columnsPart.charAt(i);
            level += c == '(' ? 1 : c == ')' ? -1 : 0;
            if(c == ',' && level == 0) {
                columns.add(columnsPart.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last top-level comma is the final column; an empty input yields one
        // empty string.
        columns.add(columnsPart.substring(start));
        return columns;
    }

    public <T> QueryResult<T> createQueryResult(QueryProperties queryProperties) {
        return new QueryResult<>(queryProperties);
    }

    /**
     * Wrapping the query as subquery a lets the appended clauses refer to its output aliases. With
     * null properties or an empty postfix, the sql is returned unchanged.
     */
    public String applyQueryProperties(SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple) {
        if (queryProperties != null) {
            String sqlPostfix = composePostfix(sqlCommand, sql, queryProperties, parameterTuple);
            if(sqlPostfix.length() > 0) {
                sql = "SELECT * FROM (" + sql + ") AS a " + sqlPostfix;
            }
        }

        return sql;
    }

    public String getOrComposeTotalCountSql(SqlCommand sqlCommand, String sql) {
        String derivedSqlKey = "TotalCount";
        // The cache key is fixed, so the sql argument is only read on the call that fills the
        // cache.
        String derivedSql = sqlCommand.getDerivedSqlCommand(derivedSqlKey);
        if(derivedSql == null) {
            derivedSql = replaceSelectedFieldsWithCount(sql);
            sqlCommand.putDerivedSqlCommand(derivedSqlKey, derivedSql);
        }
        return derivedSql;
    }

    public String getOrComposeTotalCountFilteredSql(SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple) {
        String composedExpression = queryProperties.getFilter().composeExpressionsRecursive();
        // The key includes the rendered filter, so differently shaped filters get separate
        // entries. The cached text keeps the placeholder numbers computed from the tuple size when
        // it was built.
        String derivedSqlKey = "TotalCountFiltered_" + composedExpression;
        boolean skipCache = queryProperties.getFilter().skipCache();
        String derivedSql = !skipCache ? sqlCommand.getDerivedSqlCommand(derivedSqlKey) : null;
        if(derivedSql == null) {
            derivedSql = createFilteredCountSql(sql, queryProperties, parameterTuple.size() + 1);
            if(!skipCache) {
                sqlCommand.putDerivedSqlCommand(derivedSqlKey, derivedSql);
            }
        }
        // Values are appended even on a cache hit, in placeholder order, after the parameters
        // already in the tuple.
        List<Object> filterValues = sqlFilterHelper.collectFilterValues(queryProperties.getFilter());
        for(Object filterValue : filterValues) {
            parameterTuple.addValue(filterValue);
        }
        return derivedSql;
    }

    protected String createFilteredCountSql(String sql, QueryProperties queryProperties, int parameterIndexOffset) {
        // This produces SELECT count(*) FROM (sql) AS a WHERE followed by the filter, with
        // placeholders numbered from parameterIndexOffset.
        FilterExpression filterExpression = sqlFilterHelper.composeFilterExpression(queryProperties, parameterIndexOffset);

        StringBuilder filteredCountSql = new StringBuilder();
        filteredCountSql.append("SELECT count(*)");
        filteredCountSql.append(LINE_SEPARATOR);
        filteredCountSql.append("FROM (");
        filteredCountSql.append(LINE_SEPARATOR);
        filteredCountSql.append(sql);
        filteredCountSql.append(LINE_SEPARATOR);
        filteredCountSql.append(" ) AS a");
        filteredCountSql.append(LINE_SEPARATOR);
        filteredCountSql.append("WHERE ");
        sqlFilterHelper.appendFilters(filteredCountSql, false, sql, filterExpression.getSql());
        return filteredCountSql.toString();
    }

    protected String createFilterPostfixSqlKey(Filter filter) {
        // A null key makes composePostfix neither read nor store the cached WHERE text.
        if(!filter.skipCache()) {
            String composedExpression = filter.composeExpressionsRecursive();
            return "FilterPostfix_" + composedExpression;
        }
        else {
            return null;
        }
    }

    /**
     * Builds WHERE, ORDER BY and LIMIT/OFFSET in that order and adds their values to the tuple in
     * that order. For a tuple holding 2 values and a filter with one value, the filter uses $3 and
     * paging becomes LIMIT $4 OFFSET $5.
     */
    protected String composePostfix(SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple) {
        StringBuilder sqlCommandPostfix = new StringBuilder();
        int parameterIndex = parameterTuple.size() + 1;
        if (queryProperties.isFiltered()) {
            String filterPostfixSqlKey  = createFilterPostfixSqlKey(queryProperties.getFilter());
            String filterPostfixSql = filterPostfixSqlKey != null ? sqlCommand.getDerivedSqlCommand(filterPostfixSqlKey) : null;
            if(filterPostfixSql == null) {
                StringBuilder buffer = new StringBuilder();
                FilterExpression filterExpression = sqlFilterHelper.composeFilterExpression(queryProperties, parameterIndex);
                buffer.append("WHERE ");
                sqlFilterHelper.appendFilters(buffer, false, sql, filterExpression.getSql());
                filterPostfixSql = buffer.toString();
                if(filterPostfixSqlKey != null) {
                    sqlCommand.putDerivedSqlCommand(filterPostfixSqlKey, filterPostfixSql);
                }
            }
            sqlCommandPostfix.append(filterPostfixSql);
            List<Object> filterValues = sqlFilterHelper.collectFilterValues(queryProperties.getFilter());
            // Advancing by the value count makes the paging placeholders follow the filter's.
            parameterIndex += filterValues.size();
            for (Object filterValue : filterValues) {
                parameterTuple.addValue(filterValue);
            }
        }
        if (queryProperties.isSorted()) {
            appendOrdering(sqlCommandPostfix, queryProperties);
        }
        if (queryProperties.isPaged()) {
            appendPaging(sqlCommandPostfix, parameterIndex, queryProperties, parameterTuple);
        }
        return sqlCommandPostfix.toString();
    }

    /**
     * Fields are comma-separated in getSortByFields order. Each one sorts by its underscore alias,
     * optionally wrapped by its sort converter, so a descending field "name" gives _name DESC.
     */
    protected void appendOrdering(StringBuilder sqlCommandPostfix, QueryProperties queryProperties) {
        sqlCommandPostfix.append(LINE_SEPARATOR);
        sqlCommandPostfix.append("ORDER BY ");
        boolean first = true;
        for (String fieldName : queryProperties.getSortByFields()) {
            if (!first) {
                sqlCommandPostfix.append(", ");
            }
            else {
                first = false;
            }

            String formattedFieldName = aliasHelper.formatAlias(fieldName);
            FieldConverter sortConverter = queryProperties.getSortConverter(fieldName);
            if (sortConverter != null) {
                sqlCommandPostfix.append(sortConverter.convert(formattedFieldName));
            }
            else {
                sqlCommandPostfix.append(formattedFieldName);
            }
            sqlCommandPostfix.append(' ');
            sqlCommandPostfix.append(sortOrder(queryProperties.isDescending(fieldName)));
        }
    }

    protected String sortOrder(boolean descending) {
        if(descending) {
            return "DESC";
        }
        else {
            return "ASC";
        }
    }
    /**
     * The tuple order must match the placeholder order: the page size binds to $parameterIndex and
     * the offset to the next number.
     */
    protected void appendPaging(StringBuilder sqlCommandPostfix, int parameterIndex, QueryProperties queryProperties, Tuple parameterTuple) {
        parameterTuple.addInteger(queryProperties.getPageSize());
        parameterTuple.addLong(offset(queryProperties.getPage(), queryProperties.getPageSize()));

        sqlCommandPostfix.append(LINE_SEPARATOR);
        sqlCommandPostfix.append("LIMIT $");
        sqlCommandPostfix.append(parameterIndex++);
        sqlCommandPostfix.append(" OFFSET $");
        sqlCommandPostfix.append(parameterIndex);
    }

    /**
     * Pages start at 1, so page 3 of size 20 gives offset 40; the 1L makes the product a long.
     */
    protected long offset(int page, int pageSize) {
        return (page - 1L) * pageSize;
    }

    /**
     * In a WITH statement the main query follows its CTEs, so the last SELECT and FROM are taken.
     * Otherwise the first SELECT is used, with the first FROM at bracket level zero after it. For
     * "SELECT a AS _a FROM t" the columns span 6 to 14, covering " a AS _a".
     */
    protected SqlQueryInfo createQueryInfo(String statement) {
        String sqlUpper = statement.toUpperCase().trim();
        if(sqlUpper.startsWith("WITH")) {
            int selectIndex = sqlUpper.lastIndexOf("SELECT");
            int fromIndex = sqlUpper.lastIndexOf("FROM");
            fromIndex = firstWhitespaceBefore(sqlUpper, fromIndex);
            selectIndex = toIndexOfColumns(sqlUpper, selectIndex, fromIndex);
            return createQueryInfo(selectIndex, fromIndex);
        }
        else {
            int selectIndex = sqlUpper.indexOf("SELECT");
            int fromIndex = indexOfKeywordOnSameLevel(selectIndex + 6, sqlUpper, "\\bFROM\\b");
            fromIndex = firstWhitespaceBefore(sqlUpper, fromIndex);
            selectIndex = toIndexOfColumns(sqlUpper, selectIndex, fromIndex);
            return createQueryInfo(selectIndex, fromIndex);
        }
    }

    /**
     * If either position is -1, the no-argument SqlQueryInfo is returned.
     */
    protected SqlQueryInfo createQueryInfo(int selectIndex, int fromIndex) {
        if (selectIndex > -1 && fromIndex > -1) {
            return new SqlQueryInfo(selectIndex, fromIndex);
        } else {
            return new SqlQueryInfo();
        }
    }

    /**
     * Swaps the column list for count(*) and keeps the rest, so "SELECT a AS _a FROM t WHERE x"
     * becomes "SELECT count(*) FROM t WHERE x". A non-WITH statement without a top-level FROM
     * throws GenesisException. A WITH statement whose positions are not found yields null.
     */
    protected String replaceSelectedFieldsWithCount(String statement) {
        statement = statement.trim();
        String sqlUpper = statement.toUpperCase().trim();
        if(sqlUpper.startsWith("WITH")) {
            int selectIndex = sqlUpper.lastIndexOf("SELECT");
            int fromIndex = sqlUpper.lastIndexOf("FROM");
            fromIndex = firstWhitespaceBefore(sqlUpper, fromIndex);
            selectIndex = toIndexOfColumns(sqlUpper, selectIndex, fromIndex);
            if(selectIndex >= 0 && fromIndex >= 0) {
                return mergeCount(statement, selectIndex, fromIndex);
            }
        }
        else {
            int selectIndex = sqlUpper.indexOf("SELECT");
            int fromIndex = indexOfKeywordOnSameLevel(selectIndex + 6, sqlUpper, "\\bFROM\\b");
            if (fromIndex == -1) {
                throw new GenesisException("Failed to determine index of related FROM in sql statement: " + statement);
            }
            fromIndex = firstWhitespaceBefore(sqlUpper, fromIndex);
            selectIndex = toIndexOfColumns(sqlUpper, selectIndex, fromIndex);
            if(selectIndex >= 0 && fromIndex >= 0) {
                return mergeCount(statement, selectIndex, fromIndex);
            }
        }
        return null;
    }

    /**
     * Splits the text after startIndex at each keyword match and adds up part lengths while
     * tracking bracket depth; the first part that ends at depth zero marks the keyword. The 4
     * added per skipped match is the length of FROM, and matching is case-sensitive, so callers
     * pass upper-cased sql. For "SELECT (SELECT 1 FROM x) AS _y FROM t" from 6, the first part
     * ends at depth 1 (index 17) and the second at depth 0, giving 31. Without a match, or without
     * such a part, the result is -1.
     */
    protected int indexOfKeywordOnSameLevel(int startIndex, String sql, String keyword) {
        if(startIndex == sql.length() - 1) {
            return -1;
        }

        String[] parts = sql.substring(startIndex).split(keyword);
        if(parts.length == 1) {
            return -1;
        }
        else {
            int index = startIndex;
            int subLevel = 0;
            for(String part : parts) {
                int partLength = part.length();
                for(int i = 0; i < partLength; i++) {
                    char c = part.charAt(i);
                    if(c == '(') {
                        subLevel++;
                    }
                    else if(c == ')') {
                        subLevel--;
                    }
                }
                index += partLength;
                if(subLevel == 0)  {
                    return index;
                }
                index += 4;
            }

            return -1;
        }
    }

    /**
     * Moves past SELECT (6 characters), and past DISTINCT (8) when it appears before the FROM
     * position; -1 stays -1.
     */
    protected int toIndexOfColumns(String string, int index, int endOfSubStringIndex) {
        if(index > -1) {
            index += 6;
            int distinctIndex = string.indexOf("DISTINCT", index);
            if (distinctIndex > -1 && distinctIndex < endOfSubStringIndex) {
                index = distinctIndex + 8;
            }
        }
        return index;
    }

    /**
     * Gives the position just after the last non-whitespace character before index, so the column
     * list excludes the spacing before FROM. It returns index unchanged when only whitespace or
     * nothing precedes it.
     */
    protected int firstWhitespaceBefore(String string, int index) {
        for(int i = index - 1; i >= 0; i--) {
            char c = string.charAt(i);
            if (!Character.isWhitespace(c)) {
                return i + 1;
            }
        }
        return index;
    }

    protected String mergeCount(String statement, int selectIndex, int fromIndex) {
        // distinct rows are counted around the whole statement
        if(statement.substring(0, selectIndex).toUpperCase().endsWith("DISTINCT")) {
            return "SELECT count(*) FROM (" + statement + ") AS d";
        }
        // The text up to the columns is kept, count(*) replaces the columns, and the text from
        // FROM onwards is appended.
        StringBuilder buffer = new StringBuilder();
        buffer.append(statement.substring(0, selectIndex));
        buffer.append(" count(*)");
        buffer.append(statement.substring(fromIndex));
        return buffer.toString();
    }
}
