/*
 * Stand-in for the common library's FilterCombination, which cannot be had: filters joined by one
 * boolean operator, in the order added.
 */
package org.cyreto.common.query.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCombination implements Filter {

    private final BooleanOperator operator;

    private final List<Filter> filters = new ArrayList<>();

    public FilterCombination(BooleanOperator operator) {
        this.operator = operator;
    }

    public FilterCombination add(Filter filter) {
        filters.add(filter);
        return this;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public BooleanOperator getOperator() {
        return operator;
    }

    @Override
    public String composeExpressionsRecursive() {
        StringBuilder buffer = new StringBuilder(operator.toString()).append('(');
        for (int i = 0; i < filters.size(); i++) {
            buffer.append(i > 0 ? "," : "").append(filters.get(i).composeExpressionsRecursive());
        }
        return buffer.append(')').toString();
    }

    @Override
    public boolean skipCache() {
        return filters.stream().anyMatch(Filter::skipCache);
    }
}
