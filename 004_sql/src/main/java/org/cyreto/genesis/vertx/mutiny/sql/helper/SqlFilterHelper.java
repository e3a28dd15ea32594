/*
 * Renders a Filter tree as an SQL condition over underscore-prefixed column aliases with
 * positional $n placeholders, and separately collects the values to bind. Both walks visit a
 * combination's children in list order, depth first. That shared order is what lines up each
 * collected value with its placeholder number. FilterExpression carries the text and the next
 * placeholder number through the recursion.
 */
package org.cyreto.genesis.vertx.mutiny.sql.helper;

import jakarta.inject.Singleton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;
import org.cyreto.common.query.filter.BooleanOperator;
import org.cyreto.common.query.filter.Filter;
import org.cyreto.common.query.filter.FilterCombination;
import org.cyreto.common.query.filter.FilterCriteria;
import org.cyreto.common.query.filter.FilterOperator;
import org.cyreto.common.query.filter.FilterValueCategory;

@Singleton
public class SqlFilterHelper {

    /**
     * With appendWhereOrAnd false only the expression is appended. With true, AND is chosen when
     * sql already ends in a WHERE clause, and WHERE otherwise.
     */
    public void appendFilters(StringBuilder sqlCommandPostfix, boolean appendWhereOrAnd, String sql, String filterExpression) {
        if(appendWhereOrAnd) {
            sqlCommandPostfix.append(endsWithOpenWhereClause(sql) ? " AND " : " WHERE ");
        }
        sqlCommandPostfix.append(filterExpression);
    }

    /**
     * Placeholders start at parameterIndexOffset, and the top-level filter has no parent operator.
     */
    public FilterExpression composeFilterExpression(QueryProperties queryProperties, int parameterIndexOffset) {
        FilterExpression filterExpression = new FilterExpression(parameterIndexOffset);
        appendFilter(filterExpression, queryProperties.getFilter(), null);
        return filterExpression;
    }

    public List<Object> collectFilterValues(Filter filter) {
        List<Object> filterValues = new ArrayList<>();
        collectFilterValues(filterValues, filter);
        return filterValues;
    }

    /**
     * A criterion with a value adds that single value, and one with a constant adds each IN
     * element. A criterion with neither adds nothing, just as appendFilter writes no placeholder
     * for it.
     */
    public void collectFilterValues(List<Object> filterValues, Filter filter) {
        if(filter instanceof FilterCombination filterCombination) {
            for (Filter subFilter : filterCombination.getFilters()) {
                collectFilterValues(filterValues, subFilter);
            }
        }
        else if(filter instanceof FilterCriteria filterCriteria && filterCriteria.hasFilterValue()) {
            filterValues.add(filterCriteria.getValue());
        }
        else if(filter instanceof FilterCriteria filterCriteria && filterCriteria.hasFilterConstant()) {
            filterValues.addAll(inValues(filterCriteria));
        }
    }

    /**
     * The elements of an IN list such as "'a','b'" or "1,2": quoted ones as text, the others as numbers.
     */
    protected List<Object> inValues(FilterCriteria filterCriteria) {
        List<Object> inValues = new ArrayList<>();
        for (String element : filterCriteria.getValue().toString().split(",")) {
            element = element.trim();
            // Unquoted elements and one-character elements go to BigDecimal, which throws
            // NumberFormatException for non-numeric text.
            inValues.add(element.length() > 1 && element.startsWith("'") && element.endsWith("'") ? element.substring(1, element.length() - 1) : new BigDecimal(element));
        }
        return inValues;
    }

    /**
     * A combination of several filters is bracketed only when its operator differs from its
     * parent's, so nested groups with the same operator flatten. The top level has a null parent
     * and is therefore bracketed. For an AND of a and an OR of b and c, the OR part gets its own
     * brackets inside the outer ones.
     */
    protected void appendFilter(FilterExpression filterExpression, Filter filter, BooleanOperator parentBooleanOperator) {
        StringBuilder buffer = filterExpression.getBuffer();
        if(filter instanceof FilterCombination filterCombination) {
            if(filterCombination.getFilters().size() > 1) {
                boolean needBrackets = parentBooleanOperator != filterCombination.getOperator();
                if (needBrackets) {
                    buffer.append('(');
                }
                boolean first = true;
                for (Filter subFilter : filterCombination.getFilters()) {
                    if(!first) {
                        buffer.append(' ');
                        buffer.append(filterCombination.getOperator().toString());
                        buffer.append(' ');
                    }
                    else {
                        first = false;
                    }
                    appendFilter(filterExpression, subFilter, filterCombination.getOperator());
                }
                if (needBrackets) {
                    buffer.append(')');
                }
            }
            else {
                // A single child gets no brackets at this level and receives this combination's
                // operator as its parent.
                appendFilter(filterExpression, filterCombination.getFilters().get(0), filterCombination.getOperator());
            }
        }
        else if(filter instanceof FilterCriteria filterCriteria) {
            // negated comparisons also match rows where the column is NULL
            boolean addAdditionalNull = filterCriteria.getOperator() == FilterOperator.NE  ||
                                        filterCriteria.getOperator() == FilterOperator.NOTLIKE  ||
                                        filterCriteria.getOperator() == FilterOperator.NOTIN;
            if(addAdditionalNull) {
                buffer.append("( ");
            }
            addFilteredColumn(buffer, filterCriteria);
            buffer.append(' ');
            buffer.append(toSqlOperator(filterCriteria.getOperator()));
            if(filterCriteria.hasFilterValue() || filterCriteria.hasFilterConstant()) {
                buffer.append(' ');
                if(filterCriteria.getOperator() != FilterOperator.IN && filterCriteria.getOperator() != FilterOperator.NOTIN) {
                    // Case-insensitive comparisons apply LOWER to the parameter here and to the
                    // column in addFilteredColumn.
                    if(filterCriteria.isCaseInSensitive()) {
                        buffer.append("LOWER($" + filterExpression.getParameterIndex());
                        buffer.append(')');
                    }
                    else {
                        buffer.append("$" + filterExpression.getParameterIndex());
                    }
                    filterExpression. incrementParameterIndex();
                }
                else {
                    // IN lists get one placeholder per element, so two elements starting at $4
                    // give ($4, $5), matching the values collectFilterValues adds.
                    buffer.append('(');
                    // each element of the list is bound as a parameter of its own
                    for (int i = inValues(filterCriteria).size(); i > 0; i--) {
                        buffer.append("$" + filterExpression.getParameterIndex());
                        buffer.append(i > 1 ? ", " : "");
                        filterExpression.incrementParameterIndex();
                    }
                    buffer.append(')');
                }
            }
            // This closes the bracket opened above, so NE on field f at $1 gives ( _f <> $1 or _f
            // IS NULL ).
            if(addAdditionalNull) {
                buffer.append(" or ");
                buffer.append('_');
                buffer.append(filterCriteria.getFieldName());
                buffer.append(" IS NULL )");
            }
        }
    }

    /**
     * Numeric values under LIKE or NOT LIKE are compared against the column cast to TEXT, without
     * LOWER even for case-insensitive criteria.
     */
    protected void addFilteredColumn(StringBuilder buffer, FilterCriteria filterCriteria) {
        switch (filterCriteria.getOperator()) {
            case LIKE :
            case NOTLIKE :
                if (filterCriteria.getFilterValueCategory() == FilterValueCategory.NUMBER) {
                    buffer.append("CAST(");
                    buffer.append('_');
                    buffer.append(filterCriteria.getFieldName());
                    buffer.append(" AS TEXT)");
                    break;
                }
                // non-numeric values continue with the default column handling
            default:
                if (filterCriteria.isCaseInSensitive()) {
                    buffer.append("LOWER(_");
                    buffer.append(filterCriteria.getFieldName());
                    buffer.append(')');
                }
                else {
                    buffer.append('_');
                    buffer.append(filterCriteria.getFieldName());
                }
        } 
    }

    /**
     * Operators without a case here, LIKE among them, use the enum's toString.
     */
    protected String toSqlOperator(FilterOperator operator) {
        switch (operator) {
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
                return  "IS NULL";
            case NOTNULL:
                return "IS NOT NULL";
            case IN:
                return "IN";
            case NOTIN:
                return "NOT IN";
            default:
                return operator.toString();
        }
    }
    
    /**
     * True when the last WHERE comes after the last SELECT. "SELECT * FROM t WHERE x = 1" gives
     * true, while "... WHERE a IN (SELECT b FROM c)" gives false because the subquery's SELECT
     * comes last.
     */
    protected boolean endsWithOpenWhereClause(String sql) {
        String sqlUpperCase = sql.toUpperCase();
        int lastWhereIndex = sqlUpperCase.lastIndexOf("WHERE");
        int lastSelectIndex = lastWhereIndex != -1 ?
                    sqlUpperCase.lastIndexOf("SELECT"): -1;
        
        return lastWhereIndex != -1 && lastSelectIndex < lastWhereIndex;
    }
}
