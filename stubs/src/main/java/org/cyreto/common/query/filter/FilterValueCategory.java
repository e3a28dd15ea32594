/*
 * Stand-in for the common library's FilterValueCategory, which cannot be had.
 */
package org.cyreto.common.query.filter;

public enum FilterValueCategory {
    TEXT, NUMBER, BOOLEAN
}
