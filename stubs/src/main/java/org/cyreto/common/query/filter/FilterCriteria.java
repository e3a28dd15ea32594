/*
 * Stand-in for the common library's FilterCriteria, which cannot be had: one field compared by one
 * operator with one value.
 */
package org.cyreto.common.query.filter;

public class FilterCriteria implements Filter {

    private final String fieldName;

    private final FilterOperator operator;

    private final Object value;

    private final FilterValueCategory filterValueCategory;

    private final boolean caseInsensitive;

    public FilterCriteria(String fieldName, FilterOperator operator, Object value, FilterValueCategory filterValueCategory,
            boolean caseInsensitive) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.value = value;
        this.filterValueCategory = filterValueCategory;
        this.caseInsensitive = caseInsensitive;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterOperator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public FilterValueCategory getFilterValueCategory() {
        return filterValueCategory;
    }

    public boolean isCaseInSensitive() {
        return caseInsensitive;
    }

    /**
     * A value that is bound as a parameter.
     */
    public boolean hasFilterValue() {
        return value != null && !operator.needsNoValue() && !isInOperator();
    }

    /**
     * A list of values (IN or NOTIN), each bound as a parameter of its own.
     */
    public boolean hasFilterConstant() {
        return value != null && isInOperator();
    }

    protected boolean isInOperator() {
        return operator == FilterOperator.IN || operator == FilterOperator.NOTIN;
    }

    @Override
    public String composeExpressionsRecursive() {
        return fieldName + ' ' + operator + (caseInsensitive ? " ci " : " ") + filterValueCategory
                + (hasFilterValue() ? " $" : "");
    }

    @Override
    public boolean skipCache() {
        return isInOperator();
    }
}
