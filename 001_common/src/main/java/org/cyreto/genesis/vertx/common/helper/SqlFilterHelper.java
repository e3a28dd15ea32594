/*
 * Turns a filter tree of combinations and criteria into a parameterized SQL boolean expression
 * with $n placeholders, and separately gathers the values to bind. composeFilterExpression numbers
 * placeholders from a given offset while walking the tree depth-first. collectFilterValues walks
 * the tree in the same order and skips the same criteria that have no value, so the n-th value
 * lines up with the n-th placeholder. appendFilters then attaches the expression to a statement.
 */
package org.cyreto.genesis.vertx.common.helper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.filter.BooleanOperator;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.common.query.filter.FilterCombination;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.common.query.filter.FilterOperator;
import org.cyreto.common.query.filter.FilterValueCategory;

@Singleton
public class SqlFilterHelper {

    @Inject
    private AliasHelper aliasHelper;

    /**
     * Appends the composed expression; with appendWhereOrAnd it is joined by AND to a WHERE clause
     * that sql leaves open, or else starts one.
     */
    public void appendFilters( StringBuilder sqlCommandPostfix, boolean appendWhereOrAnd, String sql, String filterExpression ) {
        if ( appendWhereOrAnd ) {
            sqlCommandPostfix.append( endsWithOpenWhereClause( sql ) ? " AND " : " WHERE " );
        }
        sqlCommandPostfix.append( filterExpression );
    }

    public FilterExpression composeFilterExpression( QueryProperties queryProperties, int parameterIndexOffset ) {
        FilterExpression filterExpression = new FilterExpression( parameterIndexOffset );
        // The null parent operator means a top-level combination of two or more filters is always
        // bracketed.
        appendFilter( filterExpression, queryProperties.getFilter(), null );
        return filterExpression;
    }

    public List<Object> collectFilterValues( Filter filter ) {

        List<Object> filterValues = new ArrayList<>();

        collectFilterValues( filterValues, filter );

        return filterValues;

    }

    public void collectFilterValues( List<Object> filterValues, Filter filter ) {

        // Combinations contribute their children's values in list order, and only criteria with a
        // value add one, just as appendFilter writes a placeholder only for those.
        if ( filter instanceof FilterCombination filterCombination ) {
            for ( Filter subFilter : filterCombination.getFilters() ) {
                collectFilterValues( filterValues, subFilter );
            }
        }
        else if ( filter instanceof FilterCriteria filterCriteria && filterCriteria.hasFilterValue() ) {
            filterValues.add( filterCriteria.getValue() );
        }

    }

    protected void appendFilter( FilterExpression filterExpression, Filter filter, BooleanOperator parentBooleanOperator ) {

        StringBuilder buffer = filterExpression.getBuffer();

        if ( filter instanceof FilterCombination filterCombination ) {
            if ( filterCombination.getFilters().size() > 1 ) {
                // Brackets appear only where the operator changes, so AND nested in OR gives "a =
                // $1 OR (b = $2 AND c = $3)" while AND inside AND stays flat.
                boolean needBrackets = parentBooleanOperator != filterCombination.getOperator();
                if ( needBrackets ) {
                    buffer.append( '(' );
                }
                boolean first = true;
                for ( Filter subFilter : filterCombination.getFilters() ) {
                    if ( !first ) {
                        buffer.append( ' ' );
                        buffer.append( filterCombination.getOperator().toString() );
                        buffer.append( ' ' );
                    }
                    else {
                        first = false;
                    }
                    appendFilter( filterExpression, subFilter, filterCombination.getOperator() );
                }
                if ( needBrackets ) {
                    buffer.append( ')' );
                }
            }
            else {
                // A single-filter combination adds no brackets or operator and passes its own
                // operator down; an empty combination reaches get(0) and throws
                // IndexOutOfBoundsException.
                appendFilter( filterExpression, filterCombination.getFilters().get( 0 ), filterCombination.getOperator() );
            }
        }
        else if ( filter instanceof FilterCriteria filterCriteria ) {
            // A NULL column makes <> and NOT LIKE unknown rather than true in SQL, so these
            // operators add an IS NULL test: "( name <> $1 or name IS NULL )".
            boolean addAdditionalNull = filterCriteria.getOperator() == FilterOperator.NE || filterCriteria.getOperator() == FilterOperator.NOTLIKE;
            if ( addAdditionalNull ) {
                buffer.append( "( " );
            }
            addFilteredColumn( buffer, filterCriteria );
            buffer.append( ' ' );
            buffer.append( toSqlOperator( filterCriteria.getOperator() ) );

            if ( filterCriteria.hasFilterValue() ) {
                buffer.append( ' ' );
                // The parameter is lowered along with the column (see addFilteredColumn), so both
                // sides compare in lower case.
                if ( filterCriteria.isCaseInSensitive() ) {
                    buffer.append( "LOWER($" + filterExpression.getParameterIndex() );
                    buffer.append( ')' );
                }
                else {
                    buffer.append( "$" + filterExpression.getParameterIndex() );
                }
                // The index advances only when a placeholder was written, so value-less criteria
                // such as IS NULL use up no number.
                filterExpression.incrementParameterIndex();
            }
            if ( addAdditionalNull ) {
                buffer.append( " or " );
                buffer.append( aliasHelper.formatAlias( filterCriteria.getFieldName() ) );
                buffer.append( " IS NULL )" );
            }
        }

    }

    protected void addFilteredColumn( StringBuilder buffer, FilterCriteria filterCriteria ) {

        switch ( filterCriteria.getOperator() ) {

            case LIKE:
            case NOTLIKE:
                // A numeric column is cast to TEXT so LIKE can match it, and case-insensitivity is
                // not applied; other value categories fall through to the default branch.
                if ( filterCriteria.getFilterValueCategory() == FilterValueCategory.NUMBER ) {
                    buffer.append( "CAST(" );
                    buffer.append( aliasHelper.formatAlias( filterCriteria.getFieldName() ) );
                    buffer.append( " AS TEXT)" );
                    break;
                }
            default:
                if ( filterCriteria.isCaseInSensitive() ) {
                    buffer.append( "LOWER(" );
                    buffer.append( aliasHelper.formatAlias( filterCriteria.getFieldName() ) );
                    buffer.append( ')' );
                }
                else {
                    buffer.append( aliasHelper.formatAlias( filterCriteria.getFieldName() ) );
                }
                break;

        }

    }

    protected String toSqlOperator( FilterOperator operator ) {

        switch ( operator ) {

            case NOTLIKE:
                return "NOT LIKE";
            case EQ:
                return "=";
            case NE:
                return "<>";
            case LT:
                return "<";
            case LTE:
                return "<=";
            case GT:
                return ">";
            case GTE:
                return ">=";
            case NULL:
                return "IS NULL";
            case NOTNULL:
                return "IS NOT NULL";
            default:
                // Operators with no mapping here, such as LIKE, use the operator's toString as
                // their SQL text.
                return operator.toString();

        }

    }

    /**
     * True when the last WHERE comes after the last SELECT: "SELECT * FROM t WHERE x = 1" gives
     * true, so filters are joined with AND, while a subquery SELECT after the last WHERE gives
     * false; both are plain substring matches.
     */
    protected boolean endsWithOpenWhereClause( String sql ) {
        String sqlUpperCase  = sql.toUpperCase();
        int    lastWhereIndex  = sqlUpperCase.lastIndexOf( "WHERE" );
        int    lastSelectIndex = lastWhereIndex != -1 ? sqlUpperCase.lastIndexOf( "SELECT" ) : -1;
        return lastWhereIndex != -1 && lastSelectIndex < lastWhereIndex;
    }

}
