/*
 * Builds the SQL text around a base SELECT statement for listing queries. It finds the column list
 * of the main SELECT, derives total-count statements, and appends WHERE, ORDER BY and LIMIT/OFFSET
 * clauses from QueryProperties. Placeholders are numbered from parameterTuple.size() + 1, and the
 * matching values are appended to that same tuple, so placeholders and values must come out in one
 * order. Derived statements are cached on the SqlCommand under keys that include the composed
 * filter expression, but filter values are added to the tuple on every call.
 */
package org.cyreto.genesis.vertx.common.helper;

import io.vertx.sqlclient.Tuple;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.QueryResult;
import org.cyreto.genesis.vertx.common.persistence.SqlCommand;
import org.cyreto.genesis.vertx.mutiny.sql.SqlQueryInfo;

@Singleton
public class SqlCommandHelper {

    /**
     * Only breaks the generated clauses across lines and plays no part in locating SELECT or FROM.
     */
    private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

    private static final Pattern FROM_KEYWORD = Pattern.compile( "\\bFROM\\b" );

    @Inject
    SqlFilterHelper sqlFilterHelper;

    @Inject
    AliasHelper aliasHelper;

    public void analyzeQuery( SqlCommand sqlCommand, String sql ) {

        // The guard makes the analysis run once per SqlCommand, so later calls with a different
        // sql string keep the first result.
        if ( !sqlCommand.isQueryAnalyzed() ) {
            SqlQueryInfo queryInfo = createQueryInfo( sql );
            if ( queryInfo.columnsFound() ) {
                // The indexes count from the trimmed statement, and columns split at the commas
                // outside brackets.
                String columnsPart = sql.trim().substring( queryInfo.getColumnsStartIndex(), queryInfo.getColumnsEndIndex() );
                List<String> columns = org.cyreto.genesis.vertx.mutiny.sql.helper.SqlCommandHelper.splitColumns( columnsPart );
                for ( String column : columns ) {
                    String columnUpper  = column.toUpperCase();
                    int    asIndex      = columnUpper.lastIndexOf( " AS " );
                    // Only columns with a space-delimited " AS " (matched case-insensitively)
                    // register a definition, the last one, so CAST(a AS text) AS b gives b. Plain
                    // columns are skipped.
                    if ( asIndex > -1 ) {
                        // asIndex + 4 skips the four characters of " AS ", and both parts are
                        // trimmed, so spaces around the definition and alias are dropped.
                        String definition = column.substring( 0, asIndex ).trim();
                        String alias      = column.substring( asIndex + 4 ).trim();
                        queryInfo.addColumnDefinitions( aliasHelper.parseAlias( alias ), definition );
                    }
                }
            }
            // Set whether or not a column list was found, including for statements lacking SELECT
            // or FROM.
            sqlCommand.setQueryInfo( queryInfo );
        }

    }

    public <T> QueryResult<T> createQueryResult( QueryProperties queryProperties ) {
        return new QueryResult<>( queryProperties );
    }

    public String applyQueryProperties( SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple, boolean applySorting, boolean applyPaging, boolean wrapSql ) {

        // A null queryProperties returns sql unchanged; an empty postfix means nothing was
        // filtered, sorted or paged, so no tuple values were added either.
        if ( queryProperties != null ) {
            String sqlPostfix = composePostfix( sqlCommand, sql, queryProperties, parameterTuple, applySorting, applyPaging );

            if ( sqlPostfix.length() > 0 ) {
                // Wrapping makes the statement a derived table named a, so the appended clauses
                // see its output columns: "SELECT * FROM (SELECT x AS y FROM t) AS a WHERE y =
                // $1"; unwrapped, sql must accept the postfix directly after a space.
                if ( wrapSql ) {
                    sql = "SELECT * FROM (" + sql + ") AS a " + sqlPostfix;
                }
                else {
                    sql = sql + " " + sqlPostfix;
                }
            }
        }

        return sql;

    }

    public String getOrComposeTotalCountSql( SqlCommand sqlCommand, String sql ) {

        String derivedSqlKey = "TotalCount";
        // The plain count depends only on sql, so one fixed key caches it; the composed value is
        // null when SELECT or FROM could not be located.
        String derivedSql    = sqlCommand.getDerivedSqlCommand( derivedSqlKey );

        if ( derivedSql == null ) {
            derivedSql = replaceSelectedFieldsWithCount( sql );
            sqlCommand.putDerivedSqlCommand( derivedSqlKey, derivedSql );
        }

        return derivedSql;

    }

    public String getOrComposeTotalCountFilteredSql( SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple ) {

        String composedExpression = queryProperties.getFilter().composeExpressionsRecursive();
        // The key holds the composed filter expression but not the placeholder offset, so cached
        // text fits only when parameterTuple has the same size as on the call that built it.
        String derivedSqlKey      = "TotalCountFiltered_" + composedExpression;
        String derivedSql         = sqlCommand.getDerivedSqlCommand( derivedSqlKey );

        if ( derivedSql == null ) {
            // Placeholders follow the values already present: with two values in the tuple the
            // first filter value becomes $3.
            derivedSql = createFilteredCountSql( sql, queryProperties, parameterTuple.size() + 1 );
            sqlCommand.putDerivedSqlCommand( derivedSqlKey, derivedSql );
        }

        // Values are appended on every call, cached or not, in the same depth-first order in which
        // the filter helper numbers the placeholders.
        List<Object> filterValues = sqlFilterHelper.collectFilterValues( queryProperties.getFilter() );
        for ( Object filterValue : filterValues ) {
            parameterTuple.addValue( filterValue );
        }

        return derivedSql;

    }

    protected String createFilteredCountSql( String sql, QueryProperties queryProperties, int parameterIndexOffset ) {

        // parameterIndexOffset is the number of the first filter placeholder; appendFilters gets
        // false because "WHERE " is already written after the derived table a.
        FilterExpression filterExpression = sqlFilterHelper.composeFilterExpression( queryProperties, parameterIndexOffset );
        StringBuilder    filteredCountSql = new StringBuilder();

        filteredCountSql.append( "SELECT count(*)" );
        filteredCountSql.append( LINE_SEPARATOR );
        filteredCountSql.append( "FROM (" );
        filteredCountSql.append( LINE_SEPARATOR );
        filteredCountSql.append( sql );
        filteredCountSql.append( LINE_SEPARATOR );
        filteredCountSql.append( " ) AS a" );
        filteredCountSql.append( LINE_SEPARATOR );
        filteredCountSql.append( "WHERE " );
        sqlFilterHelper.appendFilters( filteredCountSql, false, sql, filterExpression.getSql() );

        return filteredCountSql.toString();

    }

    protected String composePostfix( SqlCommand sqlCommand, String sql, QueryProperties queryProperties, Tuple parameterTuple, boolean applySorting, boolean applyPaging ) {

        StringBuilder sqlCommandPostfix = new StringBuilder();
        // Placeholders count from 1, so a tuple already holding one value makes the filter start
        // at $2.
        int           parameterIndex    = parameterTuple.size() + 1;

        if ( queryProperties.isFiltered() ) {
            String composedExpression = queryProperties.getFilter().composeExpressionsRecursive();
            // As with the count cache, the key omits parameterIndex, so a cached fragment carries
            // the placeholder numbers of the call that built it.
            String filterPostfixSqlKey = "FilterPostfix_" + composedExpression;
            String filterPostfixSql    = sqlCommand.getDerivedSqlCommand( filterPostfixSqlKey );

            if ( filterPostfixSql == null ) {
                StringBuilder    buffer           = new StringBuilder();
                FilterExpression filterExpression = sqlFilterHelper.composeFilterExpression( queryProperties, parameterIndex );
                // The fragment starts with "WHERE " and no line separator, so the postfix begins
                // directly with it.
                buffer.append( "WHERE " );
                sqlFilterHelper.appendFilters( buffer, false, sql, filterExpression.getSql() );
                filterPostfixSql = buffer.toString();
                sqlCommand.putDerivedSqlCommand( filterPostfixSqlKey, filterPostfixSql );
            }

            sqlCommandPostfix.append( filterPostfixSql );

            List<Object> filterValues = sqlFilterHelper.collectFilterValues( queryProperties.getFilter() );
            // Advancing past the filter values puts paging after them: one prior value and two
            // filter values give $2 and $3 for the filter, then LIMIT $4 OFFSET $5.
            parameterIndex += filterValues.size();
            for ( Object filterValue : filterValues ) {
                parameterTuple.addValue( filterValue );
            }
        }

        // Sorting and paging each need both the caller's flag and the matching property, so a
        // caller can filter while leaving out ordering or paging.
        if ( applySorting && queryProperties.isSorted() ) {
            appendOrdering( sqlCommandPostfix, queryProperties );
        }

        if ( applyPaging && queryProperties.isPaged() ) {
            appendPaging( sqlCommandPostfix, parameterIndex, queryProperties, parameterTuple );
        }

        return sqlCommandPostfix.toString();

    }

    protected void appendOrdering( StringBuilder sqlCommandPostfix, QueryProperties queryProperties ) {

        sqlCommandPostfix.append( LINE_SEPARATOR );
        sqlCommandPostfix.append( "ORDER BY " );

        boolean first = true;
        for ( String fieldName : queryProperties.getSortByFields() ) {
            if ( !first ) {
                sqlCommandPostfix.append( ", " );
            }
            else {
                first = false;
            }
            // Each field goes through aliasHelper.formatAlias and takes its own direction, giving
            // for example "ORDER BY name ASC, created DESC".
            sqlCommandPostfix.append( aliasHelper.formatAlias( fieldName ) );
            sqlCommandPostfix.append( ' ' );
            sqlCommandPostfix.append( sortOrder( queryProperties.isDescending( fieldName ) ) );
        }

    }

    protected String sortOrder( boolean descending ) {
        if ( descending ) {
            return "DESC";
        }
        return "ASC";
    }

    protected void appendPaging( StringBuilder sqlCommandPostfix, int parameterIndex, QueryProperties queryProperties, Tuple parameterTuple ) {

        // Page size is added before the offset because LIMIT takes parameterIndex and OFFSET the
        // number after it.
        parameterTuple.addInteger( queryProperties.getPageSize() );
        parameterTuple.addLong( offset( queryProperties.getPage(), queryProperties.getPageSize() ) );

        sqlCommandPostfix.append( LINE_SEPARATOR );
        sqlCommandPostfix.append( "LIMIT $" );
        sqlCommandPostfix.append( parameterIndex++ );
        sqlCommandPostfix.append( " OFFSET $" );
        sqlCommandPostfix.append( parameterIndex );

    }

    protected long offset( int page, int pageSize ) {
        // Pages count from 1: page 3 with size 20 gives offset 40; the long arithmetic keeps large
        // page numbers from overflowing int, and page 0 yields a negative offset.
        return ( (long) page - 1L ) * pageSize;
    }

    protected SqlQueryInfo createQueryInfo( String statement ) {

        String sqlUpper = statement.toUpperCase().trim();

        // After a WITH prefix the main query follows the CTEs, so the last SELECT and last FROM
        // are used; this FROM is a plain substring match, unlike indexOfFrom.
        if ( sqlUpper.startsWith( "WITH" ) ) {
            int selectIndex = sqlUpper.lastIndexOf( "SELECT" );
            int fromIndex   = sqlUpper.lastIndexOf( "FROM" );
            fromIndex = firstWhitespaceBefore( sqlUpper, fromIndex );
            selectIndex = toIndexOfColumns( sqlUpper, selectIndex, fromIndex );
            return createQueryInfo( selectIndex, fromIndex );
        }

        int selectIndex = sqlUpper.indexOf( "SELECT" );
        int fromIndex   = indexOfFrom( sqlUpper );
        // Pulling the end back to the whitespace before FROM keeps trailing blanks out of the
        // columns: in "SELECT a, b FROM t" FROM sits at 12, the end becomes 11 and the start 6,
        // giving " a, b".
        fromIndex = firstWhitespaceBefore( sqlUpper, fromIndex );

        selectIndex = toIndexOfColumns( sqlUpper, selectIndex, fromIndex );

        return createQueryInfo( selectIndex, fromIndex );

    }

    /**
     * An index of -1 on either side means SELECT or FROM was missing, and an empty SqlQueryInfo is
     * returned.
     */
    protected SqlQueryInfo createQueryInfo( int selectIndex, int fromIndex ) {
        if ( selectIndex > -1 && fromIndex > -1 ) {
            return new SqlQueryInfo( selectIndex, fromIndex );
        }
        return new SqlQueryInfo();
    }

    protected String replaceSelectedFieldsWithCount( String statement ) {

        // Trimming statement as well as sqlUpper keeps the indexes found in the uppercased copy
        // pointing at the same places in statement.
        statement = statement.trim();
        String sqlUpper = statement.toUpperCase().trim();

        if ( sqlUpper.startsWith( "WITH" ) ) {
            int selectIndex = sqlUpper.lastIndexOf( "SELECT" );
            int fromIndex   = sqlUpper.lastIndexOf( "FROM" );
            fromIndex = firstWhitespaceBefore( sqlUpper, fromIndex );
            selectIndex = toIndexOfColumns( sqlUpper, selectIndex, fromIndex );
            if ( selectIndex >= 0 && fromIndex >= 0 ) {
                return mergeCount( statement, selectIndex, fromIndex );
            }
        }
        else {
            int selectIndex = sqlUpper.indexOf( "SELECT" );
            int fromIndex   = indexOfFrom( sqlUpper );
            fromIndex = firstWhitespaceBefore( sqlUpper, fromIndex );
            selectIndex = toIndexOfColumns( sqlUpper, selectIndex, fromIndex );
            if ( selectIndex >= 0 && fromIndex >= 0 ) {
                return mergeCount( statement, selectIndex, fromIndex );
            }
        }

        // Reached when SELECT or FROM is not found; getOrComposeTotalCountSql passes this null on
        // to its caller.
        return null;

    }

    /** The first FROM that is a word of its own, so a column such as valid_from is passed over. */
    protected int indexOfFrom( String sqlUpper ) {
        Matcher matcher = FROM_KEYWORD.matcher( sqlUpper );
        return matcher.find() ? matcher.start() : -1;
    }

    /** Moves the index past "SELECT" and, if present before the end index, past "DISTINCT". */
    protected int toIndexOfColumns( String string, int index, int endOfSubStringIndex ) {
        // An index of -1 is returned as is; otherwise 6 skips "SELECT" and 8 skips "DISTINCT", and
        // only a DISTINCT found before the end index moves the start.
        if ( index > -1 ) {
            index += 6;
            int distinctIndex = string.indexOf( "DISTINCT", index );
            if ( distinctIndex > -1 && distinctIndex < endOfSubStringIndex ) {
                index = distinctIndex + 8;
            }
        }
        return index;
    }

    /** Returns the start of the whitespace run directly preceding the given index. */
    protected int firstWhitespaceBefore( String string, int index ) {

        // An index of -1 or 0 skips the loop and comes back unchanged, as does one preceded only
        // by whitespace; a non-whitespace character directly before it also returns the index
        // itself.
        for ( int i = index - 1; i >= 0; i-- ) {
            char c = string.charAt( i );
            if ( !Character.isWhitespace( c ) ) {
                return i + 1;
            }
        }

        return index;

    }

    /**
     * Example: "SELECT a, b FROM t" with indexes 6 and 11 becomes "SELECT count(*) FROM t". With
     * DISTINCT the distinct rows are counted, giving "SELECT count(*) FROM (SELECT DISTINCT a FROM t) AS d".
     */
    protected String mergeCount( String statement, int selectIndex, int fromIndex ) {
        // toIndexOfColumns leaves selectIndex just after DISTINCT, so splicing count(*) in would
        // give "SELECT DISTINCT count(*)"; the whole statement is wrapped instead.
        if ( statement.substring( 0, selectIndex ).toUpperCase().endsWith( "DISTINCT" ) ) {
            return "SELECT count(*) FROM (" + statement + ") AS d";
        }
        // The prefix keeps any WITH clause and the SELECT keyword, and the tail from the
        // whitespace before FROM keeps joins, WHERE and GROUP BY.
        StringBuilder buffer = new StringBuilder();
        buffer.append( statement.substring( 0, selectIndex ) );
        buffer.append( " count(*)" );
        buffer.append( statement.substring( fromIndex ) );
        return buffer.toString();
    }

}
