/*
 * Stand-in for the common library's BooleanOperator, which cannot be had.
 */
package org.cyreto.common.query.filter;

public enum BooleanOperator {
    AND, OR
}
