/*
 * Stand-in for the common library's Filter, which cannot be had.
 */
package org.cyreto.common.query.filter;

public interface Filter {

    /**
     * A key that two filters share exactly when the SQL written for them is the same, values left
     * out, so that SQL derived from a filter can be cached under it.
     */
    String composeExpressionsRecursive();

    /**
     * True where the SQL depends on the values (the length of an IN or NOTIN list), so it must not
     * be cached.
     */
    boolean skipCache();
}
