/*
 * Stand-in for the common library's FilterOperator, which cannot be had.
 */
package org.cyreto.common.query.filter;

public enum FilterOperator {
    EQ, NE, LT, LTE, GT, GTE, LIKE, NOTLIKE, NULL, NOTNULL, IN, NOTIN;

    public boolean needsNoValue() {
        return this == NULL || this == NOTNULL;
    }
}
