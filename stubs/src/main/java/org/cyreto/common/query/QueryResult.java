/*
 * Stand-in for the common library's QueryResult, which cannot be had: the items of one query and
 * its totals, which stay null until set.
 */
package org.cyreto.common.query;

import java.util.List;

import org.cyreto.genesis.vertx.mutiny.sql.QueryProperties;

public class QueryResult<T> {

    private final QueryProperties queryProperties;

    private List<T> items;

    private Integer totalNumberOfItems;

    private Integer totalNumberOfFilteredItems;

    public QueryResult(QueryProperties queryProperties) {
        this.queryProperties = queryProperties;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public Integer getTotalNumberOfItems() {
        return totalNumberOfItems;
    }

    public void setTotalNumberOfItems(Integer totalNumberOfItems) {
        this.totalNumberOfItems = totalNumberOfItems;
    }

    public Integer getTotalNumberOfFilteredItems() {
        return totalNumberOfFilteredItems;
    }

    public void setTotalNumberOfFilteredItems(Integer totalNumberOfFilteredItems) {
        this.totalNumberOfFilteredItems = totalNumberOfFilteredItems;
    }
}
