/*
 * Holds the paging, sorting and filter settings for a query. Callers fill it through setters and
 * chainable add calls, and read it back through getters and the is-checks. Sort fields keep their
 * insertion order, and each field may have a converter stored under the same name. Both maps are
 * created on the first add, so reads before then give an empty set, false or null.
 */
package org.cyreto.genesis.vertx.mutiny.sql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cyreto.common.query.converter.FieldConverter;
import org.cyreto.common.query.filter.Filter;

public class QueryProperties {

    private int page;
    private int pageSize;
    /**
     * Maps each field to its descending flag; isDescending treats a null flag as ascending.
     */
    private Map<String, Boolean> sortByMap;
    private Map<String, FieldConverter> sortConverters;
    private Filter filter;

    public int getPage() {
        return page;
    }

    public void setPage(final int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    public Set<String> getSortByFields() {
        if (sortByMap != null) {
            // Returns the map's live key view, so removing a key through it also removes that sort
            // field.
            return sortByMap.keySet();
        } else {
            return Collections.emptySet();
        }
    }

    public boolean isDescending(final String sortByField) {
        if (sortByMap != null) {
            return (Boolean.TRUE.equals(sortByMap.get(sortByField)));
        } else {
            return false;
        }
    }

    /**
     * Adding a field again overwrites its flag but keeps its original position in the order.
     */
    public QueryProperties addSortBy(final String sortByField, final Boolean descending) {
        if (sortByMap == null) {
            sortByMap = new LinkedHashMap<>();
        }
        sortByMap.put(sortByField, descending);
        return this;
    }

    public boolean isPaged() {
        // Only a positive page counts as paged, so zero or a negative page means unpaged whatever
        // pageSize holds.
        return (page > 0);
    }

    public boolean isSorted() {
        return (sortByMap != null && !sortByMap.isEmpty());
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    public boolean isFiltered() {
        return filter != null;
    }

    public QueryProperties addSortConverter(final String sortByField, final FieldConverter sortConverter) {
        if (sortConverters == null) {
            sortConverters = new LinkedHashMap<>();
        }
        sortConverters.put(sortByField, sortConverter);
        return this;
    }

    /**
     * Null where the field has no converter.
     */
    public FieldConverter getSortConverter(final String sortByField) {
        return sortConverters != null ? sortConverters.get(sortByField) : null;
    }
}
